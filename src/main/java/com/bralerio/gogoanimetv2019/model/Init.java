/*
 * Gathers an activity, its resources and the parsed app settings into public fields that later
 * code reads and may change, as the tests do with searchHidden. Parsing happens in the
 * constructor, so a missing resource or bad JSON fails construction. A setting absent from the
 * file keeps its Java default.
 */
package com.bralerio.gogoanimetv2019.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.bralerio.gogoanimetv2019.R;
import com.bralerio.gogoanimetv2019.model.config.AppConfig;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Init {
    public Context context;
    public Activity activity;
    public Resources resources;
    public AppConfig config;

    public Init(Activity activity) {
        this.activity = activity;
        context = activity;
        resources = activity.getResources();
        // The settings ship with the app in res/raw/config.json.
        config = new Gson().fromJson(new InputStreamReader(resources.openRawResource(R.raw.config),
                StandardCharsets.UTF_8), AppConfig.class);
    }
}
