/*
 * Runnable that shows track info for one item from its title and path alone, after closing dialog
 * 3 and cancelling any pending info request; artist, album, genre and comment stay blank.
 */
package com.caldedex.layangdungorestu;

final class Audioplayer$18 implements Runnable {
	final Audioplayer player;
	final AudioItem item;

	Audioplayer$18(final Audioplayer player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		//
		// Set up the track info without track details:
		//
		player.removeDialog(3);
		player.cancelTrackInfoRequest();
		player.prepareTrackInfoDialog();
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoPath = item.path;
		player.updateTrackInfoViews();
		// Set only once every info field is filled and the views are updated.
		player.trackInfoShowing = true;
		player.showDialog(2);
	}
}
