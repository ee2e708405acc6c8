package com.caldedex.layangdungorestu;

final
class Audioplayer_1611891057_af07f29742$18
implements Runnable {

final Audioplayer_1611891057_af07f29742 outer;
final AudioItem item;

Audioplayer_1611891057_af07f29742$18(Audioplayer_1611891057_af07f29742 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
}

@Override
public final void run() {
    // Unlike the track-info callback, this resets playback before filling in the fields. It leaves
    // every detail except title and uri empty.
    outer.removeDialog(3);

    Audioplayer_1611891057_af07f29742.clearTrackInfo(outer);
    Audioplayer_1611891057_af07f29742.resetPlayback(outer);
    outer.title = item.title;
    outer.artist = "";
    outer.album = "";
    outer.genre = "";
    outer.notes = "";
    outer.uri = item.uri;
    Audioplayer_1611891057_af07f29742.updateDisplay(outer);
    outer.ready = true;

    outer.showDialog(2);
}

}
