package com.belrelix.smhakem;

final class Audio262819$16 implements MetadataFetchTask.LookupListener {

	final Audio262819 this$0;
	final AudioItem val$item;
	
	Audio262819$16(Audio262819 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		this$0.showTrackInfo(val$item, shoutcastInfo);
	}

	@Override
	public final void onError(String errorString, int httpStatus) {
		switch (httpStatus) {
		    // Codes -3 and -1 both record the failing address; other codes are ignored.
		    case -3:
			case -1:
				this$0.lastBadHtml = errorString;
		}
	}
}
