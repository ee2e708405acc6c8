package com.caldedex.layangdungorestu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread and reports the
 * outcome through local broadcasts. The last known status is also kept in
 * the shared preferences so that other components can query it.
 */
public class Audioplayer_1611891057_00b8e424b1_PlaylistManager extends IntentService {

    static final String ACTION_LOAD_PLAYLIST
        = "com.caldedex.layangdungorestu.Audioplayer_1611891057_00b8e424b1.PlaylistManager.action.LOAD";

    static final String ACTION_EXPAND_PLAYLIST
        = "com.caldedex.layangdungorestu.Audioplayer_1611891057_00b8e424b1.PlaylistManager.action.EXPAND";

    static final String ACTION_SAVE_PLAYLIST
        = "com.caldedex.layangdungorestu.Audioplayer_1611891057_00b8e424b1.PlaylistManager.action.SAVE";

    static final String ACTION_CANCEL
        = "com.caldedex.layangdungorestu.Audioplayer_1611891057_00b8e424b1.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME
        = "com.caldedex.layangdungorestu.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_STATUS
        = "com.caldedex.layangdungorestu.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID
        = "com.caldedex.layangdungorestu.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS
        = "com.caldedex.layangdungorestu.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID
        = "com.caldedex.layangdungorestu.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID
        = "com.caldedex.layangdungorestu.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID
        = "com.caldedex.layangdungorestu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID
        = "com.caldedex.layangdungorestu.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING
        = "com.caldedex.layangdungorestu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PLAYLIST_LOADED
        = "com.caldedex.layangdungorestu.Audioplayer_1611891057_00b8e424b1.PlaylistManager.broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED
        = "com.caldedex.layangdungorestu.Audioplayer_1611891057_00b8e424b1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED
        = "com.caldedex.layangdungorestu.Audioplayer_1611891057_00b8e424b1.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ERROR
        = "com.caldedex.layangdungorestu.Audioplayer_1611891057_00b8e424b1.PlaylistManager.broadcast.ERROR";

    static final String BROADCAST_PLAYLIST_NOT_LOADED
        = "com.caldedex.layangdungorestu.Audioplayer_1611891057_00b8e424b1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_STATUS_PREFS
        = "com.caldedex.layangdungorestu.Audioplayer_1611891057_00b8e424b1.PlaylistManager";

    private static final String PLAYLIST_STATUS
        = "STATUS";

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    /**
     * Used to send broadcasts within the application. Initialized
     * by {@link #onCreate}.
     */
    private LocalBroadcastManager broadcastManager;

    /* The current playlist, shared by all instances of this service. */
    private static Playlist currentPlaylist;

    /**
     * The default constructor needs to be visible to fulfill the Android
     * application component contract.
     */
    public Audioplayer_1611891057_00b8e424b1_PlaylistManager() {
        // IntentService uses this name for its single worker thread, so requests run one at a
        // time, in arrival order.
        super("Audioplayer_1611891057_00b8e424b1_PlaylistManager");
    }

    /**
     * Constructs an Intent to load the specified playlist without an age
     * limit.
     *
     * @param context the context to use to construct the Intent.
     *
     * @param filename the name of the file to load the playlist from.
     *
     * @return an Intent that can be used to send a request to the PlaylistManager to load
     * the specified playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would apply its one-day default.
        Intent intent = new Intent(
                ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1611891057_00b8e424b1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null if the playlist is stale, missing or unreadable, with the status set to match.
     * A loader that failed gives ERROR_LOADING; a cancelled one returns null and leaves the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadTime = System.currentTimeMillis();
                loader.read(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, loadedAt 1,000 and loadTime 5,000 give an age of 4,000 ms. That
                    // is stale under a 3,000 ms limit and fresh under 0. A negative age means
                    // loadedAt is later than the current clock.
                    long age = loadTime - loader.lastModified;

                    // With a positive maximum age, a playlist is considered
                    // stale if it is too old or its age is negative.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is only read after the staleness check passes, so a stale
                        // playlist is never read.
                        playlist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper anyContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = anyContext.getSharedPreferences(PLAYLIST_STATUS_PREFS, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * <p>Returns the package prefix used in intents that this class
     * exchanges with other components.</p>
     */
    public static String getPrefix() {
        // This must match the prefix of the ACTION_ and BROADCAST_ constants. The EXTRA_ constants
        // use a shorter prefix and do not share it.
        return "com.caldedex.layangdungorestu.Audioplayer_1611891057_00b8e424b1.PlaylistManager.";
    }

    /**
     * The playlist is held in a static field, so the next EXPAND or SAVE request on any instance
     * picks it up.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the given playlist to the given file, updating the status and
     * broadcasting either a saved message or an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input reports ERROR_SAVING without touching storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone, so a write in progress is
        // not cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the status field and writes it to the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it for EXTRA_STATUS.
        this.status = status;
        saveStatus(PLAYLIST_STATUS, status);
    }

    /**
     * Broadcasts a message indicating that the playlist was saved to storage.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is stored under its enum name, which readStatus parses back. commit() writes
     * synchronously, so the value is in place before the next step runs.
     */
    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_STATUS_PREFS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message carrying the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this, or the broadcast carries the previous status.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist, which may be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param anyContext a Context associated with this application.
     *
     * @return true if the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper anyContext) {
        // The value is read from preferences, so it reflects the last status any instance stored.
        return (readStatus(anyContext) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param anyContext a Context associated with this application.
     *
     * @return true if the stored status is LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper anyContext) {
        // EXPANDING counts as loading here.
        PlaylistStatus status = readStatus(anyContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param anyContext a Context associated with this application.
     *
     * @return true if the stored status is SAVING or EXPANDING.
     */
    static boolean isSaving(ContextWrapper anyContext) {
        // EXPANDING also counts as saving.
        PlaylistStatus status = readStatus(anyContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
	public void onCreate() {
        super.onCreate();
		// The broadcast helpers depend on this. onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is never cancelled. A loader that is active or pending is marked
        // cancelled in every other status.
        if (status != PlaylistStatus.SAVING
         && loader != null
         && (loader.isRunning() || loader.isStarted())) {        
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
         
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // LOADING is set before the filename check so that isLoading reports true from the
            // start of the request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is missing, the max age defaults to 86,400,000 ms (24 × 60 × 60 × 1000,
            // one day).
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // A loaded result is discarded if a cancel arrived or the loader was cancelled. In
            // that case currentPlaylist keeps its old value.
            if (cancelled
             || (loader != null && loader.isCancelled())
             || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only after a successful, uncancelled load.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }
            // EXTRA_STATUS here is STALE, NOT_FOUND or ERROR_LOADING, also when the loader
            // failed.
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The base playlist is copied into a local variable, so later changes to the static
            // field do not affect this expansion.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = basePlaylist.id;
            Playlist expandedPlaylist = null;
            // All four IDs must name string arrays. getStringArray throws
            // Resources.NotFoundException for the default 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A non-empty filename is needed to save after expanding. A null filename still passes
            // this check, but savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename))
                ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else if (basePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // These fields are carried over from the base so the expanded playlist
                        // keeps them.
                        expander.created = basePlaylist.created;
                        expander.updated = basePlaylist.updated;
                        expander.comment = basePlaylist.comment;
                        expander.source = basePlaylist.source;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation takes priority even if a result was built. currentPlaylist is then left
            // unchanged.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the expanded playlist before currentPlaylist switches
                // to it.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // The save runs after the expanded broadcast, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
