/*
 * Drives PlaylistManager and the three other manager classes named in setUp through started
 * intents. It checks what they broadcast back and what they leave behind as the current playlist,
 * the saved file or the persisted status. Each test starts its intents with run, which registers a
 * local receiver and lets Host deliver every intent to onStartCommand. Host also idles the loopers
 * and the AsyncTask executor, and run then returns the broadcasts in arrival order as NAME or
 * NAME:STATUS. Playlist files are made with write, which also backdates their modification time,
 * and playlists are compared through describe, a flat text of id, name, comment and tracks. The
 * four manager classes share no type, so assertRoundTrip reaches their static current-playlist
 * accessors by reflection.
 */
package com.caldedex.layangdungorestu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the extras the managers read and write; the STATUS extra on a broadcast is what
     * run appends after a colon.
     */
    private static final String EXTRA = "com.caldedex.layangdungorestu.PlaylistManager.extra.";
    /**
     * Key prefix of PlaylistManager: actions are this plus "action.", broadcasts are this plus
     * "broadcast.", and the preferences file is named by this prefix without its last character.
     */
    private static final String PM = PlaylistManager.getKeyPrefix();
    private static final String FILE = "playlist.json";
    /**
     * One hour in milliseconds, the unit of the ages passed to write.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private Application context;
    private Host host;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A fresh Host clears the static LocalBroadcastManager instance, so receivers registered
        // by an earlier test are gone.
        host = new Host();
        // Each manager keeps its current playlist in static state, so every test starts with none
        // on all four.
        PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1611891048_f4b4f2c251_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1611891057_00b8e424b1_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1611891058_cb0cbbcdde_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws IOException {
        Playlist saved = write(FILE, 0);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(PM, PlaylistManager.buildLoadIntent(context, FILE)));
        assertEquals(describe(saved), describe(PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void missingFileOrFilenameIsNotLoaded() {
        // Broadcasts come in intent order: the unknown file gives NOT_FOUND, while LOAD with no
        // FILENAME extra at all is reported as an ERROR.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:ERROR_LOADING"),
                run(PM, PlaylistManager.buildLoadIntent(context, "none.json"), pm("LOAD")));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadKeepsToTheMaxAge() throws IOException {
        // write sets the last-modified time to now minus the age, so -HOUR puts future.json an
        // hour ahead of the clock.
        write("2h.json", 2 * HOUR);
        write("25h.json", 25 * HOUR);
        write("future.json", -HOUR);
        // An explicit max age, a time in the future and the one-day default without the extra
        // give STALE; within the default, or with buildLoadIntent's 0, the file loads.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:STALE",
                "PLAYLIST_LOADED", "PLAYLIST_LOADED"),
                run(PM, load("2h.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", HOUR),
                        load("future.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", HOUR), load("25h.json"),
                        load("2h.json"), PlaylistManager.buildLoadIntent(context, "25h.json")));
    }

    @Test
    public void expandFromResourcesSavesAndLoadsBack() throws Exception {
        assertRoundTrip(PlaylistManager.class, PM, PlaylistManager.buildLoadIntent(context, FILE));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() throws IOException {
        // With no current playlist, SAVE fails and must not create the file.
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), run(PM, pm("SAVE").putExtra(EXTRA + "FILENAME", FILE)));
        assertFalse(context.getFileStreamPath(FILE).exists());
        Playlist current = playlist();
        PlaylistManager.setCurrentPlaylist(current);
        // With a current playlist, SAVE still fails without a FILENAME extra and succeeds with
        // one.
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING", "PLAYLIST_SAVED"),
                run(PM, pm("SAVE"), pm("SAVE").putExtra(EXTRA + "FILENAME", FILE)));
        // Reading the file back with a separate loader checks the saved content, not just the
        // broadcast.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(context, FILE);
        assertEquals(describe(current), describe(loader.createPlaylist(context)));
    }

    @Test
    public void cancelWinsOverTheLoadQueuedBehindIt() throws IOException {
        write(FILE, 0);
        // CANCEL is started first, so the LOAD behind it yields only CANCELLED_LOADING, with no
        // load broadcast and no current playlist.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"),
                run(PM, pm("CANCEL"), PlaylistManager.buildLoadIntent(context, FILE)));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusQueriesReadThePersistedStatus() throws IOException {
        // Before any intent, the persisted status is UNKNOWN and none of the three flags is set.
        assertStatus(PlaylistStatus.UNKNOWN, false, false, false);
        run(PM, PlaylistManager.buildLoadIntent(context, FILE));
        assertStatus(PlaylistStatus.NOT_FOUND, false, false, false);
        // A file that is no playlist ends in ERROR_LOADING.
        FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(PM, PlaylistManager.buildLoadIntent(context, FILE)));
        assertStatus(PlaylistStatus.ERROR_LOADING, false, false, false);
        // Writing EXPANDING straight into the manager's preferences under STATUS checks that the
        // three queries read the stored value; all three report true for EXPANDING.
        context.getSharedPreferences(PM.substring(0, PM.length() - 1), Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertStatus(PlaylistStatus.EXPANDING, true, true, true);
        PlaylistManager.setCurrentPlaylist(playlist());
        // A real EXPAND with SAVE_AFTER_EXPANDING leaves SAVED and clears all three flags.
        run(PM, expand(PlaylistManager.class, PM));
        assertStatus(PlaylistStatus.SAVED, false, false, false);
    }

    @Test
    public void manager1048ExpandsSavesAndLoadsBack() throws Exception {
        assertRoundTrip(Audioplayer_1611891048_f4b4f2c251_PlaylistManager.class,
                Audioplayer_1611891048_f4b4f2c251_PlaylistManager.getPrefsPrefix(),
                Audioplayer_1611891048_f4b4f2c251_PlaylistManager.createLoadIntent(context, FILE));
    }

    @Test
    public void manager1057ExpandsSavesAndLoadsBack() throws Exception {
        assertRoundTrip(Audioplayer_1611891057_00b8e424b1_PlaylistManager.class,
                Audioplayer_1611891057_00b8e424b1_PlaylistManager.getPrefix(),
                Audioplayer_1611891057_00b8e424b1_PlaylistManager.createLoadIntent(context, FILE));
    }

    @Test
    public void manager1058ExpandsSavesAndLoadsBack() throws Exception {
        assertRoundTrip(Audioplayer_1611891058_cb0cbbcdde_PlaylistManager.class,
                Audioplayer_1611891058_cb0cbbcdde_PlaylistManager.getPrefix(),
                Audioplayer_1611891058_cb0cbbcdde_PlaylistManager.createLoadIntent(context, FILE));
    }

    /**
     * EXPAND without a current playlist fails; with one it expands from the app's arrays and saves,
     * and the saved file loads back equal.
     */
    private void assertRoundTrip(Class<? extends Service> type, String prefix, Intent load) throws Exception {
        // The four managers have no common type, so their getCurrentPlaylist and
        // setCurrentPlaylist are looked up by name and invoked with a null receiver, as static
        // methods.
        Method current = type.getDeclaredMethod("getCurrentPlaylist");
        Method setCurrent = type.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        // EXPAND needs a current playlist to expand into; without one it reports ERROR_EXPANDING.
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), run(prefix, expand(type, prefix)));
        Playlist base = new Playlist("playlist", "Mine");
        base.comment = "note";
        setCurrent.invoke(null, base);
        // SAVE_AFTER_EXPANDING makes one EXPAND produce both broadcasts, the expansion first.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(prefix, expand(type, prefix)));
        Playlist expanded = (Playlist) current.invoke(null);
        Resources res = context.getResources();
        String[] files = res.getStringArray(R.array.playlist_files);
        String[] titles = res.getStringArray(R.array.playlist_titles);
        String[] descriptions = res.getStringArray(R.array.playlist_descriptions);
        String[] types = res.getStringArray(R.array.playlist_track_types);
        // The expected text keeps the base playlist's id, name and comment, then appends one track
        // per resource index, taking file, title, description and type from that same index; the
        // loop assumes the four arrays are equally long.
        String expected = "playlist|Mine|note";
        for (int i = 0; i < files.length; i++) {
            expected += track(files[i], titles[i], descriptions[i], types[i]);
        }
        assertEquals(expected, describe(expanded));
        // The expanded playlist must also be the one that AudioService.playlist holds.
        assertEquals(expected, describe(AudioService.playlist));
        // The cast passes a single null argument; a bare null would be taken as a null varargs
        // array, that is, no arguments, and invoke would reject the call.
        setCurrent.invoke(null, (Object) null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(prefix, load));
        // Loading the saved file back must reproduce the expanded playlist exactly.
        assertEquals(expected, describe((Playlist) current.invoke(null)));
    }

    /**
     * Starts the intents, lets the host run them and returns the manager's broadcasts, each as
     * NAME or NAME:STATUS.
     */
    private List<String> run(final String prefix, Intent... intents) {
        final List<String> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Cutting prefix plus "broadcast." from the action leaves the short name; for
                // example, PLAYLIST_NOT_LOADED with STATUS NOT_FOUND becomes
                // "PLAYLIST_NOT_LOADED:NOT_FOUND".
                got.add(intent.getAction().substring((prefix + "broadcast.").length()) + (status == null ? "" : ":" + status));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Broadcasts that carry the default category still match, and an intent without categories
        // matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        for (Intent intent : intents) {
            // Under Robolectric, startService only records the intent; nothing runs until
            // host.idle delivers each one, in the order started.
            context.startService(intent);
        }
        host.idle();
        // Unregistering keeps later runs in the same test from adding to this list.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return got;
    }

    private void assertStatus(PlaylistStatus status, boolean loading, boolean busy, boolean expanding) {
        assertEquals(status, PlaylistManager.readStatus(context));
        assertEquals(loading, PlaylistManager.isLoading(context));
        assertEquals(busy, PlaylistManager.isBusy(context));
        assertEquals(expanding, PlaylistManager.isExpanding(context));
    }

    private Intent pm(String action) {
        // The explicit component is what lets Host resolve the service class from the intent.
        return new Intent(PM + "action." + action, null, context, PlaylistManager.class);
    }

    private Intent load(String filename) {
        return pm("LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * The EXPAND intent as Audioplayer sends it.
     */
    private Intent expand(Class<? extends Service> type, String prefix) {
        // The resource ids point at the app's own arrays, which assertRoundTrip reads again to
        // build the expected playlist.
        return new Intent(prefix + "action.EXPAND", null, context, type)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist playlist() {
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.tracks.add(new AudioItem("tone.wav", "Tone", "a tone", "wav"));
        return playlist;
    }

    /**
     * Writes a playlist file last modified the given time ago.
     */
    private Playlist write(String filename, long age) throws IOException {
        Playlist playlist = playlist();
        new Playlist.PlaylistLoader(playlist).write(context, filename);
        // Backdating after writing sets the age that LOAD compares with its max age; a negative
        // age gives a time in the future.
        context.getFileStreamPath(filename).setLastModified(System.currentTimeMillis() - age);
        return playlist;
    }

    private static String describe(Playlist playlist) {
        // Every field, null included, is turned into text, so two playlists compare equal exactly
        // when these strings match.
        String text = playlist.id + "|" + playlist.name + "|" + playlist.comment;
        for (AudioItem item : playlist.tracks) {
            text += track(item.path, item.title, item.description, item.trackType);
        }
        return text;
    }

    private static String track(String... fields) {
        // Arrays.toString brackets the fields, so track("tone.wav", "Tone", "a tone", "wav") gives
        // "|[tone.wav, Tone, a tone, wav]"; describe and the expected text both use it, so their
        // formats agree.
        return "|" + Arrays.toString(fields);
    }
}
