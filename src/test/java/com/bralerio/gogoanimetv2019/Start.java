package com.bralerio.gogoanimetv2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Pair;

import com.bralerio.gogoanimetv2019.activity.WatchMovie;

import hosts.MediaServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

// The start: mvn test -Dtest=Start -Dmedia=FOLDER -Dpost=JSON [-Drow=N -Doption=K]
// Serves FOLDER with the stand-in, opens WatchMovie on the post and prints its title and rows;
// with a row and an option, taps the row, picks the option and prints what followed.
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(downloads);
        MediaServer server = Host.serve(new File(System.getProperty("media", ".")), -1);
        try {
            WatchMovie activity = Host.launch(System.getProperty("post"));
            System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
            for (String row : Host.rows(activity, 1)) {
                System.out.println("Row: " + row.replace("\n", "; "));
            }
            if (System.getProperty("row") == null) {
                return;
            }
            Host.pick(activity, Integer.getInteger("row"), Integer.getInteger("option"));
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("Started: " + started.toUri(0));
                Intent chosen = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println(chosen == null ? "" : "Chooser for: " + chosen.toUri(0));
            }
            ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
            if (manager.getRequestCount() > 0) {
                DownloadManager.Request request = manager.getRequest(0);
                System.out.println("Download: " + shadowOf(request).getUri() + " as " + shadowOf(request).getTitle());
                for (Pair<String, String> header : shadowOf(request).getRequestHeaders()) {
                    System.out.println("  " + header.first + ": " + header.second);
                }
            }
            System.out.println(ShadowToast.getTextOfLatestToast() == null ? "" : "Toast: " + ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }
}
