/*
 * Writes the cache map that AudioCacheService holds under FILENAME to the app's private file of
 * that name. It runs as a foreground IntentService with a download notification. The outcome goes
 * out as a local broadcast, and the request's extras are copied into the reply so the sender can
 * match it.
 */
package com.mivorio.dev665279.app946753;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService published under FILENAME to that file in the app's files and
 * answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String fileName = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.FILENAME");
        // No map published under that name means nothing is written and the answer is ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                // Writes to the same private path the loader reads from, so a later load finds
                // this data.
                map.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(AudioCacheSaver.class.getName() + ".broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
