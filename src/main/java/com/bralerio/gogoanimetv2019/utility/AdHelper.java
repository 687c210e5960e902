package com.bralerio.gogoanimetv2019.utility;

import android.app.Activity;
import android.widget.LinearLayout;

import ads.Ads;

import java.util.ArrayList;
import java.util.List;

public class AdHelper {
    private final Activity activity;
    private final List<Ads.Banner> banners = new ArrayList<>();
    private Ads.Interstitial interstitial;

    public AdHelper(Activity activity) {
        this.activity = activity;
    }

    public void loadBanner(LinearLayout container) {
        Ads.Banner banner = new Ads.Banner(activity);
        container.addView(banner);
        banner.load();
        banners.add(banner);
    }

    public void loadInterstitial() {
        interstitial = new Ads.Interstitial();
        interstitial.load();
    }

    // True only when an ad was shown.
    public boolean showInterstitial() {
        if (interstitial == null || !interstitial.isLoaded()) {
            return false;
        }
        interstitial.show();
        return true;
    }

    public void pause() {
        for (Ads.Banner banner : banners) {
            banner.pause();
        }
    }

    public void resume() {
        for (Ads.Banner banner : banners) {
            banner.resume();
        }
    }

    public void destroy() {
        for (Ads.Banner banner : banners) {
            banner.destroy();
        }
    }
}
