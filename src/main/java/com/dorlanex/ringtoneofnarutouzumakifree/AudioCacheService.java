/*
 * Runs as an Android service that keeps the in-memory map of cached audio downloads for one named
 * cache file and coordinates four helper services: the loader, the saver, the updater and the file
 * downloader. It starts them with intents and hears their results through four local broadcast
 * receivers registered in onCreate. Requests come in as onStartCommand actions or AudioCacheApi
 * calls, and the outcomes are re-announced as AudioCache broadcasts. startDownload counts active
 * downloads and holds the service in the foreground; each finished, cancelled or failed download
 * calls finishDownload, which saves the map if it changed and leaves the foreground once the count
 * reaches zero. Maps are passed to the helpers through a static registry keyed by file name, and a
 * change is detected by comparing lastChangeTime with lastSaveTime.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi methods delegate to cacheMap, which is null after onDestroy, so each of them
 * checks it and returns a neutral value instead.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles loader results in two modes chosen by the MERGE_AND_DELETE extra: folding another
     * cache file into the current map, or finishing the load of the current file itself.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FILENAME");
                if (null != loadedFileName && loadedFileName.length() > 0) {
                    // Merge mode works on a different file than the current one; mergeCache
                    // refuses the current name, so nothing is broadcast in that case.
                    if (intent.getBooleanExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeCache(loadedFileName)) {
                            // the merge changed the cache, so it needs to be saved again
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(loadedFileName);
                        }

                    } else if (loadedFileName.equals(currentFileName)) {
                        // If the registry entry under this name is now a different map from
                        // cacheMap, setCurrentFile merges the items gathered while loading into it
                        // and adopts it; if it is the same object it is simply kept.
                        AudioCacheService.this.setCurrentFile(loadedFileName, true);
                        if (loadedFileName.equals(queuedLoadName)) {
                            queuedLoadName = "";
                        }

                        // Marks the map as changed, so hasChanged turns true and the next
                        // saveIfChanged writes the merged state.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(loadedFileName);
                        // Clearing this lets a later startLoad of the same name run, since
                        // startLoad refuses a name equal to loadingFileName; a LOADED result for a
                        // name other than currentFileName leaves it set.
                        loadingFileName = "";
                    }
                }

            } else if ("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancellation is reported only when it matches the load this service started;
                // results for other names are dropped.
                String cancelledFileName = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FILENAME");
                if (null != cancelledFileName && cancelledFileName.equals(loadingFileName)) {
                    broadcastCancelled(cancelledFileName);
                    loadingFileName = "";
                }

            } else if ("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FILENAME");
                // Merge loads that find no file are recorded but not reported as errors, because
                // the current map is unaffected.
                if (intent.getBooleanExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.MERGE_AND_DELETE", false)) {
                    // flag it in the shared preferences so it isn't looked for on disk again
                    markNotFound(AudioCacheService.this, loadedFileName);

                } else if (null != loadedFileName && loadedFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }

            } else if ("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FILENAME");
                // Errors from merge loads are dropped silently; only a failure of the tracked load
                // is broadcast and clears loadingFileName.
                if (!intent.getBooleanExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.MERGE_AND_DELETE", false)
                        && null != loadedFileName && loadedFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver results. Each outcome counts only when its file name equals savingFileName,
     * and each then clears savingFileName and starts any load waiting in queuedLoadName, so a load
     * never overlaps a save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFileName = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FILENAME");
                if (null != savedFileName && null != savingFileName
                        && savedFileName.equals(savingFileName)) {
                    // This flag is just for the lifecycle of the service
                    // not the shared prefs version that persists across all
                    // instances
                    lastSaveTime = System.currentTimeMillis();

                    // Only SAVED advances lastSaveTime, so after CANCELLED or ERROR hasChanged
                    // stays true and the next saveIfChanged tries again.
                    AudioCacheService.this.broadcastSaved(savedFileName);
                    savingFileName = "";
                    if (null != queuedLoadName && queuedLoadName.length() > 0) {
                        AudioCacheService.this.startLoad(queuedLoadName);
                        // startLoad already clears the queue when it starts that name; this also
                        // clears it when startLoad returned early because the same load was
                        // running.
                        queuedLoadName = "";
                    }
                }

            } else if ("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFileName = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FILENAME");
                if (null != cancelledFileName && null != savingFileName
                        && cancelledFileName.equals(savingFileName)) {
                    // A cancelled save is re-broadcast and then treated like a finished one for
                    // queueing.
                    AudioCacheService.this.broadcastCancelled(cancelledFileName);
                    savingFileName = "";
                    if (null != queuedLoadName && queuedLoadName.length() > 0) {
                        AudioCacheService.this.startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }

            } else if ("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String savedFileName = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FILENAME");
                if (null != savedFileName && null != savingFileName
                        && savedFileName.equals(savingFileName)) {
                    // A failed save sends the generic error and still releases the queued load.
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";
                    if (null != queuedLoadName && queuedLoadName.length() > 0) {
                        AudioCacheService.this.startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of SET_DOWNLOADED requests that sendSetDownloaded sends to the updater for
     * downloads belonging to another cache file; KEY carries the source URI and PATH the saved
     * file path.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.KEY");
                if (null == key || key.length() <= 0) {
                    return;
                }
                String newPath = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.PATH");

                // The autoplay flag and callback come back in the extras copied from the
                // downloader's intent; a PendingIntent that was cancelled meanwhile is ignored.
                if (intent.getBooleanExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.AUTOPLAY", false)) {
                    PendingIntent playCallback = intent.getParcelableExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.AUTOPLAY_INTENT");
                    if (null != playCallback) {
                        try {
                            playCallback.send();
                        } catch (PendingIntent.CanceledException ce) {
                            // just ignore
                        }
                    }
                }

                // Pending means this service added the key and expects a matching finishDownload;
                // removing it first keeps a repeated result from calling finishDownload twice.
                if (isPending(key)) {
                    removePending(key);
                    broadcastDownloaded(key, newPath);
                    finishDownload();

                } else {
                    broadcastDownloaded(key, newPath);
                }

            } else if ("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.KEY");
                // Cancelled and failed updates only balance the download count; nothing is
                // broadcast, because the downloader result was already handled.
                if (null != key && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    finishDownload();
                }

            } else if ("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.KEY");
                if (null != key && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. AUDIO_CACHE_FILENAME is the cache file that was current when
     * startDownload sent the request, so a download counts as current only if the same file is
     * still current; for another file it is still handled when its key is tracked by the current
     * map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.AUDIO_CACHE_FILENAME");
            boolean isForCurrentProfile = null != fileName && fileName.equals(AudioCacheService.this.currentFileName);

            if ("com.dorlanex.ringtoneofnarutouzumakifree.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI");
                if (null == key || key.length() <= 0) {
                    return;
                }
                // Ignores downloads that are neither for the current file nor tracked by the
                // current map, so foreign downloads never touch this map's status or counts.
                if (!isForCurrentProfile && !cacheMap.isTracked(key)) {
                    return;
                }

                String toPath = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TO_PATH");

                // update the status in the cache map
                AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);

                // Adds the key so the DOWNLOADED, CANCELLED or ERROR result for it calls
                // finishDownload; this branch does not raise activeDownloads, and finishDownload
                // clamps the count at zero.
                addPending(key);

                // let anyone else know it's being downloaded
                AudioCacheService.this.broadcastDownloading(key, toPath);
            }

            if ("com.dorlanex.ringtoneofnarutouzumakifree.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI");
                if (null == key || key.length() <= 0) {
                    return;
                }
                if (isForCurrentProfile || cacheMap.isTracked(key)) {
                    String toPath = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TO_PATH");

                    AudioCacheService.this.cacheMap.setKeep(key, true);
                    // set the status before sending the broadcast so that
                    // anyone who then looks up the item has the correct data
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                    if (intent.getBooleanExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.AUTOPLAY", false)) {
                        PendingIntent playCallback = intent.getParcelableExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.AUTOPLAY_INTENT");
                        if (null != playCallback) {
                            try {
                                playCallback.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // just ignore
                            }
                        }
                    }

                    // Computed before removePending, because after removal isPending would always
                    // be false and the count would never be balanced.
                    boolean counted = isForCurrentProfile || isPending(key);

                    removePending(key);
                    broadcastDownloaded(key, toPath);
                    if (counted) {
                        finishDownload();
                    }
                }

                // downloads for another cache file are recorded in that file by the updater
                if (!isForCurrentProfile) {
                    // Runs whether or not the block above ran, so a foreign download that the
                    // current map also tracks is recorded in both maps; sendSetDownloaded returns
                    // early when the path is empty.
                    String toPath = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TO_PATH");
                    sendSetDownloaded(fileName, key, toPath, intent);
                }
            }

            if ("com.dorlanex.ringtoneofnarutouzumakifree.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI");
                if (null == key || key.length() <= 0) {
                    return;
                }
                if (!isForCurrentProfile && !cacheMap.isTracked(key)) {
                    return;
                }

                // Missing extras default to 0, which shows an empty bar with max 0.
                long progressBytes = intent.getLongExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TOTAL_BYTES", 0);
                String baseName = "";
                String toPath = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TO_PATH");
                if (null != toPath) {
                    baseName = getBaseName(toPath);
                }

                // Reuses the shared builder, so the title and icon stay and only the text and bar
                // change; for example 2048 of 8192 bytes draws the bar a quarter full, labelled
                // with the file's base name.
                Notification notification = getNotificationBuilder()
                        .setContentText(baseName)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // Uses the same id as startForeground, so this replaces the foreground
                // notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.dorlanex.ringtoneofnarutouzumakifree.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI");
                if (null == key || key.length() <= 0) {
                    return;
                }
                if (!isForCurrentProfile && !cacheMap.isTracked(key)) {
                    return;
                }
                // The status is set before the count is balanced, so a save started by
                // finishDownload already records CANCELLED.
                AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                // if it was in the pending queue
                if (isForCurrentProfile || isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            }

            if ("com.dorlanex.ringtoneofnarutouzumakifree.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI");
                if (null == key || key.length() <= 0) {
                    return;
                }
                if (!isForCurrentProfile && !cacheMap.isTracked(key)) {
                    return;
                }
                // As for cancellation, the ERROR status is stored first so any save started by
                // finishDownload includes it.
                AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.ERROR_MESSAGE");
                // A non-empty error message is sent with the key; otherwise the generic error is
                // sent, whose FILE extra is empty.
                if (null != errorMessage && errorMessage.length() > 0) {
                    AudioCacheService.this.broadcastErrorMessage(key, errorMessage);
                } else {
                    AudioCacheService.this.broadcastError();
                }
                // if it was in the pending queue
                if (isForCurrentProfile || isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Name of the cache file whose map is held in cacheMap; empty until setCurrentFile runs, and
     * compared by the receivers to tell current results from foreign ones.
     */
    String currentFileName = "";

    /**
     * Keys whose final downloader result must call finishDownload; null when empty, since
     * removePending drops the set and addPending recreates it.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the save in progress, empty when none; startSave uses it to refuse a duplicate, and
     * only saver results with this name are honoured.
     */
    private String savingFileName;

    /**
     * Time of the latest change to the map, set by the status listener and the loader receiver;
     * compared with lastSaveTime by hasChanged.
     */
    private long lastChangeTime;

    /**
     * Set only when the saver reports SAVED; for example a change at 1000 and a save at 1200 make
     * hasChanged false until the next change, at 1500.
     */
    private long lastSaveTime;

    /**
     * Name of the load in progress, empty when none; startLoad refuses to start it twice, and
     * loader results are matched against it.
     */
    private String loadingFileName;

    /**
     * Name of a load waiting for the current save to finish; each saver outcome starts it and
     * clears it.
     */
    private String queuedLoadName = "";

    /**
     * Given to every map this service adopts, turning each removal into a DELETED broadcast or, on
     * failure, an error message naming the path.
     */
    private AudioCacheMap.CacheRemovalListener deleteCallback = new AudioCacheMap.CacheRemovalListener() {
        @Override
        public void onRemoved(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built by the field initializer before onCreate; setCurrentFile and mergeCache replace it,
     * and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Rises once for each startDownload call that gets past the pending check, and falls in
     * finishDownload; the service stays in the foreground while it is above zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set in onCreate; every broadcast method and receiver registration needs it, so they work
     * only after onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    private AudioCacheApi.StatusListener statusListener;
    /**
     * A static registry shared by every instance and read by the helper services through
     * getCacheMap; it is created lazily as a ConcurrentHashMap, which rejects null keys and
     * values, so callers check for null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers a map under a file name, or removes the entry when the map is null; empty names
     * are ignored.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (null == fileName || fileName.length() <= 0) {
            return;
        }
        if (null == cacheMaps) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (null != cacheMap) {
            cacheMaps.put(fileName, cacheMap);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /*package*/ static boolean isMarkedNotFound(Context context, String fileName) {
        // Reads the flag written by markNotFound under the key "notfound_" plus the file name,
        // defaulting to false; an empty name always gives false.
        if (fileName.length() <= 0) {
            return false;
        }
        SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (null == sharedPref) {
            return false;
        }
        return sharedPref.getBoolean("notfound_" + fileName, false);
    }

    /**
     * Saves only when something changed since the last successful save, always to currentFileName.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFileName, cacheMap);
        }
    }

    private void startSave(String fileName, AudioCacheMap cacheMap) {
        // the map is handed to the saver through the static registry
        // instead of being serialized into the intent
        if (null == fileName || fileName.length() <= 0 || null == cacheMap) {
            return;
        }
        if (fileName.equals(savingFileName)) {
            // don't try and start the same save twice
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered before the saver starts so that it can find the map by the file
        // name in the intent.
        AudioCacheService.putCacheMap(fileName, cacheMap);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FILENAME", fileName);
        // Cleared again by the saver receiver when a result with this name arrives, or reset in
        // onCreate and onDestroy.
        savingFileName = fileName;
        // ContextCompat calls startForegroundService on API 26 and above and startService below.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for an empty name, for a name with no entry, or before the registry has been
     * created.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (null != fileName && fileName.length() > 0 && null != cacheMaps) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * apply writes the preference asynchronously, but later reads in this process see the new
     * value at once.
     */
    private static void markNotFound(Context context, String fileName) {
        if (null == fileName || fileName.length() <= 0) {
            return;
        }
        SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (null == sharedPref) {
            return;
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        if (null == editor) {
            return;
        }
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * True only when the latest change is strictly newer than the latest successful save; before
     * any change both times are 0, which gives false.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Adopts the map loaded from another file as the current one after merging the current items
     * into it, then removes the other file. For example, with current "a" and merging "b": the
     * registry holds b to M; M takes a's items; the registry maps a to M; b's entry is removed,
     * its file deleted and notfound_b set. It returns false for an empty name, for the current
     * name, or when no map is registered.
     */
    private boolean mergeCache(String fileName) {
        if (null == fileName || fileName.length() <= 0 || fileName.equals(currentFileName)) {
            return false;
        }
        AudioCacheMap mergeWith = AudioCacheService.getCacheMap(fileName);
        if (null == mergeWith) {
            return false;
        }
        // Listeners are attached before adoption so that later changes on this map reach this
        // service.
        mergeWith.removalListener = deleteCallback;
        mergeWith.statusListener = this.itemStatusListener;
        // Guards against merging a map into itself when the loader returned the same object.
        if (mergeWith != this.cacheMap && null != this.cacheMap) {
            mergeWith.mergeFrom(this.cacheMap);
        }
        this.cacheMap = mergeWith;
        AudioCacheService.putCacheMap(this.currentFileName, this.cacheMap);
        // the external cache just got merged into memory cache, so do the
        // on-disk file delete.
        File toBeDeleted = getFileStreamPath(fileName);
        String toBeDeletedPath = toBeDeleted.getAbsolutePath();
        if (toBeDeleted.exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    // the result is ignored
                }
            }).execute(toBeDeletedPath);
        }
        // Flags the name so isMarkedNotFound reports it as gone, and drops its registry entry
        // since the map now lives under currentFileName.
        AudioCacheService.markNotFound(this, fileName);
        AudioCacheService.putCacheMap(fileName, null);
        return true;
    }

    /**
     * The "audio_cache" channel is created in onCreate on API 26 and above; the notification is
     * ongoing, low-key and alerts only once, so progress updates do not make a sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Dropping the set once it is empty keeps isPending's null check meaningful; unknown keys are
     * ignored.
     */
    private void removePending(String key) {
        if (null != pendingDownloads) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * With two active downloads the first call takes the count to 1 and does nothing else; the
     * second takes it to 0, saves if changed and removes the notification. The clamp keeps calls
     * with no matching increment from driving the count below zero.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Every AudioCache broadcast goes through LocalBroadcastManager, so only receivers in this
     * process registered with a matching action and CATEGORY_DEFAULT get it.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorlanex.ringtoneofnarutouzumakifree.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorlanex.ringtoneofnarutouzumakifree.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorlanex.ringtoneofnarutouzumakifree.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For example "/files/audio/song.mp3" gives "song.mp3"; a backslash is looked for only when
     * there is no forward slash, and a path with neither is returned unchanged.
     */
    private static String getBaseName(String path) {
        if (null == path) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    /**
     * Uses the same ERROR action as broadcastError, adding the message and setting FILE to the
     * key.
     */
    void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dorlanex.ringtoneofnarutouzumakifree.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.dorlanex.ringtoneofnarutouzumakifree.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.dorlanex.ringtoneofnarutouzumakifree.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dorlanex.ringtoneofnarutouzumakifree.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error carries an empty FILE and no message, so receivers cannot tell which item
     * failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dorlanex.ringtoneofnarutouzumakifree.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Backed by an ArraySet, so adding a key twice keeps one entry.
     */
    private void addPending(String key) {
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Saves unconditionally; the ONLY_IF_CHANGED check is done by onStartCommand before it calls
     * this.
     */
    void saveCache(String fileName) {
        startSave(fileName, this.cacheMap);
    }

    /**
     * Starts the loader as a normal service; its result comes back through
     * AudioCacheLoaderReceiver, which matches it against loadingFileName.
     */
    void startLoad(String fileName) {
        if (null == fileName || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(loadingFileName)) {
            // don't try and start the same loader twice
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(queuedLoadName)) {
            queuedLoadName = "";
        }
    }

    /**
     * Switches the current file. If the registry has no map for it, a fresh empty map is
     * registered and a load starts; the loader's LOADED result later calls this again with
     * mergeFromCurrent true. If a map exists it is adopted with this service's listeners. The
     * previous map is replaced, not merged, unless mergeFromCurrent is set.
     */
    void setCurrentFile(String fileName, boolean mergeFromCurrent) {
        AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(fileName);
        if (null == newCacheMap) {
            // start with an empty map and load the file from disk
            this.cacheMap = new AudioCacheMap(this.deleteCallback);
            this.cacheMap.statusListener = itemStatusListener;
            AudioCacheService.putCacheMap(fileName, this.cacheMap);
            startLoad(fileName);
        } else {
            newCacheMap.removalListener = deleteCallback;
            newCacheMap.statusListener = itemStatusListener;
            if (mergeFromCurrent && null != this.cacheMap && newCacheMap != this.cacheMap) {
                // carry the previous items over into the newly loaded one
                newCacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = newCacheMap;
        }
        // Set in both branches after the map switch, so receivers compare results against the new
        // name.
        this.currentFileName = fileName;
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The order matters: broadcastManager is needed by the receivers and broadcasts, and on API 26
     * and above the channel must exist before startForeground posts a notification on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY one with a fresh map, so the listener
        // assignment below never changes the shared instance.
        if (null == cacheMap || cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = itemStatusListener;

        if (null == downloaderReceiver) {
            IntentFilter downloaderFilter = new IntentFilter("com.dorlanex.ringtoneofnarutouzumakifree.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (null == saverReceiver) {
            IntentFilter saverFilter = new IntentFilter("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Reset with each registration so a save name left over from an earlier lifecycle
            // cannot block or match a new save.
            savingFileName = "";
        }
        if (null == loaderReceiver) {
            IntentFilter loaderFilter = new IntentFilter("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Reset for the same reason as savingFileName, so startLoad does not refuse a name
            // left over from before.
            loadingFileName = "";
        }
        if (null == updaterReceiver) {
            IntentFilter updaterFilter = new IntentFilter("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no helper result arrives while the service
        // tears down.
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is cleared, because startSave needs the map; the registry entry it
        // sets keeps the map reachable by the saver after this service is gone.
        saveIfChanged();
        // Detaching the listeners stops a map still held in the registry from calling back into
        // the destroyed service.
        if(null != cacheMap) {
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. For SAVE_CACHE and LOAD_CACHE a missing or empty FILENAME
     * falls back to currentFileName. START_NOT_STICKY means the system does not recreate the
     * service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String fileName;
        if (action.equals("com.dorlanex.ringtoneofnarutouzumakifree.AudioCache.action.START")) {
        } else if (action.equals("com.dorlanex.ringtoneofnarutouzumakifree.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FILENAME");
            if ((null == fileName || fileName.length() == 0) && null != currentFileName && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only if hasChanged; for example a change at
            // 1000 and a save at 1200 skip it.
            if (!intent.getBooleanExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.dorlanex.ringtoneofnarutouzumakifree.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FILENAME");
            if ((null == fileName || fileName.length() == 0) && null != currentFileName && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoad(fileName);
        } else if (action.equals("com.dorlanex.ringtoneofnarutouzumakifree.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.dorlanex.ringtoneofnarutouzumakifree.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoPlayIntent);

        } else if (action.equals("com.dorlanex.ringtoneofnarutouzumakifree.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI");
            deleteCached(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Returns true when the download was started, was already pending or is already cached on
     * disk; it returns false for a missing map or URI, or when there is no network. The autoplay
     * intent is passed to the downloader, and the receivers send it on completion.
     */
    @Override
    public final boolean startDownload(String fromUri, boolean force, boolean autoplay,
                                 PendingIntent autoplayIntent) {

        // Returns before counting, so a repeated request neither raises activeDownloads nor starts
        // a second download.
        if (isPending(fromUri)) {
            // it's already being downloaded
            return true;
        }

        String baseName = "";
        // create notification for the download
        Notification notification = getNotificationBuilder()
                .setContentText(baseName)
                .build();

        // bring the service into the foreground to show the notification
        activeDownloads++;
        // The count is raised and the foreground entered before validation, so every exit below
        // that does not start a download calls finishDownload to balance them.
        startForeground(R.id.audio_download_notification, notification);

        if (null == cacheMap || null == fromUri || fromUri.length() <= 0) {
            finishDownload();
            return false;
        }

        // only if it's not forcing overwrite and the file currently exists on disk
        // do not have to redownload it
        if (!force && cacheMap.hasEntry(fromUri)) {
            // Without force, an entry whose file still exists is marked READY and announced as
            // ALREADY_IN_CACHE instead of being downloaded again; an entry whose file is gone
            // falls through to a new download.
            String toPath = cacheMap.getFilePath(fromUri);
            File checkFile = new File(toPath);
            if (checkFile.exists()) {
                // update the cache map in memory
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.dorlanex.ringtoneofnarutouzumakifree.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI", fromUri);
                intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(intent);
                finishDownload();
                return true;
            }
        }

        if (NetworkChecker.isNetworkAvailable()) {
            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
            // make sure the directory exists where this is going to be saved
            File mkFolder = new File(cacheMap.getDirectory());
            mkFolder.mkdirs();
            // reserve a temporary path for the destination
            String toPath = cacheMap.getTempPath(fromUri);
            cacheMap.setPath(fromUri, toPath);
            // The path sent to the downloader is read back from the map after setPath, so it is in
            // whatever form the map stores.
            toPath = cacheMap.getFilePath(fromUri);

            // start the download service; results come back through the broadcast manager
            Intent downloadRequest = new Intent(this, FileDownloader.class);
            downloadRequest.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI", fromUri);
            downloadRequest.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TO_PATH", toPath);
            downloadRequest.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.ACCEPT_HEADER", "audio/*");
            downloadRequest.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.AUTOPLAY", autoplay);
            // Records the cache file that is current now, so the receiver can later tell whether
            // the result still belongs to the current map.
            downloadRequest.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloadRequest.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TIMESTAMP", System.currentTimeMillis());
            if (null != autoplayIntent) {
                downloadRequest.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            downloadRequest.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.OVERWRITE", false);
            // Sent as a list of response MIME types the downloader should not accept.
            ArrayList<String> unacceptableList = new ArrayList<>();
            unacceptableList.add("text/html");
            downloadRequest.putStringArrayListExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.UNACCEPTABLE_MIME_TYPES", unacceptableList);
            startService(downloadRequest);

            // The key is added only after the request is sent, so only started downloads are
            // pending.
            addPending(fromUri);

            return true;

        } else {
            // No network: the count raised above is balanced and the QUEUED status is never set.
            finishDownload();
            return false;
        }
    }

    /**
     * Returns false when there is no map, no URI or no entry; otherwise true, even when the path
     * is empty or the file is already gone. An existing file is deleted asynchronously, and the
     * keep flag and status are reset only in the callback.
     */
    @Override
    public final boolean deleteCached(final String fromUri) {
        if (null == cacheMap || null == fromUri || fromUri.length() <= 0) {
            return false;
        }
        if (!cacheMap.hasEntry(fromUri)) {
            return false;
        }

        final String toPath = cacheMap.getFilePath(fromUri);
        if (null == toPath || 0 == toPath.length()) {
            return true;
        }

        File deleteFile = new File(toPath);
        if (deleteFile.exists()) {
            // The task may finish after onDestroy has cleared cacheMap, so it updates this map.
            final AudioCacheMap map = cacheMap;
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    if (!success) {
                        AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));

                    } else {
                        map.setKeep(fromUri,false);
                        map.setStatus(fromUri,CacheItem.CacheStatus.READY);
                        AudioCacheService.this.broadcastDeleted(fromUri, toPath);
                    }
                }
            }).execute(toPath);
            return true;
        } else {
            // The file is already gone, so the entry is reset at once and no DELETED broadcast is
            // sent.
            cacheMap.setKeep(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
        }
        return true;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (null != cacheMap) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (null != cacheMap) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    @Override
    public final boolean hasEntry(String fromUri) {
        if (null != cacheMap) {
            return cacheMap.hasEntry(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isTracked(String fromUri) {
        if (null != cacheMap) {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    @Override
    public final void setKeep(String uri, boolean keep) {
        if (null != cacheMap) {
            cacheMap.setKeep(uri,keep);
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (null != cacheMap) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (null != cacheMap) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * False when the set is null or the key is null.
     */
    boolean isPending(String key) {
        return null != pendingDownloads && null != key && pendingDownloads.contains(key);
    }

    /**
     * Never forces a new download or autoplays.
     */
    @Override
    public final boolean requestDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Each item status change marks the map as changed, so the next saveIfChanged writes it, and
     * then broadcasts STATUS_CHANGE to local listeners.
     */
    private AudioCacheApi.StatusListener itemStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(fileName, status);
            if (null != statusListener) {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * The status is sent as its enum name, so receivers must turn it back with valueOf.
     */
    void broadcastStatusChange(String fileName, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.dorlanex.ringtoneofnarutouzumakifree.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.STATUS", status.name());
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the updater to record a finished download in another cache file's saved data; it
     * returns without effect if the file name, key or path is empty.
     */
    private void sendSetDownloaded(String fileName, String key, String path, Intent sourceIntent) {
        if (null == fileName || fileName.isEmpty()) {
            return;
        }
        if (null == key || key.isEmpty()) {
            return;
        }
        if (null == path || path.isEmpty()) {
            return;
        }
        Intent updateRequest = new Intent(
                "com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class);

        if (null != sourceIntent) {
            // Copies every extra from the downloader's intent, including the autoplay flag and
            // callback, so the updater's SAVED result can send the callback.
            updateRequest.putExtras(sourceIntent.getExtras());
        }

        // Set after the copy so these three values override any extras of the same name that came
        // from the source intent.
        updateRequest.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.AUDIO_CACHE_FILENAME", fileName);
        updateRequest.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.KEY", key);
        updateRequest.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.PATH", path);
        ContextCompat.startForegroundService(this, updateRequest);
    }

}
