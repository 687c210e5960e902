/*
 * Small HTTP helpers that LinkResolver shares. open makes an unconnected connection, and async
 * runs blocking work on a new thread, then delivers the result through the main looper.
 * followRedirect and fetchInfo are HEAD lookups built on those two. The two label constants are
 * the texts the tests see after "Source :" in rows.
 */
package com.bralerio.gogoanimetv2019.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

public class UrlFetcher {
    public static final String directSource = "Direct link";
    public static final String resolvedSource = "Google Drive";

    public interface InfoCallback {
        void onInfo(String url, long length, String mimeType);
    }

    // One request, not followed: its Location, else the URL itself.
    public static void followRedirect(Context context, String url, Consumer<String> callback) {
        async(() -> {
            HttpURLConnection connection = open(url, "HEAD");
            // This must be set before getHeaderField sends the request, or the 302 would be
            // followed and the Location header lost. For example, "/redirect?to=X" gives X.
            connection.setInstanceFollowRedirects(false);
            return connection.getHeaderField("Location");
        }, location -> callback.accept(location != null ? location : url));
    }

    // A HEAD request: length 0 and type null when unknown.
    public static void fetchInfo(Context context, String url, InfoCallback callback) {
        async(() -> {
            HttpURLConnection connection = open(url, "HEAD");
            // The array lets one async result carry both values; a -1 length is later clamped to
            // 0.
            return new Object[] {connection.getContentLengthLong(), connection.getContentType()};
        }, info -> callback.onInfo(url, info == null ? 0 : Math.max(0, (long) info[0]), info == null ? null : (String) info[1]));
    }

    static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        return connection;
    }

    // The work runs off the main thread; its result (null if it failed) goes to the callback on it.
    static <T> void async(Callable<T> work, Consumer<T> callback) {
        // The Handler is built on the calling thread but bound to the main looper, so the callback
        // runs on the main thread whichever thread called.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            T result = null;
            try {
                result = work.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The lambda cannot capture result, which is assigned more than once, so it gets this
            // single-assignment copy.
            T done = result;
            main.post(() -> callback.accept(done));
        }).start();
    }
}
