package com.belrelix.smhakem;

final class Audio173353$17 implements com.belrelix.smhakem.InfoCallback
{

    Audio173353$17(Audio173353 audio173353, AudioItem audioitem)
    {
        activity = audio173353;
        item = audioitem;
    }

    @Override
    public final void onInfo(TrackDetails trackdetails)
    {
        // Dismisses dialog 3 before filling the track info fields and showing dialog 2.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // With no details, artist, album and year are cleared so values from an earlier track do
        // not show.
        if (trackdetails != null)
        {
            activity.trackInfoArtist = trackdetails.artist;
            activity.trackInfoAlbum = trackdetails.album;
            activity.trackInfoYear = trackdetails.year;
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
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Audio173353 activity;
    final AudioItem item;
}
