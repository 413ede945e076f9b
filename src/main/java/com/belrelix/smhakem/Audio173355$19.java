package com.belrelix.smhakem;

import android.widget.Toast;

final class Audio173355$19 implements Runnable
{

    Audio173355$19(Audio173355 audio173355)
    {
        activity = audio173355;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio173355 activity;
}
