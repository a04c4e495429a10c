/*
 * IntentService that loads a cache file on its worker thread. load opens the private file and
 * decodes it with AudioCacheMap.readFrom. onHandleIntent registers the map with AudioCacheService
 * under that file name. It then reports the outcome in a local broadcast whose action ends in the
 * result word. The MERGE_AND_DELETE flag is only copied from the request to the broadcast, for the
 * receiver to act on.
 */
package com.tallatra.onlinecollege;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (private app storage, written by AudioCacheSaver), publishes its map with
 * AudioCacheService.putCacheMap and then broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.tallatra.onlinecollege.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.tallatra.onlinecollege.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException when the file is absent. onHandleIntent
        // reports that case apart from other read errors.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The map is registered only when the whole read succeeds, so a failed read leaves the
            // registered maps unchanged.
            AudioCacheService.putCacheMap(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it is caught first to get its
            // own result.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Receivers match on the full action, for example the prefix followed by "LOADED".
        Intent broadcast = new Intent("com.tallatra.onlinecollege.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
