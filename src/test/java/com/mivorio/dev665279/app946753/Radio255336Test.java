/*
 * Tests Radio255336 with its own test server for each test. startServer serves the station's .pls
 * file before each test and stopServer closes it afterwards, and tests add routes such as the
 * status page or a tagged file while it runs. Because serveStations returns null, the base class's
 * inherited tests also run against this server rather than the shared station links. Each test
 * opens the screen through RadioScreenTestBase and checks the service's state and the views;
 * trackInfo reaches the info dialog through a row's long press.
 */
package com.mivorio.dev665279.app946753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Radio255336 with its own stations; its playlist manager and AudioService run as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class Radio255336Test extends RadioScreenTestBase<Radio255336> {
    /**
     * Built fresh by startServer for each test and closed by stopServer, so its hits counts cover
     * one test only.
     */
    private TestHttpServer server;

    public Radio255336Test() {
        super(Radio255336.class, Radio255336_PlaylistManager.class, B + "/radio3/live", B + "/radio3/pop", B + "/music/song.mp3");
    }

    @Before
    public void startServer() throws Exception {
        // The .pls names radio3/pop as File1, the URI the row at position 1 plays.
        server = new TestHttpServer().serve("/radio3/station.pls", "audio/x-scpls", "[playlist]\nFile1=" + B + "/radio3/pop\n");
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Override
    protected TestHttpServer serveStations() {
        // A null resource in the base class's try-with-resources is skipped on close, so the
        // server from startServer serves those tests.
        return null;
    }

    @Test
    public void listsItsStationsAndPlaysTheFirst() {
        open();
        assertEquals("Three Rock|Three Pop", rowTitles());
        assertEquals(B + "/radio3/live", service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void tappingARowPlaysIt() {
        open();
        rowTitles();
        row(1).performClick();
        runServices();
        assertEquals(B + "/radio3/pop", service.getCurrentItem().uri);
        assertEquals("Three Pop", text(R.id.track_title));
        // 2.1 seconds of looper time shows as "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void controlsPauseStopAndStep() {
        open();
        click(R.id.next);
        assertEquals(B + "/radio3/pop", service.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals(B + "/radio3/live", service.getCurrentItem().uri);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void menuSetsShuffleAndRepeat() {
        open();
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        open();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Three Rock " + B + "/radio3/live",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainWithSpinner() {
        open();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        runServices();
        assertFalse(refresh.isActionViewExpanded());
        // Two requests for station.pls: one at open and one for the refresh.
        assertEquals(2, server.hits.get("/radio3/station.pls").intValue());
        assertEquals("Three Rock|Three Pop", rowTitles());
    }

    @Test
    public void trackInfoShowsTheStationsStatus() throws Exception {
        open();
        // Routes can be added while the server runs, so the status page is served only from this
        // point.
        server.serve("/7.html", "text/html", "<html><body>7,1,12,200,6,192,Rock Song</body></html>");
        trackInfo(0);
        assertEquals("Three Rock\n\nRock Song", dialogText(R.id.title_text));
        assertEquals("Online\nListeners: 7 (6 unique)\nPeak listeners: 12\nMax listeners: 200\nBitrate: 192 kbps",
                dialogText(R.id.shoutcast_text));
        // The description comes from the station's own details and shows next to the live status.
        assertEquals("Rock classics", dialogText(R.id.description_text));
    }

    @Test
    public void afterABadStatusPageTheStationShowsItsOwnDetailsWithoutAskingAgain() throws Exception {
        open();
        // A page without comma values counts as a bad status page.
        server.serve("/7.html", "text/html", "<html><body>Icecast status</body></html>");
        trackInfo(0);
        assertEquals("Three Rock|Rock classics", dialogText(R.id.title_text) + "|" + dialogText(R.id.description_text));
        // One request for the first lookup.
        assertEquals(1, server.hits.get("/7.html").intValue());

        // A valid page is now served, but the next lookup for this station must not ask for it.
        server.serve("/7.html", "text/html", "<html><body>7,1,12,200,6,192,Rock Song</body></html>");
        trackInfo(0);
        assertEquals("Three Rock|Rock classics", dialogText(R.id.title_text) + "|" + dialogText(R.id.description_text));
        assertEquals(1, server.hits.get("/7.html").intValue());
        // The other station still asks its server
        trackInfo(1);
        // Three Pop's lookup reads the same /7.html route and gets the valid page, so its title is
        // followed by "Rock Song" and the count rises to 2.
        assertEquals("Three Pop\n\nRock Song", dialogText(R.id.title_text));
        assertEquals(2, server.hits.get("/7.html").intValue());
    }

    @Test
    public void aFileTrackShowsItsTagsUnderItsOwnTitle() throws Exception {
        // A playlist saved earlier holding a file track
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio255336/radio_playlist_3", "Radio");
        // The arrays are parallel, one entry per track: URI, title, description and type.
        expander.addTracks(new String[]{B + "/music/song.mp3"}, new String[]{"My Song"}, new String[]{"Recorded live"}, new String[]{"url"});
        new Playlist.PlaylistLoader(expander.build()).save(app, "Radio255336_playlist.json");
        server.serve("/music/song.mp3", 200, "audio/mpeg", mp3("TIT2", "Tagged", "TPE1", "The Band", "TALB", "Best Of", "TYER", "2001"));
        open();
        trackInfo(0);
        // The item's own title "My Song" stays over the tag's "Tagged"; artist, album and year
        // come from the tags and the description from the item.
        assertEquals("My Song|The Band|Best Of|2001|Recorded live", dialogText(R.id.title_text) + "|" + dialogText(R.id.artist_text)
                + "|" + dialogText(R.id.album_text) + "|" + dialogText(R.id.year_text) + "|" + dialogText(R.id.description_text));
    }

    @Override
    protected void runManager(Intent intent) {
        // Runs onHandleIntent on the test thread, so the manager's result is in place before
        // runServices takes the next intent.
        Robolectric.buildService(Radio255336_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    /** Long-presses the row, picks "Track info" in its context menu and waits for the info dialog. */
    private void trackInfo(int position) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on every show
        activity.removeDialog(2);
        row(position).performLongClick();
        // Idling lets the long press show the context menu dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 of this screen's context menu is the track info entry.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The info dialog is a support library AlertDialog, which tells it apart from the
        // framework AlertDialog of the context menu.
        await(() -> latestDialog() instanceof android.support.v7.app.AlertDialog && latestDialog().isShowing());
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
