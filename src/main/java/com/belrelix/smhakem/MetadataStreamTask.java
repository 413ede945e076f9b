package com.belrelix.smhakem;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of the audio file at a URL (remote or local path). */
public class MetadataStreamTask extends TrackTagTask<String> {

	public MetadataStreamTask(InfoCallback callback) {
		super(callback);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, String url) {
		// The overload with headers takes network URIs as well as paths; the empty map adds no
		// headers.
		retriever.setDataSource(url, new HashMap<String, String>());
	}

	@Override
	String urlOf(String url) {
		return url;
	}
}
