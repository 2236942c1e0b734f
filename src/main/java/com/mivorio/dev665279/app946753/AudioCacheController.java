/*
 * Declares the operations a bound client uses on the download cache. It covers lookups by uri,
 * file paths, queuing and cancelling downloads, status and progress updates, and loading the cache
 * file named by setCurrentFile. StatusListener is how status changes are pushed back to the
 * client.
 */
package com.mivorio.dev665279.app946753;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the offline audio cache; AudioCacheService implements it.
 */
interface AudioCacheController {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    String getCacheDirectory();

    boolean isCached(String uri);

    boolean hasItem(String uri);

    CacheItem getItem(String uri);

    boolean deleteFile(String uri);

    boolean download(String uri);

    String getItemFolder(String uri);

    String getItemPath(String uri);

    void setCurrentFile(String fileName);

    /**
     * With autoplay, autoplayIntent is what the implementation has for starting playback once the
     * file is in.
     */
    boolean queueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    void setItemState(String uri, CacheItem.Status state);

    void setItemValue(String uri, int value);

    void setItemValue(String uri, int value, CacheItem.Status state);

    void setItemFlag(String uri, boolean cached);

    void sendLoadRequest(String fileName);
}
