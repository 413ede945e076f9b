package com.belrelix.smhakem;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file and answers SAVED, or ERROR when no
 * map is registered or the file cannot be written. The map stays registered.
 */
public class AudioCacheSaver extends BroadcastingIntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver", R.id.audio_cache_saver_notification);
	}

	@Override
	void handle(Intent request) {
		String fileName = request.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		// An unregistered name is answered ERROR without touching the file.
		if (map != null) {
			try {
				// Writes under the map's lock, so changes made meanwhile on other threads wait for
				// the whole write.
				map.write(this, fileName);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				// answered ERROR
			}
		}
		send(answer(request, result));
	}
}
