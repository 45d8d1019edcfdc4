package com.dorlanex.ringtoneofnarutouzumakifree;

import static com.dorlanex.ringtoneofnarutouzumakifree.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

/** The cache jobs through the services' intents and broadcasts, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    static final String P = "com.dorlanex.ringtoneofnarutouzumakifree.", X = P + "extra.", A = "http://host/a.mp3";
    static final List<Class<? extends Service>> WORKERS = Arrays.asList(FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Intent> starts = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> cache;
    private AudioCacheService service;

    /** As in a new process: no receivers or cache maps left from earlier tests. */
    static void freshProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    @Before
    public void setUp() throws Exception {
        freshProcess();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean big = path.startsWith("/big");
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, big ? 8 << 20 : 3000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[big ? 3 << 20 : 3000]);
                if (big && release.await(10, TimeUnit.SECONDS)) { // the rest once the test lets it go
                    out.write(new byte[5 << 20]);
                }
            } catch (Exception e) { // the client hung up
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : ("AudioCache.broadcast.DOWNLOADED AudioCache.broadcast.ERROR AudioCache.broadcast.DELETED AudioCache.broadcast.SAVED"
                + " AudioCacheLoader.broadcast.LOADED FileDownloader.broadcast.PROGRESS FileDownloader.broadcast.CANCELLED").split(" ")) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        service = (cache = Robolectric.buildService(AudioCacheService.class).create()).get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent request(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", uri);
    }

    /** Idles the main looper, handing each worker service request to its one instance, until done. */
    private void await(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                starts.add(intent);
                String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
                for (Class<? extends Service> worker : WORKERS) {
                    if (worker.getName().equals(name)) {
                        workers.computeIfAbsent(name, key -> Robolectric.buildService(worker).create()).withIntent(intent).startCommand(0, starts.size());
                    }
                }
            }
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("no " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private void awaitBroadcast(String action) throws Exception {
        await(action, () -> broadcasts.contains(action));
    }

    /** The service downloads, and deletes, only with a network. */
    static void assumeNetwork() {
        assumeTrue(NetworkChecker.isNetworkAvailable());
    }

    @Test
    public void downloadKeepsFileAutoplaysAndIsThenInCache() throws Exception {
        assumeNetwork();
        String uri = url("/track.mp3");
        PendingIntent play = PendingIntent.getService(app, 0, new Intent("test.PLAY", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(request("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        awaitBroadcast("AudioCache.broadcast.DOWNLOADED");
        await("autoplay", () -> starts.stream().anyMatch(intent -> "test.PLAY".equals(intent.getAction())));
        assertEquals(DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.getItem(uri).cached);
        File file = new File(service.getFilePath(uri));
        assertEquals(3000, file.length());
        assertTrue(service.requestDownload(uri)); // asked again: it is already in the cache
        assertEquals(READY, service.cacheMap.getStatus(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
        file.delete();
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        assumeNetwork();
        service.onStartCommand(request("DOWNLOAD", url("/page.html")), 0, 1);
        awaitBroadcast("AudioCache.broadcast.ERROR");
        assertEquals(ERROR, service.cacheMap.getStatus(url("/page.html")));
        assertFalse(new File(service.getFilePath(url("/page.html"))).exists());
    }

    /** A cancel stamped before the running download began is ignored; a current one stops it. */
    @Test
    public void cancelStopsRunningDownload() throws Exception {
        assumeNetwork();
        String uri = url("/big.mp3");
        service.onStartCommand(request("DOWNLOAD", uri), 0, 1);
        awaitBroadcast("FileDownloader.broadcast.PROGRESS");
        ServiceController<? extends Service> downloader = workers.get(FileDownloader.class.getName());
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(X + "FROM_URI", uri);
        long started = ReflectionHelpers.getField(downloader.get(), "timestamp");
        downloader.withIntent(new Intent(cancel).putExtra(X + "TIMESTAMP", started - 1)).startCommand(0, 2);
        assertFalse(ReflectionHelpers.<Boolean>getField(downloader.get(), "cancelled"));
        downloader.withIntent(new Intent(cancel).putExtra(X + "TIMESTAMP", System.currentTimeMillis())).startCommand(0, 3);
        release.countDown();
        awaitBroadcast("FileDownloader.broadcast.CANCELLED");
        assertEquals(CANCELLED, service.cacheMap.getStatus(uri));
        await("partial file removed", () -> !new File(service.getFilePath(uri)).exists());
    }

    /** Records A as downloaded to path, as the downloader's result does. */
    static void seed(AudioCacheMap map, String path) {
        map.setPath(A, path);
        map.setKeep(A, true);
        map.setStatus(A, DOWNLOADED);
    }

    @Test
    public void deleteRemovesFileAndResetsEntry() throws Exception {
        assumeNetwork();
        File file = File.createTempFile("track", ".mp3");
        seed(service.cacheMap, file.getPath());
        service.onStartCommand(request("DELETE", A), 0, 1);
        awaitBroadcast("AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        assertEquals(READY, service.getItem(A).status);
        assertFalse(service.getItem(A).cached);
    }

    @Test
    public void saveThenLoadRoundTripsTheMap() throws Exception {
        seed(service.cacheMap, "/x/a.mp3");
        service.onStartCommand(request("SAVE_CACHE", null).putExtra(X + "FILENAME", "rt.dat"), 0, 1);
        awaitBroadcast("AudioCache.broadcast.SAVED");
        service.onStartCommand(request("LOAD_CACHE", null).putExtra(X + "FILENAME", "rt.dat"), 0, 2);
        awaitBroadcast("AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap loaded = AudioCacheService.getCacheMap("rt.dat");
        assertNotSame(service.cacheMap, loaded);
        assertEquals("/x/a.mp3", loaded.getFilePath(A));
        assertEquals(DOWNLOADED, loaded.getItem(A).status);
        assertTrue(loaded.getItem(A).cached);
    }

    @Test
    public void audioScreenBindMergesOldCacheOnce() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        seed(old, "/x/a.mp3");
        old.save(app.getFileStreamPath("Audio369127_cache.dat"));
        cache.destroy(); // the process has one cache service: the one the screen binds
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            ActivityController<Audio369127> screen = Robolectric.buildActivity(Audio369127.class).setup();
            AudioCacheService bound = ReflectionHelpers.getField(screen.get(), "audioCacheService");
            assertEquals("audio_cache.dat", bound.currentFileName);
            await("merge", () -> !app.getFileStreamPath("Audio369127_cache.dat").exists()
                    && AudioCacheService.isMarkedNotFound(app, "Audio369127_cache.dat"));
            assertEquals(DOWNLOADED, bound.cacheMap.getStatus(A));
            assertSame(bound.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
            starts.clear();
            screen.stop().restart().start();
            await("rebind", () -> true);
            assertTrue(starts.stream().noneMatch(intent -> intent.hasExtra(X + "MERGE_AND_DELETE")));
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }
}
