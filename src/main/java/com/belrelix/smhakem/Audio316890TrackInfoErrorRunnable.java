/*
 * Closes progress dialog 3 on the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.belrelix.smhakem;

import android.widget.Toast;

final class Audio316890TrackInfoErrorRunnable implements Runnable {
	final Audio316890 owner;

	Audio316890TrackInfoErrorRunnable(Audio316890 owner) {
		this.owner = owner;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	@SuppressWarnings("synthetic-access")
	final public void run() {
		// Dialog 3 shows progress
		owner.removeDialog(3);
		// The owner serves as the Context for the toast.
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}

}
