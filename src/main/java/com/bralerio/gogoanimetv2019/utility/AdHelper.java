/*
 * Holds one activity's ads. Every banner it loads is kept, so that pause, resume and destroy reach
 * all of them; the caller has to invoke those from its own lifecycle. Each loadInterstitial call
 * replaces the previous interstitial. showInterstitial gives false before any load, and also when
 * the ad has nothing to show.
 */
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

    public boolean showInterstitial() {
        return interstitial != null && interstitial.show();
    }

    public void pause() {
        banners.forEach(Ads.Banner::pause);
    }

    public void resume() {
        banners.forEach(Ads.Banner::resume);
    }

    public void destroy() {
        banners.forEach(Ads.Banner::destroy);
    }
}
