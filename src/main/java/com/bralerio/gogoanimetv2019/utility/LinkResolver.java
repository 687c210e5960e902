/*
 * Turns Google Drive links into StreamContent rows, using the endpoints and headers from
 * DriveConfig. Every public method except extractSourceUrl does its network work through
 * UrlFetcher.async, so results arrive later on the main thread. A failure arrives as null, or as 0
 * for sizes; resolveStream is the exception and always hands back its stream. The data flows in
 * order: resolveSource sets driveId, which resolveStream needs to build the media URL. fetchSize
 * sends to the url and cookies that resolveStream or resolveStreamList filled in.
 */
package com.bralerio.gogoanimetv2019.utility;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.bralerio.gogoanimetv2019.model.anime.StreamContent;
import com.bralerio.gogoanimetv2019.model.config.DriveConfig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class LinkResolver {
    // A Drive file link on any host, alone or inside another URL.
    private static final Pattern DRIVE_LINK = Pattern.compile("https?://[^?&\\s]*?(/file/d/|open\\?id=)[\\w-]+");

    public static String extractSourceUrl(String url) {
        Matcher matcher = DRIVE_LINK.matcher(url);
        return matcher.find() ? matcher.group() : null;
    }

    // The id that ends a Drive link.
    private static String driveId(String link) {
        // Turning '=' into '/' lets one rule serve both forms: "/file/d/abc" and "open?id=abc"
        // both end in "/abc" and give "abc". A link that continues past the id, such as one ending
        // in "/view", gives "view" instead.
        return StringUtils.substringAfterLast(link.replace('=', '/'), "/");
    }

    /**
     * Sends a GET for the file's metadata and titles the stream by its file name without the last
     * extension: "abc.mp4" gives "abc", and a name with no dot is kept whole. A failed request, or
     * metadata without a name, throws inside the work, so the callback gets null for both the
     * stream and the title.
     */
    public static void resolveSource(Context context, String url, DriveConfig config, BiConsumer<StreamContent, String> callback) {
        UrlFetcher.async(() -> {
            StreamContent stream = new StreamContent();
            stream.driveId = driveId(url);
            JsonObject file = new Gson().fromJson(new InputStreamReader(
                    open(config.filesUrl + stream.driveId, "GET", config, null).getInputStream()), JsonObject.class);
            stream.filename = file.get("name").getAsString();
            stream.title = StringUtils.substringBeforeLast(stream.filename, ".");
            return stream;
        }, stream -> callback.accept(stream, stream == null ? null : stream.title));
    }

    // A refusal (the download quota is used up) leaves the url null.
    public static void resolveStream(Context context, StreamContent stream, DriveConfig config, Consumer<StreamContent> callback) {
        // The callback gets the same captured stream even when the request throws, because the
        // async result is ignored. A 200 fills the fields in place on the worker thread, while any
        // other code, or an exception, leaves the stream as it was.
        String mediaUrl = config.filesUrl + stream.driveId + "?alt=media";
        UrlFetcher.async(() -> {
            HttpURLConnection connection = open(mediaUrl, "HEAD", config, null);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                stream.url = mediaUrl;
                stream.mimeType = connection.getContentType();
                stream.cookies = connection.getHeaderField("Set-Cookie");
            }
            return stream;
        }, result -> callback.accept(stream));
    }

    // The other qualities, from the itag|url pairs of fmt_stream_map.
    public static void resolveStreamList(String url, String title, DriveConfig config, Consumer<List<StreamContent>> callback) {
        // The id is taken from the end of the link as given, so callers must pass a link that ends
        // in the id, such as one from extractSourceUrl.
        String id = driveId(url);
        UrlFetcher.async(() -> {
            HttpURLConnection connection = open(config.videoInfoUrl + id, "GET", config, null);
            // The appended '&' lets substringBetween find an end even when fmt_stream_map is the
            // last parameter of the response.
            String info = new String(connection.getInputStream().readAllBytes()) + "&";
            String cookies = connection.getHeaderField("Set-Cookie");
            List<StreamContent> streams = new ArrayList<>();
            for (String pair : URLDecoder.decode(StringUtils.substringBetween(info, "fmt_stream_map=", "&"), "UTF-8").split(",")) {
                StreamContent stream = new StreamContent();
                stream.driveId = id;
                // The itag before the '|' becomes the quality: title "abc" with 22 gives "abc
                // 720p". An itag that is not a number throws and fails the whole list.
                stream.title = title + " " + Utils.itagToQuality(Integer.parseInt(StringUtils.substringBefore(pair, "|")));
                stream.filename = stream.title + ".mp4";
                stream.url = StringUtils.substringAfter(pair, "|");
                // Every quality shares the cookie set by the info request; fetchSize and the
                // tests' downloads send it back.
                stream.cookies = cookies;
                streams.add(stream);
            }
            return streams;
        }, callback);
    }

    public static void fetchSize(StreamContent stream, DriveConfig config, LongConsumer callback) {
        // A HEAD on the stream's own URL with its cookies. An unknown length (-1) and a failure
        // both become 0, while 1572864 passes through unchanged.
        UrlFetcher.async(() -> open(stream.url, "HEAD", config, stream.cookies).getContentLengthLong(),
                length -> callback.accept(length == null ? 0 : Math.max(0, length)));
    }

    private static HttpURLConnection open(String url, String method, DriveConfig config, String cookies) throws IOException {
        // The connection comes back unconnected, so headers can still be added; they must be set
        // before any response is read.
        HttpURLConnection connection = UrlFetcher.open(url, method);
        connection.setRequestProperty("X-Origin", config.xorigin);
        connection.setRequestProperty("Referer", config.referer);
        connection.setRequestProperty("X-Referer", config.xreferer);
        // The first request for a file carries no cookie; later ones send what an earlier response
        // set.
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
        return connection;
    }
}
