/*
 * Dismisses dialog 3, then shows a long toast saying that track info could not be obtained.
 */
package com.belrelix.smhakem;

import android.widget.Toast;

final class Audio262819TrackInfoErrorRunnable implements Runnable {
	
	final Audio262819 activity;
	
	Audio262819TrackInfoErrorRunnable(Audio262819 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// removeDialog also drops the activity's saved dialog, so dialog 3 is built again if shown
		// later.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
