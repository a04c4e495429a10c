/*
 * Robolectric tests that run the cache and download services against a local HttpServer. Each test
 * launches the Audio535506 screen through Host or skips it, feeds the screen a playlist, and
 * drives cache actions through context menu items or service intents. It then checks the
 * AudioCacheService map, the files on disk and the broadcasts recorded from LocalBroadcastManager.
 * setUp clears the static cache map and installs Host first, and tearDown frees any blocked server
 * thread before it stops the server.
 */
package com.tallatra.onlinecollege;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The audio cache through the player screen, and FileDownloader with HttpDownloader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Name of the shared cache file; OLD_CACHE is the per-activity file that gets merged into it.
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String OLD_CACHE = "Audio535506_cache.dat";
    /**
     * A downloader broadcast action is this prefix plus a suffix such as CANCELLED or PROGRESS.
     */
    private static final String DOWNLOADER_BROADCAST = "com.tallatra.onlinecollege.FileDownloader.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 3000 bytes whose pattern, filled in setUp, makes a truncated or shifted copy fail the byte
     * comparison.
     */
    private final byte[] audio = new byte[3000];
    /**
     * Counted down once the slow response has flushed its first half, so a test knows the download
     * is mid-transfer.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds back the slow response's second half until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the server's pool threads write it and the test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    private Host host;

    @Before
    public void setUp() throws IOException {
        // Cache maps are static, so none may carry over from another test.
        AudioCacheService.putCacheMap(CACHE, null);
        host = Host.install();
        for (int i = 0; i < audio.length; i++) {
            // The values wrap every 256 bytes; for example, index 300 holds 44.
            audio[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, and base is built from the port that was
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.wav", ex -> send(ex, "audio/wav", audio, false));
        // 5 << 20 is 5,242,880 zero bytes, which is large enough for several progress reports.
        server.createContext("/big.wav", ex -> send(ex, "audio/wav", new byte[5 << 20], false));
        server.createContext("/slow.wav", ex -> send(ex, "audio/wav", audio, true));
        server.createContext("/page", ex -> send(ex, "text/html; charset=utf-8", "<html></html>".getBytes(), false));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releases a handler that is still waiting in send, so no pool thread stays parked for up
        // to five seconds after the test.
        release.countDown();
        server.stop(0);
    }

    /** Sends half the body; a slow response then waits for the test before sending the rest. */
    private void send(HttpExchange ex, String type, byte[] body, boolean slow) throws IOException {
        accept = ex.getRequestHeaders().getFirst("Accept");
        ex.getResponseHeaders().set("Content-Type", type);
        // A fixed length of body.length sends a Content-Length, so the client knows the total size
        // up front.
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        // For the 3000-byte body this writes bytes 0 to 1499, and the second write sends the other
        // 1500.
        out.write(body, 0, body.length / 2);
        if (slow) {
            // Flushing pushes the first half to the client before the test is told that the
            // request arrived.
            out.flush();
            requested.countDown();
            try {
                // If the wait times out, the result is ignored and the rest is sent anyway.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        out.write(body, body.length / 2, body.length - body.length / 2);
        ex.close();
    }

    /** Hands the activity a playlist of downloadable tracks through the manager's LOADED path. */
    private void givePlaylist(Audio535506 activity, String... uris) {
        // Every track is typed file and uses the same Track i text for both text arguments.
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.path = "Audio535506/playlist_976362_781143_535506";
        builder.ownerClassName = Audio535506.class.getName();
        String[] texts = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            texts[i] = "Track " + i;
            types[i] = "file";
        }
        builder.addTracks(uris, texts, texts, types);
        // The playlist is set first and only then announced, because the broadcast is the LOADED
        // signal the activity reacts to.
        Audio535506_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.tallatra.onlinecollege.Audio535506.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.settle();
    }

    private static RoboMenuItem contextItem(int group, int index) {
        // The item id is the track index and the group id picks the command; in these tests 11 is
        // download and play, 12 download, 13 cancel and 19 delete.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    private List<Intent> record(String... actions) {
        // Synchronized because statuses iterates the list while receivers may still add to it.
        final List<Intent> got = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    @Test
    public void downloadSavesTheFileAndTheMapThenDeleteRemovesIt() throws Exception {
        Audio535506 activity = host.launch().get();
        String uri = base + "/a.wav";
        givePlaylist(activity, uri);
        AudioCacheService cache = host.service(AudioCacheService.class);

        // Group 12 on track 0 starts the download, and true means the activity handled the item.
        assertTrue(activity.onContextItemSelected(contextItem(12, 0)));
        host.await(() -> cache.currentMap.isSaved(uri));
        File file = new File(cache.currentMap.getPath(uri));
        assertEquals(new File(AudioCacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.currentMap.getStatus(uri));
        assertEquals("audio/*", accept);
        // The last download's end saves the map, and the loader reads it back.
        host.await(() -> app.getFileStreamPath(CACHE).exists());
        AudioCacheMap saved = AudioCacheLoader.load(app, CACHE);
        assertTrue(saved.isSaved(uri));
        assertEquals(file.getPath(), saved.getPath(uri));
        // A track already in the cache starts no download and leaves the foreground off.
        assertTrue(cache.startDownload(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Group 19 on the same track removes the cached file and clears its saved flag.
        assertTrue(activity.onContextItemSelected(contextItem(19, 0)));
        host.await(() -> !file.exists() && !cache.currentMap.isSaved(uri));
        assertEquals(CacheItem.ItemStatus.READY, cache.currentMap.getStatus(uri));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackWhenTheDownloadIsDone() {
        Audio535506 activity = host.launch().get();
        String uri = base + "/a.wav";
        // The server has no context for /b.wav; the track that can be downloaded is index 1, which
        // the menu item selects.
        givePlaylist(activity, base + "/b.wav", uri);
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService player = host.service(AudioService.class);

        assertTrue(activity.onContextItemSelected(contextItem(11, 1)));
        host.await(() -> player.isPlaying());
        assertTrue(cache.currentMap.isSaved(uri));
        assertEquals(uri, player.getCurrentItem().uri);
        // Not streaming means playback comes from the cached file rather than from the server.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownloadAndKeepsNoFile() throws Exception {
        Audio535506 activity = host.launch().get();
        String uri = base + "/slow.wav";
        givePlaylist(activity, uri);
        AudioCacheService cache = host.service(AudioCacheService.class);
        FileDownloader downloader = host.service(FileDownloader.class);
        List<Intent> got = record(DOWNLOADER_BROADCAST + "CANCELLED", DOWNLOADER_BROADCAST + "DOWNLOADED",
                "com.tallatra.onlinecollege.AudioCache.broadcast.STATUS_CHANGE");

        activity.onContextItemSelected(contextItem(12, 0));
        // The download runs on the downloader's worker while the server holds back half the file.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waiting for the first half makes sure the cancel reaches a running download, not a
        // queued one.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        assertTrue(activity.onContextItemSelected(contextItem(13, 0)));
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Only now may the server send the rest, so a download that kept going would show up as
        // DOWNLOADED.
        release.countDown();

        host.await(() -> statuses(got).contains("CANCELLED"));
        // The queued cancel is no download request, so it leaves the item cancelled.
        host.settle();
        assertEquals(CacheItem.ItemStatus.CANCELLED, cache.currentMap.getStatus(uri));
        assertFalse(new File(cache.currentMap.getPath(uri)).exists());
        assertFalse(cache.currentMap.isSaved(uri));
        for (Intent intent : got) {
            assertFalse((DOWNLOADER_BROADCAST + "DOWNLOADED").equals(intent.getAction()));
        }
    }

    private static List<String> statuses(List<Intent> got) {
        List<String> list = new ArrayList<>();
        // Iterating a synchronized list must hold its lock, because receivers may append in the
        // meantime.
        synchronized (got) {
            for (Intent intent : got) {
                String status = intent.getStringExtra("com.tallatra.onlinecollege.extra.STATUS");
                if (status != null) {
                    list.add(status);
                }
            }
        }
        return list;
    }

    @Test
    public void theOldActivityCacheIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        String both = "http://127.0.0.1/both.mp3";
        String oldOnly = "http://127.0.0.1/old.mp3";
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(both, CacheItem.ItemStatus.ERROR);
        old.setPath(oldOnly, "/old.mp3");
        old.setSaved(oldOnly, true);
        AudioCacheSaver.save(app, OLD_CACHE, old);
        // The pause makes the shared file's save strictly later than the old file's.
        Thread.sleep(5);
        // The shared file's entry is newer, so it wins the merge.
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setPath(both, "/both.mp3");
        shared.setSaved(both, true);
        shared.setStatus(both, CacheItem.ItemStatus.DOWNLOADED);
        AudioCacheSaver.save(app, CACHE, shared);

        host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        host.await(() -> !app.getFileStreamPath(OLD_CACHE).exists());
        assertEquals(CACHE, cache.currentFile);
        assertTrue(AudioCacheService.isFileNotFound(app, OLD_CACHE));
        assertTrue(cache.currentMap.isSaved(oldOnly));
        assertEquals("/old.mp3", cache.currentMap.getPath(oldOnly));
        assertTrue(cache.currentMap.isSaved(both));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.currentMap.getStatus(both));
        // Identity check: the service's map is the very instance held in the static registry under
        // CACHE.
        assertTrue(cache.currentMap == AudioCacheService.getCacheMap(CACHE));
    }

    @Test
    public void aLoadRequestForANamedFileSwitchesToIt() throws Exception {
        String key = "http://127.0.0.1/named.mp3";
        AudioCacheMap named = new AudioCacheMap(null);
        named.setPath(key, "/named.mp3");
        named.setSaved(key, true);
        AudioCacheSaver.save(app, "named.dat", named);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // FILENAME names the file to load, and afterwards currentFile and currentMap follow it.
        app.startService(new Intent("com.tallatra.onlinecollege.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra("com.tallatra.onlinecollege.extra.FILENAME", "named.dat"));
        host.settle();
        assertEquals("named.dat", cache.currentFile);
        assertTrue(cache.currentMap.isSaved(key));
    }

    @Test
    public void theUpdaterRecordsADownloadInAnotherCacheFile() throws Exception {
        List<Intent> got = record("com.tallatra.onlinecollege.AudioCacheUpdater.broadcast.SAVED");
        String key = "http://127.0.0.1/other.mp3";
        // The updater writes into other.dat rather than the service's current file, and it needs
        // no activity.
        app.startService(new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null, app, AudioCacheUpdater.class)
                .putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, "other.dat")
                .putExtra(AudioCacheUpdater.EXTRA_KEY, key)
                .putExtra(AudioCacheUpdater.EXTRA_PATH, "/other.mp3"));
        host.settle();
        AudioCacheMap other = AudioCacheLoader.load(app, "other.dat");
        assertTrue(other.isSaved(key));
        assertEquals("/other.mp3", other.getPath(key));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, other.getStatus(key));
        assertEquals(1, got.size());
        assertEquals(key, got.get(0).getStringExtra(AudioCacheUpdater.EXTRA_KEY));
    }

    @Test
    public void syncDropsTheCachedFlagOfAMissingFile() throws Exception {
        ActivityController<Audio535506> controller = host.launch();
        String gone = base + "/gone.wav";
        String kept = base + "/kept.wav";
        givePlaylist(controller.get(), gone, kept);
        AudioCacheMap map = host.service(AudioCacheService.class).currentMap;
        // gone is marked saved with an absolute path, but no file is ever written there.
        map.setPath(gone, new File(AudioCacheMap.getDirectory(), "gone.wav").getPath());
        map.setSaved(gone, true);
        // A relative path is resolved against the cache directory.
        new File(AudioCacheMap.getDirectory()).mkdirs();
        // No download has created the directory yet, hence the mkdirs; kept.wav is then written
        // with the audio bytes.
        Files.write(new File(AudioCacheMap.getDirectory(), "kept.wav").toPath(), audio);
        map.setPath(kept, "kept.wav");
        // kept has a file and DOWNLOADED status but was never flagged saved, so the sync has to
        // set the flag.
        map.setStatus(kept, CacheItem.ItemStatus.DOWNLOADED);

        // The sync runs when the cache service connects again.
        controller.stop().start();
        // Both changes show that the sync checks each path on disk: it drops the flag for gone and
        // sets it for kept.
        host.await(() -> !map.isSaved(gone) && map.isSaved(kept));
    }

    private Intent download(String uri, File to, boolean overwrite) {
        // Responses of type text/html are to be rejected, and overwrite decides whether an
        // existing target file may be replaced.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        return new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable)
                .putExtra(FileDownloader.EXTRA_OVERWRITE, overwrite);
    }

    @Test
    public void fileDownloaderReportsProgressErrorsAndKeepsAnExistingFile() throws Exception {
        List<Intent> got = record(DOWNLOADER_BROADCAST + "PROGRESS", DOWNLOADER_BROADCAST + "DOWNLOADED", DOWNLOADER_BROADCAST + "ERROR");
        File dir = app.getDir("downloads", Context.MODE_PRIVATE);
        int refused;
        // Binding a socket and then closing it yields a port on which nothing listens, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            refused = socket.getLocalPort();
        }
        File big = new File(dir, "big.wav");
        File old = new File(dir, "old.wav");
        // old.wav holds the three bytes "old", which the no-overwrite request must leave
        // untouched.
        Files.write(old.toPath(), "old".getBytes());
        // Five requests in a fixed order that the error and done lists below rely on: the big
        // file, a 404, an HTML page, a refused connection, and a download onto an existing file.
        app.startService(download(base + "/big.wav", big, true));
        app.startService(download(base + "/missing.wav", new File(dir, "missing.wav"), true));
        app.startService(download(base + "/page", new File(dir, "page.html"), true));
        app.startService(download("http://127.0.0.1:" + refused + "/x.wav", new File(dir, "x.wav"), true));
        app.startService(download(base + "/a.wav", old, false));
        host.settle();

        // Progress about every 2 MB chunk and at the end, after the total is known.
        List<Long> progress = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        List<String> done = new ArrayList<>();
        for (Intent intent : got) {
            String action = intent.getAction();
            if (action.endsWith("PROGRESS")) {
                progress.add(intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
                // The total comes from the Content-Length that send sets, 5,242,880 bytes.
                assertEquals(5 << 20, intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
            } else if (action.endsWith("ERROR")) {
                errors.add(intent.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
            } else {
                done.add(intent.getStringExtra(FileDownloader.EXTRA_TO_PATH));
            }
        }
        assertEquals(3, progress.size());
        // For 5 MB the first report is at 2 MB or more and the second at least 2 MB later, for
        // example 2,097,152 and then 4,194,304; the last equals the full 5,242,880.
        assertTrue(progress.get(0) >= 2 << 20 && progress.get(1) >= progress.get(0) + (2 << 20));
        assertEquals(Long.valueOf(5 << 20), progress.get(2));
        assertEquals(5 << 20, big.length());

        assertEquals(3, errors.size());
        // The 404 comes from the server, which has no /missing.wav context.
        assertTrue(errors.get(0), errors.get(0).contains("404"));
        assertTrue(errors.get(1), errors.get(1).contains("text/html"));
        assertTrue(errors.get(2) != null && errors.get(2).length() > 0);
        assertFalse(new File(dir, "page.html").exists());

        assertEquals(2, done.size());
        // Index 1 is the no-overwrite download, which is reported as done although the file kept
        // its content.
        assertEquals(old.getAbsolutePath(), done.get(1));
        assertEquals("old", new String(Files.readAllBytes(old.toPath())));

        // A cancel of whatever runs may come with no extras.
        List<Intent> cancelled = record(DOWNLOADER_BROADCAST + "CANCELLED");
        app.startService(new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD, null, app, FileDownloader.class));
        host.settle();
        // Exactly one CANCELLED broadcast is sent, even though the intent names nothing to cancel.
        assertEquals(1, cancelled.size());
    }
}
