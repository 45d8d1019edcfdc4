/*
 * Exercises AudioCacheMap directly, with a removal callback and a status listener that both write
 * into one shared event list, plus one AudioCacheService case in which the test sends the
 * downloader's result broadcasts itself. The static import brings the constants A and P and the
 * seed helper from AudioCacheTest. Event checks compare the whole list as one string, so any extra
 * or missing callback fails the test.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import static com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheTest.*;
import static com.dorlanex.ringtoneofnarutouzumakifree.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.*;

/** The rules under the cache jobs: the map's statuses, merge and removals, the download count. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * The removal callback records key, path and success flag, showing which file was dropped and
     * whether deleting it worked.
     */
    private final AudioCacheMap map = new AudioCacheMap((key, path, success) -> events.add("removed " + key + " " + path + " " + success));

    @Test
    public void statusChangesReachListenerOnce() {
        map.statusListener = (key, status) -> events.add(key + " " + status);
        // NONE on an unknown key leaves it untracked and reaches no listener; the repeated QUEUED
        // for b changes nothing, so one event is recorded in all.
        map.setStatus("a", NONE);
        map.setStatus("b", QUEUED);
        map.setStatus("b", QUEUED);
        assertFalse(map.isTracked("a"));
        assertEquals("[b QUEUED]", events.toString());
    }

    @Test
    public void mergeKeepsDownloadRecordedHere() {
        // Here A is downloaded with a file path; the newer map knows A only as PLAYING, with no
        // path.
        seed(map, "/x/a.mp3");
        AudioCacheMap newer = new AudioCacheMap(null);
        newer.setStatus(A, PLAYING);
        newer.setStatus("b", QUEUED);
        // After the merge A takes the newer status but keeps this map's cached flag and file path,
        // and b comes in as QUEUED.
        map.mergeFrom(newer);
        assertEquals(PLAYING, map.getStatus(A));
        assertTrue(map.getItem(A).cached);
        assertEquals("/x/a.mp3", map.getFilePath(A));
        assertEquals(QUEUED, map.getStatus("b"));
    }

    @Test
    public void newPathDeletesReplacedFile() throws Exception {
        // A real temp file, so its removal can be seen on disk.
        File old = File.createTempFile("track", ".mp3");
        map.setPath("a", old.getPath());
        // Replacing the path deletes the earlier file and reports it to the removal callback with
        // success true.
        map.setPath("a", "/x/new.mp3");
        assertFalse(old.exists());
        assertEquals("[removed a " + old.getPath() + " true]", events.toString());
    }

    /** The service stays in the foreground until its last download ends. */
    @Test
    public void foregroundEndsWithLastPendingDownload() {
        // AppHost creates this instance and keeps it; no intent has started it.
        AudioCacheService service = AppHost.service(AudioCacheService.class);
        for (String uri : new String[]{A, "http://host/b.mp3", A}) { // the second A is pending: no new request
            assertTrue(service.requestDownload(uri));
        }
        List<Intent> requests = shadowOf(app).getAllStartedServices(); // left unrun: the test plays the downloader's part
        assertEquals(2, requests.size());
        String[] outcomes = {"DOWNLOADED", "ERROR"};
        for (int i = 0; i < 2; i++) {
            // The service stays in the foreground while either download is still pending,
            // including just before the last one ends.
            assertFalse(shadowOf(service).isForegroundStopped());
            // Copying the request's extras into the broadcast lets the service match the outcome
            // to its URI: the first pass marks A downloaded, the second marks b failed.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast." + outcomes[i])
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtras(requests.get(i)));
            // Local broadcasts are dispatched through the main looper, so it is idled before the
            // next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(DOWNLOADED, service.cacheMap.getStatus(A));
        assertEquals(ERROR, service.cacheMap.getStatus("http://host/b.mp3"));
    }
}
