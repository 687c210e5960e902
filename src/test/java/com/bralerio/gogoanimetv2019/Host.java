package com.bralerio.gogoanimetv2019;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;
import com.bralerio.gogoanimetv2019.activity.WatchMovie;
import com.bralerio.gogoanimetv2019.adapter.StreamAdapter;
import com.bralerio.gogoanimetv2019.model.config.AppConfig;

import hosts.MediaServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// The host's part, shared by the start and the tests: the stand-in on the configured port,
// WatchMovie launched as the app starts it, its rows, and a row's option picked.
public class Host {

    // The stand-in's address, from the Drive endpoint in the bundled settings.
    public static Uri base() {
        AppConfig config = new Gson().fromJson(new InputStreamReader(RuntimeEnvironment.getApplication()
                .getResources().openRawResource(R.raw.config)), AppConfig.class);
        return Uri.parse(config.getDriveConfig().filesUrl).buildUpon().path("").build();
    }

    public static MediaServer serve(File folder, int quota) throws IOException {
        return new MediaServer(base().getPort(), folder, quota);
    }

    public static WatchMovie launch(String postJson) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchMovie.class).putExtra("post", postJson);
        return Robolectric.buildActivity(WatchMovie.class, intent).setup().get();
    }

    // Waits (15 s at most) for at least the expected rows and until none comes for 0.7 s; each
    // row as "title | desc".
    public static List<String> rows(WatchMovie activity, int expected) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        int count = -1;
        long quietAt = 0;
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
            StreamAdapter.Holder holder = holder(activity, row);
            rows.add(holder.title.getText() + " | " + holder.desc.getText());
        }
        return rows;
    }

    public static StreamAdapter.Holder holder(WatchMovie activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        StreamAdapter adapter = (StreamAdapter) list.getAdapter();
        StreamAdapter.Holder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, row);
        return holder;
    }

    // Taps the row, picks the option, and waits for what it loads.
    public static void pick(WatchMovie activity, int row, int option) throws InterruptedException {
        holder(activity, row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        rows(activity, 0);
    }
}
