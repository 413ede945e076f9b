package com.belrelix.smhakem;

/**
 * Forwards stream info lookups to the owning screen for one item.
 */
final class TrackLookupListener implements LookupListener
{
	final Audio211715 owner;
	final AudioItem item;
	
	TrackLookupListener(Audio211715 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final ShoutcastInfo info)
	{
		owner.displayTrackInfo(item, info);
	}
	
	@Override
	public final void onLookupFailed(String url, int status)
	{
		// Only statuses -3 and -1 record the url; others are ignored.
		if (status == -3 || status == -1)
			owner.lastBadHtml = url;
	}
}
