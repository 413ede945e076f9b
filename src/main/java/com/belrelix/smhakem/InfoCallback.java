package com.belrelix.smhakem;

/** Receives the tags of a track, on the main thread. */
public interface InfoCallback {

	/** The tags, or null when they could not be read; by default handed on as four strings. */
	default void onInfo(TrackDetails details) {
		// Null details still reach an implementer that overrides only the four-string form, as
		// four nulls.
		if (details == null) {
			onInfo(null, null, null, null);
		} else {
			onInfo(details.title, details.artist, details.album, details.year);
		}
	}

	/**
	 * Does nothing unless overridden.
	 */
	default void onInfo(String title, String artist, String album, String year) {
	}

	/** The tags of url could not be read (url is null for a bundled asset); onInfo(null) follows. */
	default void onAudioMetadataFail(String url) {
	}
}
