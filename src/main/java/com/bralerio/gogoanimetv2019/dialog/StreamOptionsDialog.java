/*
 * Builds an options dialog for one stream but does not show it; the caller has to show it. A new
 * banner container is handed to AdHelper, which keeps the banner for its later pause, resume and
 * destroy calls.
 */
package com.bralerio.gogoanimetv2019.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;

import com.bralerio.gogoanimetv2019.R;
import com.bralerio.gogoanimetv2019.model.anime.StreamContent;
import com.bralerio.gogoanimetv2019.utility.AdHelper;

import java.util.function.IntConsumer;

// The stream's title, its options and a banner; the picked option's position goes to the listener.
public class StreamOptionsDialog extends AlertDialog.Builder {

    public StreamOptionsDialog(Context context, StreamContent stream, AdHelper adHelper, IntConsumer listener) {
        super(context);
        LinearLayout banner = new LinearLayout(context);
        adHelper.loadBanner(banner);
        setTitle(stream.title);
        // The position indexes the stream_options array resource, so reordering that array changes
        // what each number means to the listener.
        setItems(R.array.stream_options, (dialog, position) -> listener.accept(position));
        setView(banner);
    }
}
