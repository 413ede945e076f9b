package com.belrelix.smhakem;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset; the descriptor is closed when done. */
public class AssetMetadataTask extends TrackTagTask<AssetFileDescriptor> {

	public AssetMetadataTask(InfoCallback callback) {
		super(callback);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws Exception {
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			afd.close();
		}
	}

	@Override
	String urlOf(AssetFileDescriptor afd) {
		return null;
	}
}
