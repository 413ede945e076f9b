package com.belrelix.smhakem;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map, one request at a time in arrival order. It registers
 * the map with AudioCacheService.registerCacheMap before it answers LOADED; a missing file is
 * answered FILE_NOT_FOUND, an unreadable one ERROR. Every answer echoes FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends BroadcastingIntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader", 0);
	}

	@Override
	void handle(Intent request) {
		String fileName = request.getStringExtra(EXTRA + "FILENAME");
		String result = "LOADED";
		try {
			// Registered only after a full read, so a failed read leaves any earlier registration
			// untouched.
			AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(this, fileName));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException | IllegalArgumentException e) {
			result = "ERROR";
		}
		send(answer(request, result));
	}
}
