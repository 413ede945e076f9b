/*
 * Shows the owner's track-info dialog using only the item's own title and description, with the
 * artist, album, year and shoutcast fields set to empty strings.
 */
package com.belrelix.smhakem;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio173357 owner;
	final AudioItem item;

	/**
	 * Constructor.
	 *
	 * @param owner parent activity
	 * @param item track whose info is shown
	 */
	TrackInfoFallbackRunnable(final Audio173357 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and old track info is cleared before any field is refilled, so no
		// value from an earlier track survives.
		owner.removeDialog(3); this.owner.clearTrackInfo();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoDialog();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

}
