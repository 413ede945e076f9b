/*
 * Callback that fills the activity's track info fields from the item and the fetched details, then
 * removes dialog 3 and shows dialog 2.
 */
package com.belrelix.smhakem;

final class Audio173355TrackInfoReceiver implements InfoCallback
{

    Audio173355TrackInfoReceiver(Audio173355 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackDetails details)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // Null details blank the artist, album and year instead of leaving earlier values.
        if (details != null)
        {
            activity.trackInfoArtist = details.artist;
            activity.trackInfoAlbum = details.album;
            activity.trackInfoYear = details.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDialog();
        activity.showingTrackInfo = true;
        // The dialog is prepared after the fields are set and updateTrackInfoDialog has run, the
        // reverse of the fallback runnable's order.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Audio173355 activity;
    final AudioItem item;
}
