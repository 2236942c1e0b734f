/*
 * Supplies TagReadTask with a source given as a URI string. read() opens either an HTTP connection
 * or a local file and passes the stream and its length to readTags, and describe() builds the
 * fallback item from the URI alone.
 */
package com.mivorio.dev665279.app946753;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a track given by its URI: an http(s) URL is downloaded as far as the tags
 * need, anything else is a file path or file: URI. When reading fails the item handed over has
 * the URI and, as title, the file name.
 */
public class UrlTagReadTask extends TagReadTask<String> {
    public UrlTagReadTask(TagReadTask.TagItem tagItem) {
        super(tagItem);
    }

    @Override
    protected AudioItem read(String uri) throws IOException {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                // getContentLength is -1 when the server sends no length, or one above
                // Integer.MAX_VALUE, and readTags then skips the ID3v1 tag at the end.
                // Disconnecting in finally drops the connection once the tags have been read.
                return readTags(connection.getInputStream(), connection.getContentLength());
            } finally {
                connection.disconnect();
            }
        }
        // A file: URI is reduced to its path; anything else is a path as it stands.
        File file = new File(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
        // readTags closes the stream. File.length() is 0 for a missing file, but the
        // FileInputStream constructor throws FileNotFoundException before that matters.
        return readTags(new FileInputStream(file), file.length());
    }

    @Override
    protected AudioItem describe(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // getLastPathSegment is null for a URI without a path, so the whole URI becomes the title.
        return new AudioItem(uri, name != null ? name : uri, "", AudioItem.Type.URL);
    }
}
