/*
 * Base activity for the app's screens, keeping an AdHelper in step with the activity lifecycle and
 * handling the shared toolbar items. onCreate must run before any lifecycle callback or menu
 * handler touches adHelper, since it is created there. Menu selections either go Up, open search
 * or go back to the main page, with ads and transition animations in between.
 */
package com.bralerio.gogoanimetv2019.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;

import com.bralerio.gogoanimetv2019.R;
import com.bralerio.gogoanimetv2019.utility.AdHelper;
import com.bralerio.gogoanimetv2019.utility.Utils;

public class BaseActivity extends AppCompatActivity {

    /**
     * Created in onCreate, so it is null before super.onCreate runs; subclasses use it for banners
     * and interstitials.
     */
    public AdHelper adHelper;

    static {
        // Runs once when the class loads, before any subclass inflates views, so vector drawables
        // can be read from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts StrictMode thread checks, so disk and network calls on the main thread are not
        // flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        adHelper = new AdHelper(this);
    }

    @Override
    public void onPause() {
        adHelper.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        adHelper.destroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        adHelper.resume();
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                // showInterstitial returns true when an ad is shown; only when it returns false is
                // the activity finished here.
                if (!adHelper.showInterstitial()) {
                    finish();
                    Utils.animateClose(this);
                }
                return true;
            }
            case R.id.searchIcon: {
                Intent intent = new Intent(this, SearchMovie.class);
                startActivity(intent);
                Utils.animateOpen(this);
                return true;
            }
            // R.id.home is the app's own menu item, unlike android.R.id.home used for the Up arrow
            // above; the current activity is not finished.
            case R.id.home: {
                Intent intent = new Intent(this, MainPage.class);
                startActivity(intent);
                Utils.animateClose(this);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
