package com.caldedex.layangdungorestu;

/**
 * Listener for track details.
 */
final class Audioplayer$17 implements TrackInfoCallback {
	final Audioplayer player;

	final AudioItem item;

	Audioplayer$17(final Audioplayer player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(final TrackDetails trackDetails) {
		//
		// Set up the track info:
		//
		player.removeDialog(3);
		player.cancelTrackInfoRequest();
		player.infoTitle = item.title;
		if (trackDetails != null) {
			player.infoArtist = trackDetails.artist;
			player.infoAlbum = trackDetails.album;
			player.infoGenre = trackDetails.genre;
		}
		else {
			// Without details these are emptied so values from a previous track are not shown.
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoPath = item.path;
		player.updateTrackInfoViews();
		// trackInfoShowing is set only after every info field is filled.
		player.trackInfoShowing = true;
		player.prepareTrackInfoDialog();
		player.showDialog(2);
	}
}
