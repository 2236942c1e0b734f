/*
 * Drives Radio255334 end to end under Robolectric. Each test opens the screen through
 * RadioScreenTestBase, which runs the playlist manager and the AudioService the app starts, then
 * clicks rows, buttons and menu items and reads the service's state and the views. The first test
 * plays stations expanded from the test server's links. The second saves a playlist first, so
 * open() shows those rows, then checks the track info dialog for three rows: a station whose
 * status page answers, a tagged file and a station nothing answers. runManager and trackInfo are
 * this screen's hooks into the shared steps.
 */
package com.mivorio.dev665279.app946753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Radio255334 as the app runs it: its playlist manager and AudioService are run as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class Radio255334Test extends RadioScreenTestBase<Radio255334> {
    public Radio255334Test() {
        // The four media URLs get ten-minute entries in ShadowMediaPlayer, so each station and the
        // file can be prepared and played.
        super(Radio255334.class, Radio255334_PlaylistManager.class,
                B + "/radio1/live", B + "/radio1/classics-a", B + "/radio1/classics-b", B + "/music/song.mp3");
    }

    @Test
    public void listsExpandedStationsPlaysThemAndDrivesTheControls() throws Exception {
        try (TestHttpServer server = PlaylistManagerTest.serveStations()) {
            open();
            // Two rows share the title "One Classics": they are classics-a and classics-b, as the
            // next and prev steps below show.
            assertEquals("One Live|One Classics|One Classics", rowTitles());
            // A fresh launch plays the first station by itself
            assertEquals(B + "/radio1/live", service.getCurrentItem().uri);

            row(1).performClick();
            runServices();
            assertEquals(AudioService.State.Playing, service.getState());
            assertEquals("One Classics", text(R.id.track_title));
            // Only the clicked row is activated, so the list marks the playing station alone.
            assertEquals("false true false", row(0).isActivated() + " " + row(1).isActivated() + " " + row(2).isActivated());
            // 3.1 seconds of looper time shows as "0:03", so the current time counts whole elapsed
            // seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            assertEquals("0:03", text(R.id.time_current));

            shadowOf(activity).clickMenuItem(R.id.share);
            assertEquals("Listening to One Classics " + B + "/radio1/classics-a",
                    shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

            // From classics-a, next moves to classics-b and prev moves back, following the list
            // order.
            click(R.id.next);
            assertEquals(B + "/radio1/classics-b", service.getCurrentItem().uri);
            click(R.id.prev);
            assertEquals(B + "/radio1/classics-a", service.getCurrentItem().uri);
            click(R.id.pause);
            assertEquals(AudioService.State.Paused, service.getState());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            click(R.id.stop);
            assertEquals(AudioService.State.Stopped, service.getState());
            assertEquals("0:00", text(R.id.time_current));

            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

            // The action view stays expanded while the refresh work is pending and collapses only
            // after runServices has run the manager's intent.
            MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertTrue(refresh.isActionViewExpanded());
            runServices();
            assertEquals(false, refresh.isActionViewExpanded());
            assertEquals("One Live|One Classics|One Classics", rowTitles());
        }
    }

    @Test
    public void trackInfoShowsStationStatusFileTagsOrTheItemsOwnTitle() throws Exception {
        // A playlist saved earlier: a live station, a file track and a station whose server does not answer
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio255334/radio_playlist_1", "Radio");
        // The arrays are parallel, one entry per track: URI, title, description and type.
        expander.addTracks(new String[]{B + "/radio1/live", B + "/music/song.mp3", "http://127.0.0.1:1/live"},
                new String[]{"One Live", "A song", "Gone Radio"}, new String[]{"News", "", "Silent"}, new String[]{"stream", "url", "stream"});
        new Playlist.PlaylistLoader(expander.build()).save(app, "Radio255334_playlist.json");

        // Only the status page and the file are served, so the rows come from the saved playlist
        // rather than from expanding station links.
        try (TestHttpServer server = new TestHttpServer()
                .serve("/7.html", "text/html", "<html><body>5,1,9,100,4,128,Band - Song, Live</body></html>")
                .serve("/music/song.mp3", 200, "audio/mpeg", mp3("TIT2", "Tagged Song", "TPE1", "The Band", "TALB", "Best Of", "TYER", "2001"))) {
            open();
            assertEquals("One Live|A song|Gone Radio", rowTitles());

            trackInfo(0);
            // The station's own title, a blank line, then the song from the status page; the song
            // keeps its comma, so everything after the sixth field stays one title.
            assertEquals("One Live\n\nBand - Song, Live", dialogText(R.id.title_text));
            // From "5,1,9,100,4,128,...": 5 listeners with 4 unique, peak 9, max 100 and 128 kbps;
            // the second field is not shown.
            assertEquals("Online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                    dialogText(R.id.shoutcast_text));
            trackInfo(1);
            // The file row shows its ID3 tags, the tag's title included, in place of the item's
            // own "A song".
            assertEquals("Tagged Song|The Band|Best Of|2001", dialogText(R.id.title_text) + "|" + dialogText(R.id.artist_text)
                    + "|" + dialogText(R.id.album_text) + "|" + dialogText(R.id.year_text));
            trackInfo(2);
            // Nothing answers for this station, so the dialog falls back to the item's own title
            // and description and hides the status block.
            assertEquals("Gone Radio|Silent", dialogText(R.id.title_text) + "|" + dialogText(R.id.description_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        }
    }

    @Override
    protected void runManager(Intent intent) {
        // Runs onHandleIntent on the test thread, so the manager's result is in place before
        // runServices takes the next intent.
        Robolectric.buildService(Radio255334_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    /** The row's context menu, its "Track info" item, then the lookup until the info dialog shows. */
    private void trackInfo(int position) throws Exception {
        row(position).performLongClick();
        // The long press shows the context menu as an AlertDialog; every item labelled "Track
        // info" is clicked.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals("Track info"))
                items.performItemClick(null, i, i);
        // The lookup shows a ProgressDialog first, so the info dialog is up once the newest dialog
        // is neither the menu nor a progress dialog and is showing.
        await(() -> ShadowDialog.getLatestDialog() != menu && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        // Activity.showDialog prepares a dialog each time it shows it; Robolectric's only when it creates it
        activity.onPrepareDialog(2, ShadowDialog.getLatestDialog());
    }
}
