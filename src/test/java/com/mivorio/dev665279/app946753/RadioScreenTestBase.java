/*
 * Shared harness for the radio screen tests. bindAudioService registers media for
 * ShadowMediaPlayer and hands one AudioService instance to every bind, open() builds the screen,
 * and runServices takes the system's part by running each service the app started, the manager
 * through the subclass's runManager. Tests call open() first, act through click, row or menu
 * items, and call runServices after any action that starts a service. Two tests here run for every
 * subclass, against the server from serveStations. The remaining helpers read rows and dialog
 * text, wait for background lookups and build small MP3 files for the tag tests.
 */
package com.mivorio.dev665279.app946753;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A radio screen as the app runs it: its playlist manager and a bound AudioService are run as the app starts them. */
public abstract class RadioScreenTestBase<T extends Activity> {
    /**
     * Base URL of TestHttpServer; every station and media URL is built on it.
     */
    static final String B = TestHttpServer.BASE;
    protected final Application app = RuntimeEnvironment.getApplication();
    private final Class<T> screen;
    private final Class<? extends IntentService> manager;
    private final String[] media;
    /**
     * Created before each test and driven directly by runServices; the screen binds to this same
     * instance.
     */
    protected AudioService service;
    /**
     * Replaced by each open(), so later helpers act on the newest screen.
     */
    protected T activity;

    /** The screen, its playlist manager and the media its stations play (ten-minute items for ShadowMediaPlayer). */
    protected RadioScreenTestBase(Class<T> screen, Class<? extends IntentService> manager, String... media) {
        this.screen = screen;
        this.manager = manager;
        this.media = media;
    }

    /** The manager's work for one intent, as its worker thread would do it. */
    protected abstract void runManager(Intent intent);

    @Before
    public void bindAudioService() {
        // Each listed source gets 600000 ms, ten minutes, of duration and a 10 ms preparation
        // delay; URLs not listed have no media info.
        for (String url : media)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 10));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Every bind the app makes to AudioService receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
    }

    protected void open() {
        activity = Robolectric.buildActivity(screen).setup().get();
        runServices();
    }

    /** Runs what the app started: the manager's work and AudioService's commands. */
    protected void runServices() {
        // Idling first runs work posted by the last action, such as a click handler that starts a
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes started services one at a time until none remain; intents for any other component
        // are taken and dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, 1);
            else if (intent.getComponent().getClassName().equals(manager.getName()))
                runManager(intent);
            // 50 ms of looper time after each intent lets posted callbacks and short delays run,
            // which may start further services for this loop to take.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Serves the screen's station links while a test below runs; null where the test class serves them itself. */
    protected TestHttpServer serveStations() throws Exception {
        return PlaylistManagerTest.serveStations();
    }

    /** Repeat steps through one track, all tracks and off; shuffle turns on, stays on through a refresh, and off; stopped with an error shown, a new now-playing text leaves the error on screen. */
    @Test
    public void indicatorsCycleModesAndStoppedErrorTextStays() throws Exception {
        try (TestHttpServer server = serveStations()) {
            open();
            // Three clicks step the repeat mode through ONE_TRACK, ALL_TRACKS and back to OFF.
            for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
                click(R.id.indicator_repeat);
                assertEquals(mode, service.getPlaylist().repeatMode);
            }
            click(R.id.indicator_shuffle);
            // Shuffle must still be on after the refresh, so refreshing keeps the mode.
            shadowOf(activity).clickMenuItem(R.id.refresh);
            runServices();
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
            click(R.id.indicator_shuffle);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);

            click(R.id.stop);
            LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
            broadcasts.sendBroadcast(new Intent("com.mivorio.dev665279.app946753.broadcast.ERROR")
                    .putExtra("com.mivorio.dev665279.app946753.extra.ERROR_MESSAGE", "Unable to play it"));
            broadcasts.sendBroadcast(new Intent("com.mivorio.dev665279.app946753.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("com.mivorio.dev665279.app946753.extra.NOW_PLAYING_TEXT", "Next"));
            // LocalBroadcastManager delivers through the main looper, so idling hands both
            // broadcasts to the screen.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Unable to play it", text(R.id.track_title));
        }
    }

    /** A fresh launch whose list is shown before the player's connection arrives leaves the playing station alone. */
    @Test
    public void freshLaunchLeavesPlaybackAlone() throws Exception {
        try (TestHttpServer server = serveStations()) {
            open();
            row(1).performClick();
            runServices();
            String playing = service.getCurrentItem().uri;
            // The new screen's bind is held back, so its list is shown before the connection is handed in
            shadowOf(app).declareActionUnbindable("com.mivorio.dev665279.app946753.audio.action.START");
            open();
            List<ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
            // The connection goes to the newest registered ServiceConnection only after open() has
            // returned and the list is shown.
            connections.get(connections.size() - 1).onServiceConnected(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
            runServices();
            assertEquals(playing, service.getCurrentItem().uri);
            assertEquals(AudioService.State.Playing, service.getState());
        }
    }

    protected void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 10 ms real sleeps, about five seconds, idling the main looper
        // between; real sleeps let background lookups progress. On timeout it returns quietly and
        // the next assertion reports the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        runServices();
    }

    protected View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out makes view holders exist; only rows that fit in the 1000 by
        // 2000 layout get one.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected String rowTitles() {
        StringBuilder titles = new StringBuilder();
        // Lays out the list again for every position and joins the titles with "|".
        for (int i = 0; i < ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++)
            titles.append(i > 0 ? "|" : "").append(((TextView) row(i).findViewById(R.id.title)).getText());
        return titles.toString();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** An MP3 start: an ID3v2.3 tag with the given text frames (latin-1), then some audio bytes. */
    protected static byte[] mp3(String... frames) {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 2) {
            // The frame size counts the text plus one encoding byte, 0 for latin-1.
            int size = frames[i + 1].length() + 1;
            tag.write(frames[i].getBytes(), 0, 4);
            // Four size bytes, big-endian with only the lowest set, so each text must stay under
            // 255 characters; then two flag bytes and the encoding byte.
            tag.write(new byte[]{0, 0, 0, (byte) size, 0, 0, 0}, 0, 7);
            tag.write(frames[i + 1].getBytes(), 0, size - 1);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // "ID3", version 3, revision 0, no flags, then four syncsafe size bytes with only the last
        // set, which holds for tags under 128 bytes: "Tagged Song", "The Band", "Best Of" and
        // "2001" give frames of 22, 19, 18 and 15 bytes, 74 in all.
        file.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) tag.size()}, 0, 10);
        file.write(tag.toByteArray(), 0, tag.size());
        // 1000 zero bytes follow the tag as audio data.
        file.write(new byte[1000], 0, 1000);
        return file.toByteArray();
    }
}
