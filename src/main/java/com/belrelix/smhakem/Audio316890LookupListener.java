package com.belrelix.smhakem;

// Register for track-info results
final class Audio316890LookupListener implements MetadataFetchTask.LookupListener {
	/**
	 * The track is fixed at creation, so each result is shown for the track that started the
	 * lookup.
	 */
	final Audio316890 owner;
	final AudioItem track;

	Audio316890LookupListener(Audio316890 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	@SuppressWarnings("synthetic-access")
	final public void onResult(ShoutcastInfo result) {
		// Show the track info
		owner.showTrackInfo(track, result);
	}

	@Override
	@SuppressWarnings("synthetic-access")
	final public void onError(String toastMsg, int error_id) {
		// TODO Optionally also show other / all errors to user?
		switch (error_id) {
			// Only these two error ids keep the message; all others are dropped silently.
			case -3 :
			case -1 :
				// Stored on the owner so it can be shown later.
				owner.lastBadHtml = toastMsg;
				break;
		}
	}

}
