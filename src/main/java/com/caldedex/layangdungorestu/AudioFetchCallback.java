package com.caldedex.layangdungorestu;

/**
 * Passes a fetch result for one item to the activity.
 */
final class AudioFetchCallback implements TrackResultFetcher.PlaylistResultListener {
    private final Audioplayer activity;
    private final AudioItem item;
    
    @Override
    public final void onResult(TrackResult trackResult) {
        activity.onTrackResult(item, trackResult);
    }
    
    /**
     * Other error codes are dropped, and trackInfoError keeps its earlier value.
     */
    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 keep their message.
        if (code == -3 || code == -1)
            activity.trackInfoError = message;
    }
    
    AudioFetchCallback(Audioplayer activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }
}
