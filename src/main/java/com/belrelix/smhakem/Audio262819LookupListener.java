/*
 * Passes the result of a metadata lookup for one item to the Audio262819 activity, which then
 * shows track info; an error with status -3 or -1 keeps the error string in lastBadHtml.
 */
package com.belrelix.smhakem;

final class Audio262819LookupListener implements MetadataFetchTask.LookupListener {

	final Audio262819 activity;
	final AudioItem item;
	
	Audio262819LookupListener(Audio262819 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String errorString, int httpStatus) {
		switch (httpStatus) {
		    // Codes -3 and -1 both record the failing address; other codes are ignored.
		    case -3:
			case -1:
				// This is the last case in the switch, so it needs no break.
				activity.lastBadHtml = errorString;
		}
	}
}
