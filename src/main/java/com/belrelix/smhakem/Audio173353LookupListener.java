package com.belrelix.smhakem;

final class Audio173353LookupListener implements MetadataFetchTask.LookupListener
{

    Audio173353LookupListener(Audio173353 activity, AudioItem item)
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
        // Codes -1 and -3 keep the error text in lastBadHtml; -2 and any other code are ignored.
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

    final Audio173353 activity;
    final AudioItem item;
}
