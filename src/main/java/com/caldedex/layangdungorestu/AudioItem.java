package com.caldedex.layangdungorestu;

/**
 * One track of a playlist.
 */
public class AudioItem {
	/**
	 * File locator or URI of the track.
	 */
	public final String path;
	public final String title;
	public final String description;
	public final String trackType;

	public AudioItem(final String path, final String title, final String description, final String trackType) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
