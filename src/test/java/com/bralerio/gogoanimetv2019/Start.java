/*
 * Runs WatchMovie under Robolectric against a local MediaServer and holds the helpers that
 * WatchMovieTest reuses. The server listens on the port of the configured Drive files URL, so the
 * app's Drive requests reach it; serve must therefore run before launch. The screen's results come
 * back from background threads through the main looper, so rows keeps idling that looper until the
 * list settles. pick relies on a row tap opening an AlertDialog.
 */
package com.bralerio.gogoanimetv2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.*;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bralerio.gogoanimetv2019.activity.WatchMovie;
import com.bralerio.gogoanimetv2019.model.Init;
import com.bralerio.gogoanimetv2019.activity.MainPage;

import hosts.MediaServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

// The start, the host's part, whose steps the tests share: serves -Dmedia, opens WatchMovie on
// -Dpost, prints its title and rows, then taps -Drow, picks -Doption and prints what followed.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Installed first so that a download option finds the provider; the tests show that
        // without it the app only shows a toast.
        installDownloads();
        // A quota of -1 is unlimited, and without -Dmedia the working directory is served.
        MediaServer server = serve(new File(System.getProperty("media", ".")), -1);
        WatchMovie activity = launch(System.getProperty("post"));
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        rows(activity, 1).forEach(row -> System.out.println("Row: " + row));
        if (System.getProperty("row") != null) {
            // -Doption has to come with -Drow, because a missing one unboxes null and throws.
            pick(activity, Integer.getInteger("row"), Integer.getInteger("option"));
            // Consumes the next started activity; a chooser carries its target under EXTRA_INTENT,
            // which is printed too.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                Intent chosen = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("Started: " + started.toUri(0) + (chosen == null ? "" : " choosing " + chosen.toUri(0)));
            }
            // Looks up the first enqueued download; null means none was made.
            DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
            if (request != null) {
                System.out.println("Download: " + shadowOf(request).getUri() + " " + shadowOf(request).getRequestHeaders());
            }
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Frees the port, which the next serve call binds again.
        server.stop();
    }

    // The download provider, as a phone has it.
    static void installDownloads() {
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(downloads);
    }

    // The stand-in's address, from the bundled settings.
    static Uri base() {
        // Building MainPage supplies the Activity that Init needs to parse config.json. Scheme,
        // host and port of the files URL are kept and its path is replaced by "/", so base() ends
        // in a slash and file names can be appended.
        Init init = new Init(Robolectric.buildActivity(MainPage.class).setup().get());
        return Uri.parse(init.config.getDriveConfig().filesUrl).buildUpon().path("/").build();
    }

    static MediaServer serve(File folder, int quota) throws Exception {
        // The files URL has to name a port: without one getPort gives -1, which InetSocketAddress
        // rejects.
        return new MediaServer(base().getPort(), folder, quota);
    }

    static WatchMovie launch(String post) {
        // setup drives the activity through resume, so it has already asked for its data by the
        // time this returns; the tests show a null post finishes it.
        return Robolectric.buildActivity(WatchMovie.class, new Intent(RuntimeEnvironment.getApplication(), WatchMovie.class).putExtra("post", post)).setup().get();
    }

    // Waits (15 s at most) for the expected rows and until none comes for 0.7 s.
    static List<String> rows(WatchMovie activity, int expected) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        int count = -1;
        long quietAt = 0;
        // count starts at -1, so the first pass always records a count. Each change restarts the
        // 0.7 s window: with expected 2, counts 0, 1, 2 followed by 0.7 s at 2 end the wait. On
        // the 15 s timeout, whatever count was reached is returned.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (list.getAdapter().getItemCount() != count) {
                count = list.getAdapter().getItemCount();
                quietAt = System.currentTimeMillis() + 700;
            } else if (count >= expected && System.currentTimeMillis() > quietAt) {
                break;
            }
        }
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < count; row++) {
            View view = holder(activity, row).itemView;
            // Each row reads as "title | description", with the lines of the description joined by
            // "; ".
            rows.add(((TextView) view.findViewById(android.R.id.text1)).getText() + " | "
                    + ((TextView) view.findViewById(android.R.id.text2)).getText().toString().trim().replace("\n", "; "));
        }
        return rows;
    }

    static RecyclerView.ViewHolder holder(WatchMovie activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // A fresh holder is bound to the row, so rows can be read or clicked whether or not the
        // RecyclerView has laid them out.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, row);
        return holder;
    }

    static void pick(WatchMovie activity, int row, int option) throws InterruptedException {
        holder(activity, row).itemView.performClick();
        // Idling lets the dialog appear; the option is then clicked by its position.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        // Expected 0 just waits until the rows stop changing, so the option's background work can
        // finish.
        rows(activity, 0);
    }
}
