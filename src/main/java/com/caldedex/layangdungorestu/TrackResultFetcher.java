package com.caldedex.layangdungorestu;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track, a file or a URL, off the main thread and reports the result on it.
 */
public class TrackResultFetcher extends AsyncTask<String, Void, TrackResult> {

    /**
     * Told of each error before the result, and of the result unless the fetch was cancelled.
     */
    public interface PlaylistResultListener {
        void onResult(TrackResult result);

        void onError(String message, int code);
    }

    /**
     * The track could not be read.
     */
    static final int ERROR_UNREADABLE = -1;
    /**
     * The fetch was cancelled; no result follows.
     */
    static final int ERROR_CANCELLED = -2;
    /**
     * The track is remote and there is no network.
     */
    static final int ERROR_NO_NETWORK = -3;

    private final PlaylistResultListener listener;

    public TrackResultFetcher(PlaylistResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... sources) {
        final String source = sources[0];
        final boolean remote = source.startsWith("http:") || source.startsWith("https:");
        if (remote && !ConnectivityChecker.isAvailable()) {
            return new TrackResult(null, ERROR_NO_NETWORK, "No network for " + source);
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (remote) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            final boolean tagged = (artist != null) || (album != null) || (genre != null);
            return new TrackResult(tagged ? new TrackDetails(artist, album, genre) : null, 0, null);
        } catch (RuntimeException e) {
            return new TrackResult(null, ERROR_UNREADABLE, "Unable to read " + source + ": " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result.code != 0) {
            listener.onError(result.message, result.code);
        }
        listener.onResult(result);
    }

    @Override
    protected void onCancelled(TrackResult result) {
        listener.onError("Cancelled", ERROR_CANCELLED);
    }
}
