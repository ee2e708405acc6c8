package com.caldedex.layangdungorestu;

/**
 * Listener for playlist track results.
 */
final class Audioplayer$16 implements TrackResultFetcher.PlaylistResultListener {
	final Audioplayer player;

	final AudioItem item;

	Audioplayer$16(final Audioplayer player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackResult result) {
		// Each result is forwarded together with the item this listener was created for.
		player.onTrackResult(item, result);
	}

	@Override
	public final void onError(final String msg, final int showCode) {
		// Only the no-network and unreadable codes store the message as the last error; other codes are ignored.
		switch (showCode) {
			case TrackResultFetcher.ERROR_NO_NETWORK:
			case TrackResultFetcher.ERROR_UNREADABLE:
				player.trackInfoError = msg;
				break;
		}
	}
}
