/*
 * Marks one uri as downloaded in a named cache. It updates the map AudioCacheService holds for
 * that file if there is one, else a map read from disk, else a new empty one, then writes that map
 * back. The request arrives as an intent; the outcome leaves as a local broadcast with the
 * request's extras, so the downloader learns when the record is saved.
 */
package com.mivorio.dev665279.app946753;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, in its
 * map held by AudioCacheService if there is one and in the file, and answers SAVED or ERROR with
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, on AudioCacheService's notification channel
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.KEY");
        File file = getFileStreamPath(fileName);
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // With no held map, the file on disk is the base, so earlier records survive. A
                // new map is used only when there is no file yet.
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getMaxSize(), null);
            }
            // Path first, then the flag, then the state: setState tells the map's status listener,
            // which then sees a record that is already complete.
            map.setPath(uri, intent.getStringExtra("com.mivorio.dev665279.app946753.extra.PATH"));
            map.setDownloaded(uri, true);
            map.setState(uri, CacheItem.Status.DOWNLOADED);
            // Any IOException from reading or writing leaves result as ERROR.
            map.write(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(AudioCacheUpdater.class.getName() + ".broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
