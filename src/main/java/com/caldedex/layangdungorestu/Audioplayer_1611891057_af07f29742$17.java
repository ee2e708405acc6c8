/*
 * Receives track details for one item, copies them with the item's title and path into the
 * player's info fields, refreshes the views and shows dialog 2.
 */
package com.caldedex.layangdungorestu;

final
class Audioplayer_1611891057_af07f29742$17
implements TrackInfoCallback {

final Audioplayer outer;
final AudioItem item;

Audioplayer_1611891057_af07f29742$17(Audioplayer outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
}

@Override
public final void onTrackDetails(TrackDetails trackInfo) {
    outer.removeDialog(3);

    outer.cancelTrackInfoRequest();

    outer.infoTitle = item.title;
    // A null result still opens the dialog, with artist, album and genre set to empty strings.
    if (trackInfo != null) {
        outer.infoArtist = trackInfo.artist;
        outer.infoAlbum = trackInfo.album;
        outer.infoGenre = trackInfo.genre;
    } else {
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
    }
    outer.infoComment = "";
    outer.infoPath = item.path;
    outer.updateTrackInfoViews();
    // trackInfoShowing becomes true after the display update and before the dialog is prepared.
    outer.trackInfoShowing = true;
    outer.prepareTrackInfoDialog();

    outer.showDialog(2);
}

}
