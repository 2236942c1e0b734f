/*
 * Keeps cache records in a LinkedHashMap bounded by maxSize, evicting from the front and deleting
 * the evicted file. Writers go through item(), which creates a record on first use. Readers go
 * through getItem(), which never adds one. Records persist as one JSON object, written by write
 * and rebuilt by read. merge brings in another map's records. The service, loader, saver and
 * updater share maps between threads, so the lock is the map itself.
 */
package com.mivorio.dev665279.app946753;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records by uri, oldest first. Past maxSize the oldest record is dropped and its
 * downloaded file deleted. It is shared between threads, so every access is synchronized.
 */
final class AudioCacheMap {
    interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    /**
     * With maxSize 0, every record put in is dropped on the same insert, so EMPTY holds nothing
     * after any setter.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from setState while the map's lock is held, so a listener that blocks holds up every
     * other access to this map.
     */
    AudioCacheController.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int maxSize;
    /**
     * Insertion order, not access order: a get or an update of an existing uri does not move it,
     * so "eldest" is the uri first added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called after each insert; with maxSize 3, the fourth new uri makes size 4 and drops
            // the first one.
            if (size() <= maxSize) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // Only a record marked downloaded with a non-empty path has a file to remove; the
            // record itself goes either way.
            if (item.cached && item.filePath.length() > 0) {
                boolean deleted = new File(item.filePath).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(eldest.getKey(), item.filePath, deleted);
                }
            }
            return true;
        }
    };

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The app's external music files directory, or one in its private files when there is no
     * external storage.
     */
    String getCacheDirectory() {
        // getExternalFilesDir gives null when external storage is not available, hence the
        // fallback under getFilesDir.
        File dir = NetworkState.context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return (dir != null ? dir : new File(NetworkState.context.getFilesDir(), Environment.DIRECTORY_MUSIC)).getAbsolutePath();
    }

    String createPath(String uri) {
        // The hex hashCode prefix keeps two uris with the same guessed file name apart, unless
        // their hashCodes collide.
        return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
    }

    String getFolder(String uri) {
        return getCacheDirectory();
    }

    /**
     * Not synchronized itself: callers hold the lock, or own a map no other thread sees yet, as
     * read does.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Lookups never add a record; an unknown uri gets CacheItem.empty() instead.
     */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isDownloaded(String uri) {
        return getItem(uri).cached;
    }

    synchronized void setDownloaded(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    synchronized String getPath(String uri) {
        return getItem(uri).filePath;
    }

    synchronized void setPath(String uri, String path) {
        item(uri).filePath = path;
    }

    synchronized CacheItem.Status getState(String uri) {
        return getItem(uri).status;
    }

    synchronized void setState(String uri, CacheItem.Status status) {
        item(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    synchronized void setValue(String uri, int value) {
        item(uri).value = value;
    }

    synchronized void setValue(String uri, int value, CacheItem.Status status) {
        setValue(uri, value);
        setState(uri, status);
    }

    /**
     * Copies the other map's records into this one; where both hold a uri, the other's wins.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held together.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // Each put runs removeEldestEntry, so merging past maxSize evicts the oldest records
            // and deletes their files.
            items.putAll(copy);
        }
    }

    /**
     * Writes the records as one JSON object keyed by uri.
     */
    synchronized void write(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("status", item.status.name())
                        .put("filePath", item.filePath).put("value", item.value));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Truncates and rewrites the whole file; the JSON is built before the file is opened, so a
        // JSONException leaves the old file untouched.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    static AudioCacheMap read(File file) throws IOException {
        // Reads the whole file in one go; its length is cast to int.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        // Built with no delete listener. Records beyond getMaxSize evict earlier ones as they are
        // read, deleting their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
        try {
            JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
            for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
                String uri = uris.next();
                JSONObject record = json.getJSONObject(uri);
                CacheItem item = map.item(uri);
                item.cached = record.getBoolean("cached");
                // The status is stored by enum name, so renaming a CacheItem.Status constant makes
                // older files fail to load.
                item.status = CacheItem.Status.valueOf(record.getString("status"));
                item.filePath = record.getString("filePath");
                item.value = record.getInt("value");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }
}
