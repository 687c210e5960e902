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
    // The labels that follow "Source : " in a row.
    public static final String directSource = "Direct link";
    public static final String resolvedSource = "Google Drive";

    public interface InfoCallback {
        void onInfo(String url, long length, String mimeType);
    }

    // One request without following: the Location it answers, else the URL itself.
    public static void followRedirect(Context context, String url, Consumer<String> callback) {
        async(() -> {
            HttpURLConnection connection = open(url, "GET");
            connection.setInstanceFollowRedirects(false);
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            return location;
        }, location -> callback.accept(location != null ? location : url));
    }

    // A HEAD request: the length is 0 and the type null when the answer has none.
    public static void fetchInfo(Context context, String url, InfoCallback callback) {
        async(() -> {
            HttpURLConnection connection = open(url, "HEAD");
            connection.getResponseCode();
            return connection;
        }, connection -> callback.onInfo(url, connection == null ? 0 : Math.max(0, connection.getContentLengthLong()),
                connection == null ? null : connection.getContentType()));
    }

    static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        return connection;
    }

    // Runs the work off the main thread and hands its result, or null when it failed, to the
    // callback on the main thread.
    static <T> void async(Callable<T> work, Consumer<T> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            T result = null;
            try {
                result = work.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
            T done = result;
            main.post(() -> callback.accept(done));
        }).start();
    }
}
