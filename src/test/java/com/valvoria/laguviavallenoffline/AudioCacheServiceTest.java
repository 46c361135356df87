/*
 * Drives AudioCacheService by start intents, run through AndroidHost with the FileDownloader it
 * starts, and by calling its bound API directly. It then checks statuses, files on disk and the
 * broadcasts received. A local HttpServer serves a normal song, an HTML page and a song that
 * stalls halfway. AsyncTask work is held on a paused executor until runDeletions. setUp builds all
 * of this fresh for each test, and startNewProcess can run again to imitate a restarted process.
 */
package com.valvoria.laguviavallenoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The audio cache service's jobs, through its intents and its binder, with its helper services run
 * as Android runs them and an HTTP server on 127.0.0.1 as the audio host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String ACTION = "com.valvoria.laguviavallenoffline.AudioCache.action.";
    private static final String EXTRA = "com.valvoria.laguviavallenoffline.extra.";
    /**
     * Arbitrary bytes: the tests only compare downloaded files with them byte for byte.
     */
    private static final byte[] SONG = "ID3 not really a song, but bytes enough to be one".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps the last dotted segment of each received action, in order, so an action ending in
     * ".broadcast.DOWNLOADED" is kept as DOWNLOADED.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Holds all AsyncTask background work, FileDeleteTask's included, until runAll, so a test
     * decides when files are actually deleted.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Opens once slow.mp3 has flushed its first half, telling the test the download is under way.
     */
    private final CountDownLatch halfServed = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AndroidHost host;
    private AudioCacheApi api;
    private String song;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> answer(exchange, "audio/mpeg", SONG));
        server.createContext("/page.html", exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // Announces twice SONG's length but sends one copy first, so the client blocks reading
        // until release opens, leaving time to cancel mid-download; the wait ends after 10 seconds
        // regardless.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * SONG.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(SONG);
                body.flush();
                halfServed.countDown();
                release.await(10, TimeUnit.SECONDS);
                body.write(SONG);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        song = url("/song.mp3");

        // Set before startNewProcess so any AsyncTask the service runs lands on the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        startNewProcess();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A new audio cache service, bound to as a client binds to it, and a receiver of its broadcasts. */
    @SuppressWarnings("unchecked")
    private void startNewProcess() {
        host = new AndroidHost();
        IntentFilter filter = new IntentFilter();
        // Only these six AudioCache actions are recorded, so FileDownloader's own broadcasts never
        // reach the list.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction("com.valvoria.laguviavallenoffline.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the manager this host just reset, so a receiver from an earlier
        // startNewProcess stops receiving.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        AudioCacheService service = host.service(AudioCacheService.class);
        // onBind returns a ServiceBinder whose getService is the service itself, so api is the
        // object the host runs, and tests cast it back to AudioCacheService to reach its shadow.
        api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    private void start(String action, String extra, String value) throws Exception {
        app.startService(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + extra, value));
        host.runStartedServices();
    }

    /** Runs the FileDeleteTasks started so far. */
    private void runDeletions() {
        // runAll runs the held background work; the idle then runs onPostExecute, which AsyncTask
        // posts to the main looper, so callbacks finish before the test goes on.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the file at whatever path the cache records for the key, and fails if no file exists
     * there.
     */
    private byte[] downloaded(String key) throws IOException {
        return Files.readAllBytes(new File(api.getFilePath(key)).toPath());
    }

    @Test
    public void downloadCachesAndPinsTheFileAndAutoplaysOnce() throws Exception {
        // The activity this PendingIntent names is what the test expects to be started once the
        // download finishes.
        PendingIntent autoplay = PendingIntent.getActivity(app, 0,
                new Intent(app, Audioplayer_1614005972_6845626974.class), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", song)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.runStartedServices();

        assertArrayEquals(SONG, downloaded(song));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(song).status);
        assertTrue(api.getItem(song).pinned);
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertEquals(Audioplayer_1614005972_6845626974.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The shadow keeps the last foreground notification id after the service leaves the
        // foreground, so this shows the download ran in the foreground.
        assertEquals(R.id.audio_download_notification, shadowOf((AudioCacheService) api).getLastForegroundNotificationId());
        assertNoDownloadNotification();

        broadcasts.clear();
        // A second DOWNLOAD of a cached URI gives only ALREADY_IN_CACHE, with no new DOWNLOADED.
        start("DOWNLOAD", "FROM_URI", song);
        assertEquals(List.of("ALREADY_IN_CACHE"), broadcasts);
        assertNoDownloadNotification();
        assertFalse(api.downloadItem(""));
        assertNoDownloadNotification();
    }

    /** The service is out of the foreground and its download notification is gone. */
    private void assertNoDownloadNotification() {
        assertTrue(shadowOf((AudioCacheService) api).isForegroundStopped());
        // Counts notifications still posted, so zero means the download notification was removed
        // too.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        // FileDownloader strips the charset parameter and lowercases, so the type it compares is
        // "text/html"; its ERROR path deletes anything already written.
        String page = url("/page.html");
        start("DOWNLOAD", "FROM_URI", page);
        assertEquals(CacheItem.Status.ERROR, api.getItem(page).status);
        assertEquals(List.of("ERROR"), broadcasts);
        assertFalse(new File(api.getFilePath(page)).exists());
    }

    @Test
    public void cancelDuringADownloadEndsInCancelled() throws Exception {
        // The download intent is taken off Robolectric's record so runStartedServices will not run
        // it; the test runs it itself on a separate thread, since its read blocks until release.
        String slow = url("/slow.mp3");
        assertTrue(api.downloadItem(slow));
        Intent download = shadowOf(app).getNextStartedService();
        // The same instance the host hands CANCEL to, so both share its cancelled set.
        FileDownloader downloader = host.service(FileDownloader.class);
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // Waits until half the body is sent, so the download is inside its read loop when the
        // cancel comes.
        assertTrue(halfServed.await(10, TimeUnit.SECONDS));

        api.cancelDownload(slow);
        // Hands CANCEL to the downloader's onStartCommand, which marks the id at once even though
        // the worker is busy.
        host.runStartedServices();
        // Only now does the server send the second half, so the next read returns data and the
        // loop finds the mark before writing it.
        release.countDown();
        worker.join(10000);
        // The CANCELLED broadcast was posted from the worker thread to the main looper; idling
        // delivers it.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.Status.CANCELLED, api.getItem(slow).status);
        assertFalse(new File(api.getFilePath(slow)).exists());
    }

    @Test
    public void deleteRemovesADownloadedFileEvenOffline() throws Exception {
        start("DOWNLOAD", "FROM_URI", song);
        File file = new File(api.getFilePath(song));
        assertTrue(file.exists());

        broadcasts.clear();
        // With no active network ConnectivityChecker reports offline, yet the delete must still go
        // through.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start("DELETE", "FROM_URI", song);
        // Deletion waits on the paused executor, so the file is checked only after this.
        runDeletions();
        assertFalse(file.exists());
        assertEquals(List.of("DELETED"), broadcasts);
        assertFalse(api.getItem(song).pinned);
    }

    @Test
    public void savedCacheLoadsBackInANewProcess() throws Exception {
        api.setActiveFile("songs.cache");
        start("DOWNLOAD", "FROM_URI", song);
        broadcasts.clear();
        start("SAVE_CACHE", "FILENAME", "");
        assertEquals(List.of("SAVED"), broadcasts);
        // getFileStreamPath resolves the name in the app's files directory, where openFileOutput
        // writes.
        assertTrue(app.getFileStreamPath("songs.cache").exists());

        ((AudioCacheService) api).onDestroy();
        AudioCacheService.registerCache("songs.cache", null);
        // The first service has been ended; a new host, a reset broadcast manager and a new
        // service instance follow, as after a process restart.
        startNewProcess();
        broadcasts.clear();
        api.setActiveFile("songs.cache");
        // Runs what setActiveFile started; the cache comes back from disk with the downloaded file
        // still in place.
        host.runStartedServices();
        assertEquals(List.of("LOADED"), broadcasts);
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(song).status);
        assertArrayEquals(SONG, downloaded(song));
    }

    @Test
    public void requestLoadMergesAnOlderCacheFileAndDeletesIt() throws Exception {
        // An older cache file holding one downloaded entry, written directly with AudioCacheMap.
        AudioCacheMap older = new AudioCacheMap(10, null);
        older.setStatus("older-song", CacheItem.Status.DOWNLOADED);
        try (OutputStream out = app.openFileOutput("older.cache", Context.MODE_PRIVATE)) {
            older.write(out);
        }
        api.setActiveFile("songs.cache");
        start("DOWNLOAD", "FROM_URI", song);

        broadcasts.clear();
        // Loading a file other than the active one merges its items in rather than replacing them
        // and then deletes that file; the deletion waits on the paused executor, hence
        // runDeletions.
        api.requestLoad("older.cache");
        host.runStartedServices();
        runDeletions();
        assertEquals(List.of("LOADED"), broadcasts);
        assertTrue(api.hasItem("older-song"));
        assertTrue(api.hasItem(song));
        assertFalse(app.getFileStreamPath("older.cache").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // first.cache is active when the download is requested, but second.cache is active by the
        // time the FileDownloader runs at the next runStartedServices.
        api.setActiveFile("first.cache");
        host.runStartedServices();
        assertTrue(api.downloadItem(song));
        api.setActiveFile("second.cache");
        host.runStartedServices();

        // The finished download is missing from the now-active cache but is recorded in
        // first.cache, whose file path holds SONG.
        assertFalse(api.hasItem(song));
        try (InputStream in = app.openFileInput("first.cache")) {
            AudioCacheMap first = AudioCacheMap.read(in);
            assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(song));
            assertArrayEquals(SONG, Files.readAllBytes(new File(first.getFilePath(song)).toPath()));
        }
        assertTrue(broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void evictionDeletesTheOldestUnpinnedFileAndKeepsPinnedOnes() throws Exception {
        // Each evicted key with the listener's third argument, true here because its file was
        // removed.
        List<String> evicted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, removed) -> evicted.add(key + " " + removed));
        File pinned = File.createTempFile("pinned", ".mp3");
        File unpinned = File.createTempFile("unpinned", ".mp3");
        map.setFilePath("pinned", pinned.getPath());
        map.setPinned("pinned", true);
        map.setFilePath("unpinned", unpinned.getPath());
        // A third item exceeds capacity 2, so the oldest unpinned item, "unpinned", goes even
        // though "pinned" is older.
        map.setStatus("newest", CacheItem.Status.QUEUED);

        assertEquals(List.of("unpinned true"), evicted);
        assertFalse(unpinned.exists());
        assertTrue(pinned.exists());
        assertTrue(map.hasItem("pinned"));
    }

    @Test
    public void downloadWhileOfflineReturnsFalse() {
        // No active network makes downloadItem refuse at once: it returns false and no
        // FileDownloader start is recorded.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(api.downloadItem(song));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
