/*
 * Runs each request on the IntentService worker thread in four steps. It reads the extras, opens
 * the track's audio with open(), copies it into shared storage and registers it with MediaStore in
 * save(), then sets the returned URI as the default sound. The reply intent starts as an error and
 * becomes a success only after every step has passed. Either way it goes out as a local broadcast
 * that carries the item and type back. delete() clears earlier MediaStore rows of the same file
 * before each insert, so repeated requests leave one entry.
 */
package com.mivorio.dev665279.app946753;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default sound of a RingtoneManager type: copies it into the shared folder
 * for that type (Ringtones, Notifications or Alarms), registers the copy with MediaStore and sets
 * it as the default. Started with the item (AUDIO_ITEM), the playlist's asset folder
 * (AUDIO_FOLDER, may be null) and the type (RINGTONE_TYPE); answers with a local RINGTONE_SET
 * broadcast, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev665279.app946753.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type extra means the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The reply starts with the ERROR action, so any exception that skips the setAction below
        // leaves it as an error.
        Intent reply = new Intent(BROADCAST_ERROR);
        try {
            // Thrown as an IOException so that a missing item takes the same error path as a
            // failed read.
            if (item == null)
                throw new FileNotFoundException("No item");
            // try-with-resources closes the source stream even when save or
            // setActualDefaultRingtoneUri throws.
            try (InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, save(in, item, type));
            }
            reply.setAction(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // An intent matches a filter only if the filter lists every one of the intent's
        // categories, so receivers must include CATEGORY_DEFAULT in their filters.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing the item and type lets a receiver tell which request this reply answers.
        reply.putExtra(EXTRA_AUDIO_ITEM, item);
        reply.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The track's audio: an asset under the playlist folder, a URL or a file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset paths are relative to the playlist's folder: folder "podcasts" and uri "a.mp3"
        // open "podcasts/a.mp3", while a null or empty folder opens "a.mp3" itself.
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        if (item.uri.startsWith("http://") || item.uri.startsWith("https://"))
            return new URL(item.uri).openStream();
        return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
    }

    /**
     * Writes the audio to the shared folder of the type, named after the title, in place of an
     * earlier copy, and registers it with MediaStore as a sound of that type; returns its URI.
     */
    private Uri save(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than notification or alarm, TYPE_ALL included, lands in the Ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // getFileExtensionFromUrl returns an empty string when the URI has no recognisable
        // extension, so the file falls back to ".mp3".
        String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
        if (extension.length() == 0)
            extension = "mp3";
        // Without a title the file is named after the last path segment, "song.ogg" for
        // ".../song.ogg". A URI with no path gives null here, and the NullPointerException that
        // follows is reported as ERROR.
        String title = item.title != null && item.title.length() > 0 ? item.title : Uri.parse(item.uri).getLastPathSegment();
        // Replaces the characters that file systems reject with underscores: title "a/b:c" becomes
        // "a_b_c.mp3".
        String name = title.replaceAll("[\\\\/:*?\"<>|]", "_") + "." + extension;
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // An extension that MimeTypeMap does not know is registered as audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three sound flags is true, matching the folder chosen above.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // IS_MUSIC false keeps the copy out of music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        // On Android 10 and later the row is inserted first and the bytes are written through its
        // URI. Earlier versions write the file first and then insert a row whose DATA column
        // points at it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on the shared folders are written through MediaStore
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Removing the earlier row of the same name and folder first keeps MediaStore from
            // making a second entry for the same file.
            delete(table, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                    new String[]{name, directory + "/"});
            uri = resolver.insert(table, values);
            // insert returns null when the provider refuses the row, and nothing has been written
            // at that point.
            if (uri == null)
                throw new IOException("MediaStore refused " + name);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
            // below throws instead.
            dir.mkdirs();
            String path = new File(dir, name).getAbsolutePath();
            // An existing file with this name is truncated and overwritten.
            try (OutputStream out = new FileOutputStream(path)) {
                copy(in, out);
            }
            values.put(MediaStore.MediaColumns.DATA, path);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // Earlier rows for the same path are deleted before the insert, so a repeated request
            // leaves one row.
            delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            uri = resolver.insert(table, values);
            if (uri == null)
                throw new IOException("MediaStore refused " + path);
        }
        return uri;
    }

    /**
     * Deletes the rows of table that match, one by one by their own URI.
     */
    private void delete(Uri table, String selection, String[] selectionArgs) {
        // Only _ID is fetched, since each row is deleted through its own content URI. A null
        // cursor, which query may return, skips the loop, and try-with-resources accepts a null
        // resource.
        try (Cursor rows = getContentResolver().query(table, new String[]{BaseColumns._ID}, selection, selectionArgs, null)) {
            while (rows != null && rows.moveToNext())
                getContentResolver().delete(ContentUris.withAppendedId(table, rows.getLong(0)), null, null);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1 and closes neither stream, leaving that to
        // the callers' try-with-resources.
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
    }
}
