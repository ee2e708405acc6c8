/*
 * Holds the artist, album and genre tags of one track; TrackResultFetcher leaves absent tags null.
 */
package com.caldedex.layangdungorestu;

/**
 * The tags read from a track.
 */
public class TrackDetails {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackDetails(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
