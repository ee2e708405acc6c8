package com.caldedex.layangdungorestu;

/**
 * The outcome of reading a track's tags: its details (null when it has none), or an error code
 * other than 0 with its message.
 */
public class TrackResult {
    public final TrackDetails details;
    public final int code;
    public final String message;

    public TrackResult(TrackDetails details, int code, String message) {
        this.details = details;
        this.code = code;
        this.message = message;
    }
}
