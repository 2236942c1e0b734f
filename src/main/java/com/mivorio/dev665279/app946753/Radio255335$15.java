package com.mivorio.dev665279.app946753;

/**
 * Receives the track info download result for an audio item
 */
final class Radio255335$15 implements TrackInfoDownloader.DownloadListener {
    final Radio255335 owner;
    final AudioItem item;

    Radio255335$15(Radio255335 radio255335, AudioItem item) {
        this.owner = radio255335;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult loadResult) {
        // Passes the download result to the owner unchanged.
        owner.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onStatus(String badHtml, int statusCode) {
        // Keep the returned text only for these two status codes
        if (statusCode == -3 || statusCode == -1) {
            owner.lastBadHtml = badHtml;
        }
    }
}
