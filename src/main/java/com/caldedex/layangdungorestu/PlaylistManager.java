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
 * PlaylistManager is a management service for music playlists.
 * It loads, expands and saves playlists based on the intents it is sent and
 * it broadcasts its results to the other client components of the app in the
 * form of private {@link LocalBroadcastManager} events.
 */
public class PlaylistManager extends IntentService {
	/**
	 * Broadcast notification key prefix.
	 */
	private static final String KEY_PREFIX = "com."+ "caldedex."+ "layangdungorestu"+ ".Audioplayer"+ "_"+ 1611891057+ "_"+ "af07f29742"+ ".PlaylistManager";
	/**
	 * Action key prefix.
	 */
	private static final String ACTION_PREFIX = "com."+ "caldedex."+ "layangdungorestu"+ ".Audioplayer"+ "_"+ 1611891057+ "_"+ "af07f29742"+ ".PlaylistManager";
	/**
	 * Intent extra keys prefix.
	 */
	private static final String EXTRA_PREFIX = "com."+ "caldedex."+ "layangdungorestu"+ ".PlaylistManager";
	// Action:
	//
	/**
	 * Action to load a playlist from a file; provide the playlist filename in EXTRA_FILENAME.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX+".action.LOAD";
	/**
	 * Action to expand the current playlist from string-array resources.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX+".action.EXPAND";
	/**
	 * Action to save the current playlist.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX+".action.SAVE";
	/**
	 * Action to cancel any current action.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX+".action.CANCEL";
	// Extra:
	//
	/**
	 * Extra for value of max file age (in milliseconds).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+".extra.MAX_AGE_MILLISECS";
	/**
	 * Extra for value of playlist file full filename.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+".extra.FILENAME";
	/**
	 * Extra for value of playlist ID.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+".extra.PLAYLIST_ID";
	/**
	 * Extra for value of playlist status.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX+".extra.STATUS";
	/**
	 * Extra for value of flag to save playlist after expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+".extra.SAVE_AFTER_EXPANDING";
	/**
	 * Default maximum playlist file age in milliseconds (24 hours).
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;
	/**
	 * Extra for value of resource ID which references an array of file locators or URIs.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+".extra.FILES_RES_ID";
	/**
	 * Extra for value of resource ID which references an array of track titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+".extra.TITLES_RES_ID";
	/**
	 * Extra for value of resource ID which references an array of track descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+".extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra for value of resource ID which references an array of track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+".extra.TRACK_TYPES_RES_ID";
	// Broadcast action:
	//
	/**
	 * Broadcast action if playlist was loaded OK.
	 */
	private static final String BCAST_PLAYLIST_LOADED = KEY_PREFIX+".broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast action if playlist was not loaded successfully.
	 */
	private static final String BCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX+".broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast action if playlist was saved OK.
	 */
	private static final String BCAST_PLAYLIST_SAVED = KEY_PREFIX+".broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast action if playlist was expanded OK.
	 */
	private static final String BCAST_PLAYLIST_EXPANDED = KEY_PREFIX+".broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast action if error.
	 */
	private static final String BCAST_ERROR = KEY_PREFIX+".broadcast.ERROR";

	/**
	 * Thread-safe latest playlist status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Playlist loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Playlist expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Thread-safe cancellation flag.
	 */
	private volatile boolean cancelled;
	/**
	 * App-private broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Currently loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Constructor.
	 */
	public PlaylistManager() {
		// IntentService uses this string only to name its single worker thread, which handles
		// queued intents one at a time.
		super("Audioplayer_1611891057_af07f29742_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result path broadcasts through this manager, so it must be set here; onCreate runs
		// before any intent is started or handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent may be null when the system restarts the service; nothing is done then.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is persisted before the filename check, so isLoading reports true for the
				// whole time this intent runs.
				setStatus(PlaylistStatus.LOADING);
				//
				// Load the existing playlist from the given file:
				//
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means 24 hours; buildLoadIntent sends 0, which turns the age
				// check in loadPlaylist off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// The cancel action sets these flags from onStartCommand on the main thread
					// while this worker thread reads, so a cancel during the read wins over any
					// playlist returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent bCast = new Intent();
							bCast.setAction(BCAST_PLAYLIST_LOADED);
							bCast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current only here; a stale, missing or failed
							// load keeps the previous current playlist.
							currentPlaylist = playlist;
							bCast.putExtra(EXTRA_FILENAME, filename);
							bCast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bCast);
						}
					}
					else {
						final Intent bCast = new Intent();
						bCast.setAction(BCAST_PLAYLIST_NOT_LOADED);
						bCast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status is whatever loadPlaylist last set, e.g. STALE or NOT_FOUND; if
						// the loader failed without throwing, it is ERROR_LOADING.
						bCast.putExtra(EXTRA_STATUS, status.name());
						bCast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bCast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				//
				// Expand the existing playlist from the given resources:
				//
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied once so the checks and uses below all see the same
				// playlist even if setCurrentPlaylist is called meanwhile.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					//
					// Get the string-array resource IDs:
					//
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when saving is requested; savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							//
							// Load the resources and expand the playlist:
							//
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResID);
								final String[] titles = res.getStringArray(titlesResID);
								final String[] descriptions = res.getStringArray(descriptionsResID);
								final String[] trackTypes = res.getStringArray(trackTypesResID);
								//
								// Transfer playlist metadata:
								//
								expander.created = oldPlaylist.created;
								expander.updated = oldPlaylist.updated;
								expander.comment = oldPlaylist.comment;
								expander.source = oldPlaylist.source;
								//
								// Expand the playlist:
								//
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives while tracks are added overrides a successful build;
					// the current playlist then stays the old one.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the new playlist, before currentPlaylist is
						// switched to it.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent bCast = new Intent();
							bCast.setAction(BCAST_PLAYLIST_EXPANDED);
							bCast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							bCast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(bCast);
						}
						// Saving runs after the EXPANDED broadcast, so status moves on to SAVED or
						// ERROR_SAVING and a separate broadcast follows.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current when this intent is handled; null gives ERROR_SAVING.
				final Playlist newPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(newPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/*
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// During a save the loader field holds the writer, so it is only cancelled when not
		// saving.
		if (status != PlaylistStatus.SAVING) {
			// If loading, cancel loading to stop file processing early:
			if (loader != null) {
				if (loader.isStarted() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled regardless of status.
		if (expander != null) {
			// If expanding, cancel to stop resource processing early:
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/*
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancel takes
		// effect without waiting behind queued intents.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start ID stops the service even with intents still queued;
				// those are dropped and onDestroy runs.
				stopSelf();
			}
		}
		// The cancel intent is still queued and later reaches onHandleIntent, which does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load a playlist from the given file.
	 * @param filename the name of the file containing the playlist
	 * @param maxAge the maximum age of the playlist file in milliseconds, or zero for no limit
	 * @return the playlist, or null if not loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		// Held in a field, not a local, so onStartCommand and onDestroy can cancel it from the
		// main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so time spent reading does not add to the file's age.
				final long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age of the playlist file relative to now:
					final long playlistAge = (now-loader.lastModified);
					// E.g. maxAge 86,400,000 and a file modified 25 hours ago gives an age of
					// 90,000,000, which is STALE; a future modification time gives a negative age,
					// also STALE. maxAge of 0 or less skips both tests.
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException notFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Read the playlist status from the shared preferences.
	 * @param context the context whose preferences hold the status
	 * @return the latest status of a playlist action
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and key that saveStatus writes, so other components can see the
		// status even after the service has stopped.
		final SharedPreferences preferences = context.getSharedPreferences(KEY_PREFIX, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS" , PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Save a playlist to the given file.
	 * @param playlist the playlist to save
	 * @param filename the playlist filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so onStartCommand can cancel a write as well; onDestroy
			// leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Set the latest playlist action status.
	 * @param status the latest status of a playlist action
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Get whether the playlist is currently being expanded.
	 * @param context the context whose preferences hold the status
	 * @return <code>true</code> if busy, <code>false</code> if not
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Persisted status stays until the next setStatus, so an action interrupted by a killed
		// process still reads as in progress.
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Get whether the playlist is currently being loaded or expanded.
	 * @param context the context whose preferences hold the status
	 * @return <code>true</code> if busy, <code>false</code> if not
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// Expanding also counts as loading.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Get whether the playlist is currently being expanded or saved.
	 * @param context the context whose preferences hold the status
	 * @return <code>true</code> if busy, <code>false</code> if not
	 */
	static boolean isBusy(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// Loading does not count as busy here.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Broadcast the filename if playlist has finished being saved OK.
	 * @param filename the playlist filename
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent bCast = new Intent();
		bCast.setAction(BCAST_PLAYLIST_SAVED);
		bCast.addCategory(Intent.CATEGORY_DEFAULT);
		bCast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bCast);
	}

	/**
	 * Save a playlist status value; so as to have persistent status even if service dies.
	 * @param key the key string for the status, e.g. "STATUS".
	 * @param value the latest status value
	 */
	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(KEY_PREFIX, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key , value.name());
				// commit writes synchronously on this thread, so readStatus sees the new status as
				// soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast playlist error status and (optionally) playlist filename and ID.
	 * @param filename the playlist filename
	 * @param playlistId the playlist ID
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent bCast = new Intent();
		bCast.setAction(BCAST_ERROR);
		bCast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause from this status name, so setStatus must be called before
		// broadcastError.
		bCast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bCast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bCast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bCast);
	}

	/**
	 * @return the currently loaded or expanded {@link Playlist}.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it is shared with the rest of the process and outlives onDestroy.
		return currentPlaylist;
	}

	/**
	 * @param playlist the currently loaded or expanded {@link Playlist} to set.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Build a load playlist intent.
	 * @param context the context to use for the intent
	 * @param filename the filename of the playlist to load
	 * @return the load intent
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		// The explicit component means only this service receives the intent.
		final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero for max age means never stale, i.e. even very old files can be loaded:
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Get the key prefix, including the trailing dot.
	 * @return the key prefix string.
	 */
	public static String getKeyPrefix() {
		// E.g. getKeyPrefix() + "broadcast.ERROR" equals BCAST_ERROR, so receivers can match the
		// actions.
		return KEY_PREFIX + ".";
	}
}
