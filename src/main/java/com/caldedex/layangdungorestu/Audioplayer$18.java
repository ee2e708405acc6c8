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
		Audioplayer.access$5300(player);
		Audioplayer.access$5500(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoDescription = item.description;
		Audioplayer.access$5100(player);
		player.infoAvailable = true;
		player.showDialog(2);
	}
}
