package com.caldedex.layangdungorestu;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its ID, name, metadata and tracks. Saved as one JSON object in the app's files.
 */
public class Playlist {
	public final String id;
	public final String name;
	public String created;
	public String updated;
	public String comment;
	public String source;
	public final List<AudioItem> tracks;

	/**
	 * Constructor of an empty playlist.
	 */
	public Playlist(final String id, final String name) {
		this(id, name, new ArrayList<AudioItem>());
	}

	private Playlist(final String id, final String name, final List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.tracks = tracks;
	}

	/**
	 * State shared by the loader and the expander; the managers cancel them from the main thread
	 * while they work on a worker thread.
	 */
	abstract static class Task {
		public volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.STARTED;

		/**
		 * A cancelled task stays cancelled.
		 */
		final void setState(final PlaylistLoader.LoaderState state) {
			if (!isCancelled()) {
				this.state = state;
			}
		}

		public final boolean isStarted() {
			return state == PlaylistLoader.LoaderState.STARTED;
		}

		public final boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public final boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public final boolean isFailed() {
			return state == PlaylistLoader.LoaderState.FAILED;
		}

		public final void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	/**
	 * Reads a playlist from, or writes one to, a file of the app's files.
	 */
	public static class PlaylistLoader extends Task {
		public enum LoaderState { STARTED, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Modification time of the file read, in milliseconds since the epoch.
		 */
		public long lastModified;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		/**
		 * @param playlist the playlist to write
		 */
		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Read the playlist file; a file that is not a playlist leaves the loader failed.
		 * @throws java.io.FileNotFoundException if there is no such file
		 */
		public void read(final Context context, final String filename) throws IOException {
			setState(LoaderState.RUNNING);
			final InputStream in = context.openFileInput(filename);
			try {
				lastModified = context.getFileStreamPath(filename).lastModified();
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
				final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				final JSONArray items = json.getJSONArray("tracks");
				final Playlist result = new Playlist(json.getString("id"), json.optString("name", null));
				result.created = json.optString("created", null);
				result.updated = json.optString("updated", null);
				result.comment = json.optString("comment", null);
				result.source = json.optString("source", null);
				for (int i = 0; i < items.length(); i++) {
					final JSONObject item = items.getJSONObject(i);
					result.tracks.add(new AudioItem(item.optString("path", null), item.optString("title", null),
							item.optString("description", null), item.optString("trackType", null)));
				}
				playlist = result;
				setState(LoaderState.FINISHED);
			}
			catch (final JSONException e) {
				setState(LoaderState.FAILED);
			}
			finally {
				in.close();
			}
		}

		/**
		 * @return the playlist read, or null if none was
		 */
		public Playlist createPlaylist(final Context context) {
			return playlist;
		}

		/**
		 * Write the playlist given to the constructor to the file.
		 */
		public void write(final Context context, final String filename) throws IOException {
			setState(LoaderState.RUNNING);
			try {
				final JSONArray items = new JSONArray();
				for (final AudioItem track : playlist.tracks) {
					items.put(new JSONObject().put("path", track.path).put("title", track.title)
							.put("description", track.description).put("trackType", track.trackType));
				}
				final JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("created", playlist.created).put("updated", playlist.updated)
						.put("comment", playlist.comment).put("source", playlist.source).put("tracks", items);
				final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally {
					out.close();
				}
				setState(LoaderState.FINISHED);
			}
			catch (final JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist with the ID, name and metadata of another from string arrays of tracks.
	 */
	public static class PlaylistExpander extends Task {
		private final String id;
		private final String name;
		public String created;
		public String updated;
		public String comment;
		public String source;
		private final List<AudioItem> tracks = new ArrayList<>();

		public PlaylistExpander(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Add one track for each file, with the title, description and type at the same index.
		 */
		public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
			setState(PlaylistLoader.LoaderState.RUNNING);
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * @return the new playlist
		 */
		public Playlist build() {
			final Playlist playlist = new Playlist(id, name, tracks);
			playlist.created = created;
			playlist.updated = updated;
			playlist.comment = comment;
			playlist.source = source;
			setState(PlaylistLoader.LoaderState.FINISHED);
			return playlist;
		}
	}
}
