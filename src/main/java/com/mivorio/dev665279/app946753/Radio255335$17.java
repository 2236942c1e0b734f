package com.mivorio.dev665279.app946753;

/**
 * Shows the track info dialog with only the item's own title and description
 */
final class Radio255335$17 implements Runnable {
    final Radio255335 owner;
    final AudioItem item;

    Radio255335$17(Radio255335 radio255335, AudioItem item) {
        this.owner = radio255335;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set, the reverse of the order in
        // the track info listener.
        owner.prepareTrackInfoDialog();
        // Only title and description come from the item; artist, album, year and the Shoutcast
        // field are always empty.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
