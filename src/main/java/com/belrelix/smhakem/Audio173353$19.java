package com.belrelix.smhakem;

import android.widget.Toast;

final class Audio173353$19 implements Runnable
{

    Audio173353$19(Audio173353 audio173353)
    {
        activity = audio173353;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3 and reports the failure as a long toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio173353 activity;
}
