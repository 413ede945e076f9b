/*
 * Handles a track-info lookup by filling the owner's track-info fields from the result and the
 * track itself, then showing dialog 2 in place of progress dialog 3.
 */
package com.belrelix.smhakem;

final class Audio316890TrackInfoReceiver implements InfoCallback {
	final Audio316890 owner;
	final AudioItem track;

	Audio316890TrackInfoReceiver(Audio316890 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	@SuppressWarnings("synthetic-access")
	final public void onInfo(TrackDetails result) {
		// Dialog 3 shows progress, dialog 2 the track info
		owner.removeDialog(3);
		// Fill out the information fields.
		owner.clearTrackInfo();
		owner.trackInfoTitle = track.title;
		// A null result still shows the dialog, with empty artist, album and year next to the
		// track's own title and description.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist= "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.updateTrackInfoDialog();
		owner.showingTrackInfo = true;
		// Preparation runs after the fields are filled and updated, just before dialog 2 is shown.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
