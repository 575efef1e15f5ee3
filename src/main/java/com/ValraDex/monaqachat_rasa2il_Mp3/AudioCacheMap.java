/*
 * Holds one cache file's records, keyed by URL, behind accessors that ignore a null key. A key
 * with no record reads as CacheItem.empty(), and a setter creates the record. Only setState
 * notifies statusListener, and only when the state really changes. AudioCacheLoader fills items
 * directly, AudioCacheSaver iterates over it, and mergeFrom combines two maps by sharing their
 * records.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.os.Environment;

import com.ValraDex.monaqachat_rasa2il_Mp3.CacheItem.CacheState;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The cache records of one cache file: URL -> CacheItem. Read by the service on the main thread
// and by AudioCacheSaver on its worker thread, hence the concurrent map.
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String file, boolean success);
    }

    /**
     * This is one shared instance, so anything stored in it is seen by every holder of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener; // kept for the owner's use; the map itself deletes no file
    public StatusListener statusListener; // told when the state of an entry changes
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String key) {
        // ConcurrentHashMap rejects a null key with NullPointerException, so every key is checked
        // for null before it reaches items.
        return key != null && items.containsKey(key);
    }

    // the record of key, or an empty record when there is none
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    // the record of key, created when there is none
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheState state) {
        if (key == null) return;
        CacheItem item = obtain(key);
        // The record is created even when the state is unchanged, but the listener hears only real
        // changes.
        if (item.state == state) return;
        item.state = state;
        if (statusListener != null) statusListener.onStatusChanged(key, state);
    }

    public int getProgress(String key) {
        return getItem(key).progress;
    }

    public void setProgress(String key, int progress) {
        if (key != null) obtain(key).progress = progress;
    }

    public void setProgressState(String key, int progress, CacheState state) {
        // Progress is set first, so a status listener that reads getProgress sees the new value.
        setProgress(key, progress);
        setState(key, state);
    }

    // true when key has a kept file (whether it is still on disk is not checked)
    public boolean isCached(String key) {
        CacheItem item = getItem(key);
        return item.keep && item.fileName != null && item.fileName.length() > 0;
    }

    public void setKeep(String key, boolean keep) {
        if (key != null) obtain(key).keep = keep;
    }

    public String getPath(String key) {
        String path = getItem(key).fileName;
        return path != null ? path : "";
    }

    public void setPath(String key, String path) {
        if (key != null) obtain(key).fileName = path;
    }

    // where a download of key goes: the cache directory, a hash of the URL and its last segment
    public String getTempPath(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // toHexString prints a negative hash unsigned, so the name has no minus sign. A URL ending
        // in a slash gives only the hash and a dash.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "-" + name).getPath();
    }

    // the app's folder on external storage
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ValraDex.monaqachat_rasa2il_Mp3/files/audio_cache").getPath();
    }

    // copies the entries of other into this map; a kept file is not given up for an entry without one
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Other's entry wins unless this map has a kept file for the key and other has none.
            // The CacheItem object itself is shared, so later changes made through either map show
            // in both.
            if (!isCached(entry.getKey()) || other.isCached(entry.getKey()))
                items.put(entry.getKey(), entry.getValue());
        }
    }
}
