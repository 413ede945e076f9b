/*
 * Receives fetched track details for one item and copies artist, album and year into the owner's
 * track info fields, using blanks when details is null. It then removes dialog 3 and opens dialog
 * 2 with the item's title and description.
 */
package com.belrelix.smhakem;

final class TrackDetailsCallback implements InfoCallback
{
	final Audio211715 owner;
	final AudioItem item;
	
	TrackDetailsCallback(Audio211715 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackDetails details)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		
		owner.trackInfoTitle = item.title;
		
		if (details != null)
		{
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
