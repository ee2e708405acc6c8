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
		Audioplayer.access$5300(player);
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
		player.infoDescription = item.description;
		Audioplayer.access$5100(player);
		// infoAvailable is set only after every info field is filled.
		player.infoAvailable = true;
		Audioplayer.access$5500(player);
		player.showDialog(2);
	}
}
