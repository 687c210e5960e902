/*
 * Checks WatchMovie end to end under Robolectric. Before each test, a temporary folder of sparse
 * files with set sizes is served through MediaServer, and each test launches the screen with a
 * post JSON. By MediaServer's naming, abc.mp4 is the Drive file abc, abc_18.mp4 and abc_22.mp4 are
 * its itag variants, and plain.mp4 is a direct file. Rows are read through Start.rows, so the
 * sizes in them are Utils.formatSize output. After each test the server is stopped, so the next
 * test can bind the same port.
 */
package com.bralerio.gogoanimetv2019;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.*;
import android.widget.LinearLayout;

import ads.Ads;
import com.google.gson.Gson;
import com.bralerio.gogoanimetv2019.activity.WatchMovie;
import com.bralerio.gogoanimetv2019.model.*;

import hosts.MediaServer;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WatchMovieTest {
    /**
     * The Drive link is wrapped in another URL, so finding it inside text is exercised too.
     */
    static final String DRIVE = "http://player.test/e?u=https://drive.google.com/file/d/abc/view";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    MediaServer server;
    String base;

    @Before
    public void serve() throws Exception {
        for (String file : "abc.mp4:3000 abc_18.mp4:700000 abc_22.mp4:1572864 plain.mp4:18432".split(" ")) {
            // setLength makes files of exactly these sizes with no content; only their byte counts
            // matter to the rows.
            new RandomAccessFile(folder.newFile(file.split(":")[0]), "rw").setLength(Long.parseLong(file.split(":")[1]));
        }
        server = Start.serve(folder.getRoot(), -1);
        // base ends in "/", so file names and paths are appended directly.
        base = Start.base().toString();
    }

    @After
    public void stop() {
        server.stop();
    }

    private WatchMovie watch(String title, String url, String urlHd) {
        // Title and URLs are put into the JSON unescaped, so they must not contain quotes.
        return Start.launch("{\"videoTitle\":\"" + title + "\",\"videoUrl\":\"" + url + "\",\"videoUrlHd\":\"" + urlHd + "\"}");
    }

    private Intent started(WatchMovie activity, int row, int option) throws Exception {
        Start.pick(activity, row, option);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuOpensSearchAndHomeUnlessHiddenAndUpCloses() throws Exception {
        WatchMovie activity = watch("Naruto", "", "");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Two items are expected: search and home.
        assertEquals(2, toolbar.getMenu().size());
        shadowOf(activity).clickMenuItem(R.id.searchIcon);
        assertEquals(".activity.SearchMovie", shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
        shadowOf(activity).clickMenuItem(R.id.home);
        assertEquals(".activity.MainPage", shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
        // appInit is private, so it is reached by reflection to change the shared config after the
        // screen was created.
        Field appInit = WatchMovie.class.getDeclaredField("appInit");
        appInit.setAccessible(true);
        ((Init) appInit.get(activity)).config.searchHidden = true;
        // Rebuilding the menu rereads searchHidden; idling lets the rebuild run.
        activity.invalidateOptionsMenu();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, toolbar.getMenu().size());
        // android.R.id.home is the Up button, which differs from the R.id.home menu item clicked
        // above.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void subtitleSearchesTheFirstWordOrTwo() throws Exception {
        for (String title : new String[] {"One Piece", "One Piece Episode 5"}) {
            WatchMovie activity = watch(title, "", "");
            activity.findViewById(R.id.btSubtitle).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(".activity.SearchSubtitle", intent.getComponent().getShortClassName());
            // The expectation depends on length: "One Piece" (9 characters) searches "One", while
            // "One Piece Episode 5" searches "One Piece".
            assertEquals(title.length() > 9 ? "One Piece" : "One", intent.getStringExtra("query"));
        }
    }

    @Test
    public void offlineNothingLoads() throws Exception {
        // A null active network is what Utils.isOnline treats as offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Expected 0 lets the wait end after 0.7 s without rows, and the result must stay empty.
        assertEquals(0, Start.rows(watch("Naruto", DRIVE, base + "plain.mp4"), 0).size());
    }

    @Test
    public void opensWithTitleAndBannerAndBackClosesUnlessAnInterstitialWasShown() {
        WatchMovie activity = watch("Naruto", "", "");
        assertEquals("Watch Naruto", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // A launch without a post finishes at once.
        assertTrue(Start.launch(null).isFinishing());
        assertTrue(((LinearLayout) activity.findViewById(R.id.adView)).getChildAt(0) instanceof Ads.Banner);
        // With no interstitial loaded, Back finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Only the next interstitial load gets an ad, so this new screen's Back shows it instead
        // of finishing.
        Ads.giveInterstitial();
        activity = watch("Naruto", "", "");
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bloggerAndRedirectedUrlsGiveTheirRows() throws Exception {
        // The low-quality URL carries its metadata in the query, while the HD one goes through the
        // server's 302 to plain.mp4.
        WatchMovie activity = watch("Naruto", base + "plain.mp4?source=blogger&itag=18&mime=video/mp4&dur=3725.9", base + "redirect?to=" + base + "plain.mp4");
        List<String> rows = Start.rows(activity, 2);
        // The two lookups run on separate threads and may finish in either order, so the rows are
        // sorted before comparing.
        rows.sort(null);
        // 3725.9 s shows as 1:02:05, and 18432 bytes as 18.00 KB.
        assertEquals(asList("Naruto 360p | Content Type : video/mp4; Duration : 1:02:05; Size : 18.00 KB; Source : Direct link",
                "Naruto 480p | Size : 18.00 KB; mimeType : video/mp4"), rows);
        // The row's index is read again because sorting changed the order. Option 4 on the
        // redirected row is expected to open the target after the redirect.
        assertEquals(base + "plain.mp4", started(activity, Start.rows(activity, 2).indexOf(rows.get(1)), 4).getDataString());
    }

    @Test
    public void driveLinksGiveTheirRowsThatRefreshLoadsAgainAndToolbarScrollsToTop() throws Exception {
        WatchMovie activity = watch("Naruto", DRIVE, DRIVE);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Both post URLs are the same Drive link, so each of the three rows arrives twice.
        List<String> rows = Start.rows(activity, 6);
        assertEquals(asList("abc 360p | Size : 683.59 KB; Source : Direct link", "abc 720p | Size : 1.50 MB; Source : Direct link",
                "abc | Source : Google Drive"), rows.stream().sorted().distinct().toList());
        // The list is scrolled away first, so the toolbar tap has something to undo.
        list.scrollToPosition(5);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        activity.findViewById(R.id.toolbar).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        // The refresh listener is private in SwipeRefreshLayout, so it is fetched by reflection
        // and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        // Refreshing empties the list at once, before the same rows load again.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(rows.size(), Start.rows(activity, 6).size());
    }

    @Test
    public void driveRowPlaysOpensInDriveWithAChooserAndInTheBrowserAndSaysWhenTheQuotaIsUsedUp() throws Exception {
        WatchMovie activity = watch("Naruto", DRIVE, "");
        Start.rows(activity, 3);
        // Option 0 starts a player with the stream as JSON; its cookie is the one the server sets
        // for id abc.
        Stream stream = new Gson().fromJson(started(activity, 0, 0).getStringExtra("stream"), Stream.class);
        String media = base + "drive/files/abc?alt=media";
        assertEquals(asList(media, "abc", true, "DRIVE_STREAM=abc"), asList(stream.url, stream.title, stream.isDrive, stream.cookies));
        // Option 2 is expected to open the link as written in the post, with /view included.
        assertEquals("https://drive.google.com/file/d/abc/view", started(activity, 0, 2).getDataString());
        Intent chosen = started(activity, 0, 3).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(asList(media, "video/*"), asList(chosen.getDataString(), chosen.getType()));
        assertEquals("https://drive.google.com/file/d/abc/view", started(activity, 0, 4).getDataString());
        server.stop();
        // Quota 0 refuses every media request with 403.
        server = Start.serve(folder.getRoot(), 0);
        activity = watch("Naruto", DRIVE, "");
        assertEquals(asList("abc | Source : Google Drive"), Start.rows(activity, 1));
        // The provider is installed so that the toast comes from the refusal, not from a missing
        // download provider.
        Start.installDownloads();
        // Both download (1) and play (0) must show the quota message.
        for (int option : new int[] {1, 0}) {
            Start.pick(activity, 0, option);
            assertEquals(activity.getString(R.string.to_many_stream), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadNeedsTheProviderAndSendsTheDriveHeaders() throws Exception {
        WatchMovie activity = watch("Naruto", DRIVE, "");
        Start.rows(activity, 3);
        Start.pick(activity, 0, 1);
        // Before the provider is installed, download only shows a toast.
        assertEquals(activity.getString(R.string.download_manager_disable), ShadowToast.getTextOfLatestToast());
        Start.installDownloads();
        Start.pick(activity, 0, 1);
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        // The download sends the three configured Drive headers followed by the server's cookie,
        // the same set LinkResolver.open adds.
        assertEquals("[Pair{X-Origin https://drive.google.com}, Pair{Referer https://drive.google.com/}, "
                + "Pair{X-Referer https://drive.google.com}, Pair{Cookie DRIVE_STREAM=abc}]", shadowOf(request).getRequestHeaders().toString());
    }
}
