/*
 * Receives track details for one item, fills the activity's track info fields from them, then
 * replaces dialog 3 with track info dialog 2.
 */
package com.belrelix.smhakem;

final class Audio262819TrackInfoReceiver implements InfoCallback {
	
	final Audio262819 activity;
	final AudioItem item;
	
	Audio262819TrackInfoReceiver(Audio262819 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackDetails trackDetails) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null trackDetails still opens the dialog, with only the title and description filled
		// and the other fields blank.
		if (trackDetails != null) {
			activity.trackInfoArtist = trackDetails.artist;
			activity.trackInfoAlbum = trackDetails.album;
			activity.trackInfoYear = trackDetails.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoDialog();
		activity.showingTrackInfo = true;
		// In this class the dialog is prepared after its fields are updated, while the fallback
		// runnable prepares it before filling them.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
