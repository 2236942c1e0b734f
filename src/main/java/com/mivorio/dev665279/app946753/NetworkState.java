/*
 * Static checks of connectivity and external storage that read a shared static Context instead of
 * taking one per call.
 */
package com.mivorio.dev665279.app946753;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Device state queries that take no Context. AudioCacheService.onCreate sets the application
 * context they use.
 */
final class NetworkState {
    /**
     * Must be set before isAvailable runs; isStorageAvailable does not use it.
     */
    static Context context;

    static boolean isAvailable() {
        // True only for an active network that is connected.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
