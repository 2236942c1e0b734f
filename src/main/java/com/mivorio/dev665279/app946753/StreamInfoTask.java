/*
 * Fetches and parses a station's status page off the UI thread. doInBackground derives the status
 * page address from the stream URL, fetches it with read() and parses it with StreamInfo.parse. On
 * failure it reports a code through Callback.onStatus on the worker thread and returns the empty
 * placeholder. onPostExecute then hands the result to Callback.onStreamInfoLoaded on the UI
 * thread.
 */
package com.mivorio.dev665279.app946753;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page /7.html from the server of the stream URL it is executed
 * with. The callback always gets a result on the UI thread: the station's StreamInfo, or
 * StreamInfo.empty() when there is none.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
    /**
     * onStatus is called on the worker thread when the lookup fails: with the stream URL and -1
     * when the page could not be fetched, -2 when the server did not answer in time, -3 when the
     * page is not a 7.html line. -1 and -3 will not change on a retry; -2 may.
     */
    public interface Callback {
        void onStreamInfoLoaded(StreamInfo info);

        default void onStatus(String streamUrl, int statusCode) {
        }
    }

    /**
     * One callback serves both threads: onStatus runs on the worker thread and onStreamInfoLoaded
     * on the UI thread.
     */
    private final Callback callback;

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        // Only the first URL is used; execute must be given at least one.
        String url = urls[0];
        try {
            Uri stream = Uri.parse(url);
            // Keeps the stream's scheme, host and port and replaces the path, so a stream on port
            // 8000 is asked for /7.html on the same host and port. A port of -1 (none given) makes
            // URL use the scheme's default.
            URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                // SHOUTcast serves its status pages only to browsers
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Both limits are 15 s; exceeding either throws SocketTimeoutException, which is
                // reported as -2.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // For an HTTP error status getInputStream throws an IOException, which is reported
                // as -1.
                StreamInfo info = StreamInfo.parse(read(connection.getInputStream()));
                if (info != null)
                    return info;
                // A page that parses to nothing is reported as -3 and then falls through to the
                // empty result.
                callback.onStatus(url, -3);
            } finally {
                // The finally block disconnects on every path, including the early return and
                // thrown exceptions.
                connection.disconnect();
            }
        } catch (IOException e) {
            // SocketTimeoutException is a subclass of IOException, so it is checked here to give
            // it its own code.
            callback.onStatus(url, e instanceof SocketTimeoutException ? -2 : -1);
        }
        return StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // AsyncTask calls onCancelled instead of this method for a cancelled task, so a cancelled
        // lookup delivers nothing.
        callback.onStreamInfoLoaded(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            // The whole body is kept in memory and decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            // Closed in finally, so a failed read does not leave the stream open.
            in.close();
        }
    }
}
