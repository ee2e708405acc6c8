/*
 * Fills the activity's track info fields from the audio item alone, leaving artist, album, genre
 * and comment blank, then shows dialog 2. Dialog 3 is removed and any pending track info request
 * is cancelled before the fields are written.
 */
package com.caldedex.layangdungorestu;

final class ShowTrackDetailsRunnable implements Runnable {
    final Audioplayer activity;
    final AudioItem item;
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.prepareTrackInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.updateTrackInfoViews();
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
    
    ShowTrackDetailsRunnable(Audioplayer activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }
}
