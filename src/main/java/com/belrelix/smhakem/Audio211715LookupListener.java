/*
 * Passes metadata lookup results for one AudioItem to its owner for display, and records the URL
 * in lastBadHtml on error status -3 or -1.
 */
package com.belrelix.smhakem;

final class Audio211715LookupListener implements MetadataFetchTask.LookupListener
{
	final Audio211715 owner;
	final AudioItem item;
	
	Audio211715LookupListener(Audio211715 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo info)
	{
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int status)
	{
		if (status == -3 || status == -1)
			owner.lastBadHtml = url;
	}
}
