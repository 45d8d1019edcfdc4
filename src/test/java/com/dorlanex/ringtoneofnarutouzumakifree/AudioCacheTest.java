/*
 * Drives AudioCacheService and FileDownloader through started intents and local broadcasts,
 * against an HttpServer on a free loopback port. The server answers most paths with 3000 zero
 * bytes; /big paths declare 8 MiB but send only 3 MiB until the test releases the rest. Paths
 * ending in .html are served as text/html, so a non-audio answer can be tested. A receiver
 * registered in setUp records the action of each cache, loader and downloader broadcast without
 * the package prefix, and awaitBroadcast polls AppHost.waitFor until the wanted action has
 * arrived. AppHost.reset runs first so each test starts with fresh services and static cache
 * state.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import static com.dorlanex.ringtoneofnarutouzumakifree.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

/** The cache jobs through the services' intents and broadcasts, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P is the prefix shared by actions and extras and X the prefix of extra keys; A is a URL that
     * is never fetched here, used where only map entries matter.
     */
    static final String P = "com.dorlanex.ringtoneofnarutouzumakifree.", X = P + "extra.", A = "http://host/a.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Holds back the last 5 MiB of a /big response until counted down, so a download stays running
     * long enough to be cancelled.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a held /big response block one thread while other requests are still
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean big = path.startsWith("/big");
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // For /big the declared length is 8 << 20 = 8388608 bytes but only 3 << 20 are written
            // before the wait, so the client keeps waiting for the rest.
            exchange.sendResponseHeaders(200, big ? 8 << 20 : 3000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[big ? 3 << 20 : 3000]);
                // If the wait times out after ten seconds, the stream closes with 5 MiB still
                // owed.
                if (big && release.await(10, TimeUnit.SECONDS)) { // the rest once the test lets it go
                    out.write(new byte[5 << 20]);
                }
            } catch (Exception e) { // the client hung up
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Action names are split on spaces and prefixed with P.
        for (String action : ("AudioCache.broadcast.DOWNLOADED AudioCache.broadcast.ERROR AudioCache.broadcast.DELETED AudioCache.broadcast.SAVED"
                + " AudioCacheLoader.broadcast.LOADED FileDownloader.broadcast.PROGRESS FileDownloader.broadcast.CANCELLED FileDownloader.broadcast.DOWNLOADED").split(" ")) {
            filter.addAction(P + action);
        }
        // An intent whose categories are not all in the filter does not match, so CATEGORY_DEFAULT
        // has to be listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores the action without the package prefix, for example
                // AudioCache.broadcast.DOWNLOADED.
                broadcasts.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        // Created before any start, so intents delivered later reach this same object.
        service = AppHost.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent request(String action, String uri) {
        // uri may be null, as for the save and load requests, which name a file instead.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", uri);
    }

    private void awaitBroadcast(String action) {
        AppHost.waitFor(() -> broadcasts.contains(action));
    }

    @Test
    public void downloadKeepsFileAutoplaysAndIsThenInCache() throws Exception {
        String uri = url("/track.mp3");
        // When the service sends this PendingIntent, AppHost sees a started AudioService intent
        // with action test.PLAY, which is what the wait below looks for.
        PendingIntent play = PendingIntent.getService(app, 0, new Intent("test.PLAY", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        app.startService(request("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        awaitBroadcast("AudioCache.broadcast.DOWNLOADED");
        AppHost.waitFor(() -> AppHost.delivered.stream().anyMatch(intent -> "test.PLAY".equals(intent.getAction())));
        assertEquals(DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.getItem(uri).cached);
        File file = new File(service.getFilePath(uri));
        // 3000 bytes is the full body the server sends for paths not starting with /big.
        assertEquals(3000, file.length());
        // A second request for a cached item starts no download and leaves the status at READY.
        assertTrue(service.requestDownload(uri)); // asked again: it is already in the cache
        assertEquals(READY, service.cacheMap.getStatus(uri));
        assertNull(shadowOf(app).getNextStartedService());
        // No download is pending, so the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        file.delete();
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        app.startService(request("DOWNLOAD", url("/page.html")));
        awaitBroadcast("AudioCache.broadcast.ERROR");
        // The answer is a 200 of the same size as a track; only its text/html type differs, and
        // the job ends in ERROR with no file left behind.
        assertEquals(ERROR, service.cacheMap.getStatus(url("/page.html")));
        assertFalse(new File(service.getFilePath(url("/page.html"))).exists());
    }

    /** A cancel stamped before the running download began is ignored; a current one stops it. */
    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = url("/big.mp3");
        app.startService(request("DOWNLOAD", uri));
        // PROGRESS shows the first 3 MiB are arriving while the server holds back the rest.
        awaitBroadcast("FileDownloader.broadcast.PROGRESS");
        FileDownloader downloader = AppHost.service(FileDownloader.class);
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(X + "FROM_URI", uri);
        // timestamp is the downloader's record of when its current download began.
        long started = ReflectionHelpers.getField(downloader, "timestamp");
        // One millisecond before that start, so this cancel has to be ignored.
        app.startService(new Intent(cancel).putExtra(X + "TIMESTAMP", started - 1));
        AppHost.runStartedServices();
        assertFalse(ReflectionHelpers.<Boolean>getField(downloader, "cancelled"));
        app.startService(new Intent(cancel).putExtra(X + "TIMESTAMP", System.currentTimeMillis()));
        // Releasing the server lets the held response go on, so the download is not left blocked
        // waiting for data while the cancel is handled.
        release.countDown();
        awaitBroadcast("FileDownloader.broadcast.CANCELLED");
        assertEquals(CANCELLED, service.cacheMap.getStatus(uri));
        // The partial file may be removed only after CANCELLED arrives, hence the wait rather than
        // a single check.
        AppHost.waitFor(() -> !new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void downloadIntoAFolderIsNamedAfterTheUrl() throws Exception {
        File folder = java.nio.file.Files.createTempDirectory("cache").toFile();
        // Sent straight to FileDownloader with a folder as TO_PATH; the file takes the last
        // segment of the URL, track.mp3.
        app.startService(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url("/track.mp3")).putExtra(X + "TO_PATH", folder.getPath()));
        awaitBroadcast("FileDownloader.broadcast.DOWNLOADED");
        assertEquals(3000, new File(folder, "track.mp3").length());
    }

    /** Records A as downloaded to path, as the downloader's result does. */
    static void seed(AudioCacheMap map, String path) {
        // Path, keep flag and DOWNLOADED status together are what makes the item read back as
        // cached.
        map.setPath(A, path);
        map.setKeep(A, true);
        map.setStatus(A, DOWNLOADED);
    }

    @Test
    public void deleteRemovesFileAndResetsEntry() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        seed(service.cacheMap, file.getPath());
        // DELETE arrives as a started intent; the DELETED broadcast comes once the file is gone.
        app.startService(request("DELETE", A));
        awaitBroadcast("AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        // The entry is kept but reset to READY and is no longer cached.
        assertEquals(READY, service.getItem(A).status);
        assertFalse(service.getItem(A).cached);
    }

    @Test
    public void deleteEndingAfterServiceIsDestroyedIsStillReported() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        seed(service.cacheMap, file.getPath());
        // The map is held here because it is checked after the service has been destroyed.
        AudioCacheMap map = service.cacheMap;
        // deleteCached returns true once the deletion is under way; destroying the service right
        // after must not lose the broadcast or the map update.
        assertTrue(service.deleteCached(A));
        service.onDestroy();
        awaitBroadcast("AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(map.getItem(A).cached);
    }

    @Test
    public void saveThenLoadRoundTripsTheMap() throws Exception {
        seed(service.cacheMap, "/x/a.mp3");
        // SAVE_CACHE writes the service's map to rt.dat; LOAD_CACHE reads it back into a separate
        // map kept under that file name.
        app.startService(request("SAVE_CACHE", null).putExtra(X + "FILENAME", "rt.dat"));
        awaitBroadcast("AudioCache.broadcast.SAVED");
        app.startService(request("LOAD_CACHE", null).putExtra(X + "FILENAME", "rt.dat"));
        awaitBroadcast("AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap loaded = AudioCacheService.getCacheMap("rt.dat");
        // A different object, so the values checked below come from the file and not from shared
        // state.
        assertNotSame(service.cacheMap, loaded);
        assertEquals("/x/a.mp3", loaded.getFilePath(A));
        assertEquals(DOWNLOADED, loaded.getItem(A).status);
        assertTrue(loaded.getItem(A).cached);
    }

    @Test
    public void audioScreenBindMergesOldCacheOnce() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        seed(old, "/x/a.mp3");
        // An old-named cache file that the audio screen's bind is expected to merge into
        // audio_cache.dat and then delete.
        old.save(app.getFileStreamPath("Audio369127_cache.dat"));
        AppHost.bindServices();
        ActivityController<Audio369127> screen = Robolectric.buildActivity(Audio369127.class).setup();
        AudioCacheService bound = ReflectionHelpers.getField(screen.get(), "audioCacheService");
        assertEquals("audio_cache.dat", bound.currentFileName);
        // Done once the old file is gone and recorded as not found, so later starts skip it.
        AppHost.waitFor(() -> !app.getFileStreamPath("Audio369127_cache.dat").exists()
                && AudioCacheService.isMarkedNotFound(app, "Audio369127_cache.dat"));
        assertEquals(DOWNLOADED, bound.cacheMap.getStatus(A));
        assertSame(bound.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        AppHost.delivered.clear();
        // Restarting the screen binds again; no MERGE_AND_DELETE request may follow this time.
        screen.stop().restart().start();
        AppHost.runStartedServices();
        assertTrue(AppHost.delivered.stream().noneMatch(intent -> intent.hasExtra(X + "MERGE_AND_DELETE")));
    }
}
