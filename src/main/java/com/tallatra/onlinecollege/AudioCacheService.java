/*
 * Keeps the audio cache map for the current cache file in memory and runs the work on it through
 * separate worker services: FileDownloader for downloads, AudioCacheLoader and AudioCacheSaver for
 * reading and writing cache files, and AudioCacheUpdater for downloads that finish for another
 * cache file. Requests arrive as start commands in onStartCommand or as CacheLoadTask calls
 * through the binder. Results come back as local broadcasts to the four inner receivers, which
 * update currentMap, the pending-download set and the activeDownloads counter, then rebroadcast
 * under AudioCache actions. A download puts the service in the foreground. When the last counted
 * download ends, the map is saved if it changed and the service leaves the foreground. Maps for
 * each cache file are kept in a static registry that outlives any one instance.
 */
package com.tallatra.onlinecollege;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every CacheLoadTask method passes through to currentMap and returns a default such as false, ""
 * or an empty item while currentMap is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements
        CacheLoadTask {

    /**
     * Handles AudioCacheUpdater results, which this class requests for downloads that finished
     * under a cache file other than currentFile. For a key still counted as pending here, every
     * result removes the key and lowers activeDownloads. Only SAVED is rebroadcast as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionString = intent.getAction();
            // A missing or empty key extra makes the broadcast a no-op, so no counter changes and
            // no rebroadcast happen.
            if ("com.tallatra.onlinecollege.AudioCacheUpdater.broadcast.SAVED".equals(actionString)) {
                final String key = intent.getStringExtra("com.tallatra.onlinecollege.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String toPath = intent.getStringExtra("com.tallatra.onlinecollege.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra("com.tallatra.onlinecollege.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired before any bookkeeping. A cancelled
                    // PendingIntent is swallowed so the rest of the handling still runs.
                    if (autoPlay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.tallatra.onlinecollege.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a key this service counted lowers the counter. A key it does not know
                    // about is just rebroadcast as DOWNLOADED.
                    if (AudioCacheService.this.isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped to null when it empties. isPending and
                                // addPendingDownload both accept null, and addPendingDownload
                                // recreates the set when needed.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        // The counter is clamped at zero. For example, with activeDownloads at 1
                        // this result brings it to 0, which saves the map if it changed and calls
                        // stopForeground(true), which also removes the download notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.tallatra.onlinecollege.AudioCacheUpdater.broadcast.CANCELLED".equals(actionString)) {
                final String key = intent.getStringExtra("com.tallatra.onlinecollege.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.tallatra.onlinecollege.AudioCacheUpdater.broadcast.ERROR".equals(actionString)) {
                final String key = intent.getStringExtra("com.tallatra.onlinecollege.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Follows FileDownloader broadcasts. An event is taken up when its cache-file tag equals
     * currentFile or when currentMap already has the URI. The receiver sets the item's status on
     * currentMap and rebroadcasts DOWNLOADING and DOWNLOADED. For DOWNLOADED, CANCELLED and ERROR
     * it lowers activeDownloads when the event counts. PROGRESS refreshes the foreground
     * notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionString = intent.getAction();
            final String filename = intent.getStringExtra("com.tallatra.onlinecollege.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra makes isCurrentFile false, so such an event is handled only
            // if currentMap knows the URI.
            final boolean isCurrentFile = (filename != null && filename.equals(currentFile));
            // Update on current file only
            if ("com.tallatra.onlinecollege.FileDownloader.broadcast.DOWNLOADING".equals(actionString)) {
                final String fromUri = intent.getStringExtra("com.tallatra.onlinecollege.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only if the currently used audiocache
                    if (isCurrentFile || currentMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.tallatra.onlinecollege.extra.TO_PATH");
                        // The URI is recorded as pending so that its later terminal event lowers
                        // the counter. The set ignores duplicates, so a repeated DOWNLOADING for
                        // the same URI records it once. The counter itself is raised only in
                        // queueDownload.
                        currentMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // Update on both current file and any prior static audiocache
            if ("com.tallatra.onlinecollege.FileDownloader.broadcast.DOWNLOADED".equals(actionString)) {
                final String fromUri = intent.getStringExtra("com.tallatra.onlinecollege.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.tallatra.onlinecollege.extra.TO_PATH");
                        // The saved flag is set before the status changes to DOWNLOADED.
                        currentMap.setSaved(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                        final boolean autoPlay = intent.getBooleanExtra("com.tallatra.onlinecollege.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            final PendingIntent autoplayIntent = intent
                                    .getParcelableExtra("com.tallatra.onlinecollege.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // reduceActive must be computed before the key is removed just below,
                        // because the removal makes isPending false.
                        final boolean reduceActive = (isCurrentFile || AudioCacheService.this.isPending(fromUri));
                        // The key leaves the pending set even when this event does not lower the
                        // counter.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (reduceActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file is passed to AudioCacheUpdater
                    // with that file name, the key and the path. Its outcome returns through
                    // AudioCacheUpdaterReceiver. This also runs when currentMap holds the same
                    // URI.
                    if (!isCurrentFile) {
                        final String toPath = intent.getStringExtra("com.tallatra.onlinecollege.extra.TO_PATH");
                        // Cache file name, URI and target path must all be non-empty, otherwise
                        // nothing is forwarded.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null
                                && !toPath.isEmpty()) {
                            final Intent updateCmd = new Intent("com.tallatra.onlinecollege.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader broadcast are copied, including the
                                // autoplay flag and intent. The three puts after this then add or
                                // replace the file name, KEY and PATH.
                                updateCmd.putExtras(intent.getExtras());
                            }
                            updateCmd.putExtra("com.tallatra.onlinecollege.extra.AUDIO_CACHE_FILENAME", filename);
                            updateCmd.putExtra("com.tallatra.onlinecollege.extra.KEY", fromUri);
                            updateCmd.putExtra("com.tallatra.onlinecollege.extra.PATH", toPath);
                            // startForegroundService is used, so on newer platforms the updater
                            // must call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateCmd);
                        }
                    }
                }
            } else if ("com.tallatra.onlinecollege.FileDownloader.broadcast.PROGRESS".equals(actionString)) {
                final String fromUri = intent.getStringExtra("com.tallatra.onlinecollege.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(fromUri)) {
                        // Missing byte counts default to 0. With a total of 0 the platform shows
                        // no progress bar.
                        final long progress = intent.getLongExtra("com.tallatra.onlinecollege.extra.PROGRESS_BYTES", 0);
                        final long max = intent.getLongExtra("com.tallatra.onlinecollege.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.tallatra.onlinecollege.extra.TO_PATH");
                        // The title is the part after the last '/', or after the last '\\' if
                        // there is no '/'. For example, "/cache/a/lesson1.mp3" gives
                        // "lesson1.mp3", a path with no separator is used whole, and a null path
                        // gives empty text.
                        String fileTitle = "";
                        if (toPath != null) {
                            fileTitle = toPath;
                            int p = toPath.lastIndexOf('/');
                            if (p < 0)
                                p = toPath.lastIndexOf('\\');
                            if (p >= 0) {
                                fileTitle = toPath.substring(p + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder().setContentText(fileTitle)
                                .setProgress((int) max, (int) progress, false).build();
                        // This uses the same id that queueDownload passes to startForeground, so
                        // it replaces the foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.tallatra.onlinecollege.FileDownloader.broadcast.CANCELLED".equals(actionString)) {
                final String fromUri = intent.getStringExtra("com.tallatra.onlinecollege.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(fromUri)) {
                        // The status changes even when the event does not count. The pending set
                        // and the counter change only when it counts.
                        currentMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                        final boolean reduceActive = (isCurrentFile || AudioCacheService.this.isPending(fromUri));
                        if (reduceActive) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.tallatra.onlinecollege.FileDownloader.broadcast.ERROR".equals(actionString)) {
                final String fromUri = intent.getStringExtra("com.tallatra.onlinecollege.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                        // A non-empty message from the downloader is rebroadcast through
                        // broadcastError. Without one, a generic error with an empty FILE extra is
                        // sent.
                        final String errorMessage = intent.getStringExtra("com.tallatra.onlinecollege.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(errorMessage);
                        } else {
                            broadcastGenericError();
                        }
                        final boolean reduceActive = (isCurrentFile || AudioCacheService.this.isPending(fromUri));
                        if (reduceActive) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Accepts results only for the name in savingFile, so results for any other save are ignored.
     * Every accepted result clears savingFile, which lets a later save of the same name start, and
     * then starts the queued load if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionString = intent.getAction();
            if ("com.tallatra.onlinecollege.AudioCacheSaver.broadcast.SAVED".equals(actionString)) {
                final String filename = intent.getStringExtra("com.tallatra.onlinecollege.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime is set only on success. After a cancelled or failed save,
                    // hasChangedSinceSave stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // The load starts only after the save has ended, so a queued file is never
                        // loaded while a save is in flight.
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.tallatra.onlinecollege.AudioCacheSaver.broadcast.CANCELLED".equals(actionString)) {
                final String filename = intent.getStringExtra("com.tallatra.onlinecollege.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.tallatra.onlinecollege.AudioCacheSaver.broadcast.ERROR".equals(actionString)) {
                final String filename = intent.getStringExtra("com.tallatra.onlinecollege.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastGenericError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by MERGE_AND_DELETE. In a merge,
     * another file's registered map takes in the current entries, replaces currentMap under
     * currentFile, and its own file is deleted. A plain load switches to the loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionString = intent.getAction();
            if ("com.tallatra.onlinecollege.AudioCacheLoader.broadcast.LOADED".equals(actionString)) {
                final String filename = intent.getStringExtra("com.tallatra.onlinecollege.extra.FILENAME");
                // A merge succeeds only for a name other than currentFile that already has a map
                // in the registry. In any other case no LOADED broadcast is sent.
                if (intent.getBooleanExtra("com.tallatra.onlinecollege.extra.MERGE_AND_DELETE", false)) {
                    boolean success = false;
                    if (filename != null && filename.length() > 0) {
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap newMap = AudioCacheService.getCacheMap(filename);
                            if (newMap != null) {
                                newMap.changeListener = mapListener;
                                newMap.statusListener = itemListener;
                                // The current map's entries are merged into the loaded map, not
                                // the other way round. The merge is skipped when there is no
                                // current map or both are the same object.
                                if (newMap != currentMap && currentMap != null) {
                                    newMap.mergeFrom(currentMap);
                                }
                                currentMap = newMap;
                                // The loaded map is stored under currentFile, not under its own
                                // name. currentFile does not change, so the merged entries are
                                // saved under the current cache file.
                                AudioCacheService.putCacheMap(currentFile, currentMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File deletefile = getFileStreamPath(filename);
                                final String filepath = deletefile.getAbsolutePath();
                                if (deletefile.exists()) {
                                    // The delete runs in the background and its result is ignored.
                                    // The file is recorded as not found whether or not the delete
                                    // succeeds.
                                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    task.execute(filepath);
                                }
                                // The name is stored under "notfound_" plus the name in the
                                // "AudioCacheService" preferences, where isFileNotFound reads it.
                                // The map's old registry entry is removed just below.
                                AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                    }
                    if (success) {
                        // Stamping lastUpdateTime makes hasChangedSinceSave true, so the next
                        // saveIfChanged writes the merged map under currentFile.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A plain load is accepted for currentFile and for the file being loaded,
                    // which becomes currentFile. Loads for other names are ignored. loadingFile is
                    // cleared only after switchToFile. If no map is registered under this name,
                    // the startLoad inside switchToFile therefore sees the same loadingFile while
                    // it still names this file, and does not start a second load.
                    if (filename != null && filename.length() > 0 && (filename.equals(currentFile) || filename.equals(loadingFile))) {
                        switchToFile(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        // A plain load also counts as an update, so hasChangedSinceSave is true
                        // until the next successful save.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.tallatra.onlinecollege.AudioCacheLoader.broadcast.CANCELLED".equals(actionString)) {
                final String filename = intent.getStringExtra("com.tallatra.onlinecollege.extra.FILENAME");
                // A cancel is reported only for the file currently being loaded, which frees
                // loadingFile for a new load of any name.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.tallatra.onlinecollege.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(actionString)) {
                final String filename = intent.getStringExtra("com.tallatra.onlinecollege.extra.FILENAME");
                // In merge mode a missing file is only recorded in preferences, with no error
                // broadcast. markFileNotFound ignores a null or empty name.
                if (intent.getBooleanExtra("com.tallatra.onlinecollege.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            } else if ("com.tallatra.onlinecollege.AudioCacheLoader.broadcast.ERROR".equals(actionString)) {
                final String filename = intent.getStringExtra("com.tallatra.onlinecollege.extra.FILENAME");
                // In merge mode loader errors are ignored. In plain mode they are reported only
                // for the file being loaded.
                if (!intent.getBooleanExtra("com.tallatra.onlinecollege.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * A static registry of maps keyed by cache file name, created on the first putCacheMap and
     * shared by every service instance. It is a ConcurrentHashMap, which rejects null keys and
     * values, so putCacheMap filters both.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private CacheLoadTask.ItemStatusListener callback;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or "" when there is none. startSave refuses only a second save
     * of this same name.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or "" when there is none. A repeated startLoad for this name is
     * ignored.
     */
    private String loadingFile;
    /**
     * Wall-clock milliseconds of the last successful save, compared with lastUpdateTime to detect
     * changes.
     */
    private long lastSaveTime;
    /**
     * Wall-clock milliseconds of the last status change, load or merge.
     */
    private long lastUpdateTime;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose terminal download event should lower activeDownloads. The field is kept null
     * rather than empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once for each download started by queueDownload and lowered by terminal events, with
     * a floor of 0. Reaching 0 saves the map if it changed and leaves the foreground.
     */
    private int activeDownloads;
    LocalBroadcastManager localBroadcastManager;
    /**
     * The cache file name that currentMap belongs to. While it is "", save and load commands with
     * no file name do nothing.
     */
    String currentFile = "";
    /**
     * A file to load after the current save ends. It is cleared once a load for it starts.
     */
    private String queuedFile = "";

    private NotificationManager notificationManager;

    /**
     * Turns a delete reported by the map into a DELETED broadcast, or into an item error carrying
     * the localized message with the path.
     */
    private AudioCacheMap.MapChangeListener mapListener = new AudioCacheMap.MapChangeListener() {
        @Override
        public void onDeleted(String filename, String filepath, boolean success) {
            if (success) {
                broadcastDeleted(filename, filepath);
            } else {
                broadcastItemError(filename, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };

    /**
     * Created together with the instance. onCreate keeps this map and attaches itemListener to it.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    /**
     * Every status change stamps lastUpdateTime, which is what lets saveIfChanged save. The change
     * is then broadcast and passed to callback when one is set.
     */
    private CacheLoadTask.ItemStatusListener itemListener = new CacheLoadTask.ItemStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemStatus status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (callback != null) {
                callback.onStatusChanged(key, status);
            }
        }
    };

    /**
     * A null or empty key is ignored. A null map removes the entry, because the ConcurrentHashMap
     * cannot hold null values.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(key, map);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, for an unknown key, and before any map has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * The filename must be non-null, because length() is called on it. An empty name returns false
     * without reading the preferences.
     */
    static boolean isFileNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * apply() writes the flag asynchronously. The flag is only ever set to true in this class.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private boolean hasChangedSinceSave() {
        // The comparison is strict, so equal stamps count as unchanged. For example, an update at
        // 1000 and a save at 1000 give false, while an update at 1001 gives true.
        return (lastUpdateTime > lastSaveTime);
    }

    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            // Saves currentMap under currentFile. startSave does nothing when currentFile is empty
            // or the map is null.
            startSave(currentFile, currentMap);
        }
    }

    /**
     * The map is registered under the file name before AudioCacheSaver starts, and the intent
     * carries only that name. savingFile is set before the start, so a second call for the same
     * name is skipped until the saver's result arrives.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFile)) {
                    final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    AudioCacheService.putCacheMap(filename, map);
                    intent.putExtra("com.tallatra.onlinecollege.extra.FILENAME", filename);
                    savingFile = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Built once and then reused. Its channel id "audio_cache" matches the channel created in
     * onCreate, and it stays ongoing and alerts only once while its text and progress are updated.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Adding a key that is already present changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // Not thread safe
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or the shared EMPTY map is replaced by a fresh one, so the listener below is
        // never attached to the shared map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.statusListener = itemListener;

        // Each receiver is registered once, guarded by its null field. onDestroy unregisters each
        // one and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallatra.onlinecollege.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.tallatra.onlinecollege.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.tallatra.onlinecollege.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.tallatra.onlinecollege.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.tallatra.onlinecollege.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallatra.onlinecollege.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.tallatra.onlinecollege.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.tallatra.onlinecollege.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The save guard starts out clear at registration.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallatra.onlinecollege.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.tallatra.onlinecollege.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.tallatra.onlinecollege.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.tallatra.onlinecollege.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The load guard starts out clear at registration.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallatra.onlinecollege.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.tallatra.onlinecollege.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.tallatra.onlinecollege.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers go first, so results that arrive during shutdown no longer touch this
        // instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFile was just cleared, so this final save is not skipped. Its result is not
        // received here because the saver receiver is already unregistered.
        saveIfChanged();

        // The map stays in the static registry after the service ends, so its listeners are
        // detached to stop it calling back into this instance.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.changeListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Every start intent must carry an action, because the next line calls equals on it.
        final String actionString = intent.getAction();

        // START only brings the service up and does nothing else.
        if (actionString.equals("com.tallatra.onlinecollege.AudioCache.action.START")) {
        } else if ("com.tallatra.onlinecollege.AudioCache.action.SAVE_CACHE".equals(actionString)) {
            String filename = intent.getStringExtra("com.tallatra.onlinecollege.extra.FILENAME");
            // A missing or empty name falls back to currentFile. If both are empty, startSave
            // ignores the request.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.tallatra.onlinecollege.extra.ONLY_IF_CHANGED",
                    false);
            // Without ONLY_IF_CHANGED the save always runs. Whatever name is given, saveCache
            // writes currentMap under that name.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if ("com.tallatra.onlinecollege.AudioCache.action.LOAD_CACHE".equals(actionString)) {
            String filename = intent.getStringExtra("com.tallatra.onlinecollege.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // The result arrives through AudioCacheLoaderReceiver, which switches to the file.
            startLoad(filename);
        } else if ("com.tallatra.onlinecollege.AudioCache.action.SET_ITEM".equals(actionString)) {

        } else if ("com.tallatra.onlinecollege.AudioCache.action.DOWNLOAD".equals(actionString)) {
            // The boolean result of queueDownload is discarded here.
            queueDownload(intent.getStringExtra("com.tallatra.onlinecollege.extra.FROM_URI"),
                    intent.getBooleanExtra("com.tallatra.onlinecollege.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.tallatra.onlinecollege.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.tallatra.onlinecollege.extra.AUTOPLAY_INTENT"));

        } else if ("com.tallatra.onlinecollege.AudioCache.action.DELETE".equals(actionString)) {
            final String key = intent.getStringExtra("com.tallatra.onlinecollege.extra.FROM_URI");
            // A null or empty key makes deleteCached return false without doing anything.
            deleteCached(key);
        }
        // With START_NOT_STICKY the platform does not recreate the service after killing it unless
        // new start commands are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind for later binds instead of onBind.
        return true;
    }

    /**
     * Like every broadcast here, this uses LocalBroadcastManager, so it reaches only receivers in
     * this process. The FILE extra is left empty.
     */
    void broadcastGenericError() {
        final Intent intent = new Intent();
        intent.setAction("com.tallatra.onlinecollege.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallatra.onlinecollege.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The message travels in the FILE extra, not in ERROR_MESSAGE.
     */
    void broadcastError(String message) {
        final Intent intent = new Intent();
        intent.setAction("com.tallatra.onlinecollege.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallatra.onlinecollege.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the item key in FILE and the message in ERROR_MESSAGE.
     */
    void broadcastItemError(String filename, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.tallatra.onlinecollege.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallatra.onlinecollege.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.tallatra.onlinecollege.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.tallatra.onlinecollege.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallatra.onlinecollege.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.tallatra.onlinecollege.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallatra.onlinecollege.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.tallatra.onlinecollege.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallatra.onlinecollege.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.tallatra.onlinecollege.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallatra.onlinecollege.extra.FROM_URI", fromUri);
        intent.putExtra("com.tallatra.onlinecollege.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by queueDownload when the file already exists and no download is needed.
     */
    void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.tallatra.onlinecollege.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallatra.onlinecollege.extra.FROM_URI", fromUri);
        intent.putExtra("com.tallatra.onlinecollege.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.tallatra.onlinecollege.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallatra.onlinecollege.extra.FROM_URI", key);
        intent.putExtra("com.tallatra.onlinecollege.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastStatusChange(String key, CacheItem.ItemStatus status) {
        final Intent intent = new Intent();
        intent.setAction("com.tallatra.onlinecollege.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name, so receivers can turn it back with
        // valueOf.
        intent.putExtra("com.tallatra.onlinecollege.extra.STATUS", status.name());
        intent.putExtra("com.tallatra.onlinecollege.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.tallatra.onlinecollege.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallatra.onlinecollege.extra.FROM_URI", fromUri);
        intent.putExtra("com.tallatra.onlinecollege.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With merge, the in-memory entries of the previous map are merged into the registered one.
     * With no registered map, a fresh map is registered and a load is started for it.
     */
    void switchToFile(String filename, boolean merge) {
        // The lookup comes before the old map's listeners are removed.
        AudioCacheMap newMap = AudioCacheService.getCacheMap(filename);
        // The map left behind stays registered, so it must no longer call into this service.
        if (currentMap != null) {
            currentMap.changeListener = null;
            currentMap.statusListener = null;
        }
        // The fresh empty map is registered before the load starts, so a later lookup for this
        // name finds it instead of creating another.
        if (newMap == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = itemListener;
            AudioCacheService.putCacheMap(filename, currentMap);
            startLoad(filename);
        } else {
            newMap.changeListener = mapListener;
            newMap.statusListener = itemListener;
            if (merge) {
                if (currentMap != null && newMap != currentMap) {
                    newMap.mergeFrom(currentMap);
                }
            }
            currentMap = newMap;
        }
        // currentFile is set in both branches and after startLoad, so that load's LOADED broadcast
        // passes the currentFile check in the loader receiver.
        currentFile = filename;
    }

    /**
     * Allows one load for each name. loadingFile is set before startService, so a repeat request
     * for the same name is dropped. A different name replaces loadingFile, and the earlier load's
     * results then pass only if that file is currentFile.
     */
    void startLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.tallatra.onlinecollege.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Always writes currentMap, whatever file name is given.
     */
    void saveCache(String filename) {
        startSave(filename, currentMap);
    }

    @Override
    public boolean queueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first so that a second request for a URI still in flight neither downloads again
        // nor raises the counter.
        if (isPending(uri))
            return true;

        if (currentMap != null && uri != null && uri.length() > 0) {
            // A download is needed when overwrite is asked for, when the item is not marked saved,
            // or when it is marked saved but no file exists at its recorded path.
            if (overwrite || !currentMap.isSaved(uri) || !(new File(currentMap.getPath(uri))).exists()) {
                if (AutoCacheSettings.isEnabled()) {
                    // Only a download that starts counts, so that its end leaves the foreground.
                    final Notification notification = getNotificationBuilder().setContentText("").build();
                    activeDownloads++;
                    // Uses the same notification id as the progress updates.
                    startForeground(R.id.audio_download_notification, notification);
                    currentMap.setStatus(uri, CacheItem.ItemStatus.QUEUED);
                    // Make sure the cache tree directories exist
                    File directory = new File(currentMap.getDirectory());
                    directory.mkdirs();
                    // Set the pending download
                    final String cachePath = currentMap.buildPath(uri);
                    // The built path is stored in the map first and then read back for the
                    // downloader intent, so both agree.
                    currentMap.setPath(uri, cachePath);
                    final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.tallatra.onlinecollege.extra.FROM_URI", uri);
                    intent.putExtra("com.tallatra.onlinecollege.extra.TO_PATH", currentMap.getPath(uri));
                    intent.putExtra("com.tallatra.onlinecollege.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.tallatra.onlinecollege.extra.AUTOPLAY", autoplay);
                    // This tag is what the receiver compares with currentFile. If currentFile
                    // changes before the download ends, the result goes to AudioCacheUpdater.
                    intent.putExtra("com.tallatra.onlinecollege.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.tallatra.onlinecollege.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.tallatra.onlinecollege.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.tallatra.onlinecollege.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.tallatra.onlinecollege.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(intent);
                    // Recording the URI as pending lets its terminal event lower activeDownloads.
                    addPendingDownload(uri);
                    return true;
                }
            } else {
                // The file is already on disk, so the item is marked READY and reported as already
                // cached, with no counter change and no foreground.
                currentMap.setStatus(uri, CacheItem.ItemStatus.READY);
                broadcastAlreadyInCache(uri, currentMap.getPath(uri));
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isItemSaved(String key) {
        if (currentMap != null) {
            return currentMap.isSaved(key);
        }
        return false;
    }

    @Override
    public String getCachedPath(String key) {
        if (currentMap != null) {
            return currentMap.getPath(key);
        }
        return "";
    }

    /**
     * A relative path is resolved against the cache directory; an absolute one is kept.
     */
    String getCachedFilePath(String path) {
        // For example, "lesson.mp3" becomes the cache directory plus "/lesson.mp3", while
        // "/sdcard/x.mp3" is returned unchanged.
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(AudioCacheMap.getDirectory(), path);
        }
        return file.getPath();
    }

    @Override
    public boolean startDownload(String key) {
        // Asks for no overwrite and no autoplay, so a file already cached is reported rather than
        // downloaded again.
        return queueDownload(key, false, false, null);
    }

    @Override
    public boolean deleteCached(final String key) {
        if (currentMap != null && key != null && key.length() > 0) {
            if (AutoCacheSettings.isEnabled()) {
                if (currentMap.isSaved(key)) {
                    final String path = currentMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The callback updates the map the file was deleted from, even after a
                            // switch or the service's end.
                            final AudioCacheMap map = currentMap;
                            final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        map.setSaved(key, false);
                                        map.setStatus(key, CacheItem.ItemStatus.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastItemError(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            // The result of the delete arrives later through the callback. The
                            // true returned here means only that the delete has started.
                            task.execute(path);
                            return true;
                        } else {
                            // The file is already gone, so the item is marked unsaved and READY
                            // right away, with no DELETED broadcast.
                            currentMap.setSaved(key, false);
                            currentMap.setStatus(key, CacheItem.ItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasItem(String key) {
        if (currentMap != null) {
            return currentMap.hasItem(key);
        }
        return false;
    }

    final boolean isPending(String key) {
        // A null key or a null set gives false.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    @Override
    public CacheItem getCacheItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        // Returns an empty item rather than null once the map is gone.
        return CacheItem.empty();
    }

    @Override
    public void setItemProgress(String key, int progress) {
        if (currentMap != null) {
            // Does nothing when there is no map.
            currentMap.setProgress(key, progress);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (currentMap != null) {
            // Does nothing when there is no map.
            currentMap.setStatus(key, status);
        }
    }

    @Override
    public void setItemFlag(String key, boolean saved) {
        if (currentMap != null) {
            // Does nothing when there is no map.
            currentMap.setSaved(key, saved);
        }
    }
}
