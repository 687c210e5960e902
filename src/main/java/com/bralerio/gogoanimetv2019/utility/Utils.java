/*
 * Stateless helpers for activities: transition animations, network and package checks, toasts,
 * opening a URL, and turning itags, seconds and byte counts into display text.
 */
package com.bralerio.gogoanimetv2019.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.bralerio.gogoanimetv2019.R;

import java.util.Locale;

public class Utils {

    public static void animateOpen(Activity activity) {
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    public static void animateClose(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
    }

    public static void handleInvalidApp(Activity activity) {
        showToast(activity, activity.getString(R.string.invalid_app));
        // Finishing right after the toast closes the screen while the message stays up.
        activity.finish();
    }

    public static boolean isOnline(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no network at all, so null counts as
        // offline.
        return network != null && network.isConnected();
    }

    public static String itagToQuality(int itag) {
        switch (itag) {
            case 18:
                return "360p";
            case 59:
                return "480p";
            case 22:
                return "720p";
            case 37:
                return "1080p";
            default:
                // An itag with no case is labeled rather than rejected: 43 gives "itag 43".
                return "itag " + itag;
        }
    }

    public static String formatDuration(int seconds) {
        // Under an hour the minutes are not padded: 125 gives "2:05". From an hour up, 3725 gives
        // "1:02:05" (3725/3600 = 1, 3725/60 % 60 = 2, 3725 % 60 = 5).
        return seconds < 3600 ? String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String formatSize(long bytes) {
        String[] units = {"B", "KB", "MB", "GB"};
        double size = bytes;
        int unit = 0;
        // The value is divided until it is below 1024 or reaches GB, so larger sizes stay in GB.
        // For example, 1572864 becomes 1536 and then 1.5, giving "1.50 MB"; 700000 gives "683.59
        // KB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Counts below 1024, negatives included, stay whole bytes: 512 gives "512 B".
        return unit == 0 ? bytes + " B" : String.format(Locale.US, "%.2f %s", size, units[unit]);
    }

    public static void openBrowser(Activity activity, String url) {
        // With no app able to view the URL, startActivity throws ActivityNotFoundException to the
        // caller.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
