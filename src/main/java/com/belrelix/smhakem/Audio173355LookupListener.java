package com.belrelix.smhakem;

final class Audio173355LookupListener implements MetadataFetchTask.LookupListener
{

    Audio173355LookupListener(Audio173355 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int responseCode)
    {
        switch (responseCode)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            activity.lastBadHtml = html;
            return;
        }
    }

    final Audio173355 activity;
    final AudioItem item;
}
