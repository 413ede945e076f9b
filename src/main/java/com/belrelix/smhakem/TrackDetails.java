package com.belrelix.smhakem;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file. */
public final class TrackDetails {

	public String title;
	public String artist;
	public String album;
	public String year;

	/** The tags of the retriever's current data source. */
	static TrackDetails read(MediaMetadataRetriever retriever) {
		TrackDetails details = new TrackDetails();
		details.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return details;
	}
}
