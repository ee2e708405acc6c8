/*
 * Hands the outcome of a track fetch for one audio item back to the activity. A result is
 * forwarded together with that item. An error with any other code than the two below leaves
 * trackInfoError unchanged.
 */
package com.caldedex.layangdungorestu;

final class AudioFetchCallback implements TrackResultFetcher.PlaylistResultListener {
    private final Audioplayer activity;
    private final AudioItem item;
    
    @Override
    public final void onResult(TrackResult trackResult) {
        activity.onTrackResult(item, trackResult);
    }
    
    @Override
    public final void onError(String message, int code) {
        // Only the no-network and unreadable error codes keep their message.
        if (code == TrackResultFetcher.ERROR_NO_NETWORK || code == TrackResultFetcher.ERROR_UNREADABLE)
            activity.trackInfoError = message;
    }
    
    AudioFetchCallback(Audioplayer activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }
}
