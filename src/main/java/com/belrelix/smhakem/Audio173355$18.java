package com.belrelix.smhakem;

final class Audio173355$18 implements Runnable
{

    Audio173355$18(Audio173355 audio173355, AudioItem audioitem)
    {
        activity = audio173355;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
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
