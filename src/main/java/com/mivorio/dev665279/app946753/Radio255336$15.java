package com.mivorio.dev665279.app946753;

/**
 * Forwards download results for one item to its Radio255336.
 */
final class Radio255336$15 implements Downloader.DownloadListener2 {
    final Radio255336 radio;
    final AudioItem item;

    Radio255336$15(Radio255336 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public void onDownloaded(DownloadResult downloadresult) {
        Radio255336.access$3100(radio, item, downloadresult);
    }

    @Override
    public void onDownloadStatus(String s, int i) {
        // Only codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
