package com.belrelix.smhakem;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, shuffle and repeat modes. A playlist is named
 * by its asset folder key (title and folder hold it) and owned by its screen (id); two playlists
 * with the same id and folder are the same playlist, whatever their tracks and order.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC }

	/** Why the playlist moves on: the user asked (MANUAL) or the current track ended (COMPLETED). */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** The owning screen's class name, sent as the PLAYLIST_ID extra. */
	public String id;
	/** The playlist's name: its folder key. */
	public String title;
	/** The asset sub-folder of the bundled tracks. */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The player's state while this playlist plays (rows show it). */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** The header fields that the six managers carry from a playlist through its expander, each under its own names. */
	public String description, source, creator, category, artwork, author, created, version, expiryDays,
			fileRoot, titleRoot, descriptionRoot, trackTypeRoot, pathKind, pathSuffix, pathFlags, pathCount,
			displayTitle, subtitle, imageName;

	/**
	 * Filled only by the expander, the loader and shuffle; the list itself is never handed out.
	 */
	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * Always -1 or a valid index of items.
	 */
	private int currentIndex = -1;

	/** True when the screen's arrays hold a remote playlist to fetch. */
	public static boolean isExpandable(Context context, int trackTypesArray, int trackFilesArray) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesArray);
		String[] files = res.getStringArray(trackFilesArray);
		// Stops at the shorter array; a PLAYLIST entry with an empty file does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST && !TextUtils.isEmpty(files[i])) {
				return true;
			}
		}
		return false;
	}

	/** Called before comparing playlists; the comparisons keep no state, so there is nothing to reset. */
	public static void verifyState() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null for a bad index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String urlAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/** The current index, −1 when there is none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Makes index current; a bad index leaves none current. */
	public void setCurrentIndex(int index) {
		// No exception: 5 on a 3-track list, or -1, leaves none current.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// The validity check keeps -1 from matching when none is current.
		return isValidIndex(index) && index == currentIndex;
	}

	/** The index of the same track, −1 when absent. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// The first matching track wins when there are duplicates.
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the first track at url, −1 when absent. */
	public int indexOf(String url) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals is null-safe; a null url finds the first track with a null url.
			if (TextUtils.equals(items.get(i).url, url)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track; false when there is none. ONE_TRACK holds only a track that
	 * COMPLETED (a MANUAL next moves on); only ALL_TRACKS wraps from the last track to the first.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (!isValidIndex(currentIndex)) {
			// With none current, the first track is next, whatever the mode.
			currentIndex = 0;
		} else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			// The track stays current and true is returned, so it plays again.
			return true;
		} else if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else {
			// Past the last track the index stays on it.
			return false;
		}
		return true;
	}

	/** Moves to the previous track; false when there is none. Only ALL_TRACKS wraps from the first to the last. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		if (!isValidIndex(currentIndex)) {
			// With none current, previous also goes to the first track, not the last.
			currentIndex = 0;
		} else if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		} else {
			return false;
		}
		return true;
	}

	/** Puts the tracks in a random order; the current track stays current and comes first. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		// With no current track the order is random and none stays current.
		Collections.shuffle(items);
		if (current != null) {
			items.remove(current);
			items.add(0, current);
			currentIndex = 0;
		}
	}

	/** The same playlist (same owner and folder), whatever its tracks and their order; other may be null. */
	public boolean isSamePlaylist(Playlist other) {
		// TextUtils.equals treats two nulls as equal, so two playlists with no id or folder count
		// as the same.
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(folder, other.folder);
	}

	/** This very instance. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** The same tracks in the same order (so a shuffle of one is not applied to the other again). */
	public boolean hasSameOrder(Playlist other) {
		// Differing sizes end the check before any track is compared.
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSameTrack(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Builds a playlist: from a screen's arrays (bundled entries only), or by fetching the remote playlists among them. */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE, FAILED }

		/** The playlist's folder key, e.g. "Audio211715/playlist_589986_576382_211715". */
		public String key;
		/** The owning screen's class name. */
		public String id;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description, source, creator, category, artwork, author, created, version, expiryDays,
				fileRoot, titleRoot, descriptionRoot, trackTypeRoot, kind, suffix, flags, count,
				displayTitle, subtitle, imageName;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile: state, cancelled and connection are read by threads other than the one
		 * expanding.
		 */
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;

		/**
		 * Ignores context; key, id and every header field start null.
		 */
		public PlaylistExpander(Context context) {
		}

		/** For a playlist's expansion: its owner id and its title (the folder key). */
		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.key = title;
		}

		/** Adds the bundled, remote and live entries of the four arrays; remote playlists are left out. */
		public PlaylistExpander addTracks(Context context, int filesArr, int titlesArr, int descriptionsArr, int typesArr) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesArr);
			String[] titles = res.getStringArray(titlesArr);
			String[] descriptions = res.getStringArray(descriptionsArr);
			String[] types = res.getStringArray(typesArr);
			// files sets the count; a shorter titles, descriptions or types array gives null for
			// the missing entries.
			for (int i = 0; i < files.length; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i));
				// Remote playlists need a fetch, which only expand() does.
				if (type != AudioItem.TrackType.PLAYLIST) {
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
				}
			}
			return this;
		}

		/** Adds every entry, putting the tracks of each remote M3U playlist (fetched over HTTP) in its place. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = State.RUNNING;
			try {
				// A cancel ends the loop between entries; build() then returns null.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(at(trackTypes, i));
					if (type == AudioItem.TrackType.PLAYLIST) {
						// A failed fetch fails the whole expansion; tracks added before it are
						// lost, since build() returns null.
						fetch(files[i], at(descriptions, i));
					} else {
						items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
					}
				}
				state = State.DONE;
			} catch (IOException | RuntimeException e) {
				// A cancel disconnects from another thread, which the HTTP client may report either way.
				state = State.FAILED;
			}
			return this;
		}

		/** Reads an M3U playlist: "#EXTINF:seconds,title" before each entry; −1 seconds marks a live stream. */
		private void fetch(String url, String description) throws IOException {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Published so cancel() on another thread can disconnect it.
			connection = conn;
			try {
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				// A cancel before the response counts as a failure.
				if (cancelled || conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("Cannot fetch " + url);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
				String line, title = null;
				boolean live = false;
				while ((line = reader.readLine()) != null && !cancelled) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// substring(8) skips "#EXTINF:"; "#EXTINF:-1,Radio" gives a live stream
						// titled "Radio", "#EXTINF:215,Song" a REMOTE track "Song".
						live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String entry = new URL(new URL(url), line).toString();
						items.add(new AudioItem(entry, TextUtils.isEmpty(title) ? entry.substring(entry.lastIndexOf('/') + 1) : title,
								description, live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE));
						// Reset so an #EXTINF line applies only to the entry after it.
						title = null;
						live = false;
					}
				}
			} finally {
				// Also runs on an exception, so the connection is always closed and unpublished.
				conn.disconnect();
				connection = null;
			}
		}

		private static String at(String[] array, int i) {
			// Null past the end, so arrays shorter than files are allowed.
			return i < array.length ? array[i] : null;
		}

		/** The playlist built so far; null when the expansion failed or was cancelled. */
		public Playlist build() {
			// A cancel wins even after the expansion finished.
			if (cancelled || state == State.FAILED) {
				return null;
			}
			Playlist p = new Playlist();
			p.id = id;
			// Title and folder both hold the key, so isSamePlaylist compares keys.
			p.title = key;
			p.folder = key;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.items.addAll(items);
			// The first track is current, or none on an empty list.
			p.currentIndex = items.isEmpty() ? -1 : 0;
			p.description = description; p.source = source; p.creator = creator; p.category = category;
			p.artwork = artwork; p.author = author; p.created = created; p.version = version; p.expiryDays = expiryDays;
			p.fileRoot = fileRoot; p.titleRoot = titleRoot; p.descriptionRoot = descriptionRoot; p.trackTypeRoot = trackTypeRoot;
			// The expander's kind, suffix, flags and count land in the path-prefixed fields.
			p.pathKind = kind; p.pathSuffix = suffix; p.pathFlags = flags; p.pathCount = count;
			p.displayTitle = displayTitle; p.subtitle = subtitle; p.imageName = imageName;
			return p;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		/** Not started yet. */
		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Stops a running expansion (from any thread), breaking off its download. */
		public void cancel() {
			cancelled = true;
			HttpURLConnection conn = connection;
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Reads and writes a playlist as a JSON file in the app's files, with the time it was saved. */
	public static class PlaylistLoader {
		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * Public and volatile so another thread can set CANCELLED to stop a load and keep its end
		 * state.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the file was saved, epoch ms. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing one throws FileNotFoundException, a malformed one IOException. */
		public void load(Context context, String fileName) throws IOException {
			// Set unconditionally, so CANCELLED takes effect only when set after the load starts.
			state = LoaderState.LOADING;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// A cancel stops the read at the next 8 KB chunk.
				for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
					text.write(buffer, 0, n);
				}
				if (state == LoaderState.CANCELLED) {
					// Returns without parsing; json and timestamp keep their earlier values.
					return;
				}
				json = new JSONObject(text.toString("UTF-8"));
				// A file without savedAt throws JSONException and fails the load.
				timestamp = json.getLong("savedAt");
				finish(LoaderState.LOADED);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				// JSON errors are rethrown as IOException, so callers handle one type.
				throw new IOException("Bad playlist file " + fileName, e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist that was loaded (or given), null when none was. */
		public Playlist build(Context context) throws IOException {
			// Parsed once, so later calls return the same instance; a playlist given to the
			// constructor wins over a loaded file.
			if (playlist == null && json != null) {
				try {
					playlist = fromJson(json);
				} catch (JSONException e) {
					throw new IOException("Bad playlist file", e);
				}
			}
			return playlist;
		}

		/** Writes the playlist with the current time as its save time. */
		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.SAVING;
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				// Taken before the write, but stored in timestamp only once the write succeeded.
				long now = System.currentTimeMillis();
				out.write(toJson(playlist, now).toString().getBytes(StandardCharsets.UTF_8));
				timestamp = now;
				finish(LoaderState.SAVED);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				throw new IOException("Cannot write playlist " + fileName, e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		private void finish(LoaderState end) {
			// A cancel is never overwritten by the end state.
			if (state != LoaderState.CANCELLED) {
				state = end;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		private static JSONObject toJson(Playlist p, long savedAt) throws JSONException {
			// Only these fields and the tracks are saved, not playbackState or the header fields.
			// JSONObject.put with a null value removes the key, so a null id, title or folder is
			// left out and reads back as null.
			JSONObject o = new JSONObject().put("savedAt", savedAt).put("id", p.id).put("title", p.title)
					.put("folder", p.folder).put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
					.put("currentIndex", p.currentIndex);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : p.items) {
				tracks.put(new JSONObject().put("url", item.url).put("title", item.title).put("artist", item.artist)
						.put("album", item.album).put("year", item.year).put("description", item.description)
						.put("type", item.type.name()));
			}
			return o.put("items", tracks);
		}

		private static Playlist fromJson(JSONObject o) throws JSONException {
			Playlist p = new Playlist();
			// optString with a null fallback gives null for a missing key.
			p.id = o.optString("id", null);
			p.title = o.optString("title", null);
			p.folder = o.optString("folder", null);
			p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			JSONArray tracks = o.getJSONArray("items");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject t = tracks.getJSONObject(i);
				// url and type are required; a track without them throws JSONException.
				AudioItem item = new AudioItem(t.getString("url"), t.optString("title", null),
						t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
				item.artist = t.optString("artist", null);
				item.album = t.optString("album", null);
				item.year = t.optString("year", null);
				p.items.add(item);
			}
			// Set through the setter, so an index beyond the saved tracks loads as none current.
			p.setCurrentIndex(o.optInt("currentIndex", -1));
			return p;
		}
	}
}
