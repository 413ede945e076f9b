/*
 * Dismisses dialog 3 and opens track info dialog 2 using only the item's title and description,
 * with the artist, album, year and shoutcast fields blank.
 */
package com.belrelix.smhakem;

final class Audio262819TrackInfoFallbackRunnable implements Runnable {

	final Audio262819 activity;
	final AudioItem item;
	
	Audio262819TrackInfoFallbackRunnable(Audio262819 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoDialog();
		// The flag is set before showDialog(2), so it is already true when the dialog opens.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
