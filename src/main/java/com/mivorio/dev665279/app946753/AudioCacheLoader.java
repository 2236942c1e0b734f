/*
 * Loads one saved cache file in a worker thread and hands the parsed map to AudioCacheService. It
 * then tells listeners the outcome by local broadcast. A missing file counts as FILE_NOT_FOUND
 * rather than an error, so a first start with no file is told apart from a corrupt one.
 */
package com.mivorio.dev665279.app946753;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a map, publishes it with
 * AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev665279.app946753.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The outcome is part of the action, e.g.
        // "com.mivorio.dev665279.app946753.AudioCacheLoader.broadcast.LOADED", so receivers filter
        // on the exact result they want.
        Intent reply = new Intent(AudioCacheLoader.class.getName() + ".broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras back lets a receiver see which FILENAME the answer belongs
        // to.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
