/*
 * Tests Radio255335 against its two stations, "Two Jazz" and "Two Blues", through
 * RadioScreenTestBase. open() runs the screen with its playlist manager and bound AudioService,
 * and each test then drives rows, buttons, menu items or context menu items and checks the service
 * and the views. Tests that need fixed rows call savePlaylist first; the screen then loads that
 * playlist instead of expanding station links, and the test server serves only the status page or
 * the tagged file. contextItem selects a row's menu entry by building the context menu directly,
 * and trackInfo uses it to wait for the info dialog.
 */
package com.mivorio.dev665279.app946753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Radio255335 with its own stations; its playlist manager and AudioService run as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class Radio255335Test extends RadioScreenTestBase<Radio255335> {
    public Radio255335Test() {
        // Only the two station URLs get ShadowMediaPlayer entries; the file track appears only in
        // the saved-playlist tests.
        super(Radio255335.class, Radio255335_PlaylistManager.class, B + "/radio2/live", B + "/radio2/blues");
    }

    @Test
    public void listsItsExpandedStationsAndPlaysTheFirst() throws Exception {
        try (TestHttpServer server = PlaylistManagerTest.serveStations()) {
            open();
            assertEquals("Two Jazz|Two Blues", rowTitles());
            // A fresh launch starts the first row without a tap.
            assertEquals(B + "/radio2/live", service.getCurrentItem().uri);
            assertEquals("Two Jazz", text(R.id.track_title));
        }
    }

    @Test
    public void rowTapPlaysAndTheControlsPauseStopStepAndBlink() throws Exception {
        try (TestHttpServer server = PlaylistManagerTest.serveStations()) {
            open();
            row(1).performClick();
            runServices();
            assertEquals(B + "/radio2/blues", service.getCurrentItem().uri);
            assertEquals(AudioService.State.Playing, service.getState());
            // From blues, the last of the two rows, next wraps round to live and prev comes back
            // to blues.
            click(R.id.next);
            assertEquals(B + "/radio2/live", service.getCurrentItem().uri);
            click(R.id.prev);
            assertEquals(B + "/radio2/blues", service.getCurrentItem().uri);

            // Paused: the time blinks; playing again: it stays shown
            click(R.id.pause);
            assertEquals(AudioService.State.Paused, service.getState());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            // Samples at 500, 1000 and 1500 ms after the pause read hidden, shown, hidden, so the
            // time toggles every half second while paused.
            assertEquals("INVISIBLE VISIBLE INVISIBLE", timeVisibilityEvery500ms());
            click(R.id.play);
            assertEquals(AudioService.State.Playing, service.getState());
            assertEquals("VISIBLE VISIBLE VISIBLE", timeVisibilityEvery500ms());

            click(R.id.stop);
            assertEquals(AudioService.State.Stopped, service.getState());
            // Stopping resets the shown time to zero.
            assertEquals("0:00", text(R.id.time_current));
        }
    }

    @Test
    public void menuSetsShuffleAndRepeat() throws Exception {
        try (TestHttpServer server = PlaylistManagerTest.serveStations()) {
            open();
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
            // Single repeat maps to ONE_TRACK on the service's playlist, and repeat off below maps
            // to OFF.
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
            assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        }
    }

    @Test
    public void refreshExpandsAgainWhileTheSpinnerShows() throws Exception {
        try (TestHttpServer server = PlaylistManagerTest.serveStations()) {
            open();
            MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertTrue(refresh.isActionViewExpanded());
            runServices();
            assertFalse(refresh.isActionViewExpanded());
            // Two fetches of station.m3u, one at open and one for the refresh.
            assertEquals(2, (int) server.hits.get("/radio2/station.m3u"));
            assertEquals("Two Jazz|Two Blues", rowTitles());
        }
    }

    @Test
    public void shareSendsTheTrackWithAlbumArtistYear() throws Exception {
        // The saved playlist already holds the file's tags, so the share text needs no lookup and
        // the server here serves nothing.
        savePlaylist();
        try (TestHttpServer server = new TestHttpServer()) {
            open();
            shadowOf(activity).clickMenuItem(R.id.share);
            assertEquals("Listening to Two Jazz " + B + "/radio2/live",
                    shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
            // Group 4 of the second row's menu is its share item; for a file track the share text
            // adds album, artist and year in brackets after the title.
            contextItem(1, 4);
            assertEquals("Listening to A song (Best Of, The Band, 2001) " + B + "/music/song.mp3",
                    shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void trackInfoShowsStationStatusAndFileTags() throws Exception {
        savePlaylist();
        try (TestHttpServer server = new TestHttpServer()
                .serve("/7.html", "text/html", "<html><body>5,1,9,100,4,128,Blue Song</body></html>")
                .serve("/music/song.mp3", 200, "audio/mpeg", mp3("TIT2", "Tagged", "TPE1", "The Band", "TALB", "Best Of", "TYER", "2001"))) {
            open();
            trackInfo(0);
            assertEquals("Two Jazz\n\nBlue Song", dialogText(R.id.title_text));
            // Only the start of the status block is checked here; the full layout is checked for
            // Radio255334.
            assertTrue(dialogText(R.id.shoutcast_text).startsWith("Online\nListeners: 5 (4 unique)"));
            trackInfo(1);
            // The file row keeps its own title "A song" over the tag's "Tagged", while artist,
            // album and year show.
            assertEquals("A song|The Band|Best Of|2001", dialogText(R.id.title_text) + "|" + dialogText(R.id.artist_text)
                    + "|" + dialogText(R.id.album_text) + "|" + dialogText(R.id.year_text));

            // The progress dialog with no item to look up closes with a message
            activity.showDialog(3);
            // Idling lets that dialog run its empty lookup and close, leaving the toast.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void afterABadStatusPageTheStationShowsItsOwnDetailsWithoutAskingAgain() throws Exception {
        savePlaylist();
        try (TestHttpServer server = new TestHttpServer().serve("/7.html", "text/html", "<html><body>Not a status</body></html>")) {
            open();
            trackInfo(0);
            // A status page that is not comma values leaves the station's own title and
            // description.
            assertEquals("Two Jazz|Jazz all day", dialogText(R.id.title_text) + "|" + dialogText(R.id.description_text));
            ShadowDialog.getLatestDialog().dismiss();
            // Opening track info again gives the same details with no second request, as the
            // single hit on /7.html shows.
            trackInfo(0);
            assertEquals("Two Jazz|Jazz all day", dialogText(R.id.title_text) + "|" + dialogText(R.id.description_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(1, (int) server.hits.get("/7.html"));
        }
    }

    /** A playlist saved earlier: the live station and a tagged file track. */
    private void savePlaylist() throws Exception {
        // The arrays are parallel, one entry per track: URI, title, description and type.
        Playlist p = new Playlist.PlaylistExpander("Radio255335/radio_playlist_2", "Radio").addTracks(
                new String[]{B + "/radio2/live", B + "/music/song.mp3"}, new String[]{"Two Jazz", "A song"},
                new String[]{"Jazz all day", ""}, new String[]{"stream", "url"}).build();
        // The file's artist, album and year are set on item 1 before saving, so they load with the
        // playlist.
        AudioItem song = p.getItem(1);
        song.artist = "The Band";
        song.album = "Best Of";
        song.year = "2001";
        new Playlist.PlaylistLoader(p).save(app, "Radio255335_playlist.json");
    }

    @Override
    protected void runManager(Intent intent) {
        Robolectric.buildService(Radio255335_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    /** The row's context menu as the list builds it, then its item of the given group. */
    private void contextItem(int position, int group) {
        // ContextMenuBuilder collects the items the row's createContextMenu adds, without showing
        // a menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        // Every item of the given group is selected, so a group holding several items selects each
        // in order.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                activity.onContextItemSelected(menu.getItem(i));
    }

    /** Track info from the row's context menu, then the lookup until the info dialog shows. */
    private void trackInfo(int position) throws Exception {
        // Group 6 is the row's track info item.
        contextItem(position, 6);
        // Waits until a dialog exists, is not the lookup's ProgressDialog and is showing; await
        // gives up after about five seconds.
        await(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Steps the main looper three times by 500 ms and records the time view's visibility after
     * each step, for example "INVISIBLE VISIBLE INVISIBLE".
     */
    private String timeVisibilityEvery500ms() {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            int v = activity.findViewById(R.id.time_current).getVisibility();
            // Any visibility other than VISIBLE, GONE included, reads as "INVISIBLE".
            seen.append(i > 0 ? " " : "").append(v == View.VISIBLE ? "VISIBLE" : "INVISIBLE");
        }
        return seen.toString();
    }
}
