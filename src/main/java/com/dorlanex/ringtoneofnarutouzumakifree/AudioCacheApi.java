/*
 * Declares the cache's operations, each keyed by a track uri, a listener for status changes, and a
 * download request that can carry an autoplay intent.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap calls this outside its lock, and only when a status really changes, passing
     * the entry's key, a track uri, as fileName.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheStatus status);
    }

    boolean startDownload(String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCached(String fromUri);

    CacheItem getItem(String fromUri);

    String getFilePath(String fromUri);

    boolean hasEntry(String fromUri);

    boolean isTracked(String fromUri);

    void setKeep(String uri, boolean keep);

    void setProgress(String uri, int progress);

    void setStatus(String uri, CacheItem.CacheStatus status);

    boolean requestDownload(String fromUri);
}
