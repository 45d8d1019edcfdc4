package com.dorlanex.ringtoneofnarutouzumakifree;

/**
 * One entry of an AudioCacheMap. fileName is the key the entry is stored under (the track's uri);
 * path is where its downloaded file is kept on disk.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True when the downloaded file is to be kept. */
    public boolean cached;
    public CacheStatus status = CacheStatus.NONE;
    public String fileName = "";
    String path = "";
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.status = status;
        item.fileName = fileName;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
