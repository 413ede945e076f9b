package com.belrelix.smhakem;

final class Audio173355$17 implements com.belrelix.smhakem.InfoTask.InfoCallback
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
        Audio173355.access$5300(activity);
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
        Audio173355.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio173355.access$5500(activity);
        activity.showDialog(2);
    }

    final Audio173355 activity;
    final AudioItem item;
}
