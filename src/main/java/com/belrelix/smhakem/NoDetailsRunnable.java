/*
 * Shows the track info dialog for an item that has no fetched details: it removes dialog 3, fills
 * the owner's fields with the item's title and description and leaves the rest blank, then marks
 * the info as showing and opens dialog 2.
 */
package com.belrelix.smhakem;

final class NoDetailsRunnable implements Runnable
{
	final Audio211715 owner;
	final AudioItem item;

	NoDetailsRunnable(Audio211715 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();

		// first empty any content from when track info was last displayed
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDialog();
		
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
