/*
 * Checks SetRingtoneService end to end: a local receiver collects the service's answers, start
 * runs the service's work for one item on the test thread, and the test server serves one tone
 * while a second URL gets no file. After a successful download the default notification sound
 * points at a MediaStore entry holding the same bytes; a failed download answers with the error
 * broadcast only.
 */
package com.mivorio.dev665279.app946753;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in delivery order, one answer per start.
     */
    private final List<Intent> answers = new ArrayList<>();

    @Test
    public void setsATrackAsDefaultSoundOfItsTypeOrAnswersError() throws Exception {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        // The bytes only have to come back unchanged, so they need not be real audio.
        byte[] bell = "ID3 a short bell".getBytes("UTF-8");

        try (TestHttpServer server = new TestHttpServer().serve("/tones/bell.mp3", 200, "audio/mpeg", bell)) {
            // missing.mp3 is not served, so this start must answer with the error.
            start(new AudioItem(TestHttpServer.BASE + "/tones/bell.mp3", "Bell: Ding", "", AudioItem.Type.URL));
            start(new AudioItem(TestHttpServer.BASE + "/tones/missing.mp3", "Gone", "", AudioItem.Type.URL));
        }

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, answers.get(0).getAction());
        // Reads back from the system settings the URI the service stored as the default.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = context.getContentResolver().openInputStream(sound);
             Cursor row = context.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                     MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null)) {
            assertArrayEquals(bell, ByteStreams.toByteArray(in));
            row.moveToFirst();
            // The colon in "Bell: Ding" becomes "_", the name gets ".mp3", the entry sits under
            // "Notifications/" and is flagged as a notification sound.
            assertEquals("Bell_ Ding.mp3 Notifications/ 1", row.getString(0) + " " + row.getString(1) + " " + row.getInt(2));
        }
        assertEquals(SetRingtoneService.BROADCAST_ERROR, answers.get(1).getAction());
        // Exactly two answers, so neither start sent both broadcasts.
        assertEquals(2, answers.size());
    }

    /** Starts the service with the intent Radio255334.setRingtone sends. */
    private void start(AudioItem item) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Radio255334/radio_playlist_1");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        // onHandleIntent runs on the test thread, so the download has finished before start
        // returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so idling hands the answer to
        // the receiver before the next start.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
