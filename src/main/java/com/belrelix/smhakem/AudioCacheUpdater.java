package com.belrelix.smhakem;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks the track KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, a file other
 * than the service's current one. The map registered under that name is updated when there is
 * one, so that its next save keeps the change; otherwise the file is read. The file is written
 * and the request answered SAVED with all of its extras (the autoplay ones among them), or ERROR.
 */
public class AudioCacheUpdater extends BroadcastingIntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", R.id.audio_cache_updater_notification);
	}

	@Override
	void handle(Intent request) {
		String fileName = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String uri = request.getStringExtra(EXTRA + "KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			// A registered map is updated in place, so the service's next save of it keeps this
			// change too.
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, fileName);
				} catch (FileNotFoundException e) {
					// A missing file starts an empty map, which the write below creates.
					map = new AudioCacheMap(null);
				}
			}
			// Only the name is stored; getPath joins it to the shared download directory.
			map.setFileName(uri, new File(request.getStringExtra(EXTRA + "PATH")).getName());
			map.setDownloaded(uri, true);
			map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
			map.write(this, fileName);
		} catch (IOException | JSONException | IllegalArgumentException e) {
			result = "ERROR";
		}
		send(answer(request, result));
	}
}
