package com.mivorio.dev665279.app946753;

final class Radio255336$17
    implements Runnable {
    final Radio255336 radio;

    final AudioItem item;

    Radio255336$17(Radio255336 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Radio255336.access$5200(radio);
        Radio255336.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio255336.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
