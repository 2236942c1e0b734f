package com.mivorio.dev665279.app946753;

/**
 * Fills in the track info dialog from the received track info
 */
final class Radio255335$16 implements TrackInfoListener {
    final Radio255335 owner;
    final AudioItem item;

    Radio255335$16(Radio255335 radio255335, AudioItem item) {
        this.owner = radio255335;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown below.
        owner.removeDialog(3);
        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Always blank in this path; only title and description come from the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Here the fields are filled before prepareTrackInfoDialog runs.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
