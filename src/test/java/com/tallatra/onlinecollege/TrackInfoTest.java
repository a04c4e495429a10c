/*
 * Tests the track info dialog that the row context menu (group 6) opens through TrackInfoTask.
 * File and asset tracks take their tags from MediaMetadataRetriever, fed here by Robolectric's
 * shadow; stream tracks fetch a status line from /7.html on the stream's own host and port, served
 * by a local HttpServer. serve and the answer latch let a test hold that page back, hits counts
 * how often it was fetched, and tearDown releases the latch before stopping the server. showInfo
 * waits on showingTrackInfo, which the activity sets when the dialog is up, and lastBadStreamUri
 * records the last stream whose status query failed.
 */
package com.tallatra.onlinecollege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private Host host;
    private Audio535506 activity;
    private HttpServer server;
    /**
     * Requests to /7.html; a second info request that skips the query leaves it unchanged.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * One count, so a single countDown releases every handler waiting in serve.
     */
    private final CountDownLatch answer = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        host = Host.install();
        activity = host.launch().get();
    }

    @After
    public void tearDown() {
        // Released before stop, or a handler waiting on the latch would block forever.
        answer.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** A 127.0.0.1 server whose /7.html gives the page once answer is counted down (when wait). */
    private String serve(final String page, final boolean wait) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            hits.incrementAndGet();
            try {
                if (wait) {
                    answer.await();
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The returned URL names /stream, which this server does not answer; the tests rely on the
        // app asking /7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Points the third track of the playlist at the given uri, as a track of the given type. */
    private AudioItem setTrack(String uri, AudioItem.TrackType type) throws Exception {
        java.lang.reflect.Field f = Audio535506.class.getDeclaredField("playlist");
        f.setAccessible(true);
        // Row 2 is changed in place, so the change lasts for the rest of the test.
        AudioItem item = ((Playlist) f.get(activity)).getItem(2);
        item.uri = uri;
        item.trackType = type;
        return item;
    }

    /** Picks "Track info" in the row context menu. */
    private void ask(int index) {
        RoboMenuItem menuItem = new RoboMenuItem(index);
        menuItem.setGroupId(6);
        assertTrue(activity.onContextItemSelected(menuItem));
    }

    /** Asks for the info of a track and waits for dialog 2. */
    private Dialog showInfo(int index) {
        // Robolectric runs onPrepareDialog only when it creates a managed dialog (the platform
        // runs it on every showDialog), so a shown info dialog is dropped first.
        activity.removeDialog(2);
        // Cleared so the wait below ends on this request's dialog, not an earlier one.
        activity.showingTrackInfo = false;
        ask(index);
        host.await(() -> activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden views read as "", so a tag that was never found compares equal to an empty
        // string.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void assetAndRemoteFilesShowTheirTags() throws Exception {
        // The device's part: an asset's descriptor is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = activity.getAssets().openFd("Audio535506/playlist_976362_781143_535506/tone_a.wav").getStartOffset();
        DataSource asset = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog dialog = showInfo(0);
        assertEquals("The Artist", text(dialog, R.id.artist_text));
        assertEquals("The Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));

        // Port 9 is never contacted: the shadow answers by the URL string alone.
        String url = "http://127.0.0.1:9/remote.mp3";
        setTrack(url, AudioItem.TrackType.FILE);
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote title");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");
        dialog = showInfo(2);
        assertEquals("Remote title", text(dialog, R.id.title_text));
        assertEquals("Remote artist", text(dialog, R.id.artist_text));
        // No year was added for the URL, so that view is hidden and reads as "".
        assertEquals("", text(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsServerStatistics() throws Exception {
        // Fields in order: 3 current, status 1, peak 5, max 32, unique 2, bitrate 128, then the
        // title "Live, now", whose comma survives.
        AudioItem item = setTrack(serve("<html><body>3,1,5,32,2,128,Live, now</body></html>", false), AudioItem.TrackType.STREAM);
        Dialog dialog = showInfo(2);
        assertTrue(text(dialog, R.id.title_text).endsWith("Live, now"));
        String stats = text(dialog, R.id.shoutcast_text);
        assertTrue(stats, stats.contains("Listeners: 3 (2 unique)") && stats.contains("Peak listeners: 5")
                && stats.contains("Max listeners: 32") && stats.contains("Bitrate: 128 kbps"));
        assertNull(activity.lastBadStreamUri);
        // The title line starts with the playlist title and ends with the stream's own title.
        assertTrue(text(dialog, R.id.title_text).startsWith(item.title));
    }

    @Test
    public void failedStreamIsRememberedAndSkipped() throws Exception {
        // Bound and then closed, so the port most likely refuses the connection.
        java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String refused = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        socket.close();
        setTrack(refused, AudioItem.TrackType.STREAM);
        Dialog dialog = showInfo(2);
        assertEquals(refused, activity.lastBadStreamUri);
        assertEquals("", text(dialog, R.id.shoutcast_text));

        // A page that is not a status line fails too; asking again for it skips the query.
        String bad = setTrack(serve("<html><body>Not a status</body></html>", false), AudioItem.TrackType.STREAM).uri;
        showInfo(2);
        assertEquals(bad, activity.lastBadStreamUri);
        showInfo(2);
        // The second request for the same bad URI made no new fetch, so the count stays 1.
        assertEquals(1, hits.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // With wait set, the handler holds the page back, so the task is still running when the
        // dialog is cancelled.
        setTrack(serve("1,1,1,32,1,64,x", true), AudioItem.TrackType.STREAM);
        ask(2);
        host.settle();
        TrackInfoTask task = activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        assertTrue(task.isCancelled());
        // The activity drops its task reference as soon as the progress dialog is cancelled.
        assertNull(activity.trackInfoTask);
        // Releasing the page lets the cancelled task run to its end, which must not show the
        // dialog.
        answer.countDown();
        host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void statusPagesAreParsed() {
        // Markup and a trailing newline are stripped, and everything after the sixth comma is the
        // title.
        StreamStats s = ServerStatusTask.parse("<html><body>4,1,9,100,3,96,A, B, C</body></html>\n");
        assertEquals(4, s.currentListeners);
        assertEquals(1, s.status);
        assertEquals(9, s.peakListeners);
        assertEquals(100, s.maxListeners);
        assertEquals(3, s.uniqueListeners);
        assertEquals(96, s.bitrate);
        assertEquals("A, B, C", s.getStreamTitle());
        assertEquals("", ServerStatusTask.parse("0,0,0,32,0,0,").getStreamTitle());
        // Six fields with no title field, a non-numeric count, and an empty page each give null.
        assertNull(ServerStatusTask.parse("1,1,1,32,1,64"));
        assertNull(ServerStatusTask.parse("<html><body>x,1,1,32,1,64,t</body></html>"));
        assertNull(ServerStatusTask.parse(""));
    }
}

