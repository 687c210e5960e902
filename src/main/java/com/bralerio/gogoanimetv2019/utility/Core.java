package com.bralerio.gogoanimetv2019.utility;

import android.app.Activity;

public class Core {
    // The app check: the running package must be the app's own.
    public static boolean app(Activity activity) {
        return "com.bralerio.gogoanimetv2019".equals(activity.getPackageName());
    }
}
