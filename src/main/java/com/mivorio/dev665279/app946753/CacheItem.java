/*
 * Mutable record that starts uncached, with status NONE, an empty path and value 0; empty() builds
 * a new one on every call.
 */
package com.mivorio.dev665279.app946753;

/**
 * The cache record of one uri: whether its file is downloaded, its status, the file's path and a
 * value (such as a saved progress).
 */
final class CacheItem {
    enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    boolean cached;
    Status status = Status.NONE;
    String filePath = "";
    int value;

    static CacheItem empty() {
        return new CacheItem();
    }
}
