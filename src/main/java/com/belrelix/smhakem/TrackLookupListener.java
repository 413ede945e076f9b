/*
 * Passes the outcome of a metadata lookup back to the owner; a successful result goes to
 * showTrackInfo together with the item.
 */
package com.belrelix.smhakem;

final class TrackLookupListener implements MetadataFetchTask.LookupListener {
	final Audio173357 owner;
	final AudioItem item;

	/**
	 * Constructor.
	 *
	 * @param owner parent activity
	 * @param item track being looked up
	 */
	TrackLookupListener(Audio173357 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		this.owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only response codes -3 and -1 keep the returned HTML in lastBadHtml; every other error
		// code is dropped.
		switch (responseCode) {
			default:
				return;
			case -3:
			case -1:
				this.owner.lastBadHtml = html;
				return;
		}
	}
}
