package com.belrelix.smhakem;

final class Audio173353$16 implements com.belrelix.smhakem.MetadataFetchTask.LookupListener
{

    Audio173353$16(Audio173353 audio173353, AudioItem audioitem)
    {
        activity = audio173353;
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
        // Codes -1 and -3 keep the error text in lastBadHtml; -2 and any other code are ignored.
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

    final Audio173353 activity;
    final AudioItem item;
}
