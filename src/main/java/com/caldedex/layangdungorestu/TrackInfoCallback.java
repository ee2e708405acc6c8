package com.caldedex.layangdungorestu;

/**
 * Takes the details of a track once they are read.
 */
public interface TrackInfoCallback {
    void onTrackDetails(TrackDetails trackDetails);
}
