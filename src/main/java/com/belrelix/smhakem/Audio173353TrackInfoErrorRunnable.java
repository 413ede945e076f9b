/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.belrelix.smhakem;

import android.widget.Toast;

final class Audio173353TrackInfoErrorRunnable implements Runnable
{

    Audio173353TrackInfoErrorRunnable(Audio173353 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio173353 activity;
}
