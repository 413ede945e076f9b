package com.belrelix.smhakem;

final class Audio262819$17 implements InfoCallback {
	
	final Audio262819 this$0;
	final AudioItem val$item;
	
	Audio262819$17(Audio262819 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void onInfo(TrackDetails trackDetails) {
		// Dialog 3 is dismissed before the track info dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// With no details, artist, album and year are blanked instead of keeping stale values.
		if (trackDetails != null) {
			this$0.trackInfoArtist = trackDetails.artist;
			this$0.trackInfoAlbum = trackDetails.album;
			this$0.trackInfoYear = trackDetails.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Shoutcast info is always cleared on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
