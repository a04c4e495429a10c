/*
 * Holds the per-track cache record; empty gives a fresh record and copy gives a detached one whose
 * fields can change without touching the original.
 */
package com.tallatra.onlinecollege;

/**
 * One entry of an AudioCacheMap: whether the file of a track is saved, where it lives, its status
 * and the stored playback position.
 */
public class CacheItem {

    public enum ItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    boolean cached;
    String filePath = "";
    ItemStatus status = ItemStatus.NONE;
    int progress;
    /** Time of the last change, in System.currentTimeMillis; the newer item wins a merge. */
    long lastUpdateTime;

    /**
     * A new item is not cached, has status NONE, progress 0 and lastUpdateTime 0, so any item
     * changed later wins a merge against it.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is a primitive, an enum or a String, so this field-by-field copy shares no
     * mutable state with the original.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.filePath = filePath;
        item.status = status;
        item.progress = progress;
        item.lastUpdateTime = lastUpdateTime;
        return item;
    }
}
