/*
 * Shows the playlist's tracks in a grid whose rows take their text from PlaylistManager's current
 * playlist and their status from a bound AudioCacheService. onCreate registers two local
 * receivers, starts and binds the cache service, and asks for the playlist to be loaded. Playlist
 * broadcasts then fill the track list, and cache broadcasts refresh the rows. Taps and the
 * long-press menu become intents for AudioService or the cache service, or direct calls on the
 * service while it is bound. Track info is fetched in the background behind dialog 3, comes back
 * through onTrackResult, and is shown by dialog 2 from the info fields.
 */
package com.caldedex.layangdungorestu;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the playlist as a grid of tracks. A tap plays a track, downloading it first when
 * it is not cached; a long press offers its info and the cache actions; the options menu opens the
 * settings.
 */
public class Audioplayer extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Names of the app files for the playlist and the audio cache; the cache name goes to the
	 * service on connect and into every play request, so both sides use one map.
	 */
	static final String PLAYLIST_FILENAME = "playlist.json";
	static final String CACHE_FILENAME = "audiocache.json";
	/**
	 * Extra keys prefix of the playlist manager.
	 */
	private static final String EXTRA_PREFIX = "com.caldedex.layangdungorestu.PlaylistManager.extra.";
	/**
	 * Extras of the download request; the second holds the PendingIntent built from playIntent.
	 */
	private static final String EXTRA_AUTOPLAY = "com.caldedex.layangdungorestu.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.caldedex.layangdungorestu.extra.AUTOPLAY_INTENT";
	/**
	 * Ids for the options menu and the context menu; MENU_SETTINGS is the only one the options
	 * menu uses.
	 */
	private static final int MENU_SETTINGS = 1;
	private static final int MENU_TRACK_INFO = 2;
	private static final int MENU_DELETE = 3;
	private static final int MENU_CANCEL = 4;

	/**
	 * Track info shown in dialog 2; dialog 3 shows while it is read.
	 */
	String trackInfoError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	boolean trackInfoShowing;
	/**
	 * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	private TrackResultFetcher trackInfoRequest;
	/**
	 * Inflated once and kept, so updateTrackInfoViews can refill the same view each time new info
	 * arrives.
	 */
	private View trackInfoView;

	/**
	 * Null until the binding connects and again after it drops; every use checks for null first.
	 */
	private AudioCacheService cacheService;
	/**
	 * Rows of the grid, replaced as a whole by playlistReceiver; onClick and the context menu
	 * index it by the row position kept in each view's tag.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
	/**
	 * The track of the last long press; onContextItemSelected reads it because the selected
	 * MenuItem here carries no view.
	 */
	private AudioItem selectedItem;

	/**
	 * Any of the four registered playlist broadcasts other than NOT_LOADED and ERROR, that is
	 * LOADED or EXPANDED, reloads the grid from the current playlist.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (playlistBroadcast("PLAYLIST_NOT_LOADED").equals(action)) {
				// No saved playlist: expand a new one from the resources and save it.
				PlaylistManager.setCurrentPlaylist(new Playlist("playlist", getString(R.string.app_name)));
				// The expanded playlist is saved under PLAYLIST_FILENAME, the file that onCreate
				// asks to load.
				startService(new Intent(PlaylistManager.getKeyPrefix() + "action.EXPAND", null, context, PlaylistManager.class)
						.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files)
						.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles)
						.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
						.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
						.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME)
						.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
			}
			else if (playlistBroadcast("ERROR").equals(action)) {
				// The STATUS extra of the error broadcast fills the message's format argument.
				Toast.makeText(context, getString(R.string.playlist_error, intent.getStringExtra(EXTRA_PREFIX + "STATUS")), Toast.LENGTH_LONG).show();
			}
			else {
				// Copies the tracks into this activity's own list before telling the adapter.
				tracks.clear();
				tracks.addAll(PlaylistManager.getCurrentPlaylist().tracks);
				adapter.notifyDataSetChanged();
			}
		}
	};

	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On ALREADY_IN_CACHE the track named by FROM_URI is played at once.
			if (AudioCacheService.ACTION_ALREADY_IN_CACHE.equals(intent.getAction())) {
				startService(playIntent(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)));
			}
			// Every cache broadcast refreshes all rows, since each row's status text is read from
			// the service.
			adapter.notifyDataSetChanged();
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The generic type is erased at run time, hence the unchecked cast.
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			// Set before the refresh so the rows show statuses from CACHE_FILENAME.
			cacheService.setCurrentFile(CACHE_FILENAME);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/**
	 * For example, ERROR gives the prefix followed by broadcast.ERROR.
	 */
	private static String playlistBroadcast(final String name) {
		return PlaylistManager.getKeyPrefix() + "broadcast." + name;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				final View view = getLayoutInflater().inflate(R.layout.track, parent, false);
				view.setOnClickListener(Audioplayer.this);
				registerForContextMenu(view);
				return new RecyclerView.ViewHolder(view) { };
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				final AudioItem item = tracks.get(position);
				// The position is kept in the view so onClick and onCreateContextMenu can find the
				// track of a tapped view.
				holder.itemView.setTag(position);
				((TextView) holder.itemView.findViewById(R.id.title)).setText(item.title);
				((TextView) holder.itemView.findViewById(R.id.description)).setText(item.description);
				((TextView) holder.itemView.findViewById(R.id.status)).setText(
						(cacheService != null) ? cacheService.getItem(item.path).status.name() : "");
			}

			@Override
			public int getItemCount() {
				return tracks.size();
			}
		};
		final RecyclerView recyclerView = findViewById(R.id.tracks);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		recyclerView.setAdapter(adapter);

		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		final IntentFilter playlistFilter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
			playlistFilter.addAction(playlistBroadcast(name));
		}
		// Each sender adds CATEGORY_DEFAULT, and a filter matches an intent only if it contains
		// all of that intent's categories, so both filters need it.
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		final IntentFilter cacheFilter = new IntentFilter(AudioCacheService.ACTION_STATUS_CHANGE);
		cacheFilter.addAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
		cacheFilter.addAction(AudioCacheService.ACTION_DOWNLOADED);
		cacheFilter.addAction(AudioCacheService.ACTION_DELETED);
		cacheFilter.addAction("com.caldedex.layangdungorestu.AudioCache.broadcast.LOADED");
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

		// Started as well as bound, so that downloads go on when the activity is gone.
		startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// Requested last, after both receivers are registered, so its result broadcast cannot be
		// missed.
		startService(PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onStop() {
		// Asks the cache service to save with ONLY_IF_CHANGED set to true; this runs on every
		// stop, not only on exit.
		startService(new Intent("com.caldedex.layangdungorestu.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class)
				.putExtra("com.caldedex.layangdungorestu.extra.ONLY_IF_CHANGED", true));
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stops any track info fetch before the receivers and the binding are released.
		cancelTrackInfoRequest();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	private Intent playIntent(final String key) {
		// Carries the key and CACHE_FILENAME, which AudioService uses to look up the cached file
		// in the registered map.
		return new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, key)
				.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, CACHE_FILENAME);
	}

	/**
	 * A tap plays a cached track at once, and downloads any other, to be played when done if
	 * autoplay is on.
	 */
	@Override
	public void onClick(View view) {
		final String key = tracks.get((Integer) view.getTag()).path;
		if ((cacheService != null) && cacheService.contains(key)) {
			startService(playIntent(key));
		}
		else {
			// Autoplay is on when the preference was never set.
			final boolean autoplay = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.autoplay_key), true);
			startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, this, AudioCacheService.class)
					.putExtra(AudioCacheService.EXTRA_FROM_URI, key)
					.putExtra(EXTRA_AUTOPLAY, autoplay)
					.putExtra(EXTRA_AUTOPLAY_INTENT, PendingIntent.getService(this, key.hashCode(), playIntent(key),
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		selectedItem = tracks.get((Integer) view.getTag());
		menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
		menu.add(0, MENU_DELETE, 0, R.string.delete_download);
		menu.add(0, MENU_CANCEL, 0, R.string.cancel_download);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final AudioItem item = selectedItem;
		switch (menuItem.getItemId()) {
			case MENU_TRACK_INFO:
				// The tags of the cached file, or else of the track's URL:
				showDialog(3);
				// Without a binding the track is treated as not cached, and its URL is read
				// instead.
				final boolean cached = (cacheService != null) && cacheService.contains(item.path);
				trackInfoRequest = new TrackResultFetcher(new AudioFetchCallback(this, item));
				trackInfoRequest.execute(cached ? cacheService.getFilePath(item.path) : item.path);
				return true;
			case MENU_DELETE:
				// Deletion goes through a service start, so it works even while unbound; the
				// cancel below is skipped when unbound.
				startService(new Intent(AudioCacheService.ACTION_DELETE, null, this, AudioCacheService.class)
						.putExtra(AudioCacheService.EXTRA_FROM_URI, item.path));
				return true;
			case MENU_CANCEL:
				if (cacheService != null) {
					cacheService.cancelDownload(item.path);
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Results arrive on the UI thread; a result with tags goes to a TrackInfoHandler.
	 */
	void onTrackResult(final AudioItem item, final TrackResult result) {
		// A non-zero code shows the error; with code 0 and no details, ShowTrackDetailsRunnable
		// runs instead of the handler.
		if (result.code != 0) {
			runOnUiThread(new ShowTrackErrorRunnable(this));
		}
		else if (result.details != null) {
			new TrackInfoHandler(this, item).onTrackDetails(result.details);
		}
		else {
			runOnUiThread(new ShowTrackDetailsRunnable(this, item));
		}
	}

	void cancelTrackInfoRequest() {
		if (trackInfoRequest != null) {
			// Clearing the field makes a repeated call, such as from the dialog's cancel and then
			// onDestroy, do nothing.
			trackInfoRequest.cancel(true);
			trackInfoRequest = null;
		}
	}

	/**
	 * Make the view of dialog 2 if there is none yet, and fill it.
	 */
	void prepareTrackInfoDialog() {
		if (trackInfoView == null) {
			trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
		}
		updateTrackInfoViews();
	}

	void updateTrackInfoViews() {
		// Does nothing until dialog 2 has been created once.
		if (trackInfoView != null) {
			((TextView) trackInfoView.findViewById(R.id.info_title)).setText(infoTitle);
			((TextView) trackInfoView.findViewById(R.id.info_artist)).setText(infoArtist);
			((TextView) trackInfoView.findViewById(R.id.info_album)).setText(infoAlbum);
			((TextView) trackInfoView.findViewById(R.id.info_genre)).setText(infoGenre);
			((TextView) trackInfoView.findViewById(R.id.info_comment)).setText(infoComment);
			((TextView) trackInfoView.findViewById(R.id.info_path)).setText(infoPath);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Backing out of the progress dialog stops the fetch.
		if (id == 3) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelTrackInfoRequest();
				}
			});
			return progress;
		}
		if (id == 2) {
			// The view is filled before the AlertDialog takes it.
			prepareTrackInfoDialog();
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTINGS, 0, R.string.settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SETTINGS) {
			startActivity(new Intent(this, Settings.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The settings screen.
	 */
	public static class Settings extends AppCompatActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// On re-creation the fragment manager restores the fragment itself, so adding it again
			// would stack a second copy.
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
			}
		}
	}

	public static class SettingsFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.settings, rootKey);
		}
	}
}
