/*
 * Reports a failed track-info lookup on the owner: it removes dialog 3, then shows a long toast
 * with the unable-to-get-track-info message.
 */
package com.belrelix.smhakem;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio173357 owner;

	/**
	 * Constructor.
	 *
	 * @param owner parent activity
	 */
	TrackInfoErrorRunnable(final Audio173357 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
