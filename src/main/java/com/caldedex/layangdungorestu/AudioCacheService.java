/*
 * Runs an Android service that keeps a map of audio items keyed by URL, downloads them into a
 * cache folder, and saves, loads and merges that map as named cache files. Commands come in
 * through onStartCommand or through the AudioCacheApi methods a bound client calls. The actual
 * work is handed to other services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater), whose results come back as local broadcasts to four inner receivers
 * registered in onCreate. Those receivers update the shared state: the active map `cache` and its
 * file name `currentFile`, the names of the save and load in flight, the pending URL set and the
 * foreground counter. Every outcome is then re-broadcast locally. Maps reach the saver and loader
 * through the static registry keyed by file name: startSaving registers a map before starting the
 * saver, and a finished load is picked up from the registry by that name.
 */
package com.caldedex.layangdungorestu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi directly, so a bound client can call the public methods below on the
 * same instance that also handles started commands.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Command actions for onStartCommand; START only brings the service up and returns at once
     * without touching any state.
     */
    public static final String ACTION_START   = "com.caldedex.layangdungorestu.AudioCache.action.START";
    public static final String ACTION_SET_ITEM   = "com.caldedex.layangdungorestu.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD   = "com.caldedex.layangdungorestu.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.caldedex.layangdungorestu.AudioCache.action.DELETE";

    /**
     * Result actions sent through LocalBroadcastManager, each with CATEGORY_DEFAULT added, so
     * receivers must also register for that category.
     */
    public static final String ACTION_DOWNLOADING   = "com.caldedex.layangdungorestu.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED   = "com.caldedex.layangdungorestu.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_STATUS_CHANGE   = "com.caldedex.layangdungorestu.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_DELETED   = "com.caldedex.layangdungorestu.AudioCache.broadcast.DELETED";
    public static final String ACTION_ERROR = "com.caldedex.layangdungorestu.AudioCache.broadcast.ERROR";
    public static final String ACTION_ALREADY_IN_CACHE = "com.caldedex.layangdungorestu.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Extra keys shared with the helper services; downloads are identified by EXTRA_FROM_URI,
     * which is the same string used as the key in the map.
     */
    public static final String EXTRA_OVERWRITE = "com.caldedex.layangdungorestu.extra.OVERWRITE";
    public static final String EXTRA_FROM_URI = "com.caldedex.layangdungorestu.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.caldedex.layangdungorestu.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.caldedex.layangdungorestu.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE = "com.caldedex.layangdungorestu.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.caldedex.layangdungorestu.extra.AUDIO_CACHE_FILENAME";

    /**
     * EXTRA_STATUS carries the enum name() of an ItemStatus rather than the enum itself;
     * EXTRA_FILE is a key or file name, and broadcastError puts an empty string in it.
     */
    public static final String EXTRA_STATUS = "com.caldedex.layangdungorestu.extra.STATUS";
    public static final String EXTRA_FILE = "com.caldedex.layangdungorestu.extra.FILE";

    /**
     * Used both to create the channel on Android O and later and to build every download
     * notification, so the two must stay equal.
     */
    private static final String AUDIO_DOWNLOAD_CHANNEL_ID = "audio_cache";


    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and reused, so each progress update edits one
     * notification instead of creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Number of downloads currently holding the service in the foreground.
    private int foregroundCount;

    /**
     * Name of the cache file whose save is in flight, or empty when there is none; saver
     * broadcasts for any other name are ignored, and a second save of the same name is not
     * started.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose plain (non-merge) load is in flight, or empty; loadCacheFile
     * skips a request for the name already loading, and the CANCELLED and error results are
     * matched against it.
     */
    private String loadingFileName;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional outside listener; when non-null it receives each status change after the
     * STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * URLs of downloads this service tracks as holding the foreground; kept null while empty,
     * which isPending treats as containing nothing.
     */
    private Set<String> pendingSet;

    /**
     * Name of the cache file the active map belongs to; empty means no file is chosen yet, which
     * setCurrentFile treats specially.
     */
    private String currentFile = "";
    /**
     * A file to load once the current save finishes; each saver receiver outcome starts it and
     * then clears it.
     */
    private String queuedFile = "";

    /**
     * isDirty compares these two stamps; statusListener and the loader receiver move
     * lastChangeTime, and only a SAVED result for the tracked file moves lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Static, so it outlives any single service instance; it is created lazily by registerCache,
     * and as a ConcurrentHashMap it cannot hold null values.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;


    /**
     * Reports the outcome of a file deletion done by the map itself: success becomes a DELETED
     * broadcast, failure becomes an ERROR broadcast carrying a formatted message.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String from, String to, boolean result) {
            if (result) {
                // Broadcast to bound Activities that a file was deleted.
                broadcastDeleted(from, to);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    /**
     * Starts with an empty map so the API methods have something to work on; onCreate replaces it
     * when it is null or the shared EMPTY instance, and attaches statusListener.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), mapListener);

    /**
     * Attached to each map that becomes active. It marks the data dirty, broadcasts STATUS_CHANGE
     * with the key and status name, and then forwards the change to the outside listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String from, CacheItem.ItemStatus status) {
            updateChangeTime();
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, from);
            localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(from, status);
            }
        }
    };

    /**
     * Capacity given to every map this service creates itself.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * The counter goes up before startForeground. The same notification id is used for progress
     * updates, so those updates replace this notification rather than add a second one.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void updateChangeTime() {
        lastChangeTime= System.currentTimeMillis();
    }

    /**
     * Hands a finished download to the updater service when the download belongs to a cache file
     * other than the active one. Nothing happens unless all three strings are non-empty. The
     * downloader's extras, such as AUTOPLAY and its PendingIntent, are copied first; the file
     * name, KEY (the URL) and PATH are then written over them. For example, a download started for
     * "a.cache" that finishes while "b.cache" is active yields filename "a.cache".
     */
    private void startUpdater(final String filename, final String path, final String newPath, final Intent intent ) {
        if (   filename != null && !filename.isEmpty()
            && path     != null && !path.isEmpty()
            && newPath  != null && !newPath.isEmpty()) {
            Intent updaterIntent = new Intent("com.caldedex.layangdungorestu.AudioCacheUpdater.action.SET_DOWNLOADED",null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
            updaterIntent.putExtra("com.caldedex.layangdungorestu.extra.KEY", path);
            updaterIntent.putExtra("com.caldedex.layangdungorestu.extra.PATH", newPath);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Registers a map under a file name, or removes the entry when cache is null, because
     * ConcurrentHashMap rejects null values. A null or empty key is ignored. A later call with the
     * same key replaces the earlier map.
     */
    @SuppressWarnings("WeakerAccess")
    public static void registerCache(String key, AudioCacheMap cache) {
        if (null != key && key.length() > 0) {
            if (null == cacheRegistry) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (null != cache) {
                    cacheRegistry.put(key, cache);
                } else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }


    /**
     * Returns null when the key is null or empty, when nothing was ever registered, or when no map
     * is stored under that name.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap result = null;
        if (null != key && key.length() > 0) {
            if (null != cacheRegistry) {
                result = cacheRegistry.get(key);
            }
        }
        return result;
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.caldedex.layangdungorestu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.caldedex.layangdungorestu.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save makes the map clean; a change stamped later makes
                    // isDirty true again.
                    updateSaveTime();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.caldedex.layangdungorestu.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.caldedex.layangdungorestu.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared before the queued load starts, so a new save of any name can begin
                    // while that load runs.
                    savingFileName = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadCacheFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.caldedex.layangdungorestu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.caldedex.layangdungorestu.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadCacheFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.caldedex.layangdungorestu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.caldedex.layangdungorestu.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadCacheFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.caldedex.layangdungorestu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.caldedex.layangdungorestu.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    Boolean mergeAndDelete     = intent.getBooleanExtra("com.caldedex.layangdungorestu.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // For a merge, LOADED is broadcast and the change time stamped only if
                        // mergeAndDelete actually took over a registered map.
                        if (mergeAndDelete(filename)) {
                            updateChangeTime();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load that finishes after the user switched to another file does not
                        // match currentFile and is ignored, so the later choice wins.
                        if (filename.equals(currentFile)) {
                            // The prepareLoad flag is true here, so the map the loader registered
                            // under this name becomes active and the items already in the previous
                            // map are merged into it.
                            switchCurrentFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            updateChangeTime();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.caldedex.layangdungorestu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.caldedex.layangdungorestu.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.caldedex.layangdungorestu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing merge source is remembered so it is not requested again.
                filename = intent.getStringExtra("com.caldedex.layangdungorestu.extra.FILENAME");
                Boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.layangdungorestu.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Runs for any merge result without a match check, because merges are not
                    // tracked by loadingFileName.
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.caldedex.layangdungorestu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.caldedex.layangdungorestu.extra.FILENAME");
                Boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.layangdungorestu.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads send no broadcast; only the tracked plain load reports
                // an error to listeners.
                if (!mergeAndDelete && (filename != null) && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.caldedex.layangdungorestu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.caldedex.layangdungorestu.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.caldedex.layangdungorestu.extra.PATH");
                    Boolean autoplay = intent.getBooleanExtra("com.caldedex.layangdungorestu.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldedex.layangdungorestu.extra.AUTOPLAY_INTENT");
                    // The autoplay PendingIntent fires only when both the AUTOPLAY flag and the
                    // intent are present; this happens before the pending check.
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // On CanceledException, all that happens is nothing occurs.
                        }
                    }
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        releaseForeground();
                    } else {
                        // Saved for a download that this service is not tracking; the
                        // foreground state is left untouched.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.caldedex.layangdungorestu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.caldedex.layangdungorestu.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePending(key);
                        releaseForeground();
                    }
                }
            } else if ("com.caldedex.layangdungorestu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.caldedex.layangdungorestu.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePending(key);
                        releaseForeground();
                    }
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String key;
            String action = intent.getAction();
            String intentCacheFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // The tag is the currentFile value at the time download() ran. If the user has
            // switched files since then, this is false, even if the same URL also appears in the
            // new map.
            Boolean cacheIsActive = (intentCacheFilename != null) && intentCacheFilename.equals(currentFile);
            if ("com.caldedex.layangdungorestu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (cacheIsActive || cache.hasItem(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADING);
                        // The URL is added here as well as in download(); the set keeps one copy,
                        // so a repeat is harmless.
                        addPending(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(AudioCacheService.ACTION_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
                        downloadingIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.caldedex.layangdungorestu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    // Worked out before removePending, because isPending would be false afterwards
                    // and the foreground would never be released.
                    Boolean complete = false;
                    if (cacheIsActive || cache.hasItem(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The cached flag is set before the status change, so anything reacting to
                        // DOWNLOADED already sees the item as cached.
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                        Boolean autoplay = intent.getBooleanExtra("com.caldedex.layangdungorestu.extra.AUTOPLAY", false);
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldedex.layangdungorestu.extra.AUTOPLAY_INTENT");
                        if (autoplay && autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // On CanceledException, all that happens is nothing occurs.
                            }
                        }
                        if (cacheIsActive || isPending(key)) {
                            complete = true;
                        }
                        removePending(key);
                        broadcastDownloaded(key, path);
                        if (complete) {
                            releaseForeground();
                        }
                    }
                    if (!cacheIsActive) {
                        // The download belongs to another cache file, which is updated
                        // by a separate service.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // A null or empty tagged file name makes startUpdater do nothing, so
                        // untagged downloads are not forwarded.
                        startUpdater(intentCacheFilename, key, path, intent);
                    }
                }
            } else if ("com.caldedex.layangdungorestu.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    if (cacheIsActive || cache.hasItem(key)) {
                        // Both sizes default to 0 when missing. The int casts keep values up to
                        // about 2 GiB exactly; for example, a total of 5,000,000 bytes with
                        // 1,250,000 received draws a bar one quarter full.
                        long progress = intent.getLongExtra("com.caldedex.layangdungorestu.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.caldedex.layangdungorestu.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The notification shows only the last path segment, for example
                        // "song.mp3" for "/data/cache/song.mp3".
                        String filename = (path != null) ? fileNameOf(path) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.caldedex.layangdungorestu.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    if (cacheIsActive || cache.hasItem(key)) {
                        cache.setStatus(key, CacheItem.ItemStatus.CANCELLED);
                        // The foreground is released for an active-file download even when the key
                        // was never pending, because download() entered the foreground for it
                        // before the DOWNLOADING broadcast arrived.
                        Boolean hasForeground = false;
                        if (cacheIsActive) {
                            hasForeground = true;
                        } else if (isPending(key)) {
                            hasForeground = true;
                        }
                        if (hasForeground) {
                            removePending(key);
                            releaseForeground();
                        }
                    }
                }
            } else if ("com.caldedex.layangdungorestu.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    if (cacheIsActive || cache.hasItem(key)) {
                        cache.setStatus(key, CacheItem.ItemStatus.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A message from the downloader is passed on with the key; without one,
                        // the generic error goes out with an empty EXTRA_FILE.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(AudioCacheService.ACTION_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
                            errorIntent.putExtra(AudioCacheService.EXTRA_FILE, key);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        Boolean hasForeground = false;
                        if (cacheIsActive) {
                            hasForeground = true;
                        } else if (isPending(key)) {
                            hasForeground = true;
                        }
                        if (hasForeground) {
                            removePending(key);
                            releaseForeground();
                        }
                    }
                }
            }
        }
    }

    private void updateSaveTime() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save counts as already
     * saved.
     */
    private boolean isDirty() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Holds the title, icon, ongoing and only-alert-once settings shared by all download
     * notifications. Callers change its content text on the shared builder, so download() resets
     * it to empty before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_DOWNLOAD_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel is low importance, silent, has
        // no badge and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_DOWNLOAD_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }
        // The field initializer builds the map without a status listener, so it is attached here;
        // without it status changes would not be broadcast.
        cache.statusListener = statusListener;


        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.caldedex.layangdungorestu.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.caldedex.layangdungorestu.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.caldedex.layangdungorestu.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.caldedex.layangdungorestu.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.caldedex.layangdungorestu.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.caldedex.layangdungorestu.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.caldedex.layangdungorestu.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.caldedex.layangdungorestu.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resetting the tracked names here makes a fresh instance start with no save or
                // load in flight.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.caldedex.layangdungorestu.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.caldedex.layangdungorestu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.caldedex.layangdungorestu.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.caldedex.layangdungorestu.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.caldedex.layangdungorestu.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.caldedex.layangdungorestu.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.caldedex.layangdungorestu.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (null != this.cache) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        // With the map gone, every API method falls back to its empty result or does nothing.
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String networkPath;
        String key;
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.caldedex.layangdungorestu.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.caldedex.layangdungorestu.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; if both are empty,
            // startSaving ignores the request.
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            Boolean ifChanged = intent.getBooleanExtra("com.caldedex.layangdungorestu.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when isDirty; without it, the save runs
            // every time.
            if (!ifChanged || isDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("com.caldedex.layangdungorestu.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.caldedex.layangdungorestu.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            // Same fallback as SAVE_CACHE; loadCacheFile ignores an empty name or a name already
            // loading.
            loadCacheFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            networkPath = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra("com.caldedex.layangdungorestu.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldedex.layangdungorestu.extra.AUTOPLAY_INTENT");
            // The result of download() is dropped here; outcomes reach clients only through
            // broadcasts.
            download(networkPath, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(key);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this instance, through which a client calls
        // the AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    private void addPending(String path) {
        if (pendingSet == null) {
            pendingSet = new ArraySet<>();
        }
        // The set is created on first use so an idle service holds no set.
        pendingSet.add(path);
    }

    private void removePending(String path) {
        if (pendingSet != null) {
            pendingSet.remove(path);
            // Dropping the empty set brings it back to the same null state it had before the first
            // addPending.
            if (pendingSet.isEmpty()) {
                pendingSet = null;
            }
        }
    }

    /**
     * Lowers the counter and, when it reaches zero or below, clamps it to zero, saves any changes,
     * and leaves the foreground, removing the notification. The save runs here, while the last
     * download is settling.
     */
    private void releaseForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the part of a path after its last separator. A backslash is looked for only when the
     * path has no '/'. Examples: "/a/b/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3",
     * "dir/" gives "", "song.mp3" is returned as is, and null gives "".
     */
    static String fileNameOf(String path) {
        String result = path;
        if (null == path) {
            result = "";
        } else {
            int pathLength = path.length();
            int lastSeparator = path.lastIndexOf('/');
            if ((lastSeparator < 0) && (pathLength > 0)) {
                lastSeparator = path.lastIndexOf('\\');
            }
            int nameStart = (lastSeparator >= 0) ? lastSeparator + 1 : 0;
            if ((pathLength == 0) || (nameStart >= pathLength)) {
                result = "";
            } else if (nameStart > 0) {
                result = path.substring(nameStart);
            }
        }
        return result;
    }

    /**
     * Saves unconditionally to the given name, which may differ from the current file.
     */
    private void saveCache(String path) {
        this.startSaving(path, this.cache);
    }

    /**
     * Saves to the current file only when changes are newer than the last save; with no current
     * file, startSaving ignores the request.
     */
    private void saveIfChanged() {
        if ((isDirty())) {
            startSaving(currentFile, this.cache);
        }
    }


    /**
     * Starts the loader for a file unless that same file is already loading. A new name replaces
     * loadingFileName, so results for the earlier name no longer match. A queued request for the
     * same name is cleared, because this call has now served it.
     */
    final void loadCacheFile(String path) {
        if ((path != null) && (path.length() > 0) && !path.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.caldedex.layangdungorestu.extra.FILENAME", path);
            loadingFileName = path;
            startService(intent);
            if (path.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * The map is registered under the file name before the saver starts, because the saver
     * receives only the name in its intent. A save of the name already saving is skipped; a
     * different name replaces savingFileName. The saver runs as a foreground service.
     */
    private void startSaving(final String path, AudioCacheMap cache) {
        if ((path != null) && (path.length() > 0) && (cache != null)) {
            if (!path.equals(savingFileName)) {
                final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(path, cache);
                saveIntent.putExtra("com.caldedex.layangdungorestu.extra.FILENAME", path);
                savingFileName = path;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Null-tolerant membership test; a null set or a null path gives false.
     */
    final boolean isPending(String path) {
        return (pendingSet != null) && (path != null) && pendingSet.contains(path);
    }


    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Records that a file does not exist, in the private preferences "AudioCacheService" under
     * "notfound_" plus the name. apply() writes in the background. The flag is read by
     * loadAndMerge.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor ed = prefs.edit();
                if (null != ed) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Finishes a merge load. The map loaded for another file absorbs the items of the active map
     * and then becomes the active map itself, registered under currentFile. The merged file is
     * then deleted, flagged as not found and dropped from the registry, so it is never merged
     * twice. Returns false, and changes nothing, when the name is the current file or no map was
     * loaded for it.
     */
    private boolean mergeAndDelete(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(currentFile)) {
                AudioCacheMap fileCache = getCache(filename);
                if (null != fileCache) {
                    // Take over the loaded map, merging the current items into it.
                    if (null != fileCache) {
                        fileCache.deleteListener = mapListener;
                        fileCache.statusListener = statusListener;
                        // The items are merged only from a different, non-null map, so merging a
                        // map into itself is skipped.
                        if (fileCache != cache && cache != null) {
                            fileCache.mergeFrom(cache);
                        }
                        cache = fileCache;
                        // registerCache ignores an empty currentFile, so with no file chosen the
                        // merged map stays active but unregistered.
                        registerCache(currentFile, cache);
                    }

                    // Delete the merged file.
                    File file = this.getFileStreamPath(filename);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory, which is where the cache files are looked for.
                    String filePath = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleteComplete(boolean result) {
                                // Nothing to do once the file is gone.
                            }
                        });
                        deleteTask.execute(filePath);
                    }

                    // Also written when the file was already gone, so later loadAndMerge calls
                    // skip this name either way.
                    markNotFound(this, filename);

                    if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null)) {
                        cacheRegistry.remove(filename);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes the map registered for a file the active one. If no map is registered, an empty one is
     * created, attached, registered under the name, and a load is requested. If one exists, this
     * service's listeners are attached to it, and when prepareLoad is set the items of the
     * previous map are merged in. currentFile is updated in both cases.
     */
    private void switchCurrentFile(String filename, Boolean prepareLoad) {
        AudioCacheMap loadCache = getCache(filename);
        if (loadCache == null) {
            cache = new AudioCacheMap(getDefaultCapacity(),mapListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadCacheFile(filename);
        } else {
            loadCache.deleteListener = mapListener;
            loadCache.statusListener = statusListener;

            if (prepareLoad && (cache != null) && (loadCache != cache)) {
                // Move the items of the current map over into the reused one.
                loadCache.mergeFrom(cache);
            }
            cache = loadCache;
        }
        currentFile = filename;
    }

    @SuppressWarnings("WeakerAccess")
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    switchCurrentFile(filename, true);
                    return;
                }
                // Registering before saving lets the saver reach the outgoing map by name even
                // after `cache` points elsewhere.
                registerCache(currentFile, cache);
                saveCache(currentFile);
            }
            switchCurrentFile(filename, false);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public final void loadAndMerge(String filename) {
        Boolean hasNoCache = false;
        if (filename.length() > 0) {
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (null != prefs) {
                    hasNoCache = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!hasNoCache && !filename.equals(currentFile)) {
                Intent mergeIntent = new Intent(this,AudioCacheLoader.class);
                mergeIntent.putExtra("com.caldedex.layangdungorestu.extra.FILENAME", filename);
                mergeIntent.putExtra("com.caldedex.layangdungorestu.extra.MERGE_AND_DELETE", true);
                startService(mergeIntent);
            }
        }
    }

    /**
     * Tells listeners a cache file is now active or merged; sent only after the map swap, so a
     * listener that reads items gets the new data.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.layangdungorestu.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.layangdungorestu.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.layangdungorestu.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.layangdungorestu.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic failure with an empty EXTRA_FILE and no message, used when the failing key or text
     * is not known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }



    /**
     * Starts a download for a URL, or reports it as already cached. The foreground is entered
     * before any check and released on each path that starts nothing. Returns true when the URL is
     * already pending (without touching the foreground), when a cached file still exists on disk,
     * or when the downloader was started. Returns false when there is no map, the URL is empty, or
     * the connectivity check fails.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);
        if ((cache != null) && (url != null) && (url.length() > 0)) {
            // Both the cached flag and a file on disk are needed; if the flag is set but the file
            // is gone, the URL is downloaded again. Overwrite skips this check entirely.
            if (!overwrite && cache.isCached(url)) {
                String existing = cache.getPath(url);
                final File testFile = new File(existing);
                if (testFile.exists()) {
                    cache.setStatus(url, CacheItem.ItemStatus.READY);
                    broadcastAlreadyInCache(url, existing);
                    releaseForeground();
                    return true;
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                cache.setStatus(url, CacheItem.ItemStatus.QUEUED);
                // The folder is created if missing before the path is built, so the downloader can
                // write into it.
                final File cacheFolder = new File(cache.getFolder());
                cacheFolder.mkdirs();
                String toPath = cache.createPath(url);
                // The path is stored in the map before the downloader starts, so getFilePath
                // already returns it while the download runs.
                cache.setPath(url, toPath);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(url));
                intent.putExtra("com.caldedex.layangdungorestu.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.caldedex.layangdungorestu.extra.AUTOPLAY", autoplay);
                // Tags the download with the file name active now; the receivers compare it with
                // currentFile later to decide whether the result belongs to the active map.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.caldedex.layangdungorestu.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.caldedex.layangdungorestu.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(intent);
                // Marked pending only after startService, so the foreground taken above is
                // balanced when the result arrives.
                addPending(url);
                return true;
            }
        }
        // Reached with no map, a null or empty URL, or a failed connectivity check; balances the
        // foreground taken at the start.
        releaseForeground();
        return false;
    }

    @Override
    public final String getCachePath() {
        // The folder comes from the active map; an empty string means there is no map.
        return (cache != null) ? cache.getFolder() : "";
    }

    @Override
    public final boolean downloadItem(String key) {
        // Downloads without overwriting and without autoplay.
        return download(key, false, false, null);
    }

    @Override
    public final void cancelDownload(String key) {
        // Sends a cancel request only for items that are queued or downloading. The outcome
        // arrives later as a CANCELLED broadcast to FileDownloaderReceiver, which updates the
        // status and releases the foreground.
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            CacheItem.ItemStatus status = cache.getStatus(key);
            if ((status == CacheItem.ItemStatus.QUEUED) || (status == CacheItem.ItemStatus.DOWNLOADING)) {
                final Intent intent = new Intent("com.caldedex.layangdungorestu.FileDownloader.action.CANCEL",null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteItem(final String key) {
        boolean result = false;
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            if (ConnectivityChecker.isAvailable()) {
                if (cache.isCached(key)) {
                    final String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteComplete(boolean result) {
                                    if (result) {
                                        // The callback reads the `cache` field when it runs, so it
                                        // acts on whichever map is active at that moment.
                                        cache.setCached(key, false);
                                        cache.setStatus(key, CacheItem.ItemStatus.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            cache.setCached(key, false);
                            cache.setStatus(key, CacheItem.ItemStatus.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public final void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setItemInt(String key, int id) {
        if (cache != null) {
            cache.setItemInt(key, id);
        }
    }

    @Override
    public final void updateItem(String key, int id, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.updateItem(key, id, status);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean value) {
        if (cache != null) {
            cache.setCached(key, value);
        }
    }

    @Override
    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty() rather than null when there is no map, so callers need no null
        // check.
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean isReady(String key) {
        return (cache != null)
            ? cache.hasItem(key)
            : false;
    }

    /**
     * True only when the item is marked cached in the active map; the file itself is not checked
     * on disk.
     */
    public final boolean contains(String key) {
        return (cache != null)
                ? cache.isCached(key)
                : false;
    }

    @Override
    public final String getFilePath(String key) {
        return (cache != null) ? cache.getPath(key) : "";
    }

    @Override
    public final String getFileName(String key) {
        return (cache != null) ? cache.getFileName(key) : "";
    }
}
