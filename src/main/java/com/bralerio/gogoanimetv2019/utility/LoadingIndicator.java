/*
 * Shows or hides one ImageView; hiding uses GONE, so the image also gives up its layout space.
 */
package com.bralerio.gogoanimetv2019.utility;

import android.view.View;
import android.widget.ImageView;

public class LoadingIndicator {
    private final ImageView image;

    public LoadingIndicator(ImageView image) {
        this.image = image;
    }

    public void show() {
        image.setVisibility(View.VISIBLE);
    }

    public void hide() {
        image.setVisibility(View.GONE);
    }
}
