package com.caldedex.layangdungorestu;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the cached file of a track: started with ACTION_PLAY, the track's key (FROM_URI) and the
 * name of the audio cache file that holds it.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.caldedex.layangdungorestu.AudioService.action.PLAY";

    /**
     * The playlist that tracks are played from, kept in step by the playlist managers.
     */
    static volatile Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_PLAY.equals(intent.getAction())) {
            final AudioCacheMap cache = AudioCacheService.getCache(intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
            final String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if ((cache != null) && cache.isCached(key)) {
                play(cache.getPath(key));
            }
        }
        return START_NOT_STICKY;
    }

    private void play(String path) {
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
