/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.belrelix.smhakem;

import android.widget.Toast;

final class DetailsFailedRunnable implements Runnable
{
	final Audio211715 owner;
	
	DetailsFailedRunnable(Audio211715 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
