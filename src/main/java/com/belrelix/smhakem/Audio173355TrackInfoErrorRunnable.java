package com.belrelix.smhakem;

import android.widget.Toast;

final class Audio173355TrackInfoErrorRunnable implements Runnable
{

    Audio173355TrackInfoErrorRunnable(Audio173355 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio173355 activity;
}
