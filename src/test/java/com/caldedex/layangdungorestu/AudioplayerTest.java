/*
 * Robolectric tests of the Audioplayer activity with the real playlist, cache and download
 * services behind it. A loopback HttpServer serves a short fixed body as audio/wav and counts
 * requests. ShadowMediaPlayer gives every source a 500 ms duration and records each player
 * created. setUp also clears the current playlist and the cache registry entry. Tests launch the
 * activity, lay out its track grid by hand, then click or long-click the first track. They check
 * the file cached under the temp folder's "audio" directory, the state of the latest player, the
 * track's status text, and the grid's column count.
 */
package com.caldedex.layangdungorestu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    /**
     * Served as every response body and compared byte for byte with the cached file.
     */
    private static final byte[] AUDIO = "RIFF tone of the loopback audio host".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows in creation order; assertPlaying checks the last one, and earlier ones show whether
     * a player was released.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();
    private String tmpdir;
    private HttpServer server;
    private Host host;

    @Before
    public void setUp() throws IOException {
        // setProperty returns the previous value, which is kept for tearDown to restore.
        tmpdir = System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        // The current playlist and the cache registry are static, so both are reset to keep one
        // test's state out of the next.
        PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache(Audioplayer.CACHE_FILENAME, null);
        // MediaInfo(500, 0) gives every data source a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
                exchange.close();
            }
        });
        server.start();
        // Binds to AudioCacheService are served from the start, because the activity binds it when
        // launched.
        host = new Host().servesBinds(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    @Test
    public void firstStartExpandsSavesAndShowsThePlaylist() {
        assertShowsThePlaylist(start());
        File saved = app.getFileStreamPath(Audioplayer.PLAYLIST_FILENAME);
        assertTrue(saved.exists());
        assertTrue(saved.setLastModified(1000));

        PlaylistManager.setCurrentPlaylist(null);
        assertShowsThePlaylist(start());
        // Loaded, not expanded and saved again.
        assertEquals(1000, saved.lastModified());
    }

    @Test
    public void tapDownloadsThenPlaysAndPlaysACachedTrackAtOnce() throws IOException {
        Audioplayer activity = startWithServerTrack();
        tap(activity);
        File cached = cachedFile();
        assertArrayEquals(AUDIO, Files.readAllBytes(cached.toPath()));
        assertPlaying(cached);

        tap(activity);
        assertEquals(1, requests.get());
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertPlaying(cached);
    }

    @Test
    public void tapWithAutoplayOffDownloadsWithoutPlaying() {
        // commit() writes the preference at once, before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.autoplay_key), false).commit();
        tap(startWithServerTrack());
        assertTrue(cachedFile().exists());
        assertTrue(players.isEmpty());
    }

    @Test
    public void contextMenuDeletesACachedTrackAndCancelsADownload() {
        Audioplayer activity = startWithServerTrack();
        tap(activity);
        File cached = cachedFile();
        contextMenu(activity, "Delete download");
        assertFalse(cached.exists());
        assertEquals("READY", status(activity));

        track(activity).performClick();
        // The DOWNLOAD reaches the cache service alone, and the downloader's queue waits, so the
        // cancel finds the download queued.
        host.service(AudioCacheService.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().endsWith("[FileDownloader]")) {
                shadowOf(looper).pause();
            }
        }
        contextMenu(activity, "Cancel download");
        // Still 1: the second download never reached the server.
        assertEquals(1, requests.get());
        assertFalse(cached.exists());
        assertEquals("CANCELLED", status(activity));
    }

    @Test
    public void aRestartShowsADownloadedTrackOnceTheCacheFileLoadsAfterTheGrid() {
        tap(startWithServerTrack());
        host.service(AudioCacheService.class).onDestroy();
        host.idle();
        // A new process, in which the playlist is shown before the cache file's load is delivered.
        AudioCacheService.registerCache(Audioplayer.CACHE_FILENAME, null);
        PlaylistManager.setCurrentPlaylist(null);
        host = new Host().servesBinds(AudioCacheService.class);
        Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
        Intent cacheLoad = null;
        // Drains the started services: PlaylistManager intents run at once, while the last
        // AudioCacheLoader intent is held back, so the grid is drawn before the cache map exists.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioCacheLoader.class.getName().equals(intent.getComponent().getClassName())) {
                cacheLoad = intent;
            }
            else if (PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                host.service(PlaylistManager.class).onStartCommand(intent, 0, 0);
            }
        }
        host.idle();
        assertEquals("READY", status(activity));
        // Delivering the held cache load must turn the same row to DOWNLOADED without relaunching
        // the activity.
        host.service(AudioCacheLoader.class).onStartCommand(cacheLoad, 0, 0);
        host.idle();
        assertEquals("DOWNLOADED", status(activity));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void columnsFollowTheWidthOnceTheViewHasOne() {
        ActivityController<Audioplayer> controller = Robolectric.buildActivity(Audioplayer.class).create();
        RecyclerView tracks = controller.get().findViewById(R.id.tracks);
        // Widens the grid to 1600 px before it is attached, so the column count can be seen to
        // follow the view's laid-out width.
        tracks.getLayoutParams().width = 1600;
        // Attached with width 0, the count waits for the layout pass that gives the view its width.
        controller.start().resume().visible();
        assertEquals(1600, tracks.getWidth());
        assertEquals(3, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
        // Attached again, the count is worked out from the baseline 2 once more.
        ViewGroup parent = (ViewGroup) tracks.getParent();
        parent.removeView(tracks);
        parent.addView(tracks);
        // Removing and re-adding the view gives the same count of 3.
        assertEquals(3, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
    }

    @Test
    public void settingsMenuOpensTheSettingsWithAWrappingAutoplayTitle() {
        // Opens Settings through the options menu. The first preference's title must be allowed
        // more than one line, and clicking that row must switch autoplay off from its default of
        // true.
        Audioplayer activity = start();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(item(menu, "Settings"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audioplayer.Settings.class.getName(), intent.getComponent().getClassName());

        Audioplayer.Settings settings = Robolectric.buildActivity(Audioplayer.Settings.class, intent).setup().get();
        RecyclerView list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
        layout(list);
        assertTrue(((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getMaxLines() > 1);
        list.getChildAt(0).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.autoplay_key), true));
    }

    private Audioplayer start() {
        // setup() runs the activity through create, start, post-create, resume and visible, after
        // which host.idle() lets the services it started finish.
        Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
        host.idle();
        return activity;
    }

    private Audioplayer startWithServerTrack() {
        // Writes a one-track playlist pointing at the loopback server before launch, so the
        // activity loads it rather than its own playlist.
        Playlist playlist = new Playlist("playlist", "Loopback");
        playlist.tracks.add(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/tone-a.wav", "Tone A", "", "wav"));
        try {
            new Playlist.PlaylistLoader(playlist).write(app, Audioplayer.PLAYLIST_FILENAME);
        } catch (IOException e) {
            // Wrapped because the helper declares no IOException; a failed write fails the test.
            throw new AssertionError(e);
        }
        return start();
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, and layout then gives a 1080 by 1920 frame. Without
     * this the RecyclerView has no children and getChildAt(0) returns null.
     */
    private static void layout(View view) {
        view.measure(0, 0);
        view.layout(0, 0, 1080, 1920);
    }

    private static RecyclerView tracks(Audioplayer activity) {
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        layout(tracks);
        return tracks;
    }

    private static View track(Audioplayer activity) {
        // The first track's row, after a layout pass.
        return tracks(activity).getChildAt(0);
    }

    private static void assertShowsThePlaylist(Audioplayer activity) {
        // Three rows, the first titled "Tone A"; this holds for the playlist that a plain launch
        // shows.
        assertEquals(3, tracks(activity).getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView) track(activity).findViewById(R.id.title)).getText().toString());
    }

    private static String status(Audioplayer activity) {
        return ((TextView) track(activity).findViewById(R.id.status)).getText().toString();
    }

    private void tap(Audioplayer activity) {
        // The click starts services, and idling lets the download and any playback finish before
        // the caller checks them.
        track(activity).performClick();
        host.idle();
    }

    private void contextMenu(Audioplayer activity, String title) {
        // The long click opens the track's menu as an alert dialog. Every item with this title is
        // clicked; if none matches, nothing is clicked and the assertions that follow fail.
        track(activity).performLongClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < dialog.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) dialog.getAdapter().getItem(i)).getTitle().toString())) {
                dialog.clickOnItem(i);
            }
        }
        host.idle();
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        // Fails with the missing title so the message names the menu item looked for.
        throw new AssertionError(title);
    }

    private File cachedFile() {
        // Expects exactly one file; if the "audio" directory does not exist, listFiles returns
        // null and files.length throws NullPointerException.
        File[] files = new File(tmp.getRoot(), "audio").listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    private void assertPlaying(File file) {
        ShadowMediaPlayer player = players.get(players.size() - 1);
        // The latest player must have the file's path as its data source and be in the STARTED
        // state.
        assertEquals(DataSource.toDataSource(file.getPath()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }
}
