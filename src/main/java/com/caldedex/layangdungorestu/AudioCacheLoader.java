/*
 * Turns the JSON that AudioCacheSaver.write produces back into an AudioCacheMap and registers it
 * with AudioCacheService under its file name, off the main thread. onHandleIntent takes the file
 * name from the request and calls read. It then reports the outcome as a local broadcast whose
 * action ends in LOADED, FILE_NOT_FOUND or ERROR, echoing the file name and merge flag so a
 * receiver can match the result to its request.
 */
package com.caldedex.layangdungorestu;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the audio cache map saved in the app's file FILENAME, registers it under that name, and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Echoed back unchanged in the result broadcast, defaulting to false; the flag is never acted
     * on here, only passed on.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.caldedex.layangdungorestu.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Package-visible so AudioCacheUpdater can load a file without the service. Each JSON key
     * becomes a map key whose item takes path, cached, status and id. A missing field or wrong
     * type raises JSONException, which is rethrown as IOException so callers handle one exception
     * type.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        final InputStream in = context.openFileInput(filename);
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                final JSONObject entry = json.getJSONObject(key);
                final CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                item.cached = entry.getBoolean("cached");
                item.status = CacheItem.ItemStatus.valueOf(entry.getString("status"));
                item.id = entry.getInt("id");
                cache.items.put(key, item);
            }
            return cache;
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "ERROR";
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.caldedex.layangdungorestu.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
                        .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
