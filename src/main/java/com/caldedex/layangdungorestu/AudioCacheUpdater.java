package com.caldedex.layangdungorestu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the current one: the map registered under
 * that name, or else the one saved in the file, is marked and saved, and SAVED or ERROR is
 * broadcast with the extras received.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.caldedex.layangdungorestu.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            final String key = intent.getStringExtra("com.caldedex.layangdungorestu.extra.KEY");
            String result = "ERROR";
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    cache = AudioCacheLoader.read(this, filename);
                }
                cache.setPath(key, intent.getStringExtra("com.caldedex.layangdungorestu.extra.PATH"));
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.caldedex.layangdungorestu.AudioCacheUpdater.broadcast." + result)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtras(intent));
        }
    }
}
