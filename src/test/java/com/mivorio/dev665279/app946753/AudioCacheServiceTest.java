/*
 * Tests the offline cache end to end under Robolectric against a local HTTP server. Each test
 * starts AudioCacheService with an intent, then uses runStarted to pop and run the helper services
 * the app queued (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater). The
 * receiver gathers every local broadcast into received, in order. await polls that list while
 * idling the main looper, because the helpers work on their own threads. setUp and tearDown
 * register and clear the receiver, the server and every started controller around each test.
 */
package com.mivorio.dev665279.app946753;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The offline cache as the app drives it: intents to AudioCacheService, which starts FileDownloader
 * and its loader, saver and updater; each started service is run the way the system would run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P prefixes every action and E every extra key; actions() strips P to keep failure messages
     * short.
     */
    private static final String P = "com.mivorio.dev665279.app946753.";
    private static final String E = P + "extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order and never cleared within a test, so later awaits for the same
     * action must ask for a higher count.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every controller made by start is kept so tearDown can destroy it.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private TestHttpServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer();
        IntentFilter filter = new IntentFilter();
        // Every action the tests await is listed here; a broadcast with any other action never
        // reaches received.
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        for (String action : new String[] {"DOWNLOADED", "DELETED", "SAVED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent matches only if its categories are all in the filter, so broadcasts carrying
        // CATEGORY_DEFAULT need it listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static singleton, so nothing may stay registered for later tests
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
    }

    private <T extends Service> T start(Class<T> cls, Intent intent) {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1, as the system would for
        // a first start.
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    private AudioCacheService startCache(String action, String key, String value) {
        return start(AudioCacheService.class, new Intent(P + "AudioCache.action." + action).putExtra(E + key, value));
    }

    /** Starts the next service of this class the app asked for; an IntentService works on its own thread. */
    private <T extends Service> T runStarted(Class<T> cls) {
        Intent intent;
        do {
            // getNextStartedService removes intents from the queue as it goes, so starts of other
            // classes met on the way are dropped. A queue that runs out first fails with a
            // NullPointerException.
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return start(cls, intent);
    }

    private Intent await(String action, int count) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 s, idling the main looper each time so posted
        // local broadcasts get delivered. It returns the count-th matching broadcast, counting
        // from 1.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> matching = new ArrayList<>();
            for (Intent intent : received) {
                if (intent.getAction().equals(P + action)) {
                    matching.add(intent);
                }
            }
            if (matching.size() >= count) {
                return matching.get(count - 1);
            }
            Thread.sleep(10);
        }
        throw new AssertionError(action + " x" + count + " not broadcast; got " + actions());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Drops the common prefix, so the list reads like "FileDownloader.broadcast.PROGRESS".
            actions.add(intent.getAction().substring(P.length()));
        }
        return actions;
    }

    private AudioCacheService download(String path) throws InterruptedException {
        // The download is only queued by the cache service; it happens once FileDownloader is run
        // below.
        AudioCacheService cache = startCache("DOWNLOAD", "FROM_URI", TestHttpServer.BASE + path);
        runStarted(FileDownloader.class);
        await("AudioCache.broadcast.DOWNLOADED", 1);
        return cache;
    }

    @Test
    public void downloadFetchesIntoCacheDirectory() throws Exception {
        // 3 << 20 is 3,145,728 bytes. The 7 in the last byte makes a truncated or zero-filled copy
        // fail assertArrayEquals.
        byte[] song = new byte[3 << 20];
        song[song.length - 1] = 7;
        server.serve("/song.mp3", 200, "audio/mpeg", song);
        String uri = TestHttpServer.BASE + "/song.mp3";

        AudioCacheService cache = download("/song.mp3");

        // 3 MB in buffers of 2 MB: two progress reports
        assertEquals("[FileDownloader.broadcast.DOWNLOADING, FileDownloader.broadcast.PROGRESS, FileDownloader.broadcast.PROGRESS, "
                + "FileDownloader.broadcast.DOWNLOADED, AudioCache.broadcast.DOWNLOADED]", actions().toString());
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        File file = new File(cache.getItemPath(uri));
        // The downloaded file must sit directly in the cache directory.
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void notFoundOrHtmlAnswerEndsInError() throws Exception {
        server.serve("/gone.mp3", 404, "audio/mpeg", new byte[10]);
        server.serve("/page.mp3", "text/html", "<html></html>");
        // One case answers 404 and the other answers with an HTML content type; each pairs its
        // path with the expected ERROR_MESSAGE.
        String[][] cases = {{"/gone.mp3", "HTTP 404 Not Found"}, {"/page.mp3", "Unacceptable content-type."}};
        for (int i = 0; i < cases.length; i++) {
            String uri = TestHttpServer.BASE + cases[i][0];
            AudioCacheService cache = startCache("DOWNLOAD", "FROM_URI", uri);
            runStarted(FileDownloader.class);

            // The count is i + 1 because the errors of earlier cases stay in received.
            Intent error = await("AudioCache.broadcast.ERROR", i + 1);
            assertEquals(uri, error.getStringExtra(E + "FILE"));
            assertEquals(cases[i][1], error.getStringExtra(E + "ERROR_MESSAGE"));
            assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
            assertFalse(cache.isCached(uri));
            // A failed download leaves no file behind.
            assertFalse(new File(cache.getItemPath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        server.serve("/long.mp3", 200, "audio/mpeg", new byte[1 << 20]);
        String uri = TestHttpServer.BASE + "/long.mp3";
        AudioCacheService cache;
        // The server answers one request at a time (HttpServer's default executor): while it waits
        // for the rest of this request, the download waits for its answer.
        try (Socket stall = new Socket("127.0.0.1", TestHttpServer.PORT)) {
            OutputStream out = stall.getOutputStream();
            out.write("GET /long.mp3 HTTP/1.1\r\n".getBytes());
            out.flush();
            cache = startCache("DOWNLOAD", "FROM_URI", uri);
            FileDownloader downloader = runStarted(FileDownloader.class);
            // Polls until the downloader's listener field is set, which the test takes as the
            // download having begun.
            while (downloader.listener == null) {
                Thread.sleep(1);
            }
            cache.cancelDownload(uri);
            // cancelDownload only queues the cancel intent; this delivers it to the running
            // downloader with start id 2.
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        }

        // Once when the cancel is taken, once when the download stops
        await("FileDownloader.broadcast.CANCELLED", 2);
        // The downloader's worker also gets the cancel request; it must not end in ERROR
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        assertFalse(cache.isCached(uri));
        String path = cache.getItemPath(uri);
        // Neither the finished file nor its ".part" file may remain.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        server.serve("/old.mp3", "audio/mpeg", "old");
        String uri = TestHttpServer.BASE + "/old.mp3";
        AudioCacheService cache = download("/old.mp3");
        File file = new File(cache.getItemPath(uri));
        assertTrue(file.exists());

        // The delete goes to the same service instance with start id 2, as a second start command
        // would.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(E + "FROM_URI", uri), 0, 2);

        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED", 1).getStringExtra(E + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // Deleting the file puts the item back to READY rather than removing it.
        assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
    }

    @Test
    public void overwriteRequestReplacesTheCachedFile() throws Exception {
        server.serve("/news.mp3", "audio/mpeg", "old");
        String uri = TestHttpServer.BASE + "/news.mp3";
        AudioCacheService cache = download("/news.mp3");
        // The same path now serves different bytes, so an overwrite that kept the old file fails
        // the last assertion.
        server.serve("/news.mp3", "audio/mpeg", "new");

        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(E + "FROM_URI", uri)
                .putExtra(E + "OVERWRITE", true), 0, 2);
        runStarted(FileDownloader.class);
        // The count is 2 because the first download's DOWNLOADED is still in received.
        await("AudioCache.broadcast.DOWNLOADED", 2);
        assertEquals("new", new String(Files.readAllBytes(new File(cache.getItemPath(uri)).toPath())));
    }

    @Test
    public void deleteFinishingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        server.serve("/old.mp3", "audio/mpeg", "old");
        String uri = TestHttpServer.BASE + "/old.mp3";
        AudioCacheService cache = download("/old.mp3");
        File file = new File(cache.getItemPath(uri));

        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(E + "FROM_URI", uri), 0, 2);
        // The cache controller is the first in services, and removing it keeps tearDown from
        // destroying it a second time. Destroying it right after the DELETE checks that the delete
        // still completes and is broadcast.
        services.remove(0).destroy();

        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED", 1).getStringExtra(E + "TO_PATH"));
        assertFalse(file.exists());
    }

    @Test
    public void cancelWithoutExtrasCancelsTheCurrentDownload() throws Exception {
        // A cancel with no extras, sent while nothing is downloading, must still be answered with
        // one CANCELLED broadcast.
        start(FileDownloader.class, new Intent(P + "FileDownloader.action.CANCEL"));
        await("FileDownloader.broadcast.CANCELLED", 1);
    }

    @Test
    public void saveCacheWritesFileThatLoadCacheReadsBack() throws Exception {
        String name = "audio_cache.dat";
        String uri = TestHttpServer.BASE + "/kept.mp3";
        // A START with an empty file name gives a cache service that the test fills by hand.
        AudioCacheService cache = startCache("START", "FILENAME", "");
        cache.setItemFlag(uri, true);
        cache.setItemState(uri, CacheItem.Status.DOWNLOADED);

        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(E + "FILENAME", name), 0, 2);
        runStarted(AudioCacheSaver.class);
        assertEquals(name, await("AudioCache.broadcast.SAVED", 1).getStringExtra(E + "FILENAME"));
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath(name).toPath())).contains("kept.mp3"));

        // A new service, with the map gone from memory as in a new process, reads the file back
        AudioCacheService.putCacheMap(name, null);
        AudioCacheService fresh = startCache("LOAD_CACHE", "FILENAME", name);
        runStarted(AudioCacheLoader.class);
        await("AudioCacheLoader.broadcast.LOADED", 1);
        // The loaded entries are queried only after the service is switched to that cache file.
        fresh.setCurrentFile(name);
        assertTrue(fresh.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem(uri).status);
    }

    @Test
    public void downloadForEarlierCacheFileIsRecordedThere() throws Exception {
        server.serve("/other.mp3", "audio/mpeg", "other");
        String uri = TestHttpServer.BASE + "/other.mp3";
        AudioCacheService cache = startCache("START", "FILENAME", "");
        cache.setCurrentFile("a.dat");
        // The download is queued while a.dat is current, then the current file switches to b.dat
        // before it runs.
        cache.queueDownload(uri, false, false, null);
        cache.setCurrentFile("b.dat");
        runStarted(FileDownloader.class);
        await("FileDownloader.broadcast.DOWNLOADED", 1);
        // The item was not recorded under b.dat, which is current at this point.
        assertFalse(cache.isCached(uri));

        // AudioCacheUpdater writes the result into a.dat, the file that was current when the
        // download was queued.
        runStarted(AudioCacheUpdater.class);
        await("AudioCache.broadcast.DOWNLOADED", 1);
        // The saved a.dat must contain the DOWNLOADED status; switching back to it then shows the
        // item as cached.
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("a.dat").toPath())).contains("DOWNLOADED"));
        cache.setCurrentFile("a.dat");
        assertTrue(cache.isCached(uri));
    }
}
