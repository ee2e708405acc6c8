/*
 * Takes track details for one audio item, removes dialog 3 and cancels the activity's track info
 * request. It copies title and path from the item, and artist, album and genre from the details,
 * or blanks those three when the details are null. Comment is always blank. Unlike
 * ShowTrackDetailsRunnable, it calls prepareTrackInfoDialog after the views are updated and just
 * before dialog 2 is shown.
 */
package com.caldedex.layangdungorestu;

final class TrackInfoHandler implements TrackInfoCallback {
    final Audioplayer activity;
    final AudioItem item;
    
    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.infoTitle = item.title;
        if (trackDetails == null) {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        } else {
            activity.infoArtist = trackDetails.artist;
            activity.infoAlbum = trackDetails.album;
            activity.infoGenre = trackDetails.genre;
        }
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.updateTrackInfoViews();
        activity.trackInfoShowing = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
    
    TrackInfoHandler(Audioplayer activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }
}
