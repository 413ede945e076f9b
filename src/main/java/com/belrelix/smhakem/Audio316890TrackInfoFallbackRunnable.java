package com.belrelix.smhakem;

/**
 * Shows track info dialog 2 with only the track's own title and description, when no details were
 * looked up.
 */
final class Audio316890TrackInfoFallbackRunnable implements Runnable {
	final Audio316890 owner;
	final AudioItem track;

	Audio316890TrackInfoFallbackRunnable(Audio316890 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	@SuppressWarnings("synthetic-access")
	final public void run() {
		// Dialog 3 shows progress, dialog 2 the track info
		owner.removeDialog(3);
		// Fill out the information fields.
		owner.clearTrackInfo();
		// Here the dialog is prepared before the fields are set, unlike Audio316890TrackInfoReceiver.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.updateTrackInfoDialog();
		// Set after the fields are filled and before dialog 2 is asked for.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
