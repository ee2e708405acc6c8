package com.caldedex.layangdungorestu;

final
class Audioplayer_1611891057_af07f29742$16
implements TrackResultFetcher.PlaylistResultListener {

final Audioplayer outer;
final AudioItem item;

Audioplayer_1611891057_af07f29742$16(Audioplayer outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
}

@Override
public final void onResult(TrackResult result) {
    // The result is handed to the outer class together with the item this listener was created
    // for.
    outer.onTrackResult(item, result);
}

@Override
public final void onError(String errorMessage, int errorCode) {
    // Only these two codes record the message in trackInfoError. All other codes are ignored.
    if (errorCode == TrackResultFetcher.ERROR_NO_NETWORK
    || errorCode == TrackResultFetcher.ERROR_UNREADABLE) {
        outer.trackInfoError = errorMessage;
    }
}

}
