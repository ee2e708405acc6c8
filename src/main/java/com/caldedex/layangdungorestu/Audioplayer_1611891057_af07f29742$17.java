package com.caldedex.layangdungorestu;

final
class Audioplayer_1611891057_af07f29742$17
implements TrackInfoCallback {

final Audioplayer_1611891057_af07f29742 outer;
final AudioItem item;

Audioplayer_1611891057_af07f29742$17(Audioplayer_1611891057_af07f29742 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
}

@Override
public final void onTrackInfo(TrackDetails trackInfo) {
    // Dialog 3 is dismissed before the fields change, and dialog 2 is only shown after they are
    // filled in.
    outer.removeDialog(3);

    Audioplayer_1611891057_af07f29742.clearTrackInfo(outer);

    outer.title = item.title;
    // With null track info, artist, album and genre become empty strings rather than null.
    if (trackInfo != null) {
        outer.artist = trackInfo.artist;
        outer.album = trackInfo.album;
        outer.genre = trackInfo.genre;
    } else {
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
    }
    outer.notes = "";
    outer.uri = item.uri;
    Audioplayer_1611891057_af07f29742.updateDisplay(outer);
    // ready becomes true after the display update and before playback is reset.
    outer.ready = true;
    Audioplayer_1611891057_af07f29742.resetPlayback(outer);

    outer.showDialog(2);
}

}
