/*
 * IntentService for the single SET_DOWNLOADED action. It prefers the map already registered with
 * AudioCacheService. Otherwise it loads the map from storage, or starts a new one when the file is
 * absent. After updating the key, it writes the whole map back through AudioCacheSaver.save, so
 * the registered map and the file agree.
 */
package com.tallatra.onlinecollege;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished under a cache file other than AudioCacheService's current one:
 * marks KEY saved at PATH in that file's map (the registered one, else the file read anew) and
 * writes the file. Broadcasts SAVED (with the start intent's extras) or ERROR. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.tallatra.onlinecollege.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.tallatra.onlinecollege.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.tallatra.onlinecollege.extra.KEY";
    static final String EXTRA_PATH = "com.tallatra.onlinecollege.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.buildNotification(this, R.string.audio_cache_updating));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped and sends no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, and the save below then creates the
                    // file.
                    map = new AudioCacheMap(null);
                }
            }
            // Path and saved flag are set before the status, so a status listener on a registered
            // map already sees both when setStatus notifies it.
            map.setPath(key, path);
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            // writeTo is synchronized on the map, so other threads cannot change a registered map
            // while it is written.
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.tallatra.onlinecollege.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied onto either result, so receivers get the file name, key
        // and path back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
