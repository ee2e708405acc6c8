/*
 * Robolectric tests of AudioCacheService, driven both by startService intents and by its bound
 * API. setUp points java.io.tmpdir at a temporary folder and clears the registry entries for the
 * two cache file names. It also starts a loopback HttpServer that counts requests and serves
 * either a fixed audio body or, for paths ending ".html", a small HTML page. It then registers a
 * receiver for the service's local broadcasts and binds the service through a Host. Each test then
 * checks the downloaded files, the in-memory cache map, the JSON that AudioCacheLoader reads back,
 * and the latest broadcast of each action.
 */
package com.caldedex.layangdungorestu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Two cache file names; tests switch the service's current file between them to check which
     * file an item lands in.
     */
    private static final String CACHE = "test_cache.json";
    private static final String OTHER = "test_other.json";
    /**
     * The test expects the save and load broadcasts and their filename extra under exactly these
     * strings, so they must stay in step with the service.
     */
    private static final String PREFIX = "com.caldedex.layangdungorestu.";
    private static final String SAVED = PREFIX + "AudioCache.broadcast.SAVED";
    private static final String LOADED = PREFIX + "AudioCache.broadcast.LOADED";
    private static final String FILENAME = PREFIX + "extra.FILENAME";
    /**
     * Filled by the static block below, so the served bytes differ along the buffer and a
     * truncated or shifted copy fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[20000];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            // Each byte is the low 8 bits of i * 31; for example, index 9 gives 279, stored as 23.
            AUDIO[i] = (byte) (i * 31);
        }
    }

    /**
     * setUp makes its root the java.io.tmpdir for the test, so files written there are removed
     * with the folder.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts every request the server handles, including refused HTML pages; tests use it to prove
     * that a cached track is not fetched again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Every broadcast received, in arrival order; last() scans it from the front and keeps the
     * final match.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * The real java.io.tmpdir, restored in tearDown so later tests in the same JVM do not write
     * into a deleted folder.
     */
    private String tmpdir;
    private HttpServer server;
    /**
     * Replaced together with cache in aRestartedServiceLoadsTheSavedMap to stand for a new
     * process.
     */
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        tmpdir = System.getProperty("java.io.tmpdir");
        // Must come before the service is bound, so that anything it writes under the temp
        // directory goes into the test's folder.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        // The registry is static and outlives a test; registering null clears any map that an
        // earlier test left under these names, as staticsNameFilesAndKeepTheRegistry shows.
        AudioCacheService.registerCache(CACHE, null);
        AudioCacheService.registerCache(OTHER, null);
        host = new Host();
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Counted before the response is chosen, so HTML requests count too.
                requests.incrementAndGet();
                final boolean html = exchange.getRequestURI().getPath().endsWith(".html");
                final byte[] body = html ? "<html><body>Not found</body></html>".getBytes("UTF-8") : AUDIO;
                // The Content-Type is what the service judges;
                // aRefusedMimeTypeEndsInAnErrorWithNoFileLeft expects "text/html" to be reported
                // in the error.
                exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/wav");
                // A fixed length equal to the body, so the client reads exactly these bytes.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // The receiver is registered before binding so it is in place for any broadcast the
        // service sends from its start.
        listen();
        host.servesBinds(AudioCacheService.class);
        cache = bind();
    }

    /**
     * Collects the broadcasts of the host's new process.
     */
    private void listen() {
        final IntentFilter filter = new IntentFilter(SAVED);
        for (String action : new String[] {LOADED, AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_ALREADY_IN_CACHE,
                AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_STATUS_CHANGE}) {
            filter.addAction(action);
        }
        // An IntentFilter matches an intent only if it lists every category the intent carries, so
        // this also admits broadcasts tagged with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Pairs with listen(); aRestartedServiceLoadsTheSavedMap calls listen() twice, so the
        // receiver may have been registered more than once.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * Binds with BIND_AUTO_CREATE and returns the instance handed out by ServiceBinder. If the
     * connection has not been delivered by host.idle(), bound is still empty and get(0) throws
     * IndexOutOfBoundsException.
     */
    private AudioCacheService bind() {
        final List<AudioCacheService> bound = new ArrayList<>();
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast holds only while the service returns a ServiceBinder from onBind.
                bound.add(((ServiceBinder<AudioCacheService>) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.idle();
        return bound.get(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String url) {
        // An explicit intent with the given action and no data URI; the track URL travels in
        // EXTRA_FROM_URI.
        app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        host.idle();
    }

    /**
     * Switches the service's current cache file, then idles so any load the switch triggers has
     * run before the test goes on.
     */
    private void useFile(String name) {
        cache.setCurrentFile(name);
        host.idle();
    }

    /**
     * Returns the most recent broadcast with this action, or null if none arrived.
     */
    private Intent last(String action) {
        Intent result = null;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                result = intent;
            }
        }
        return result;
    }

    @Test
    public void downloadStoresTheServedBytesAndSavesTheMapWhenDone() throws IOException {
        useFile(CACHE);
        final String url = url("/tone.wav");
        start(AudioCacheService.ACTION_DOWNLOAD, url);
        final String path = cache.getFilePath(url);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(new File(cache.getCachePath(), cache.getFileName(url)).getPath(), path);
        assertEquals(path, last(AudioCacheService.ACTION_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(cache.contains(url));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem(url).status);
        assertEquals(CACHE, last(SAVED).getStringExtra(FILENAME));
        final CacheItem saved = AudioCacheLoader.read(app, CACHE).getItem(url);
        assertTrue(saved.cached);
        assertEquals(path, saved.path);
    }

    @Test
    public void aCachedTrackIsNotFetchedAgainUnlessItsFileIsGone() {
        final String url = url("/tone.wav");
        start(AudioCacheService.ACTION_DOWNLOAD, url);
        start(AudioCacheService.ACTION_DOWNLOAD, url);
        assertEquals(url, last(AudioCacheService.ACTION_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(1, requests.get());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(new File(cache.getFilePath(url)).delete());
        start(AudioCacheService.ACTION_DOWNLOAD, url);
        assertEquals(2, requests.get());
        assertTrue(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void aRefusedMimeTypeEndsInAnErrorWithNoFileLeft() {
        final String url = url("/page.html");
        start(AudioCacheService.ACTION_DOWNLOAD, url);
        assertTrue(last(AudioCacheService.ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(url, last(AudioCacheService.ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(CacheItem.ItemStatus.ERROR, cache.getItem(url).status);
        assertFalse(cache.contains(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsAQueuedDownloadAndIsForgottenAfterwards() {
        // The downloader's worker takes the download only once the cancel has reached it.
        final Looper worker = ReflectionHelpers.getField(host.service(FileDownloader.class), "mServiceLooper");
        shadowOf(worker).pause();
        final String url = url("/tone.wav");
        // Both calls come before host.idle(), so the cancel is issued while the download is only
        // queued.
        cache.downloadItem(url);
        cache.cancelDownload(url);
        host.idle();
        assertEquals(CacheItem.ItemStatus.CANCELLED, cache.getItem(url).status);
        assertFalse(new File(cache.getFilePath(url)).exists());
        // No request reached the server, so the cancel took effect before any byte was fetched.
        assertEquals(0, requests.get());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Only a queued or running download is cancelled; the cancelled one may be downloaded again.
        cache.cancelDownload(url);
        // A second cancel for an item no longer queued or running starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
        start(AudioCacheService.ACTION_DOWNLOAD, url);
        assertTrue(cache.contains(url));
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedMark() {
        final String url = url("/tone.wav");
        start(AudioCacheService.ACTION_DOWNLOAD, url);
        final String path = cache.getFilePath(url);
        start(AudioCacheService.ACTION_DELETE, url);
        assertFalse(new File(path).exists());
        assertEquals(path, last(AudioCacheService.ACTION_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(cache.contains(url));
    }

    @Test
    public void aRestartedServiceLoadsTheSavedMap() {
        useFile(CACHE);
        final String url = url("/tone.wav");
        start(AudioCacheService.ACTION_DOWNLOAD, url);
        // Destroys the service and clears its registry entry, so the new binding cannot reuse the
        // in-memory map and must read the saved file.
        cache.onDestroy();
        host.idle();
        AudioCacheService.registerCache(CACHE, null);
        host = new Host();
        // The new host needs its own listener, as the javadoc of listen() says.
        listen();
        host.servesBinds(AudioCacheService.class);
        cache = bind();
        // The new instance knows nothing of the URL until CACHE is made current and loaded, as the
        // LOADED broadcast then shows.
        assertFalse(cache.contains(url));
        useFile(CACHE);
        assertEquals(CACHE, last(LOADED).getStringExtra(FILENAME));
        assertTrue(cache.contains(url));
    }

    @Test
    public void loadAndMergeTakesInTheOtherFileOnce() {
        useFile(OTHER);
        final String url = url("/tone.wav");
        start(AudioCacheService.ACTION_DOWNLOAD, url);
        useFile(CACHE);
        assertFalse(cache.contains(url));
        final String mine = url("/mine.wav");
        cache.setItemInt(mine, 3);
        // The merge must bring in OTHER's item, keep the local id of 3 and delete OTHER's file. A
        // second merge then starts no service because the file is gone.
        cache.loadAndMerge(OTHER);
        host.idle();
        assertTrue(cache.contains(url));
        assertEquals(3, cache.getItem(mine).id);
        assertFalse(app.getFileStreamPath(OTHER).exists());
        cache.loadAndMerge(OTHER);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadEndingForAFileNoLongerCurrentIsMarkedInThatFile() throws IOException {
        useFile(OTHER);
        final String url = url("/tone.wav");
        cache.downloadItem(url);
        cache.setCurrentFile(CACHE);
        host.idle();
        final CacheItem item = AudioCacheLoader.read(app, OTHER).getItem(url);
        assertTrue(item.cached);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        assertFalse(cache.contains(url));
        assertEquals(url, last(AudioCacheService.ACTION_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theBoundApiChangesItemsAndAConditionalSaveWritesThem() throws IOException {
        useFile(CACHE);
        final String key = url("/other.wav");
        // An unknown key reads as READY yet isReady() is false. After updateItem to QUEUED,
        // isReady() is true but contains() stays false until setItemFlag sets the cached flag.
        assertEquals(CacheItem.ItemStatus.READY, cache.getItem(key).status);
        assertFalse(cache.isReady(key));
        cache.updateItem(key, 5, CacheItem.ItemStatus.QUEUED);
        assertTrue(cache.isReady(key));
        assertFalse(cache.contains(key));
        cache.setItemFlag(key, true);
        // Sent as a raw intent with ONLY_IF_CHANGED; the changes above must count as changes,
        // since the saved file then holds id 5 and the cached mark.
        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        host.idle();
        final Intent change = last(AudioCacheService.ACTION_STATUS_CHANGE);
        assertEquals(key, change.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertTrue(cache.contains(key));
        final CacheItem saved = AudioCacheLoader.read(app, CACHE).getItem(key);
        assertEquals(5, saved.id);
        assertTrue(saved.cached);
    }

    @Test
    public void staticsNameFilesAndKeepTheRegistry() {
        // fileNameOf splits on both "/" and "\". A name with no separator comes back whole, and a
        // trailing separator or null gives "".
        assertEquals("song.mp3", AudioCacheService.fileNameOf("/a/b/song.mp3"));
        assertEquals("y.mp3", AudioCacheService.fileNameOf("C:\\x\\y.mp3"));
        assertEquals("song.mp3", AudioCacheService.fileNameOf("song.mp3"));
        assertEquals("", AudioCacheService.fileNameOf("dir/"));
        assertEquals("", AudioCacheService.fileNameOf(null));
        final AudioCacheMap map = new AudioCacheMap(1, null);
        // Registering under an empty name leaves getCache("") null.
        AudioCacheService.registerCache("", map);
        assertNull(AudioCacheService.getCache(""));
        AudioCacheService.registerCache(OTHER, map);
        assertSame(map, AudioCacheService.getCache(OTHER));
        AudioCacheService.registerCache(OTHER, null);
        assertNull(AudioCacheService.getCache(OTHER));
    }
}
