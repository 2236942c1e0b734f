/*
 * Connection and download steps for FileDownloader: openConnection prepares an HttpURLConnection
 * with optional headers and timeouts, isUnacceptableContentType screens the answer's media type,
 * and downloadToFile streams the body to disk. The caller's ProgressCallback sets the buffer size,
 * learns the total length and may stop the copy after any buffer. Calls go in that order on one
 * connection, and downloadToFile always disconnects it.
 */
package com.mivorio.dev665279.app946753;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP helpers of FileDownloader.
 */
final class HttpDownloader {
    interface ProgressCallback {
        int getBufferSize();

        /**
         * Returns true when the download is to stop.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(uri).openConnection();
        // A file: or other non-HTTP URL is refused before any header is set.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP uri: " + uri);
        }
        // A null header or agent leaves the request without that header.
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return (HttpURLConnection) connection;
    }

    /**
     * Compares the media type of the answer, without its parameters, case-insensitively.
     */
    static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType != null) {
            // "text/html; charset=UTF-8" becomes "text/html" before comparing; a missing
            // Content-Type never matches.
            String mediaType = contentType.split(";")[0].trim();
            for (String type : types) {
                if (type.equalsIgnoreCase(mediaType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the answer to a ".part" file beside path, reporting progress after each buffer, and
     * renames it to path once complete. A failed or stopped download leaves no file behind.
     */
    static void downloadToFile(HttpURLConnection connection, File path, ProgressCallback cb) throws IOException {
        int code = connection.getResponseCode();
        // Only 2xx codes go on; others disconnect and throw with the code and message.
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        // The total is -1 when the server sends no length.
        cb.setTotalBytes(connection.getContentLength());
        File part = new File(path.getPath() + ".part");
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(part);
        boolean complete = false;
        try {
            byte[] buffer = new byte[cb.getBufferSize()];
            long progress = 0;
            int n = 0;
            while (n != -1) {
                int count = 0;
                // Fills the buffer fully unless the stream ends, so each progress report but the
                // last covers a whole buffer.
                while (count < buffer.length && (n = in.read(buffer, count, buffer.length - count)) != -1) {
                    count += n;
                }
                // The final pass writes the short remainder, or nothing, before the loop sees -1
                // and ends.
                out.write(buffer, 0, count);
                progress += count;
                if (cb.onProgress(progress)) {
                    // Returning here leaves complete false, so the finally block deletes the
                    // partial file.
                    return;
                }
            }
            complete = true;
        } finally {
            in.close();
            out.close();
            connection.disconnect();
            if (!complete) {
                part.delete();
            }
        }
        // The rename happens only after both streams are closed; on failure the part file is
        // removed before throwing.
        if (!part.renameTo(path)) {
            part.delete();
            throw new IOException("Unable to write " + path);
        }
    }
}
