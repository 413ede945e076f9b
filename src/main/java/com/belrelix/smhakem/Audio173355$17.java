package com.belrelix.smhakem;

final class Audio173355$17 implements com.belrelix.smhakem.InfoCallback
{

    Audio173355$17(Audio173355 audio173355, AudioItem audioitem)
    {
        activity = audio173355;
        item = audioitem;
    }

    @Override
    public final void onInfo(TrackDetails trackdetails)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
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

    final Audio173355 activity;
    final AudioItem item;
}
