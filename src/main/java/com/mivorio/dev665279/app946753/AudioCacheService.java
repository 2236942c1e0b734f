/*
 * Keeps an in-memory map of audio download items for one named cache file and runs downloads,
 * saves and loads through separate worker services. Callers use the AudioCacheController methods,
 * or start this service with an action, and it starts FileDownloader, AudioCacheSaver,
 * AudioCacheLoader or AudioCacheUpdater with intents. The results come back as local broadcasts to
 * four inner receivers. These update currentMap, the pending-uri set and the activeDownloads
 * count, then rebroadcast AudioCache events. Maps are shared across service instances through a
 * static table keyed by file name, and lastChangeTime against lastSaveTime decides whether a save
 * is needed. onCreate must run before anything that broadcasts, because broadcastManager and the
 * receivers are set up there.
 */
package com.mivorio.dev665279.app946753;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a bound service, through the ServiceBinder returned by onBind, and as a started
 * service, through onStartCommand actions. Both routes end up in the same controller methods.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Passed as the first constructor argument of every AudioCacheMap built here. It is also
     * returned by getMaxSize so other classes can build maps with the same value.
     */
    private static final int MAX_SIZE = 1024;

    /**
     * Static, so entries outlive a destroyed service instance within the same process. It stays
     * null until the first putCacheMap call, and getCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> caches = null;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * An empty name means no file has been selected yet. setCurrentFile then merges into the
     * chosen map instead of saving, and putCacheMap ignores the empty key.
     */
    private String currentFileName = "";
    /**
     * Consumed after a save finishes: each saver result handler starts a load for it if it is
     * non-empty. startLoad clears it when it loads that same file.
     */
    private String nextFileName = "";
    /**
     * Guard for startSaver, which refuses to start a second save under the same name until a
     * SAVED, CANCELLED or ERROR result with that name resets this to empty.
     */
    private String savingFileName;
    /**
     * Guard for startLoad, with the same pattern as savingFileName. It is reset by the LOADED
     * handler for the current file, by CANCELLED and ERROR results, by receiver registration and
     * by onDestroy.
     */
    private String loadingFileName;
    /**
     * Raised by showForegroundNotification and lowered by the receivers when a counted download
     * ends. On reaching zero it is clamped there, a changed cache is saved and the foreground
     * notification is removed.
     */
    private int activeDownloads;
    /**
     * Stamped by statusListener on every item status change and by successful loads. It is
     * compared with lastSaveTime in hasChangedSinceSave.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the file in savingFileName. Cancelled or failed
     * saves leave the cache counted as changed.
     */
    private long lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Created on first add and set back to null whenever it empties. This makes the null check in
     * isPendingUri the only empty case to handle.
     */
    private Set<String> pendingUris;

    /**
     * Assigned in onCreate. Every broadcast method and receiver registration depends on it.
     */
    LocalBroadcastManager broadcastManager;

    // AudioCacheController methods
    @Override
    public String getCacheDirectory() {
        // The read methods fall back to empty or false values when currentMap is null, which is
        // the state left by onDestroy.
        return currentMap != null ? currentMap.getCacheDirectory() : "";
    }

    @Override
    public boolean isCached(String uri) {
        return currentMap != null ? currentMap.isDownloaded(uri) : false;
    }

    @Override
    public boolean hasItem(String uri) {
        return currentMap != null ? currentMap.contains(uri) : false;
    }

    @Override
    public CacheItem getItem(String uri) {
        return currentMap != null ? currentMap.getItem(uri) : CacheItem.empty();
    }

    @Override
    public boolean deleteFile(final String uri) {
        // Returns false without changing anything for a missing map, a null or empty uri, or when
        // NetworkState reports no network.
        if (currentMap != null && uri != null && uri.length() > 0) {
            if (!NetworkState.isAvailable()) {
                return false;
            }

            // Only items flagged as downloaded are deleted. Other items return false.
            if (currentMap.isDownloaded(uri)) {
                final String path = currentMap.getPath(uri);

                // An empty or null stored path still returns true, but leaves the item's flag and
                // state untouched.
                if (path != null && path.length() > 0) {
                    File file = new File(path);

                    // When the file is present, deletion runs in a DeleteFileTask, and true is
                    // returned before it finishes. The outcome reaches callers only through the
                    // DELETED or ERROR broadcast.
                    if (file.exists()) {
                        // The map is held here: onDestroy clears currentMap before a late result.
                        final AudioCacheMap map = currentMap;
                        DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Listener() {
                            @Override
                            public void onFinished(boolean deleted) {
                                // On success the item goes back to not downloaded and READY, so a
                                // later queueDownload fetches it again.
                                if (deleted) {
                                    map.setDownloaded(uri, false);
                                    map.setState(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // The file is already gone from disk, so only the map entry is reset,
                        // synchronously and without a DELETED broadcast.
                        currentMap.setDownloaded(uri, false);
                        currentMap.setState(uri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean download(String uri) {
        // Shorthand for a plain download: no overwrite, no autoplay, no autoplay intent.
        return queueDownload(uri, false, false, null);
    }

    @Override
    public String getItemFolder(String uri) {
        return currentMap != null ? currentMap.getFolder(uri) : "";
    }

    @Override
    public String getItemPath(String uri) {
        return currentMap != null ? currentMap.getPath(uri) : "";
    }

    @Override
    public void setCurrentFile(String fileName) {
        // fileName must not be null, since length() is called on it. An empty name does nothing.
        if (fileName.length() > 0) {
            // With no current map (after onDestroy) there is nothing to save, so the code goes
            // straight to the switch.
            if (currentMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // A named current file is saved first: its map is placed in the static caches and
                // the saver is started before the switch replaces currentMap.
                if (currentFileName != null && currentFileName.length() > 0) {
                    // Save current cache
                    putCacheMap(currentFileName, currentMap);
                    saveCache(currentFileName);
                } else {
                    // No current file yet, so carry the current items over to the new map
                    switchCurrentFile(fileName, true);
                    return;
                }
            }
            switchCurrentFile(fileName, false);
        }
    }

    @Override
    public boolean queueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Nothing to do if the uri is already pending
        if (isPendingUri(uri)) {
            // A uri whose download is already in flight counts as queued. Returning here skips the
            // notification and does not raise activeDownloads a second time.
            return true;
        }

        // Generate and show foreground notification
        Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);

        // Enqueue the uri when possible
        if (currentMap != null && uri != null && uri.length() > 0) {
            // Already downloaded and still on disk
            if (!overwrite && currentMap.isDownloaded(uri)) {
                String path = currentMap.getPath(uri);
                if (new File(path).exists()) {
                    currentMap.setState(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            // Without a network the item keeps its state and false is returned.
            if (NetworkState.isAvailable()) {
                // QUEUED is set before the downloader starts. This lets cancelDownload send a
                // cancel even before the first DOWNLOADING broadcast arrives.
                currentMap.setState(uri, CacheItem.Status.QUEUED);
                File folder = new File(currentMap.getCacheDirectory());
                folder.mkdirs();
                // A fresh target path is created and stored on every queued download, and the
                // downloader receives the stored value.
                String toPath = currentMap.createPath(uri);
                currentMap.setPath(uri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev665279.app946753.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev665279.app946753.extra.TO_PATH", currentMap.getPath(uri));
                intent.putExtra("com.mivorio.dev665279.app946753.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev665279.app946753.extra.AUTOPLAY", autoplay);
                // The cache file name travels with the request. FileDownloaderReceiver compares
                // the name on the result with currentFileName to decide whether the result belongs
                // to the current map.
                intent.putExtra("com.mivorio.dev665279.app946753.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev665279.app946753.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev665279.app946753.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev665279.app946753.extra.OVERWRITE", overwrite);
                // Responses typed text/html are listed as unacceptable, so the downloader can
                // reject a page served in place of audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev665279.app946753.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The uri is recorded only after the downloader was started, so repeated calls
                // return early at the pending check above.
                addPendingUri(uri);
                return true;
            }
        }

        return false;
    }

    @Override
    public void cancelDownload(String uri) {
        // Only QUEUED or DOWNLOADING items are cancelled. The item's state changes later, when the
        // downloader's CANCELLED broadcast is handled.
        if (currentMap != null && uri != null && uri.length() > 0) {
            CacheItem.Status state = currentMap.getState(uri);
            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                // Send a cancel intent
                Intent intent = new Intent("com.mivorio.dev665279.app946753.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev665279.app946753.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev665279.app946753.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev665279.app946753.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public void setItemState(String uri, CacheItem.Status state) {
        if (currentMap != null) {
            currentMap.setState(uri, state);
        }
    }

    @Override
    public void setItemValue(String uri, int value) {
        if (currentMap != null) {
            currentMap.setValue(uri, value);
        }
    }

    @Override
    public void setItemValue(String uri, int value, CacheItem.Status state) {
        if (currentMap != null) {
            currentMap.setValue(uri, value, state);
        }
    }

    @Override
    public void setItemFlag(String uri, boolean cached) {
        // Sets only the downloaded flag. The item's status is left as it is.
        if (currentMap != null) {
            currentMap.setDownloaded(uri, cached);
        }
    }

    @Override
    public void sendLoadRequest(String fileName) {
        // Request a merge of the given cache file unless it was marked as not found
        if (fileName.length() > 0) {
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null && preferences.getBoolean(PREFERENCE_NOTFOUND + fileName, false)) {
                    // Do nothing if there is a notfound value
                    return;
                }
            }
            // Loading the current file this way is skipped. Other files are loaded with
            // MERGE_AND_DELETE, which sends the LOADED result into the merge branch of
            // AudioCacheLoaderReceiver.
            if (!fileName.equals(currentFileName)) {
                // Send load intent
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev665279.app946753.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev665279.app946753.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Prefix for per-file preference keys. For a file named a.cache the key is notfound_a.cache.
     */
    private static final String PREFERENCE_NOTFOUND = "notfound_";

    /**
     * Static and context-based so the loader receiver can call it. The flag is written with apply,
     * which returns before the value reaches disk. No method in this class removes the key.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(PREFERENCE_NOTFOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    final void startLoad(String fileName) {
        // Refuses a null or empty name, and refuses the file already being loaded. The loading
        // name is then held until a result for it resets it.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            // Send load intent
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev665279.app946753.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    private void startSaver(String fileName, AudioCacheMap map) {
        // A save is refused for a null map or an empty name, and for the name already being saved.
        // Starting a save for another name replaces savingFileName, so only the newer file's
        // result is matched later.
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            // Save cache service
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is published in the static caches under fileName before the saver starts, so
            // it can be found through getCacheMap by that name.
            AudioCacheService.putCacheMap(fileName, map);
            intent.putExtra("com.mivorio.dev665279.app946753.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Started with startForegroundService. Unlike the loader and downloader, the saver may
            // be started while the app is in the background on newer Android versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Utility methods
    // Previous maps are saved into static context and persistent to further calls
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        // An empty or null name is ignored. A null map removes the entry instead of storing null,
        // which ConcurrentHashMap would reject.
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(fileName, map);
                } else {
                    caches.remove(fileName);
                }

            }
        }
    }

    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for an empty name, before any put, or when no entry exists.
        if (fileName != null && fileName.length() > 0 && caches != null) {
            return caches.get(fileName);
        }
        return null;
    }

    /**
     * Handed to every AudioCacheMap built here. Deletions reported by the map produce the same
     * DELETED or error broadcasts as deleteFile.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String uri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    } ;
    /**
     * Instance fields initialise in textual order. deleteListener above is already set here, but
     * statusListener, declared further down, is not yet, so onCreate attaches it.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(MAX_SIZE, deleteListener);

    static int getMaxSize() {
        return MAX_SIZE;
    }

    //  Notification utility methods
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Progress updates change the same builder's text and bar instead
        // of creating a new notification, and the channel id matches the channel made in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Uses the same notification id as the progress updates in FileDownloaderReceiver, so those
     * updates replace this notification instead of adding another.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Other utility methods
    private void saveCache(String fileName) {
        // Always saves currentMap. A SAVE_CACHE request naming another file therefore stores the
        // current map under that other name.
        startSaver(fileName, currentMap);
    }

    private void saveCacheIfChanged() {
        // Saves only when a status change or load came after the last confirmed save.
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Used both for selecting a file and for finishing its load, because the LOADED handler calls
     * this again with transfer set.
     */
    private void switchCurrentFile(String fileName, boolean transferItemInfo) {
        // Take the map from the static caches, or create one and load it from its file
        AudioCacheMap map = getCacheMap(fileName);

        if (map == null) {
            // A cache miss makes a fresh empty map current at once and starts loading it. The
            // outgoing map's items are not merged here, whatever transferItemInfo says.
            map = currentMap = new AudioCacheMap(MAX_SIZE, deleteListener);
            map.statusListener = statusListener;
            putCacheMap(fileName, currentMap);
            startLoad(fileName);
        } else {
            // Maps taken from the static caches may have had their listeners cleared by onDestroy,
            // so both are attached again before the map becomes current.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // merge is called on the target map with the outgoing map as argument, only when asked
            // to and when they are different objects. This is why the reload of an already-current
            // map merges nothing.
            if (transferItemInfo && currentMap != null && map != currentMap) {
                map.merge(currentMap);
            }
            currentMap = map;
        }

        // The name is updated last, after currentMap already points at the map for it.
        currentFileName = fileName;
    }

    private boolean hasChangedSinceSave() {
        // For example, a change at 1000 ms after a save at 900 ms returns true. A SAVED result at
        // 1200 ms makes it false until the next change.
        return lastChangeTime > lastSaveTime;
    }


    private void addPendingUri(String uri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<>();
        }
        // ArraySet ignores duplicates, so a DOWNLOADING broadcast for an already queued uri does
        // not add it twice.
        pendingUris.add(uri);
    }

    final boolean isPendingUri(String uri) {
        // Null-safe for both the set and the uri.
        return pendingUris != null && uri != null && pendingUris.contains(uri);
    }

    // Broadcast messages
    final void broadcastDownloaded(String uri, String path) {
        // Broadcast file downloaded
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app946753.AudioCache.broadcast.DOWNLOADED");
        // Every outgoing event carries CATEGORY_DEFAULT, the same category the inner receivers
        // require in their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665279.app946753.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev665279.app946753.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        // Broadcast cache loaded
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app946753.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665279.app946753.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        // Broadcast file deleted
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app946753.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665279.app946753.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev665279.app946753.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        // Broadcast file already in cache
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app946753.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665279.app946753.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev665279.app946753.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        // Broadcast cache operation cancelled
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app946753.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665279.app946753.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // Broadcast error without message
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app946753.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends an empty FILE extra and no ERROR_MESSAGE. Listeners cannot tell which item failed.
        intent.putExtra("com.mivorio.dev665279.app946753.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app946753.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665279.app946753.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev665279.app946753.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    // Android service methods
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // NetworkState is given the application context before any controller method can call
        // NetworkState.isAvailable.
        NetworkState.context = getApplicationContext();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));

        // Notification channel for download progress notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the shared EMPTY instance, is replaced by a fresh map, so the item
        // setters never write into EMPTY.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(MAX_SIZE, deleteListener);
        }
        // Attached here because the field initializer for currentMap runs before statusListener
        // exists.
        currentMap.statusListener = statusListener;

        // Create the FileDownloader listener and register with local broadcast manager
        if (downloaderReceiver == null) {
            IntentFilter ifr = new IntentFilter("com.mivorio.dev665279.app946753.FileDownloader.broadcast.DOWNLOADED");
            ifr.addAction("com.mivorio.dev665279.app946753.FileDownloader.broadcast.DOWNLOADING");
            ifr.addAction("com.mivorio.dev665279.app946753.FileDownloader.broadcast.PROGRESS");
            ifr.addAction("com.mivorio.dev665279.app946753.FileDownloader.broadcast.CANCELLED");
            ifr.addAction("com.mivorio.dev665279.app946753.FileDownloader.broadcast.ERROR");
            ifr.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, ifr);
            }
        }

        // Create the AudioCacheSaver listener and register with local broadcast manager
        if (saverReceiver == null) {
            IntentFilter ifr = new IntentFilter("com.mivorio.dev665279.app946753.AudioCacheSaver.broadcast.SAVED");
            ifr.addAction("com.mivorio.dev665279.app946753.AudioCacheSaver.broadcast.CANCELLED");
            ifr.addAction("com.mivorio.dev665279.app946753.AudioCacheSaver.broadcast.ERROR");
            ifr.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, ifr);
                // A new saver receiver cannot see results of saves started before it, so the guard
                // is cleared to allow a new save of any file.
                savingFileName = "";
            }
        }

        // Create the AudioCacheLoader listener and register with local broadcast manager
        if (loaderReceiver == null) {
            IntentFilter ifr = new IntentFilter("com.mivorio.dev665279.app946753.AudioCacheLoader.broadcast.LOADED");
            ifr.addAction("com.mivorio.dev665279.app946753.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            ifr.addAction("com.mivorio.dev665279.app946753.AudioCacheLoader.broadcast.CANCELLED");
            ifr.addAction("com.mivorio.dev665279.app946753.AudioCacheLoader.broadcast.ERROR");
            ifr.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, ifr);
                // Cleared for the same reason as savingFileName, so loads are not blocked by an
                // earlier instance's state.
                loadingFileName = "";
            }
        }

        // Create the AudioCacheUpdater listener and register with local broadcast manager
        if (updaterReceiver == null) {
            IntentFilter ifr = new IntentFilter("com.mivorio.dev665279.app946753.AudioCacheUpdater.broadcast.SAVED");
            ifr.addAction("com.mivorio.dev665279.app946753.AudioCacheUpdater.broadcast.CANCELLED");
            ifr.addAction("com.mivorio.dev665279.app946753.AudioCacheUpdater.broadcast.ERROR");
            ifr.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, ifr);
            }
        }
    }
    @Override
    public void onDestroy() {
        // Unregister FileDownloader receiver
        if (downloaderReceiver != null) {
            // The receivers are unregistered first, so no late worker result touches currentMap
            // after it is set to null below.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister AudioCacheSaver receiver
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the guard before saveCacheIfChanged lets the final save start even if a
            // save of the same file was still recorded. Its result is no longer observed, because
            // the saver receiver is already gone.
            savingFileName = "";
        }

        // Unregister AudioCacheLoader receiver
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // Unregister AudioCacheUpdater receiver
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache
        saveCacheIfChanged();

        // Detach listeners
        if (currentMap != null) {
            // The map stays reachable through the static caches, so its listeners are detached to
            // keep it from calling into this destroyed instance.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must not be null here.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev665279.app946753.AudioCache.action.START")) {
            // Nothing to do for START
        } else if (action.equals("com.mivorio.dev665279.app946753.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. ONLY_IF_CHANGED set to
            // true skips the save when nothing changed since the last confirmed save.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            if (!intent.getBooleanExtra("com.mivorio.dev665279.app946753.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev665279.app946753.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Same fallback to the current file. startLoad still ignores an empty name or a file
            // already loading.
            startLoad(fileName);
        } else if (action.equals("com.mivorio.dev665279.app946753.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev665279.app946753.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev665279.app946753.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev665279.app946753.extra.AUTOPLAY_INTENT");
            queueDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev665279.app946753.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.FROM_URI");
            deleteFile(uri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver these commands.
        return START_NOT_STICKY;
    }

    /**
     * Optional in-process listener. statusListener forwards to it after broadcasting, and when it
     * is null only the broadcast is sent.
     */
    private AudioCacheController.StatusListener listener;

    // Forwards cache status changes as broadcasts and to the listener
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(final String uri, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            // Broadcast STATUS_CHANGE event
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev665279.app946753.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev665279.app946753.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev665279.app946753.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            // Update listener
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    // Components listeners
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.AUDIO_CACHE_FILENAME");
            // Results for another cache file are still applied to currentMap when it already
            // contains the uri. currentMap is used without a null check because the receiver is
            // unregistered before onDestroy clears it.
            boolean inCurrentFile = cacheFilename != null && cacheFilename.equals(currentFileName);

            if ("com.mivorio.dev665279.app946753.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (inCurrentFile || currentMap.contains(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.TO_PATH");
                        currentMap.setState(uri, CacheItem.Status.DOWNLOADING);
                        // Downloads that this instance did not queue become pending here. Their
                        // completion then counts toward activeDownloads too.
                        addPendingUri(uri);

                        // Broadcast Downloading
                        Intent myIntent = new Intent();
                        myIntent.setAction("com.mivorio.dev665279.app946753.AudioCache.broadcast.DOWNLOADING");
                        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        myIntent.putExtra("com.mivorio.dev665279.app946753.extra.FROM_URI", uri);
                        myIntent.putExtra("com.mivorio.dev665279.app946753.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(myIntent);
                    }
                }
            }

            if ("com.mivorio.dev665279.app946753.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (inCurrentFile || currentMap.contains(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.TO_PATH");
                        currentMap.setDownloaded(uri, true);
                        currentMap.setState(uri, CacheItem.Status.DOWNLOADED);

                        // Autoplay is fired only when the broadcast asks for it and carries an
                        // intent. A cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev665279.app946753.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev665279.app946753.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        // Computed before the uri leaves the pending set, because removing it
                        // first would make isPendingUri false.
                        boolean countedDownload = inCurrentFile || isPendingUri(uri);

                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        // Broadcast downloaded
                        broadcastDownloaded(uri, path);

                        // Only downloads counted on the way in lower the counter. At zero, any
                        // changes are saved and stopForeground(true) removes the notification.
                        if (countedDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Send an update file intent if download is for a different cache file
                    if (!inCurrentFile) {
                        String path = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev665279.app946753.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev665279.app946753.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev665279.app946753.extra.KEY", uri);
                            updaterIntent.putExtra("com.mivorio.dev665279.app946753.extra.PATH", path);
                            // Uses the same condition on the file name, uri and path as the check
                            // above, so an updater is started only with a non-empty file name, key
                            // and path.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);

                        }
                    }
                }
            }

            if ("com.mivorio.dev665279.app946753.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (inCurrentFile || currentMap.contains(uri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev665279.app946753.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev665279.app946753.extra.TOTAL_BYTES", 0);
                        String filename = "";
                        String path = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.TO_PATH");
                        // Keeps the last path segment: "/a/b/song.mp3" gives "song.mp3",
                        // "x\\y.mp3" gives "y.mp3", and a path with neither separator is used
                        // whole.
                        if (path != null) {
                            // Prefer the last '/', fall back to the last '\'
                            int separator = path.lastIndexOf('/');
                            if (separator < 0) {
                                separator = path.lastIndexOf('\\');
                            }
                            if (separator >= 0) {
                                filename = path.substring(separator + 1);
                            } else {
                                filename = path;
                            }
                        }
                        // The byte counts are cast to int, so values above 2147483647 do not fit
                        // the progress bar. The indeterminate flag is always false.
                        Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) total, (int) progress, false).build();
                        // Notifying with the foreground id replaces the current notification's
                        // text and bar in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.mivorio.dev665279.app946753.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (inCurrentFile || currentMap.contains(uri)) {
                        // Every cancelled item in the map is marked CANCELLED, but only pending or
                        // current-file downloads lower the counter.
                        currentMap.setState(uri, CacheItem.Status.CANCELLED);
                        if (inCurrentFile || isPendingUri(uri)) {
                            if (pendingUris != null) {
                                pendingUris.remove(uri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev665279.app946753.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (inCurrentFile || currentMap.contains(uri)) {
                        currentMap.setState(uri, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.ERROR_MESSAGE");
                        // A non-empty message is forwarded with the uri. Otherwise the
                        // message-less error event is sent.
                        if (message != null && message.length() > 0) {
                            // Broadcast error message
                            Intent myIntent = new Intent();
                            myIntent.setAction("com.mivorio.dev665279.app946753.AudioCache.broadcast.ERROR");
                            myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            myIntent.putExtra("com.mivorio.dev665279.app946753.extra.ERROR_MESSAGE", message);
                            myIntent.putExtra("com.mivorio.dev665279.app946753.extra.FILE", uri);
                            broadcastManager.sendBroadcast(myIntent);
                        } else {
                            broadcastError();
                        }

                        // As with DOWNLOADED, this is read before the uri leaves the pending set.
                        boolean countedDownload = inCurrentFile || isPendingUri(uri);

                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        if (countedDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app946753.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.FILENAME");
                // Results for a name other than the save in progress are ignored. This includes
                // results from saves whose guard was replaced by a newer save.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Update last save date since the saving succeeded
                    lastSaveTime = System.currentTimeMillis();
                    // Broadcast SAVED event
                    Intent myIntent = new Intent();
                    myIntent.setAction("com.mivorio.dev665279.app946753.AudioCache.broadcast.SAVED");
                    myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    myIntent.putExtra("com.mivorio.dev665279.app946753.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(myIntent);
                    savingFileName = "";
                    // If there was a next file, then load it
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoad(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.mivorio.dev665279.app946753.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Broadcast CANCELLED event
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // If there was a next file, then load it
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoad(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.mivorio.dev665279.app946753.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Broadcast ERROR event
                    broadcastError();
                    savingFileName = "";
                    // If there was a next file, then load it
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoad(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app946753.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // MERGE_AND_DELETE marks results of sendLoadRequest. Those fold another file's
                    // items into the current cache instead of switching to that file.
                    if (intent.getBooleanExtra("com.mivorio.dev665279.app946753.extra.MERGE_AND_DELETE", false)) {
                        boolean shouldNotify = false;

                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // Nothing happens unless a map is found in the static caches under the
                            // loaded file's name.
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                if (map != currentMap && currentMap != null) {
                                    map.merge(currentMap);
                                }
                                // The merged map becomes current while currentFileName is
                                // unchanged. It is stored under the current name, a put that is
                                // skipped when that name is empty.
                                currentMap = map;
                                putCacheMap(currentFileName, currentMap);
                                // The merged source file is looked up in the app's private files
                                // directory and deleted in the background. The result is ignored
                                // by DeleteResultCallback.
                                final File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    DeleteFileTask removeTask = new DeleteFileTask(new DeleteResultCallback(AudioCacheService.this, path));
                                    removeTask.execute(path);
                                }
                                // Marking the file means later sendLoadRequest calls skip it. Its
                                // static cache entry is dropped, so only the merged current map
                                // holds its items.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                                shouldNotify = true;
                            }
                        }

                        if (shouldNotify) {
                            // Update of last changed date
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast LOADED event
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Transfer is set, so any items gathered while the file was loading are
                        // merged into the map held under that name when it is a different object.
                        switchCurrentFile(fileName, true);

                        if (fileName.equals(nextFileName)) {
                            nextFileName = "";
                        }

                        // Update of last changed date
                        lastChangeTime = System.currentTimeMillis();

                        // Broadcast LOADED event
                        broadcastLoaded(fileName);

                        // Cleared last, after the switch and the broadcast, so no repeat load of
                        // this file can start in between.
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev665279.app946753.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.FILENAME");
                // Only the load in progress is reported. Cancels for other names are ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Broadcast CANCELLED event
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev665279.app946753.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev665279.app946753.extra.MERGE_AND_DELETE", false)) {
                    // A missing merge source is recorded silently, so sendLoadRequest stops asking
                    // for it. A missing normal load is reported as an error.
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // Broadcast ERROR event
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev665279.app946753.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast or any change to the
                // guard.
                if (!intent.getBooleanExtra("com.mivorio.dev665279.app946753.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // Broadcast ERROR event
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app946753.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // KEY and PATH are the extras added when FileDownloaderReceiver forwarded a result
                // for another cache file.
                String uri = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.PATH");

                    // The forwarded extras still hold the original AUTOPLAY flag and intent, so
                    // autoplay is decided here for downloads outside the current file.
                    if (intent.getBooleanExtra("com.mivorio.dev665279.app946753.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev665279.app946753.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }

                    // Only uris still pending lower activeDownloads. Both branches broadcast
                    // DOWNLOADED either way.
                    boolean countedDownload = isPendingUri(uri);

                    if (countedDownload) {
                        // pendingUris is non-null here because isPendingUri returned true.
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                        // Broadcast downloaded
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast downloaded
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.mivorio.dev665279.app946753.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // A cancelled or failed update only releases a pending download's count. The
                    // updater's broadcast is not relayed to listeners.
                    if (isPendingUri(uri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Reaching zero here saves the current cache if changed and drops the
                            // foreground notification, as in the other receivers.
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app946753.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPendingUri(uri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
