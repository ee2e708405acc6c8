/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the filename, the playlist id or the
 * status. A load fills the static current playlist. An expand rebuilds that playlist from
 * string-array resources and can then save it. A save writes the current playlist to a file. Each
 * status change goes both to a volatile field and to private shared preferences, so the static
 * query methods can read progress from any component. Cancellation is flagged from onStartCommand
 * on the main thread and is checked by the worker around the long steps.
 */
package com.caldedex.layangdungorestu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611891048_f4b4f2c251_PlaylistManager extends IntentService {
    /**
     * Serves both as the shared preferences file name and as the base of every action and
     * broadcast name, so renaming it changes all of them.
     */
    private static final String PREFS_NAME = "com.caldedex.layangdungorestu.Audioplayer_1611891048_f4b4f2c251.PlaylistManager";
    private static final String PREFS_PREFIX = PREFS_NAME + ".";
    /**
     * Extra keys use their own prefix, which is not derived from PREFS_NAME, so senders and
     * receivers must build keys from these constants.
     */
    private static final String EXTRA_PREFIX = "com.caldedex.layangdungorestu.PlaylistManager.extra.";

    private static final String ACTION_LOAD = PREFS_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFS_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFS_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFS_PREFIX + "action.CANCEL";

    /**
     * These go through LocalBroadcastManager, so only receivers registered in this app process see
     * them, and every one also carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFS_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFS_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFS_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Preference key holding the enum name of the last status.
     */
    private static final String STATUS_PREF_TAG = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int before widening to
     * long; it is used only when a load intent lacks the max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_IN_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared, so every later load or expand handled by the
     * same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared with the static accessors and by every instance, and it outlives a
     * destroyed service for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Create a load intent.
     * 
     * @param context    Context.
     * @param filename   Filename.
     * 
     * @return Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent, so it is delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611891048_f4b4f2c251_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the age check in loadPlaylist, so a file built by this
        // intent loads however old it is.
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        
        return intent;
    }

    /**
     * Load a playlist.
     * 
     * @param filename      Filename.
     * @param maxTimeMillis Maximum age in milliseconds.
     */
    private Playlist loadPlaylist(String filename, long maxTimeMillis) {
        // Returns null unless the header is read and the file is fresh enough. If the loader stops
        // with an error, status is ERROR_LOADING; if it is cancelled, status stays LOADING.
        Playlist playlist = null;
        // Stored in the field rather than a local so that onStartCommand and onDestroy can mark it
        // cancelled while read is still running.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Taken before read starts, so the age is measured from the start of the read.
                long timeMillis = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = timeMillis - loader.lastModified;
                    // Example with the one-day default: a file modified 2 hours ago gives age
                    // 7,200,000, which is at most 86,400,000, so the result is FRESH. A
                    // lastModified later than timeMillis gives a negative age and is STALE, unless
                    // maxTimeMillis is 0 or less.
                    if ((maxTimeMillis <= 0L) || ((age >= 0) && (age <= maxTimeMillis))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Playlist was loaded successfully so set the current playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported separately from read failures, which become
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Read status.
     * 
     * @param context Context.
     * 
     * @return Status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((null != prefs) &&
            (prefs.contains(STATUS_PREF_TAG))) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            // The UNKNOWN default applies only if the key vanishes between contains and getString.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_TAG, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    /**
     * Get preferences prefix.
     * 
     * @return Preferences prefix.
     */
    public static String getPrefsPrefix() {
        return PREFS_PREFIX;
    }

    /**
     * Set current playlist.
     * 
     * @param playlist Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1611891048_f4b4f2c251_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save the current playlist.
     * 
     * @param playlist Playlist to save.
     * @param filename Filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Stays false for a null playlist, a null or empty filename, or a write exception, and all
        // of these end in ERROR_SAVING.
        boolean savedOK = false;
        if ((null != playlist) &&
            (null != filename) &&
            (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for writing. Because status is SAVING at this point,
            // onDestroy does not mark this loader cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    savedOK = true;
                    // SAVED is broadcast only after write returns without throwing.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        if (!savedOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // No playlist id is sent, and the filename extra is left out when filename is null.
            broadcastError(filename, null);
        }
    }

    /**
     * Set status.
     * 
     * @param status Status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it to fill the status extra.
        this.status = status;
        saveStatus(STATUS_PREF_TAG, status);
    }

    /**
     * Broadcast playlist saved.
     * 
     * @param filename Filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save status in preferences.
     * 
     * @param tag    Tag.
     * @param status Status.
     */
    private void saveStatus(String tag, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(tag, status.name());
                // commit writes synchronously, so readStatus on another thread sees the new value
                // once this returns. Its boolean result is ignored.
                prefsEditor.commit();      
            }
        }
    }

    /**
     * Broadcast an error.
     * 
     * @param filename   Filename.
     * @param playlistId Playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this, since the status extra is whatever the field
        // holds now.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the current playlist.
     * 
     * @return Current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Null until a load or an expand succeeds, or until setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Return whether currently expanding.
     * 
     * @param context Context.
     * 
     * @return TRUE if currently expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the field, so it works from any component, even
        // after the service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether currently loading.
     * 
     * @param context Context.
     * 
     * @return TRUE if currently loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return whether currently saving.
     * 
     * @param context Context.
     * 
     * @return TRUE if currently saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Constructor.
     */
    public Audioplayer_1611891048_f4b4f2c251_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1611891048_f4b4f2c251_PlaylistManager");
        // Only the field is set here. The preferences keep the previous run's status until the
        // first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Instantiate object.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast method finds this set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cleanup object.
     */
    @Override
    public void onDestroy() {
        // Clean up.
        if ((status != PlaylistStatus.SAVING) &&
            (null != loader) &&
            (loader.isStarted() || loader.isRunning())) {
            // While SAVING, the loader is writing, so it is not marked cancelled and the write in
            // progress is left alone.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((null != expander) &&
            (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * On handle intent.
     * 
     * @param intent Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        String playlistId;
        if (null != intent) {
            // Intents with no action, or an unknown one, fall through every branch and do nothing.
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // supplies 0.
                long maxTimeMillis = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DEFAULT_MAX_AGE_IN_MILLISECS);
                if ((null != filename) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxTimeMillis);
                
                    // Check whether loading was cancelled, then whether the playlist was loaded successfully.
                    if (cancelled ||
                        ((null != loader) && loader.isCancelled()) ||
                        ((null != expander) && expander.isCancelled())) {
                        // Cancellation takes priority over a result. The expander check also
                        // catches a cancel of an earlier expand handled by this same instance.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        // Set the current playlist and broadcast that it was successfully loaded.
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast that the playlist could not be loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status gives the reason here: STALE, NOT_FOUND, or ERROR_LOADING, also
                        // if the reader stopped with an error.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename, with no read attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist.
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once so the whole expand works on the same playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist playlist = currentPlaylist;
                if (null != playlist) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when missing, and getStringArray(0) throws
                    // Resources.NotFoundException, so senders must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is requested only when the save flag is true and the filename is not
                    // empty.
                    boolean save = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the build completely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (null != playlist) {
                        Resources res = getResources();
                        if (null != res) {
                            // Stored in the field so that a cancel from onStartCommand or
                            // onDestroy can reach it during addTracks.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (null != expander) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                // Id and name go to the constructor. The remaining header fields
                                // are copied from the current playlist.
                                expander.created = playlist.created;
                                expander.updated = playlist.updated;
                                expander.comment = playlist.comment;
                                expander.source = playlist.source;
                                // The four arrays are passed as read, and build produces the
                                // expanded playlist.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Check whether expanding was cancelled.
                    if ((null != expander) && expander.isCancelled()) {
                        // A cancel during addTracks or build wins over any result that was built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Check whether the result exists.
                        if (null != expandedPlaylist) {
                            // Update status and notify the Audio Service about the expansion.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast and before currentPlaylist
                            // is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            
                            // Broadcast that expansion has happened.
                            if (null != expandedPlaylist) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the current playlist, so a later ACTION_SAVE writes the
                                // expanded version.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Save the expanded playlist if requested.
                            if (save) {
                                // Runs after the EXPANDED broadcast. Status then moves through
                                // SAVING to SAVED or ERROR_SAVING, and a matching broadcast
                                // follows.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // Let others know there was an error expanding the playlist.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Let others know there was an error expanding the playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is no current playlist, so the error is sent with neither filename nor
                    // playlist id.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist holds. If that is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    /**
     * On start command.
     * 
     * @param intent  Intent.
     * @param flags   Flags.
     * @param startId Start ID.
     * 
     * @return Start command flag.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (null != intent) {
            action = intent.getAction();
            // onStartCommand runs on the main thread before super queues the intent, so the cancel
            // reaches the work in progress instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel.
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (null != expander) {
                    expander.cancel();
                }
                
                // Stopping the service leads to onDestroy, which checks the loader and expander
                // again.
                stopSelf();
            }
        }
        
        // Every intent, including a cancel, is still queued here for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
