/*
 * Serializes an AudioCacheMap to the app's private files in the same four-field JSON form that
 * AudioCacheLoader.read parses, so the two must change together. onHandleIntent looks up the map
 * registered under the requested file name, writes it and broadcasts the outcome. onCreate first
 * puts the service in the foreground through showForeground, which AudioCacheUpdater also uses.
 */
package com.caldedex.layangdungorestu;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the audio cache map registered under FILENAME to the app's file of that name, one JSON
 * object of items by key, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.caldedex.layangdungorestu.extra.FILENAME";
    /**
     * startForeground needs a non-zero id; showForeground passes this same id for every service
     * that calls it.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must go to the foreground soon after.
     */
    static void showForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForeground(this);
    }

    /**
     * The whole JSON object is built before the file is opened, so a JSONException leaves the
     * previous file untouched; once the file is opened with MODE_PRIVATE, its old contents are
     * replaced.
     */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        try {
            final JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                final CacheItem item = entry.getValue();
                // Status is stored by its enum name, which read turns back into the enum with
                // valueOf.
                json.put(entry.getKey(), new JSONObject().put("path", item.path).put("cached", item.cached)
                        .put("status", item.status.name()).put("id", item.id));
            }
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // No map registered under that name gives ERROR without writing anything.
        if (cache != null) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.caldedex.layangdungorestu.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename));
    }
}
