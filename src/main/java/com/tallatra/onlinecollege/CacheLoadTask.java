/*
 * Declares the audio cache's operations, all keyed by a string: queueing a download by URI with
 * overwrite and autoplay options, starting or deleting an item, and reading or setting an item's
 * saved flag, path, progress and status.
 */
package com.tallatra.onlinecollege;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients; AudioCacheService implements it.
 */
public interface CacheLoadTask {

    /**
     * Receives an item key together with the status that item moved to.
     */
    interface ItemStatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }

    boolean queueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean isItemSaved(String key);

    String getCachedPath(String key);

    boolean startDownload(String key);

    boolean deleteCached(String key);

    boolean hasItem(String key);

    CacheItem getCacheItem(String key);

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.ItemStatus status);

    void setItemFlag(String key, boolean saved);
}
