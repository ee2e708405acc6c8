package com.caldedex.layangdungorestu;

final
class Audioplayer_1611891057_af07f29742$18
implements Runnable {

final Audioplayer outer;
final AudioItem item;

Audioplayer_1611891057_af07f29742$18(Audioplayer outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
}

@Override
public final void run() {
    // Unlike the track-info callback, this prepares the dialog before filling in the fields. It
    // leaves every detail except title and path empty.
    outer.removeDialog(3);

    outer.cancelTrackInfoRequest();
    outer.prepareTrackInfoDialog();
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoPath = item.path;
    outer.updateTrackInfoViews();
    outer.trackInfoShowing = true;

    outer.showDialog(2);
}

}
