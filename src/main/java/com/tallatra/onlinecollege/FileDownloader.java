/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage as a
 * local broadcast: downloading, progress, downloaded, error or cancelled. Each broadcast copies
 * the request's extras and then sets EXTRA_FROM_URI. onStartCommand runs on the main thread and
 * handles a cancel at once by setting the volatile cancelled flags on the service and on the
 * current DownloadListener. The worker thread reads those flags while the transfer runs.
 * onHandleIntent reads the request extras, calls downloadFile, and then picks a cancelled or
 * downloaded broadcast; downloadFile holds a Wi-Fi lock during the transfer and sends the error
 * broadcast itself.
 */
package com.tallatra.onlinecollege;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A service that downloads the specified file in the background and sends a broadcast notification
 * when finished.
 */
public class FileDownloader extends IntentService {

    /**
     * Action of a start intent that cancels a running download; onStartCommand acts on it and
     * onHandleIntent skips it.
     */
    public static final String ACTION_CANCEL_DOWNLOAD = "com.tallatra.onlinecollege.FileDownloader.action.CANCEL";

    /**
     * Actions of the stage broadcasts; every one carries the extras of the triggering intent plus
     * EXTRA_FROM_URI.
     */
    public static final String BROADCAST_DOWNLOADING = "com.tallatra.onlinecollege.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.tallatra.onlinecollege.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.tallatra.onlinecollege.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.tallatra.onlinecollege.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.tallatra.onlinecollege.FileDownloader.broadcast.CANCELLED";

    /**
     * Keys read from request intents; the same keys are written back into the broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.tallatra.onlinecollege.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.tallatra.onlinecollege.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.tallatra.onlinecollege.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.tallatra.onlinecollege.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.tallatra.onlinecollege.extra.TOTAL_BYTES";
    public static final String EXTRA_ACCEPT_HEADER = "com.tallatra.onlinecollege.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.tallatra.onlinecollege.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.tallatra.onlinecollege.extra.OVERWRITE";
    /**
     * Zero means unset; a cancel is ignored only when both its timestamp and the running
     * download's are nonzero and the cancel's is older.
     */
    public static final String EXTRA_TIMESTAMP = "com.tallatra.onlinecollege.extra.TIMESTAMP";
    /**
     * Assigned in onCreate, so every broadcast depends on onCreate having run first.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the download in progress; onStartCommand compares incoming cancel
     * requests against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced for each download, so setting its flag stops only the transfer in progress.
     */
    volatile DownloadListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a running transfer see the stop at its next progress report.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand and is no download request.
        if (ACTION_CANCEL_DOWNLOAD.equals(intent.getAction()))
            return;
        // A cancel of an earlier download does not carry over to this one.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing target file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancel is checked before the result, so an interrupted download reports cancelled
            // even if downloadFile returned a file.
            if (cancelled) {
                sendCancelledBroadcast(fromUri, intent);
            } else if (file != null) {
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(BROADCAST_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    downloadedIntent.putExtras(intent.getExtras());
                downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadedIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL_DOWNLOAD)) {
                    String intentFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long intentTimestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
                    boolean cancel = true;
                    // Example: the running download has timestamp 200; a cancel stamped 150 is
                    // ignored, while one stamped 0 or 250 goes on to the URI check.
                    if (intentTimestamp != 0 && timestamp != 0 && intentTimestamp < timestamp) {
                        cancel = false;
                    }
                    // A null URI cancels whatever is running. An empty URI never matches. Any
                    // other URI must equal the current fromUri.
                    if (intentFromUri == null ||
                            (intentFromUri.length() > 0 && intentFromUri.equals(fromUri) && cancel)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // This broadcast goes out immediately; the worker thread sends another one
                        // once downloadFile returns with the flag set.
                        sendCancelledBroadcast(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Cancel intents are passed on too, so IntentService queues them like any other;
        // onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Downloads a file.
     *
     * @param fromUri              The URI of the file to download
     * @param toPath               The local file to store the download in
     * @param acceptHeader         Optional value for the Accept HTTP header (may be null)
     * @param unacceptableMimeTypes List of mime types that should cause failure
     * @param overwrite            Whether the download should overwrite the file if it already exists.
     * @param originalIntent       The original intent in case we want to use any extras
     * @return The local file if download was successful, null otherwise
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;
        File file = new File(toPath);
        // For a directory target the name is guessed from the URI; for example, a URI ending in
        // /notes.pdf is stored as notes.pdf inside toPath.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, fileName);
        }
        // With overwrite off, an existing file counts as done, and no transfer or downloading
        // broadcast happens.
        if (!overwrite && file.exists())
            return file;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it
                // however often acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toPathAbsolute = file.getAbsolutePath();
            // Send broadcast to indicate start
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                intent.putExtras(originalIntent.getExtras());
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPathAbsolute);
            broadcastManager.sendBroadcast(intent);
            // A fresh listener holds a copy of the request intent, so progress broadcasts carry
            // its extras.
            progressListener = new DownloadListener(fromUri, new Intent(originalIntent));
            HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // The isHeld check skips the release when acquire threw.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return file;
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the progress and downloaded paths, this one also guards against a request intent
        // without extras.
        if (originalIntent != null && originalIntent.getExtras() != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Implementation of HttpDownloader.ProgressListener for downloading a file
     */
    private final class DownloadListener implements HttpDownloader.ProgressListener {
        /**
         * Set from the main thread by onStartCommand and onDestroy while the worker thread reads
         * it in onProgress.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays zero until setTotalBytes is called, so early chunk sizes use the floor.
         */
        private long totalBytes;

        DownloadListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public int getChunkSize() {
            // The chunk is 5% of the total, but at least 2097152 bytes. Example: a total of
            // 100,000,000 gives 5,000,000, while 10,000,000 gives 500,000 and so falls back to
            // 2,097,152.
            return Math.max((int) (totalBytes * .05), 2097152);
        }

        @Override
        public boolean onProgress(long transferred) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, transferred);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }
}
