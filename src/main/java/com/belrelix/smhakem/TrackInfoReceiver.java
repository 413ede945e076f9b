/*
 * Callback that fills the owner's track-info fields from a fetched TrackDetails, then shows dialog
 * 2.
 */
package com.belrelix.smhakem;

final class TrackInfoReceiver implements InfoCallback {
	final Audio173357 owner;
	final AudioItem item;

	/**
	 * Constructor.
	 *
	 * @param owner parent activity
	 * @param item track whose info is shown
	 */
	TrackInfoReceiver(Audio173357 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onInfo(TrackDetails trackDetails) {
		owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog: artist, album and year become empty strings, while
		// the title and description always come from the item.
		if (trackDetails != null) {
			this.owner.trackInfoArtist = trackDetails.artist;
			this.owner.trackInfoAlbum = trackDetails.album;
			this.owner.trackInfoYear = trackDetails.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoDialog();
		this.owner.showingTrackInfo = true;
		// Here prepareTrackInfoDialog runs after the fields are updated and showingTrackInfo is
		// set, just before dialog 2 is shown.
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
