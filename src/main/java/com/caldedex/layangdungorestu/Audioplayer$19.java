package com.caldedex.layangdungorestu;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
	final Audioplayer player;

	Audioplayer$19(final Audioplayer player) {
		this.player = player;
	}

	@Override
	public final void run() {
		// Remove the dialog and show a warning toast instead:
		player.removeDialog(3);
		Toast.makeText(
                player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
