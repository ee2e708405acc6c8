package com.caldedex.layangdungorestu;

final
class Audioplayer_1611891057_af07f29742$16
implements TrackResolver.PlaylistResultListener {

final Audioplayer_1611891057_af07f29742 outer;
final AudioItem item;

Audioplayer_1611891057_af07f29742$16(Audioplayer_1611891057_af07f29742 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
}

@Override
public final void onResult(TrackResult result) {
    // The result is handed to the outer class together with the item this listener was created
    // for.
    Audioplayer_1611891057_af07f29742.applyResult(outer, item, result);
}

@Override
public final void onError(String errorMessage, int errorCode) {
    // Only these two codes record the message in errorText. All other codes are ignored.
    if (errorCode == -3
    || errorCode == -1) {
        outer.errorText = errorMessage;
    }
}

}
