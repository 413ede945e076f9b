package com.belrelix.smhakem;

final class Audio173355$16 implements com.belrelix.smhakem.MetadataFetchTask.LookupListener
{

    Audio173355$16(Audio173355 audio173355, AudioItem audioitem)
    {
        activity = audio173355;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            activity.lastBadHtml = s;
            return;
        }
    }

    final Audio173355 activity;
    final AudioItem item;
}
