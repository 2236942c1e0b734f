package com.mivorio.dev665279.app946753;

final class Radio255336$16 implements TrackInfoListener {
    final Radio255336 radio;
    final AudioItem item;

    Radio255336$16(Radio255336 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public void onTrackInfoReceived(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio255336.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track never carry
        // over.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio255336.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio255336.access$5400(radio);
        radio.showDialog(2);
    }
}
