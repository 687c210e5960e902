/*
 * Shows the playable streams for one post passed in as JSON, building a list from its SD and HD
 * video URLs. Each URL goes one of three ways: a source link handed to LinkResolver, a Blogger
 * link read from its query string, or a link whose redirect is followed and then checked again.
 * Every path ends in an asynchronous callback that adds a StreamContent to the adapter, so list
 * order follows completion order. Tapping an item opens StreamOptionsDialog, whose chosen position
 * picks play, download, open in Drive, open with a chooser or open in a browser. The loading
 * indicator is shown before most asynchronous calls and hidden in their callbacks.
 */
package com.bralerio.gogoanimetv2019.activity;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.bralerio.gogoanimetv2019.R;
import com.bralerio.gogoanimetv2019.adapter.StreamAdapter;
import com.bralerio.gogoanimetv2019.dialog.StreamOptionsDialog;
import com.bralerio.gogoanimetv2019.model.Init;
import com.bralerio.gogoanimetv2019.model.Stream;
import com.bralerio.gogoanimetv2019.model.anime.Post;
import com.bralerio.gogoanimetv2019.model.anime.StreamContent;
import com.bralerio.gogoanimetv2019.model.config.DriveConfig;
import com.bralerio.gogoanimetv2019.utility.Core;
import com.bralerio.gogoanimetv2019.utility.LinkResolver;
import com.bralerio.gogoanimetv2019.utility.LoadingIndicator;
import com.bralerio.gogoanimetv2019.utility.UrlFetcher;
import com.bralerio.gogoanimetv2019.utility.Utils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WatchMovie extends BaseActivity {
    private SwipeRefreshLayout refreshLayout;
    /**
     * Decoded from the "post" extra in onCreate; every loading and subtitle method reads it, so
     * they are only wired up after it is set.
     */
    private Post post;
    private Init appInit;
    private LoadingIndicator loadingIndicator;
    private RecyclerView streamList;
    private StreamAdapter streamAdapter;
    private Gson gson;
    /**
     * Read once in onCreate and passed to each LinkResolver call; its header values are also sent
     * with downloads.
     */
    private DriveConfig driveConfig;

    /**
     * Same rule as the Up button in BaseActivity: finish only when no interstitial was shown.
     */
    @Override
    public void onBackPressed() {
        if (!adHelper.showInterstitial()) {
            finish();
            Utils.animateClose(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_movie);
        appInit = new Init(this);
        gson = new Gson();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        streamList = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        streamList.setLayoutManager(linearLayoutManager);
        // Item taps come back through showStreamDialog.
        streamAdapter = new StreamAdapter(this::showStreamDialog);
        streamList.setAdapter(streamAdapter);
        AppCompatButton btSubtitle = findViewById(R.id.btSubtitle);
        ImageView loading = findViewById(R.id.loading);
        loadingIndicator = new LoadingIndicator(loading);
        LinearLayout adView = findViewById(R.id.adView);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Kept off until the post is parsed, so a swipe cannot call loadVideoLinks while post is
        // still null.
        refreshLayout.setEnabled(false);
        // On failure the screen stops here, with no ads, no post and no listeners set.
        if (!Core.app(this)) {
            Utils.handleInvalidApp(this);
            return;
        }
        adHelper.loadBanner(adView);
        adHelper.loadInterstitial();
        driveConfig = appInit.config.getDriveConfig();
        String postJson = getIntent().getStringExtra("post");
        // Any exception from parsing or setup finishes the activity; a missing extra gives Gson a
        // null string and so a null post, which also finishes it.
        try {
            post = gson.fromJson(postJson, Post.class);
            if (post == null) {
                finish();
                return;
            }
            setTitle(appInit.resources.getString(R.string.watch_anime_update, post.videoTitle));
            loadVideoLinks();
            toolbar.setOnClickListener(this::scrollToTop);
            refreshLayout.setEnabled(true);
            refreshLayout.setOnRefreshListener(this::refreshPage);
            btSubtitle.setOnClickListener(this::openSubtitleSearch);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Callbacks only ever append, so the list is cleared first or a refresh would duplicate every
     * item.
     */
    private void refreshPage() {
        streamAdapter.clear();
        loadVideoLinks();
    }

    private void scrollToTop(View v) {
        streamList.scrollToPosition(0);
    }

    private void openSubtitleSearch(View v) {
        adHelper.showInterstitial();
        // Takes the first word, or the first two when the title has more than two words: "Naruto
        // Shippuden Episode 5" gives "Naruto Shippuden", "Bleach 12" gives "Bleach".
        String[] queryList = post.videoTitle.split(" ");
        String query = queryList[0];

        if (queryList.length > 2) {
            query = queryList[0] + " " + queryList[1];
        }
        Intent intent = new Intent(appInit.context, SearchSubtitle.class);
        intent.putExtra("query", query);
        startActivity(intent);
        Utils.animateOpen(appInit.activity);
    }

    private void loadVideoLinks() {
        // Ends the swipe spinner at once; progress from here on is shown by loadingIndicator. When
        // offline the method returns with the list left empty.
        refreshLayout.setRefreshing(false);
        if (!Utils.isOnline(this)) {
            return;
        }
        // SD and HD URLs load independently and each adds its own items, so either may appear
        // first.
        if (post.videoUrl != null && !post.videoUrl.isEmpty()) {
            loadVideoUrl(post.videoUrl);
        }
        if (post.videoUrlHd != null && !post.videoUrlHd.isEmpty()) {
            loadVideoUrl(post.videoUrlHd);
        }
    }

    /**
     * A source link goes to LinkResolver, a Blogger link is read directly, and anything else has
     * its redirect followed before loadStreams checks the final URL.
     */
    private void loadVideoUrl(String url) {
        String sourceUrl = LinkResolver.extractSourceUrl(url);
        if (sourceUrl != null) {
            resolveSource(sourceUrl);
            return;
        }
        if (url.contains("source=blogger")) {
            loadBloggerVideo(url);
        } else {
            loadingIndicator.show();
            UrlFetcher.followRedirect(this, url, this::loadStreams);
        }
    }

    /**
     * Runs on the final URL after redirects and repeats the same checks; a URL that matches
     * neither is treated as a direct 480p file.
     */
    private void loadStreams(String url) {
        loadingIndicator.hide();
        String sourceUrl = LinkResolver.extractSourceUrl(url);
        if (sourceUrl != null) {
            resolveSource(sourceUrl);
        } else {
            if (url.contains("source=blogger")) {
                loadBloggerVideo(url);
                return;
            }
            load480pStream(url);
        }
    }

    private void load480pStream(String url) {
        StreamContent stream = new StreamContent();
        stream.url = url;
        stream.filename = post.videoTitle + " 480p.mp4";
        stream.title = post.videoTitle + " 480p";
        loadingIndicator.show();
        // The callback fills in size and content type before the item is added.
        UrlFetcher.fetchInfo(this, stream.url, (fetchUrl, length, mimeType) -> appendMimeInfo(stream, fetchUrl, length, mimeType));
    }

    private void loadBloggerVideo(String url) {
        StreamContent stream = new StreamContent();
        stream.url = url;
        stream.title = post.videoTitle;
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return;
        }
        // The itag parameter is mapped to a quality label used in both the title and the file
        // name; with no itag, filename is left unset.
        String itag = uri.getQueryParameter("itag");
        if (itag != null) {
            String itagValue = Utils.itagToQuality(Integer.parseInt(itag));
            stream.title += " " + itagValue;
            stream.filename = post.videoTitle + "_" + itagValue + ".mp4";
        }
        String mime = uri.getQueryParameter("mime");
        if (mime != null && !mime.isEmpty()) {
            stream.desc += "Content Type : " + mime + "\n";
        }
        String duration = uri.getQueryParameter("dur");
        if (duration != null && !duration.isEmpty()) {
            // The dur parameter is in seconds and may be fractional; the cast drops the fraction,
            // so "1425.7" becomes 1425.
            int sec = (int) Double.parseDouble(duration);
            stream.desc += "Duration : " + Utils.formatDuration(sec) + "\n";
        }
        UrlFetcher.fetchInfo(this, url, (fetchUrl, length, mimeType) -> appendSourceInfo(stream, fetchUrl, length, mimeType));
    }

    /**
     * Unlike appendMimeInfo, this adds the size even when it is 0, does not trim desc and does not
     * hide the loading indicator.
     */
    private void appendSourceInfo(StreamContent stream, String fetchUrl, long length, String mimeType) {
        stream.desc += "Size : " + Utils.formatSize(length) + "\n";
        stream.desc += "Source : " + UrlFetcher.directSource;
        streamAdapter.addItem(stream);
    }

    private void appendMimeInfo(StreamContent stream, String fetchUrl, long length, String mimeType) {
        loadingIndicator.hide();
        // A length of 0 is taken as unknown and left out of the description.
        if (length != 0) {
            stream.desc += "Size : " + Utils.formatSize(length) + "\n";
        }
        if (mimeType != null) {
            stream.desc += "mimeType : " + mimeType + "\n";
            stream.mimeType = mimeType;
        }
        // Removes the trailing newline left by the last line appended.
        stream.desc = StringUtils.trim(stream.desc);
        streamAdapter.addItem(stream);
    }

    /**
     * First stage of a chain: resolveSource gives a stream and title, onResolvedStream resolves
     * the stream itself, and showStreamSource may then fetch the full stream list.
     */
    private void resolveSource(String url) {
        loadingIndicator.show();
        LinkResolver.resolveSource(this, url, driveConfig, (stream, title) -> onResolvedStream(url, stream, title));
    }

    private void onResolvedStream(String url, StreamContent stream, String title) {
        // A null stream means the source could not be resolved; only the spinner is cleared.
        if (stream == null) {
            loadingIndicator.hide();
            return;
        }
        LinkResolver.resolveStream(appInit.context, stream, driveConfig, streamContent ->
            showStreamSource(url, title, streamContent));
    }

    private void showStreamSource(String url, String title, StreamContent streamContent) {
        loadingIndicator.hide();
        streamContent.desc += "Source : " + UrlFetcher.resolvedSource + "\n";
        streamAdapter.addItem(streamContent);
        // StringUtils.contains returns false for a null mimeType, so only streams known to be
        // video trigger the extra list lookup.
        if (StringUtils.contains(streamContent.mimeType, "video")) {
            resolveStreams(url, title);
        }
    }

    private void resolveStreams(String url, String title) {
        loadingIndicator.show();
        LinkResolver.resolveStreamList(url, title, driveConfig, this::processStreamList);
    }

    /**
     * Each entry is added only once its size arrives, so the list grows in the order those fetches
     * finish.
     */
    private void processStreamList(List<StreamContent> streamContentList) {
        loadingIndicator.hide();
        if (streamContentList == null) {
            return;
        }
        for (StreamContent streamContent : streamContentList) {
            LinkResolver.fetchSize(streamContent, driveConfig, fileLength -> appendSizeSource(streamContent, fileLength));
        }
    }

    private void appendSizeSource(StreamContent streamContent, long fileLength) {
        streamContent.desc += "Size : " + Utils.formatSize(fileLength) + "\n";
        streamContent.desc += "Source : " + UrlFetcher.directSource + "\n";
        streamAdapter.addItem(streamContent);
    }

    private void showStreamDialog(StreamContent stream) {
        adHelper.showInterstitial();
        new StreamOptionsDialog(appInit.context, stream, adHelper, position ->
            runStreamOption(stream, position)).show();
    }

    /**
     * position follows the dialog's option order: 0 play, 1 download, 2 Drive, 3 chooser, 4
     * browser; any other value does nothing.
     */
    private void runStreamOption(StreamContent stream, int position) {
        switch (position) {
            case 0:
                // A Drive item with no URL yet has to be resolved before it can be played.
                if (stream.url == null && stream.driveId != null) {
                    resolveDriveStream(stream);
                    break;
                }
                playInPlayer(stream);
                break;
            case 1:
                downloadStream(stream);
                break;
            case 2:
                openInDrive(stream);
                break;
            case 3:
                openWithChooser(stream);
                break;
            case 4:
                openInBrowser(stream);
                break;
        }
    }

    private void openInBrowser(StreamContent stream) {
        String url = stream.url;
        // Drive items open the Drive viewer page instead of the raw stream URL.
        if (stream.driveId != null) {
            url = "https://drive.google.com/file/d/" + stream.driveId + "/view";
        }
        Utils.openBrowser(this, url);
    }

    private void resolveDriveStream(StreamContent stream) {
        loadingIndicator.show();
        LinkResolver.resolveStream(this, stream, driveConfig, this::playResolvedStream);
    }

    /**
     * If resolution still gives no URL, the user gets a toast instead of playback.
     */
    private void playResolvedStream(StreamContent stream) {
        loadingIndicator.hide();
        if (stream.url != null) {
            playInPlayer(stream);
        } else {
            Utils.showToast(appInit.context, appInit.resources.getString(R.string.to_many_stream));
        }
    }

    /**
     * MoviePlayer receives the stream as JSON under "stream", keeping the Drive flag and any
     * cookies the resolver attached.
     */
    private void playInPlayer(StreamContent stream) {
        Stream s = new Stream();
        s.url = stream.url;
        s.title = stream.title;
        if (stream.driveId != null) {
            s.isDrive = true;
        }
        if (stream.cookies != null) {
            s.cookies = stream.cookies;
        }
        Intent intent = new Intent(this, MoviePlayer.class);
        intent.putExtra("stream", gson.toJson(s));
        startActivity(intent);
        Utils.animateOpen(appInit.activity);
    }

    private void openInDrive(StreamContent stream) {
        String googleDriveUrl = "https://drive.google.com/file/d/" + stream.driveId + "/view";
        try {
            Intent intent;
            // When the Drive app is installed its URL-opening activity is targeted directly;
            // otherwise any app that handles the link may open it.
            if (Utils.isPackageInstalled(this, "com.google.android.apps.docs")) {
                intent = new Intent();
                intent.setClassName("com.google.android.apps.docs", "com.google.android.apps.docs.openurl.OpenUrlActivity");
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(googleDriveUrl));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleDriveUrl));
            }
            startActivity(intent);
        } catch (ActivityNotFoundException | NullPointerException | IllegalArgumentException e) {
            Utils.showToast(this, appInit.resources.getString(R.string.open_drive_error));
        }
    }

    private void downloadStream(StreamContent stream) {
        // A Drive item that has not been resolved has no URL and cannot be queued.
        if (stream.url == null) {
            Utils.showToast(this, appInit.resources.getString(R.string.to_many_stream));
        } else if (isDownloadManagerEnabled()) {
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(stream.url));
            // Resolved stream URLs are requested with the same origin and referer headers set in
            // driveConfig, plus the stream's cookies when present.
            request.addRequestHeader("X-Origin", driveConfig.xorigin);
            request.addRequestHeader("Referer", driveConfig.referer);
            request.addRequestHeader("X-Referer", driveConfig.xreferer);
            if (stream.cookies != null) {
                request.addRequestHeader("Cookie", stream.cookies);
            }
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setTitle(stream.filename);
            request.setDescription(appInit.resources.getString(R.string.app_name) + " " + getPackageName());
            request.setVisibleInDownloadsUi(true);
            // Saved in the public Movies folder under the stream's file name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, "/" + stream.filename);
            if (downloadManager != null) {
                downloadManager.enqueue(request);
            }
        } else {
            Utils.showToast(this, appInit.resources.getString(R.string.download_manager_disable));
        }
    }

    private void openWithChooser(StreamContent stream) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(stream.url), "video/*");
            startActivity(Intent.createChooser(intent, appInit.resources.getString(R.string.open_with)));
        } catch (ActivityNotFoundException | NullPointerException | IllegalArgumentException e) {
            Utils.showToast(this, appInit.resources.getString(R.string.no_apps));
        }
    }

    /**
     * True when the system download provider is installed and neither disabled nor disabled by the
     * user; the default state counts as enabled.
     */
    private boolean isDownloadManagerEnabled() {
        PackageManager packageManager = getPackageManager();
        String DOWNLOAD_MANAGER_PACKAGE_NAME = "com.android.providers.downloads";
        try {
            // Throws NameNotFoundException when the package is absent, which leads to false.
            packageManager.getPackageInfo(DOWNLOAD_MANAGER_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            int state = packageManager.getApplicationEnabledSetting(DOWNLOAD_MANAGER_PACKAGE_NAME);
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The search menu appears only when the config does not hide it; the base class still
        // handles the selected items.
        if (!appInit.config.isSearchHidden()) {
            menuInflater.inflate(R.menu.searchhome, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }
}
