package com.dorlanex.ringtoneofnarutouzumakifree;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track uri. Used from the main thread and from
 * background tasks, so every access is synchronized; listeners are called outside the lock.
 */
public class AudioCacheMap {

    public interface CacheRemovalListener {
        void onRemoved(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told when setPath replaces a path whose file was on disk, after that file is deleted. */
    volatile CacheRemovalListener removalListener;
    /** Told of every status change. */
    volatile AudioCacheApi.StatusListener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(CacheRemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return null != item ? item.status : CacheItem.CacheStatus.NONE;
    }

    /** True when the map has an entry for the key. */
    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /** True when the key's entry has a file path reserved or downloaded. */
    public synchronized boolean hasEntry(String key) {
        CacheItem item = items.get(key);
        return null != item && item.path.length() > 0;
    }

    /** A copy of the entry, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return null != item ? item.copy() : CacheItem.empty();
    }

    /** The entry's file path, or "" when there is none. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return null != item ? item.path : "";
    }

    /**
     * Where downloaded files are kept: "audio_cache" in the app's cache folder, which Android
     * makes java.io.tmpdir in every app process. No Context is needed, and the app can always
     * create it, unlike its folder on external storage since Android 11.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /** A new file path for a download of the key, e.g. ".../audio_cache/1700000000000_track.mp3". */
    public String getTempPath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), System.currentTimeMillis() + "_" + name).getAbsolutePath();
    }

    /** Sets the key's file path. A different earlier file still on disk is deleted. */
    public void setPath(String key, String path) {
        if (null == key || null == path) {
            return;
        }
        String oldPath;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            oldPath = item.path;
            item.path = path;
        }
        if (oldPath.length() > 0 && !oldPath.equals(path)) {
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                boolean success = oldFile.delete();
                CacheRemovalListener listener = removalListener;
                if (null != listener) {
                    listener.onRemoved(key, oldPath, success);
                }
            }
        }
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        if (null == key || null == status) {
            return;
        }
        synchronized (this) {
            CacheItem item = items.get(key);
            if (null == item && status == CacheItem.CacheStatus.NONE) {
                return;
            }
            item = getOrCreate(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (null != listener) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setKeep(String key, boolean keep) {
        if (null != key && (keep || items.containsKey(key))) {
            getOrCreate(key).cached = keep;
        }
    }

    public synchronized void setProgress(String key, int progress) {
        if (null != key && (progress != 0 || items.containsKey(key))) {
            getOrCreate(key).progress = progress;
        }
    }

    /**
     * Copies the other map's entries into this one; they are the newer ones. Where an entry of
     * the other map has no path, status or progress, this map's value is kept, so a download
     * recorded here survives a status set elsewhere for the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (null == other || other == this) {
            return;
        }
        List<CacheItem> theirs = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                theirs.add(item.copy());
            }
        }
        synchronized (this) {
            for (CacheItem merged : theirs) {
                CacheItem mine = items.get(merged.fileName);
                if (null != mine) {
                    if (merged.path.length() == 0) {
                        merged.path = mine.path;
                        merged.cached = mine.cached;
                    }
                    if (merged.status == CacheItem.CacheStatus.NONE) {
                        merged.status = mine.status;
                    }
                    if (merged.progress == 0) {
                        merged.progress = mine.progress;
                    }
                }
                items.put(merged.fileName, merged);
            }
        }
    }

    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (null == item) {
            item = new CacheItem();
            item.fileName = key;
            items.put(key, item);
        }
        return item;
    }

    /** Writes the map as JSON through a temporary file, so the old file stays whole until done. */
    void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    array.put(new JSONObject()
                            .put("key", item.fileName)
                            .put("path", item.path)
                            .put("status", item.status.name())
                            .put("cached", item.cached)
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            temp.delete();
            throw new IOException(e);
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /** Reads a map written by save; a missing file gives a FileNotFoundException. */
    static AudioCacheMap load(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int count = in.read(data, read, data.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONObject(new String(data, "UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = map.getOrCreate(entry.getString("key"));
                item.path = entry.optString("path", "");
                item.status = CacheItem.CacheStatus.valueOf(entry.optString("status", "NONE"));
                item.cached = entry.optBoolean("cached", false);
                item.progress = entry.optInt("progress", 0);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
