/*
 * Runnable that shows the activity's track info dialog using only the item's own title and
 * description, after removing dialog 3.
 */
package com.belrelix.smhakem;

final class Audio173355TrackInfoFallbackRunnable implements Runnable
{

    Audio173355TrackInfoFallbackRunnable(Audio173355 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Here the dialog is prepared before the fields are set, unlike the receivers, which
        // prepare it last.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked, so values from an earlier track never
        // remain.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio173355 activity;
    final AudioItem item;
}
