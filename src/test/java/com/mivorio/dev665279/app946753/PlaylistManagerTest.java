/*
 * These Robolectric tests cover the three per-screen playlist manager IntentServices against a
 * local TestHttpServer that serves station links in .pls and .m3u forms. Each Screen pairs a
 * manager class with its static current-playlist accessors and the URLs expansion should yield.
 * run builds the service, calls its onHandleIntent on the test thread, then drains the main looper
 * so local broadcasts arrive. The tests go through LOAD on a missing, fresh, stale and broken file
 * and through EXPAND with saving. They also check that a play request made before the list exists
 * starts once the list is expanded, and how the expander handles links it cannot read.
 */
package com.mivorio.dev665279.app946753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names carry no screen name, unlike action and broadcast names, which intent and the
     * receiver filter build per screen.
     */
    static final String EXTRA = "com.mivorio.dev665279.app946753.PlaylistManager.extra.";
    static final String B = TestHttpServer.BASE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    /** One screen: its manager and the streams its station link (.pls or .m3u) lists. */
    static class Screen {
        /**
         * n is the suffix of the screen's resource playlist path, "radio_playlist_" + n.
         */
        final String name; final int n; final Class<? extends IntentService> manager;
        final Consumer<Playlist> setCurrent; final Supplier<Playlist> getCurrent; final String[] uris;
        Screen(String name, int n, Class<? extends IntentService> manager, Consumer<Playlist> setCurrent,
               Supplier<Playlist> getCurrent, String... uris) {
            this.name = name; this.n = n; this.manager = manager; this.setCurrent = setCurrent;
            this.getCurrent = getCurrent; this.uris = uris;
        }
        /**
         * Every request names the file "<screen>_playlist.json", the same file the first test
         * inspects and rewrites.
         */
        Intent intent(Context c, String action) {
            return new Intent("com.mivorio.dev665279.app946753." + name + ".PlaylistManager.action." + action, null, c, manager)
                    .putExtra(EXTRA + "FILENAME", name + "_playlist.json");
        }
        /**
         * Looks up array resources such as "Radio255334_track_files" by name; getIdentifier
         * returns 0 when no such resource exists.
         */
        int array(Context c, String kind) {
            return c.getResources().getIdentifier(name + "_track_" + kind, "array", c.getPackageName());
        }
    }

    /**
     * uris lists, in order, the URLs each screen's list must hold after expansion, with station
     * links replaced by the streams they name.
     */
    static final Screen[] SCREENS = {
            new Screen("Radio255334", 1, Radio255334_PlaylistManager.class, Radio255334_PlaylistManager::setCurrentPlaylist,
                    Radio255334_PlaylistManager::getCurrentPlaylist, B + "/radio1/live", B + "/radio1/classics-a", B + "/radio1/classics-b"),
            new Screen("Radio255335", 2, Radio255335_PlaylistManager.class, Radio255335_PlaylistManager::setCurrentPlaylist,
                    Radio255335_PlaylistManager::getCurrentPlaylist, B + "/radio2/live", B + "/radio2/blues"),
            new Screen("Radio255336", 3, Radio255336_PlaylistManager.class, Radio255336_PlaylistManager::setCurrentPlaylist,
                    Radio255336_PlaylistManager::getCurrentPlaylist, B + "/radio3/live", B + "/radio3/pop")};

    /**
     * The first link is a .pls with a count, a title and two entries, the second an extended .m3u
     * with one titled entry, and the third a .pls with only a lower-case "file1" key and CRLF line
     * ends.
     */
    static TestHttpServer serveStations() throws Exception {
        return new TestHttpServer()
                .serve("/radio1/station.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=2\nFile1=" + B
                        + "/radio1/classics-a\nTitle1=One Classics\nFile2=" + B + "/radio1/classics-b\nVersion=2\n")
                .serve("/radio2/station.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Two Blues\n" + B + "/radio2/blues\n")
                .serve("/radio3/station.pls", "audio/x-scpls", "[playlist]\r\nfile1=" + B + "/radio3/pop\r\n");
    }

    private void run(Screen s, Intent intent) throws Exception {
        IntentService service = Robolectric.buildService(s.manager, intent).create().get();
        // onHandleIntent is looked up on the manager class itself, so each manager must declare
        // it; calling it here runs the work synchronously on the test thread.
        s.manager.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
        // Draining the looper delivers the local broadcasts queued by the manager into received.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String broadcast) {
        // Only the newest broadcast is checked; the assert message shows the actual action if the
        // suffix differs.
        Intent intent = received.get(received.size() - 1);
        assertTrue(intent.getAction(), intent.getAction().endsWith(".PlaylistManager.broadcast." + broadcast));
        return intent;
    }

    private List<String> uris(Playlist p) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) uris.add(p.getUrl(i));
        return uris;
    }

    @Test
    public void managersLoadExpandSaveAndReload() throws Exception {
        try (TestHttpServer server = serveStations()) {
            for (Screen s : SCREENS) {
                received.clear();
                IntentFilter filter = new IntentFilter();
                // A new receiver is registered for each screen; its filter names only this
                // screen's broadcasts, so receivers left over from earlier screens stay silent.
                for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                    filter.addAction("com.mivorio.dev665279.app946753." + s.name + ".PlaylistManager.broadcast." + b);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent i) { received.add(i); }
                }, filter);
                File file = app.getFileStreamPath(s.name + "_playlist.json");

                // With a one-day limit of 86400000 ms and no file yet, the load reports NOT_FOUND.
                run(s, s.intent(app, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
                assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

                // The skeleton the screen hands over before expanding
                Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
                skeleton.path = s.name + "/radio_playlist_" + s.n;
                // The manager expands whatever list is current, so the skeleton must be set before
                // EXPAND runs.
                s.setCurrent.accept(skeleton.build());
                run(s, s.intent(app, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", s.array(app, "files"))
                        .putExtra(EXTRA + "TITLES_RES_ID", s.array(app, "titles"))
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", s.array(app, "descriptions"))
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", s.array(app, "types"))
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
                // With saving on, EXPANDED comes just before SAVED, so the expanded broadcast is
                // the second-last one.
                assertEquals(skeleton.path, received.get(received.size() - 2).getStringExtra(EXTRA + "PLAYLIST_ID"));
                assertTrue(received.get(received.size() - 2).getAction().endsWith("PLAYLIST_EXPANDED"));
                last("PLAYLIST_SAVED");
                Playlist expanded = s.getCurrent.get();
                assertEquals(Arrays.asList(s.uris), uris(expanded));
                assertEquals(AudioItem.Type.STREAM, expanded.getItem(1).type);
                assertEquals(expanded.getItem(0).title, app.getResources().getStringArray(s.array(app, "titles"))[0]);
                assertTrue(file.exists());

                // Clearing the current list means the next load can only succeed by reading the
                // saved file.
                s.setCurrent.accept(null);
                run(s, s.intent(app, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
                last("PLAYLIST_LOADED");
                assertEquals(Arrays.asList(s.uris), uris(s.getCurrent.get()));
                assertEquals(skeleton.path, s.getCurrent.get().id);

                // Saved two days ago: stale for one day, fine without a max age (createLoadIntent)
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                // A timestamp 172800000 ms old exceeds the 86400000 ms limit, so the next load
                // reports STALE, while a limit of 0 accepts it.
                json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
                write(file, json.toString());
                run(s, s.intent(app, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
                assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
                run(s, s.intent(app, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
                last("PLAYLIST_LOADED");

                // Truncated JSON with no age limit gives ERROR_LOADING rather than NOT_FOUND.
                write(file, "{\"timestamp\":");
                run(s, s.intent(app, "LOAD"));
                assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            }
        }
    }

    @Test
    public void aPlayWaitingForTheListStartsOnTheExpandedOne() throws Exception {
        // The service is created without binding or a playlist, so play requests must wait for a
        // list.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        try (TestHttpServer server = serveStations()) {
            for (Screen s : SCREENS) {
                // Only index 1 gets media info, because that is the only track the test plays.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s.uris[1]), new ShadowMediaPlayer.MediaInfo(60000, 10));
                Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
                skeleton.path = s.name + "/radio_playlist_" + s.n;
                skeleton.activityClassName = "com.mivorio.dev665279.app946753." + s.name;
                // The request names the list by the skeleton's path and carries no load intent, so
                // the service has nothing to play until the manager installs that list.
                service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                        .putExtra("com.mivorio.dev665279.app946753.extra.PLAYLIST_ID", skeleton.path)
                        .putExtra("com.mivorio.dev665279.app946753.extra.TRACK_INDEX", 1), 0, 1);
                s.setCurrent.accept(skeleton.build());
                run(s, s.intent(app, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", s.array(app, "files"))
                        .putExtra(EXTRA + "TITLES_RES_ID", s.array(app, "titles"))
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", s.array(app, "descriptions"))
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", s.array(app, "types")));
                // Index 1 must point into the expanded list, so for the first screen it is
                // classics-a, the first stream taken from station.pls, not the link itself.
                assertEquals(s.uris[1], service.getCurrentItem().uri);
                // The notification opens the list's own screen
                Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
                assertEquals(skeleton.activityClassName, open.getComponent().getClassName());
            }
        }
    }

    /**
     * Overwrites the file with the given text, replacing the saved playlist.
     */
    static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void unreadableStationLinkStaysAPlaylistItem() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            // The server serves nothing, so the .pls link cannot be read; only one title is given,
            // no descriptions, and the second type is " Asset " with spaces and mixed case.
            Playlist p = new Playlist.PlaylistExpander("id", "name").addTracks(
                    new String[]{B + "/missing.pls", "jingle.mp3"}, new String[]{"Gone"}, new String[0],
                    new String[]{"playlist", " Asset "}).build();
            assertEquals(Arrays.asList(B + "/missing.pls", "jingle.mp3"), uris(p));
            assertEquals(AudioItem.Type.PLAYLIST, p.getItem(0).type);
            // A track without a matching title gets an empty title rather than none.
            assertEquals("", p.getItem(1).title);
            assertTrue(p.getItem(1).isAsset());
        }
    }
}
