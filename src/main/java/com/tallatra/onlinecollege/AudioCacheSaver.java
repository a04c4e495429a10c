/*
 * IntentService that writes the map AudioCacheService has registered under a file name. save
 * serialises it with AudioCacheMap.writeTo into app-private storage. onHandleIntent broadcasts the
 * outcome along with the file name. The service goes to the foreground in onCreate, and
 * buildNotification is shared with AudioCacheUpdater for the same ongoing notice.
 */
package com.tallatra.onlinecollege;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService published under the given file name to that private file,
 * then broadcasts SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            map.writeTo(out);
        } finally {
            // Closing flushes the buffered stream, so the bytes reach the file here. The close
            // also runs when writeTo throws.
            out.close();
        }
    }

    /** The notification a cache service shows while it works, on AudioCacheService's "audio_cache" channel. */
    static Notification buildNotification(Context context, int titleId) {
        // setOngoing keeps the notice from being swiped away while the service works, and
        // setShowWhen(false) hides its timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(titleId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true).setShowWhen(false).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs once per service instance, before the first intent is handled.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this, R.string.audio_cache_saving));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The result starts as ERROR, so both an unregistered file name and a failed write report
        // ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.tallatra.onlinecollege.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
