/*
 * Holds the cache state of each track, keyed by uri in a HashMap, and serialises it to and from a
 * binary stream. For unknown keys, the getters return the values of CacheItem.empty(). The setters
 * create an item when needed through item() and stamp its change time, which mergeFrom uses to
 * keep the newer of two entries. setStatus calls the status listener outside the lock. The EMPTY
 * instance ignores every write and every merge.
 */
package com.tallatra.onlinecollege;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: track uri -> CacheItem. The downloaded files live in a
 * directory on external storage. Methods are synchronized because the loader, saver and the
 * activity's sync task use the map from worker threads.
 */
public class AudioCacheMap {

    interface MapChangeListener {
        void onDeleted(String filename, String filepath, boolean success);
    }

    /** A placeholder map; it never takes items. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    MapChangeListener changeListener;
    /**
     * Called by setStatus only after a real change, and may be null.
     */
    CacheLoadTask.ItemStatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(MapChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /** The app's own folder on external storage, so no context is needed. */
    static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.tallatra.onlinecollege/files/audio_cache").getPath();
    }

    /** The uri's hash keeps two tracks with the same file name apart. */
    String buildPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // Two uris that both end in "a.mp3" get names of the form <hex of uri hash>_a.mp3, which
        // differ when their hashes differ. An empty last segment becomes "audio".
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing entry reads as CacheItem.empty(), so the getters never dereference a null
        // item.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.ItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    synchronized boolean isSaved(String key) {
        return getItem(key).cached;
    }

    synchronized String getPath(String key) {
        return getItem(key).filePath;
    }

    void setStatus(String key, CacheItem.ItemStatus status) {
        CacheLoadTask.ItemStatusListener listener;
        synchronized (this) {
            // item() creates the entry and stamps its time before the comparison, so even an
            // unchanged status refreshes lastUpdateTime.
            CacheItem item = item(key);
            if (item == null || item.status == status) {
                return;
            }
            item.status = status;
            // The listener is read under the lock but called after the lock is released, so the
            // callback runs without this map's monitor held.
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setSaved(String key, boolean saved) {
        CacheItem item = item(key);
        if (item != null) {
            item.cached = saved;
        }
    }

    synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        if (item != null) {
            item.filePath = path;
        }
    }

    /** The stored playback position; only a known item keeps one. */
    synchronized void setProgress(String key, int progress) {
        // Unlike the other setters, this uses items.get directly, so an unknown key is ignored
        // rather than created.
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
            item.lastUpdateTime = System.currentTimeMillis();
        }
    }

    /** Takes in the entries of other; for a key in both, the more recently changed item wins. */
    void mergeFrom(AudioCacheMap other) {
        // Copies are taken under other's lock and merged under this one. The two locks are
        // therefore never held at the same time.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            if (this == EMPTY) {
                return;
            }
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                // The <= test means a tie goes to other. If both items are stamped 1000, other's
                // copy replaces this map's item.
                if (mine == null || mine.lastUpdateTime <= e.getValue().lastUpdateTime) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /**
     * Each entry is written as key, cached flag, path, status name, progress and change time.
     * readFrom must read the fields in exactly this order.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeBoolean(item.cached);
            // writeUTF cannot take null, so a missing path is written as "" and reads back as ""
            // rather than null.
            out.writeUTF(item.filePath != null ? item.filePath : "");
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeLong(item.lastUpdateTime);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        // A map read from a stream starts with no change listener and no status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.cached = in.readBoolean();
            item.filePath = in.readUTF();
            // valueOf throws IllegalArgumentException for a status name that is not in the enum,
            // which aborts the whole read.
            item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.lastUpdateTime = in.readLong();
            map.items.put(key, item);
        }
        return map;
    }

    /** The item for key, created when missing and stamped as changed; null for EMPTY. */
    private CacheItem item(String key) {
        // EMPTY never gains items, so every setter that goes through here does nothing on it.
        if (this == EMPTY) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        item.lastUpdateTime = System.currentTimeMillis();
        return item;
    }
}
