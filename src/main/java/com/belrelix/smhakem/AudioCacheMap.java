package com.belrelix.smhakem;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache index of one cache file: a CacheItem per track uri, stored as JSON in the
 * app's files. Its methods are synchronized, since the saver and the updater use a map on their
 * worker threads while the service changes it on the main thread.
 */
public class AudioCacheMap {

	/** Told of each downloaded file that the map deleted, or failed to delete. */
	public interface FileDeleteListener {
		void onDeleteResult(String toUri, String toPath, boolean success);
	}

	/** A shared map that stands for no map. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** The folder of the downloaded files, the same for every map; AudioCacheService.onCreate sets it. */
	static volatile String directory = "";

	/** Told of every change to a record; null when nobody listens. */
	public volatile AudioCacheInterface.StatusCallback statusCallback;
	public volatile FileDeleteListener deleteListener;
	/**
	 * Track uri to record; shared use goes through this map's lock.
	 */
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(FileDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** True when the map holds a record for uri, whatever its state. */
	public synchronized boolean isDownloaded(String uri) {
		return items.containsKey(uri);
	}

	/** True when uri's record is marked as a complete download. */
	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.saved;
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// A missing uri gets CacheItem.empty() rather than null, and no record is created for it.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	public synchronized void setStatus(String uri, CacheItem.CacheState state) {
		// Unlike the other setters this always notifies, even when the state is unchanged, and
		// creates the record if needed.
		record(uri).state = state;
		changed(uri);
	}

	public synchronized void setDownloaded(String uri, boolean downloaded) {
		CacheItem item = record(uri);
		// Listeners hear only of real changes; setting the same value again is silent.
		if (item.saved != downloaded) {
			item.saved = downloaded;
			changed(uri);
		}
	}

	public synchronized void setFileName(String uri, String fileName) {
		CacheItem item = record(uri);
		if (!item.fileName.equals(fileName)) {
			item.fileName = fileName;
			changed(uri);
		}
	}

	/** Stores the position to resume uri's playback at. */
	public synchronized void setProgress(String uri, int progress) {
		CacheItem item = record(uri);
		if (item.progress != progress) {
			item.progress = progress;
			changed(uri);
		}
	}

	public String getDirectory() {
		return directory;
	}

	/** The full path of uri's downloaded file, or "" when the record names none. */
	public synchronized String getPath(String uri) {
		CacheItem item = items.get(uri);
		// A record with no file name gives "" rather than the directory itself. Example: directory
		// "/d" and file name "a.mp3" give "/d/a.mp3".
		return item == null || item.fileName.length() == 0 ? "" : new File(directory, item.fileName).getPath();
	}

	/**
	 * The file name for uri's download: a hash of the uri, so that every map gives one uri the same
	 * file, then the uri's last path segment for a reader.
	 */
	public String createFileName(String uri) {
		String segment = Uri.parse(uri).getLastPathSegment();
		// Characters other than letters, digits, "_", "." and "-" become "_", so a uri ending in
		// "/My Song.mp3" gives its hash in hex, then "_My_Song.mp3". A uri with no path segment
		// ends in a bare "_".
		return Integer.toHexString(uri.hashCode()) + "_" + (segment == null ? "" : segment.replaceAll("[^\\w.-]", "_"));
	}

	/**
	 * Copies other's records into this map. Where both hold a uri, other's state wins, and so does
	 * its download when it names a file; a downloaded file of this map that other's record replaces
	 * with another file is deleted and reported to deleteListener.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> incoming;
		// other is copied under its own lock, which is released before this map's lock is taken,
		// so two maps are never locked at once and merges in both directions cannot deadlock.
		synchronized (other) {
			incoming = new HashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
				String uri = entry.getKey();
				CacheItem theirs = entry.getValue();
				CacheItem mine = items.get(uri);
				// Other names no file: this map's download is kept and only the state is taken.
				if (mine != null && theirs.fileName.length() == 0) {
					mine.state = theirs.state;
					continue;
				}
				// This map's finished download would be replaced by a different file, so that file
				// is removed first.
				if (mine != null && mine.saved && !mine.fileName.equals(theirs.fileName)) {
					String path = getPath(uri);
					boolean deleted = new File(path).delete();
					if (deleteListener != null) {
						deleteListener.onDeleteResult(uri, path, deleted);
					}
				}
				// Overwrites the record in place; merged records are not reported to
				// statusCallback.
				CacheItem copy = record(uri);
				copy.saved = theirs.saved;
				copy.fileName = theirs.fileName;
				copy.state = theirs.state;
				copy.progress = theirs.progress;
			}
		}
	}

	/** Reads the map that write() stored in the app's file fileName. */
	static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(fileName)) {
			byte[] buffer = new byte[8192];
			// read returns -1 at the end; with a non-empty buffer it never returns 0.
			for (int n; (n = in.read(buffer)) > 0; ) {
				text.write(buffer, 0, n);
			}
		}
		// Decoded only after all bytes are in, so a character split across two reads stays whole.
		JSONObject json = new JSONObject(text.toString("UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
			String uri = uris.next();
			// A missing or mistyped field throws JSONException; an unknown state name throws
			// IllegalArgumentException.
			JSONObject record = json.getJSONObject(uri);
			CacheItem item = map.record(uri);
			item.saved = record.getBoolean("saved");
			item.fileName = record.getString("fileName");
			item.state = CacheItem.CacheState.valueOf(record.getString("state"));
			item.progress = record.getInt("progress");
		}
		return map;
	}

	/** Stores the map in the app's file fileName as a JSON object of records by uri. */
	synchronized void write(Context context, String fileName) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject()
					.put("saved", item.saved)
					.put("fileName", item.fileName)
					.put("state", item.state.name())
					.put("progress", item.progress));
		}
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Finds or creates uri's record; callers hold the lock or own a map not yet shared.
	 */
	private CacheItem record(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private void changed(String uri) {
		// Read once, so a concurrent change of the volatile field cannot null it between check and
		// call. The callback runs under this map's lock.
		AudioCacheInterface.StatusCallback callback = statusCallback;
		if (callback != null) {
			callback.onStatusChanged(uri, items.get(uri).state);
		}
	}
}
