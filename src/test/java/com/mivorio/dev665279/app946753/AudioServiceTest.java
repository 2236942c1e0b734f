/*
 * These Robolectric tests drive AudioService by handing intents straight to onStartCommand and
 * then advancing the main looper. Each test checks the service state, the playlist index, the
 * shadow MediaPlayer's data source and the local broadcasts the service sends. setUp registers
 * fake media for three stream URLs, records every broadcast as a short string in events, binds the
 * service and gives it a three-track list. Tests compare events word for word, so the order and
 * wording of broadcasts are part of what they fix.
 */
package com.mivorio.dev665279.app946753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared prefix for the service's actions, extras and broadcast names, each followed by its
     * own segment such as "broadcast." or "extra.".
     */
    static final String P = "com.mivorio.dev665279.app946753.";
    static final String[] URLS = {TestHttpServer.BASE + "/radio1/live", TestHttpServer.BASE + "/radio1/classics-a",
            TestHttpServer.BASE + "/radio1/classics-b"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String url : URLS) {
            // Without registered media info the shadow player cannot take these URLs as a data
            // source; each gets a 60000 ms duration and a 10 ms preparation delay, which the 50 ms
            // idles later in this class outlast.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 10));
        }
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + b);
        // The filter also accepts intents carrying the default category, since a category on the
        // intent that the filter lacks would stop the match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // Reduces each broadcast to its short name plus any string extras, so
                // ".broadcast.STATE_CHANGED" with state "Playing" is recorded as "STATE_CHANGED
                // Playing".
                String name = i.getAction().substring((P + "broadcast.").length());
                for (String extra : new String[]{"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"})
                    if (i.hasExtra(P + "extra." + extra)) name += " " + i.getStringExtra(P + "extra." + extra);
                events.add(name);
            }
        }, filter);
        // As a screen binds (START), then hands over its list
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class,
                new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 3)).create().bind();
        // Returns the created, bound instance, which later calls use directly rather than going
        // through a binder.
        service = controller.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // This path becomes the playlist id that later tests compare against.
        expander.path = "Radio255334/radio_playlist_1";
        // The notification's content intent opens this activity, as the first test checks.
        expander.activityClassName = P + "Radio255334";
        // Descriptions are empty while titles cover all three URLs, so every track has a title but
        // none has a description.
        playlist = expander.addTracks(URLS, new String[]{"One", "Two", "Three"}, new String[0],
                new String[]{"stream", "stream", "stream"}).build();
        service.setPlaylist(playlist);
    }

    /**
     * An index of -2 leaves out the TRACK_INDEX extra, as pause, next, previous and stop need; the
     * 50 ms idle lets the 10 ms preparation finish and its listeners run.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != -2) intent.putExtra(P + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /**
     * The state, the shared playlist's index, the player's data source and its real playing flag
     * must all agree before a track counts as playing.
     */
    private void assertPlaying(int index) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, playlist.getCurrentIndex());
        assertEquals(DataSource.toDataSource(URLS[index]), shadowOf(service.player).getDataSource());
        assertTrue(shadowOf(service.player).isReallyPlaying());
    }

    @Test
    public void playPauseNextPreviousStop() {
        send(service.getPlayAction(), 1);
        assertPlaying(1);
        // Preparing comes first, then the track change with its title, and Playing only after
        // preparation completes.
        assertEquals("[STATE_CHANGED Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Two, STATE_CHANGED Playing]",
                events.toString());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, playlist.state);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Radio255334", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -2);
        assertEquals(AudioService.State.Paused, service.getState());
        assertFalse(shadowOf(service.player).isReallyPlaying());
        send(service.getPlayAction(), 1);
        assertPlaying(1);
        send(service.getNextAction(), -2);
        assertPlaying(2);
        // From index 2, two previous steps land on index 0.
        send(service.getPreviousAction(), -2);
        send(service.getPreviousAction(), -2);
        assertPlaying(0);
        events.clear();
        send(service.getStopAction(), -2);
        assertEquals("[STATE_CHANGED Stopped]", events.toString());
        // Stopping keeps the playlist index but reports position -1.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completionFollowsRepeatMode() {
        send(service.getPlayAction(), 2);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Simulates the track ending; with ONE_TRACK the same index 2 is prepared again.
        shadowOf(service.player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertPlaying(2);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the end of the last track, index 2, wraps to index 0.
        shadowOf(service.player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertPlaying(0);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        shadowOf(service.player).invokeCompletionListener();
        // No idle is needed here, because with OFF the end of the last track stops playback at
        // once.
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void failingSourceStopsThenReportsError() {
        // Setting index 1 as the data source now throws, so the service stops and then reports the
        // error using that track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[1]), new IOException("unreachable"));
        send(service.getPlayAction(), 1);
        assertEquals("[STATE_CHANGED Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Two, STATE_CHANGED Stopped, "
                + "ERROR Unable to play Two]", events.toString());
        events.clear();
        send(service.getPlayAction(), 0);
        // A player error raised after playback began also ends in Stopped followed by an error;
        // endsWith skips the preparing events that come first.
        shadowOf(service.player).invokeErrorListener(1, -1004);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString().endsWith("STATE_CHANGED Stopped, ERROR Unable to play One]"));
        service.setPlaylist(null);
        events.clear();
        send(service.getPlayAction(), 0);
        // Without a playlist a play request goes straight to Stopped and a "No playlist" error.
        assertEquals("[STATE_CHANGED Stopped, ERROR No playlist]", events.toString());
    }

    @Test
    public void playAfterDownloadWaitsForTheLoadedPlaylist() throws Exception {
        // The screen is gone: the service has no list and loads it through the manager
        new Playlist.PlaylistLoader(playlist).save(app, "Radio255334_playlist.json");
        service.setPlaylist(null);
        // The request carries the id, the title and a pending intent that starts the manager's
        // load, so the service can show the title and fetch the list itself.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.TITLE", "Three").putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Radio255334_PlaylistManager.createLoadIntent(app, "Radio255334_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertEquals("Three", service.getNowPlayingText());
        assertNull(service.getPlaylist());
        // The service fired the pending intent, so the next started service is that load intent.
        Intent load = shadowOf(app).getNextStartedService();
        Radio255334_PlaylistManager manager = Robolectric.buildService(Radio255334_PlaylistManager.class, load).create().get();
        // The manager reads the saved file and hands the list to the service, which then plays
        // index 2; idling lets preparation complete.
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(DataSource.toDataSource(URLS[2]), shadowOf(service.player).getDataSource());
        assertEquals(AudioService.State.Playing, service.getState());
    }
}
