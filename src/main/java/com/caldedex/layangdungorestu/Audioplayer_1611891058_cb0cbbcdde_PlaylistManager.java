/*
 * Runs playlist jobs on a background worker: loading a playlist from a file, expanding the current
 * playlist with tracks from string-array resources, and saving it to a file. Each job moves a
 * status through setStatus, which writes it both to a volatile field and to private
 * SharedPreferences, so the static readStatus helpers can report it to other components without a
 * service reference. Results go out as local broadcasts, and a loaded or expanded playlist becomes
 * the static currentPlaylist before its broadcast is sent. Jobs run one at a time in
 * onHandleIntent, while a cancel request is caught on the main thread in onStartCommand. That
 * cancel reaches the running job through the cancelled flag and the store and expander fields.
 * Expanding and saving both start from currentPlaylist, so a playlist must be loaded or set first.
 */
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

public class Audioplayer_1611891058_cb0cbbcdde_PlaylistManager extends IntentService
{
    public static String getPrefix()
    {
        return PREFIX;
    }

    /**
     * Common prefix for the action and broadcast names below, so each name is unique to this
     * service.
     */
    private static final String PREFIX = "com.caldedex.layangdungorestu.Audioplayer_1611891058_cb0cbbcdde.PlaylistManager.";

    /**
     * Actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead, since a
     * queued intent would only reach the worker after the running job ends.
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Broadcast actions sent through the local broadcaster; ERROR carries EXTRA_STATUS with the
     * status name at the time of failure, plus whichever of filename and playlist id are known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.caldedex.layangdungorestu.PlaylistManager.extra.STATUS";

    /**
     * Resource ids of string arrays read by an EXPAND request; a missing extra leaves id 0, which
     * is not a valid resource id, so getStringArray throws.
     */
    public static final String EXTRA_FILES_RES_ID = "com.caldedex.layangdungorestu.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.caldedex.layangdungorestu.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldedex.layangdungorestu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldedex.layangdungorestu.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME = "com.caldedex.layangdungorestu.PlaylistManager.extra.FILENAME";
    /**
     * Read only for LOAD; zero or less accepts a file of any age, and without the extra the
     * default is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.caldedex.layangdungorestu.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "com.caldedex.layangdungorestu.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldedex.layangdungorestu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.caldedex.layangdungorestu.Audioplayer_1611891058_cb0cbbcdde.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Static, so the playlist outlives a single service instance and is read and replaced through
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE both start from it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because it is written on the worker thread and read by onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1611891058_cb0cbbcdde_PlaylistManager()
    {
        super(Audioplayer_1611891058_cb0cbbcdde_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD request with a max age of zero, so the file is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611891058_cb0cbbcdde_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no maximum age
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();
        if(store != null)
        {
            try
            {
                // Taken before the read, so the age is measured against the start of loading.
                // Example: with the default max age of 86,400,000 ms and a file modified two hours
                // earlier, age is 7,200,000 and the playlist is FRESH; a file dated after now
                // gives a negative age and is STALE whenever a limit is set.
                final long now = System.currentTimeMillis();
                // The loader is held in the store field so a cancel on the main thread can mark it
                // cancelled while this read runs.
                store.read(this, filename);
                // A cancelled open that throws nothing leaves the playlist null and the status at
                // LOADING; a failed one sets ERROR_LOADING.
                if(!store.isCancelled() && !store.isFailed())
                {
                    long age = now - store.lastModified;
                    if(maxAgeMillisecs <= 0 || (age >= 0 && age <=  maxAgeMillisecs))
                    {
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(store.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException f)
            {
                // FileNotFoundException is caught before IOException because it is a subclass, so
                // a missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status saved by setStatus, so it works from any component with a context; the
     * result is UNKNOWN when the key was never written. A stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(preferences != null && preferences.contains(Audioplayer_1611891058_cb0cbbcdde_PlaylistManager.STATUS))
        {
            status = PlaylistStatus.valueOf(preferences.getString(Audioplayer_1611891058_cb0cbbcdde_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and reports SAVED; a null playlist, a null or empty filename, or an
     * IOException all end at ERROR_SAVING with an error broadcast, since only success returns
     * early.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if(store == null)
            {
                return;
            }
            try
            {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set on the main thread by a cancel and read by the worker, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Every status change goes through here so the field and the stored copy match; commit writes
     * synchronously, so readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Current loader, shared between the worker and the main-thread cancel paths in onStartCommand
     * and onDestroy.
     */
    private volatile Playlist.PlaylistLoader store;

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers set the failure status before calling.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the field, so they need no reference to a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status =  readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status =  readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

/*  The following lifecycle methods only run on the main thread */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here, before any intent is handled, because every result path sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // A cancel sets the flag and marks the live loader and expander, which the worker
            // checks after its job; super still queues the intent, where onHandleIntent ignores
            // it.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (store != null)
                {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader still reading is marked cancelled on shutdown, but not while SAVING, so a write
        // in progress is left to finish.
        if(status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isStarted())) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isStarted())) expander.cancel();
        super.onDestroy();
    }

/*  The following methods run on a worker thread */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before the filename check so isLoadingOrExpanding reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 24 hours: 60 * 60 * 1000 * 24 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 1000 * 24);

                if(filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of three marks counts as a cancel: the service flag, the loader, or an
                    // expander left from an earlier EXPAND in this instance; a cancel overrides
                    // even a successfully built playlist.
                    if(!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast is sent, so receivers calling
                                // getCurrentPlaylist get this playlist.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(i);
                            }
                        }
                        else
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is NOT_FOUND, STALE or ERROR_LOADING, also if the open
                            // failed without an exception.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the whole expansion works on one playlist even if
                // currentPlaylist changes meanwhile.
                Playlist original = currentPlaylist;
                if(original != null)
                {
                    final String originalPlaylistId = original.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // equals on a null filename is false, so a null filename with the flag set
                    // still asks for a save, which then ends in savePlaylist as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    // A cancel that came in before this job reports CANCELLED_EXPANDING without
                    // building anything.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if(original != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // during addTracks.
                            expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the original's id, name, dates,
                                // comment and source; only tracks are added from the resources.
                                expander.created = original.created;
                                expander.updated = original.updated;
                                expander.comment = original.comment;
                                expander.source = original.source;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after the build, so a cancel during addTracks wins even when a
                    // playlist came back.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else
                    {
                        if (expanded != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist, which currentPlaylist
                            // also becomes below.
                            AudioService.onPlaylistExpanded(expanded);
                            if(expanded != null)
                            {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcaster.sendBroadcast(i);
                            }

                            // Saving moves the status on through SAVING to SAVED or ERROR_SAVING,
                            // so EXPANDED is not the final stored status when a save follows.
                            if(saveAfterExpanding)
                            {
                                savePlaylist(expanded, filename);
                            }
                        }
                        else
                        {
                            // Reached when no playlist was built.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                }
                else
                {
                    // No current playlist, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set here and again inside savePlaylist; a null currentPlaylist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
