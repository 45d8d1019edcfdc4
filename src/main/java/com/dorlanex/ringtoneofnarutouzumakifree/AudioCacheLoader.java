package com.dorlanex.ringtoneofnarutouzumakifree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by extra FILENAME from the app's files into a new AudioCacheMap and
 * registers it with AudioCacheService.putCacheMap under that name. The outcome is broadcast as
 * LOADED, FILE_NOT_FOUND, CANCELLED (the service was stopped during the load) or ERROR, with
 * the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        String fileName = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FILENAME");
        String result;
        if (null == fileName || fileName.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(fileName));
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCacheMap(fileName, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.dorlanex.ringtoneofnarutouzumakifree.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != intent.getExtras()) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
