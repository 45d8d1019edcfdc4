package com.dorlanex.ringtoneofnarutouzumakifree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED records extra KEY as downloaded (kept, DOWNLOADED) at extra PATH in the
 * cache file named by extra AUDIO_CACHE_FILENAME and saves that file. The map registered under
 * the name is updated when there is one, so a later save of it keeps the entry; otherwise the
 * file itself is read (or started afresh when missing). The outcome is broadcast as SAVED,
 * CANCELLED (the service was stopped before writing) or ERROR, with all the request's extras
 * (KEY, PATH and the autoplay extras among them).
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start promptly calls startForeground.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent || !"com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.KEY");
        String path = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.PATH");
        String result;
        if (null == fileName || fileName.length() == 0 || null == key || key.length() == 0
                || null == path || path.length() == 0) {
            result = "ERROR";
        } else {
            File file = getFileStreamPath(fileName);
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (null == map) {
                    try {
                        map = AudioCacheMap.load(file);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    map.setPath(key, path);
                    map.setKeep(key, true);
                    map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                    map.save(file);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != intent.getExtras()) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
