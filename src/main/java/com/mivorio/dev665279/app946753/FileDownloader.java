package com.mivorio.dev665279.app946753;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Broadcasted by the {@linkplain FileDownloader}
     * when a download has started.
     *
     * <p>Extras hold the from URI and the toPath as well as the extras
     * of the intent that was provided to the downloader.</p>
     */
    private static final String BROADCAST_DOWNLOADING = FileDownloader.class.getName() + ".broadcast.DOWNLOADING";

    /**
     * Broadcasted by the {@linkplain FileDownloader}
     * when the download is complete.
     *
     * <p>Extras hold the from URI and the toPath as well as the extras
     * of the intent that was provided to the downloader.</p>
     */
    private static final String BROADCAST_DOWNLOADED = FileDownloader.class.getName() + ".broadcast.DOWNLOADED";

    /**
     * Broadcasted by the {@linkplain FileDownloader}
     * when a download is being cancelled.
     *
     * <p>Extras hold the from URI as well as the extras
     * of the intent that was provided to the downloader.</p>
     */
    private static final String BROADCAST_CANCELLED = FileDownloader.class.getName() + ".broadcast.CANCELLED";

    /**
     * Broadcasted by the {@linkplain FileDownloader}
     * as the download progresses.
     *
     * <p>Extras hold the from URI, the progress bytes and the total bytes as well as the extras
     * of the intent that was provided to the downloader.</p>
     */
    private static final String BROADCAST_PROGRESS = FileDownloader.class.getName() + ".broadcast.PROGRESS";

    /**
     * Broadcasted by the {@linkplain FileDownloader}
     * when the download failed.
     *
     * <p>Extras hold the from URI and the error message as well as the extras
     * of the intent that was provided to the downloader.</p>
     */
    private static final String BROADCAST_ERROR = FileDownloader.class.getName() + ".broadcast.ERROR";

    /**
     * Attempts to cancel the current download, if any
     */
    private static final String ACTION_CANCEL = FileDownloader.class.getName() + ".action.CANCEL";

    /**
     * Optional argument to be passed as timestamp in a {@link FileDownloader#ACTION_CANCEL}
     * intent to indicate when the request to cancel a download was made.
     * A cancellation older than the timestamp of the current download is ignored.
     */
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev665279.app946753.extra.TIMESTAMP";
    /**
     * URI to download, as a {@link String}
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev665279.app946753.extra.FROM_URI";
    /**
     * (absolute) path to destination filename or directory as a {@link String}
     * (e.g. /store/folder/file.ext or /store/folder/)
     * <p>If toPath is a directory, a filename is guessed from the URI.
     * </p>
     */
    private static final String EXTRA_TO_PATH = "com.mivorio.dev665279.app946753.extra.TO_PATH";
    /**
     * An error string associated with {@link #BROADCAST_ERROR} that describes the error that occurred.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev665279.app946753.extra.ERROR_MESSAGE";
    /**
     * (optional) a {@link String} containing the value of the HTTP Accept: header
     */
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev665279.app946753.extra.ACCEPT_HEADER";
    /**
     * (optional) a list of {@link String}s containing the unacceptable MIME types
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev665279.app946753.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * (optional) a boolean indicating whether an existing file should be
     * overwritten by the download. The default value is true.
     */
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev665279.app946753.extra.OVERWRITE";
    /**
     * Number of bytes downloaded so far, sent with {@link #BROADCAST_PROGRESS}.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev665279.app946753.extra.PROGRESS_BYTES";
    /**
     * Total number of bytes of the download, sent with {@link #BROADCAST_PROGRESS}.
     */
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev665279.app946753.extra.TOTAL_BYTES";

    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread. A timestamp of 0 means none was given.
     */
    private volatile long timestamp;
    private volatile String uri;
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each download, so onDestroy and a cancel request can flag the one in progress.
     */
    volatile DownloadProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file when overwrite is false. Returns null for
     * null arguments or after broadcasting an IOException. An IllegalArgumentException from an
     * unguessable filename is not caught here.
     */
    @SuppressWarnings({"SameParameterValue", "WeakerAccess"})
    private File downloadFile(String uri, String toPath,
                              String acceptHeader, Collection<String> rejectContentType,
                              boolean overwrite, final Intent originalIntent) {
        // Arguments cannot be null
        if (uri == null ||
                toPath == null)
            return null;

        File path = new File(toPath);

        // if path is a directory, create a filename according to what is found at uri
        if (path.isDirectory()) {
            String fileName = URLUtil.guessFileName(uri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            path = new File(path, fileName);
        }

        // if the file exists and we are NOT forcing an overwrite, do nothing
        if (!overwrite && path.exists()) {
            // An existing file is returned without a DOWNLOADING broadcast, and the caller then
            // reports it as DOWNLOADED.
            return path;
        }


        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Holding a full Wi-Fi lock keeps the radio active for the length of the download.
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            // download the file
            try {
                if (lock != null) {
                    // Not reference counted, so the single release in the finally block frees it
                    // however often it was acquired.
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // Acquire can fail on some devices. The download continues without the
                        // lock, and the finally block checks isHeld.
                        e.printStackTrace();
                    }
                }

                // broadcast that we have started downloading
                Intent i = new Intent();
                i.setAction(BROADCAST_DOWNLOADING);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The caller's extras are copied first, so FROM_URI and TO_PATH below overwrite
                // any same-named keys.
                if (originalIntent != null)
                    i.putExtras(originalIntent.getExtras());
                i.putExtra(EXTRA_FROM_URI, uri);
                i.putExtra(EXTRA_TO_PATH, path.getAbsolutePath());
                broadcastManager.sendBroadcast(i);

                // Stored in the field before connecting so a cancel or onDestroy can set its flag
                // mid-transfer.
                listener = new DownloadProgressListener(uri, new Intent(originalIntent));
                // A cancel taken before this listener existed still stops the transfer.
                listener.cancelled = cancelled;
                DownloadProgressListener progressListener = listener;
                if (uri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpDownloader.openConnection(uri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // refuse content whose type is in the unacceptable list
                    if (rejectContentType != null && HttpDownloader.isUnacceptableContentType(connection, rejectContentType)) {
                        // FileNotFoundException is an IOException, so it ends in the ERROR
                        // broadcast below and a null result.
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloader.downloadToFile(connection, path, progressListener);
                }

                return path;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(uri, e.getMessage(), originalIntent);
            }
        } finally {
            // Released only if held, since acquire may have thrown or the lock may be missing.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String uri, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null)
            i.putExtras(originalIntent.getExtras());
        i.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String uri, String message, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            i.putExtras(originalIntent.getExtras());
        i.putExtra(EXTRA_FROM_URI, uri);
        // add error message
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so the download ends at its next
        // progress callback.
        cancelled = true;
        // if we are handling an intent, cause it to return with cancel
        if (listener!=null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // a cancel request was handled in onStartCommand and is not a download
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // gather any params
        uri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP,0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When EXTRA_OVERWRITE is absent, an existing destination file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (uri == null ||
                toPath == null) {
            // if the from/to is missing, broadcast an error and return
            broadcastError(uri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File result = downloadFile(uri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,intent);

        // do nothing if user cancelled
        if(cancelled) {
            broadcastCancelled(uri,intent);
            return;
        }

        if (result!=null) {
            // broadcast success
            Intent i = new Intent();
            i.setAction(BROADCAST_DOWNLOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                i.putExtras(intent.getExtras());
            i.putExtra(EXTRA_FROM_URI, uri);
            i.putExtra(EXTRA_TO_PATH, result.getAbsolutePath());
            broadcastManager.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null) {
            String action = intent.getAction();
            if(action!=null) {
                if(action.equals(ACTION_CANCEL)) {
                    // check if we have a from/to params
                    // if not, assume the current download
                    String uri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP,0);

                    // A cancel is ignored only when both timestamps are set and the request is
                    // older. For example, a current download at 1000 and a cancel at 900 is
                    // ignored, while a cancel at 1000 or later applies.
                    boolean notOlder = timestamp==0 || this.timestamp==0 || timestamp>=this.timestamp;

                    // A null URI cancels whatever is running. Otherwise the URI must be non-empty,
                    // equal the current URI and pass the timestamp test.
                    if(uri==null || (uri.length()>0 && uri.equals(this.uri) && notOlder)) {
                        // cancel
                        cancelled = true;
                        // if we are handling an intent, cause it to return with cancel
                        if (listener!=null) {
                            listener.cancelled = true;
                        }
                        // Reports the URI of the download being cancelled, not the one in the
                        // request.
                        broadcastCancelled(this.uri,intent);
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts PROGRESS for each callback until cancelled, and reports the cancel flag back
     * through onProgress.
     */
    final class DownloadProgressListener implements HttpDownloader.ProgressCallback {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Uses 5% of the total size with a floor of 2<<20 = 2,097,152 bytes. For example,
            // 100,000,000 total bytes gives 5,000,000, while 10,000,000 gives 500,000 and so uses
            // the floor.
            int size = (int)(totalBytes * 0.05);
            return Math.max(size,2<<20);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // broadcast that we are making progress
            if(!cancelled) {

                Intent i = new Intent();
                i.setAction(BROADCAST_PROGRESS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    i.putExtras(originalIntent.getExtras());
                i.putExtra(EXTRA_FROM_URI, fromUri);
                i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                // Stays 0 until setTotalBytes has been called.
                i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(i);
            }
            // Returned on every call, including when no broadcast was sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
