/*
 * Tests Playlist on its own: cursor moves under each repeat and shuffle mode, item lookups, a
 * Store write and load round trip, and the Expander. The Expander is run against a local
 * HttpServer that serves PLS and M3U bodies. Each test builds its own three-track playlist, and
 * the server, when a test starts one, is stopped after that test.
 */
package com.tallatra.onlinecollege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Each test builds its own playlists, so no test depends on another's order or state.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by serve(), so it stays null in tests without network work.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Builds tracks A and B as files and C as a stream. A non-empty shuffleOrder switches the list
     * to SHUFFLE in that order, so playlist(OFF, 2, 0, 1) visits index 2, then 0, then 1.
     */
    private Playlist playlist(Playlist.RepeatMode repeat, Integer... shuffleOrder) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "folder/list";
        builder.repeatMode = repeat;
        builder.addTracks(new String[]{"a.wav", "b.wav", "http://h/c"}, new String[]{"A", "B", "C"},
                new String[]{"da", "db", "dc"}, new String[]{"file", "file", "stream"});
        Playlist list = builder.build();
        if (shuffleOrder.length > 0) {
            list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            list.shuffleOrder = new ArrayList<>(Arrays.asList(shuffleOrder));
        }
        return list;
    }

    /** Moves the list by "n" (next, manual), "e" (track ended) or "p" (previous); returns the indexes reached. */
    private static String walk(Playlist list, String moves) {
        StringBuilder seen = new StringBuilder();
        for (char move : moves.toCharArray()) {
            boolean moved = (move == 'p') ? list.moveToPrevious()
                    : list.moveToNext(move == 'e' ? Playlist.MoveReason.TRACK_ENDED : Playlist.MoveReason.MANUAL);
            seen.append(moved ? "" : "!").append(list.getCurrentIndex()).append(' ');
        }
        return seen.toString().trim();
    }

    @Test
    public void movesFollowRepeatModeAndShuffleOrder() {
        // No current track starts at the first; OFF stops at both ends.
        assertEquals("0 1 2 !2 1 0 !0", walk(playlist(Playlist.RepeatMode.OFF), "nnnnppp"));
        // Trace of "neeep": 0, 1, 2, the third track end wraps to 0, and previous from 0 wraps
        // back to 2.
        assertEquals("0 1 2 0 2", walk(playlist(Playlist.RepeatMode.ALL_TRACKS), "neeep"));
        // ONE_TRACK repeats on track end but a manual move still moves; it does not wrap.
        assertEquals("0 0 1 1 2 !2", walk(playlist(Playlist.RepeatMode.ONE_TRACK), "nenenn"));
        // Moves follow the shuffle order 2, 0, 1: OFF refuses to pass its last entry, 1, and its
        // first entry, 2, going back.
        assertEquals("2 0 1 !1 0 2 !2", walk(playlist(Playlist.RepeatMode.OFF, 2, 0, 1), "nnnnppp"));
        // ALL_TRACKS wraps from the last shuffle entry, 1, to the first, 2; previous from 2 then
        // goes to 1.
        assertEquals("2 0 1 2 1", walk(playlist(Playlist.RepeatMode.ALL_TRACKS, 2, 0, 1), "nnnnp"));

        Playlist list = playlist(Playlist.RepeatMode.OFF);
        // Indexes past either end give null, not an exception.
        assertNull(list.getItem(3));
        assertNull(list.getItem(-1));
        assertEquals("http://h/c", list.getItemUri(2));
        assertTrue(list.getItem(2).trackType.isLiveStream() && list.getItem(2).isDownloadable() && !list.getItem(2).isAsset());
        assertTrue(list.getItem(0).isAsset() && !list.getItem(0).hasShareableUri());
        // A shuffle covers every track once; a SHUFFLE playlist without an order gets one.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Putting the three indexes reached into a set and finding three entries shows that no
        // track repeated.
        assertEquals(3, new java.util.HashSet<>(Arrays.asList(walk(list, "nnn").split(" "))).size());

        // Two lists built from the same path count as the same even with different repeat modes;
        // only the changed id below makes them differ.
        assertTrue(list.isSameAs(playlist(Playlist.RepeatMode.ALL_TRACKS)));
        assertFalse(list.isSameAs(null));
        Playlist other = playlist(Playlist.RepeatMode.OFF);
        other.id = "other";
        assertFalse(list.isSameAs(other));
    }

    @Test
    public void storeWritesAndLoadsThePlaylistWithItsSaveTime() throws Exception {
        // A non-default repeat mode and an explicit shuffle order are used so the round trip can
        // show that both survive.
        Playlist list = playlist(Playlist.RepeatMode.ONE_TRACK, 1, 2, 0);
        list.name = "Radio";
        long before = System.currentTimeMillis();
        DataOutputStream out = new DataOutputStream(app.openFileOutput("p.json", Context.MODE_PRIVATE));
        new Playlist.Store(list).write(out);
        out.close();

        Playlist.Store store = new Playlist.Store();
        store.load(app, "p.json");
        assertEquals(Playlist.Store.State.DONE, store.state);
        // The store records the save time, so the loaded timestamp lies between the moment before
        // writing and now.
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
        Playlist loaded = new Playlist(store, app);
        assertEquals("folder/list", loaded.id);
        assertEquals("folder/list", loaded.folder);
        assertEquals("Radio", loaded.name);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(list.items, loaded.items);
        assertEquals(list.shuffleOrder, loaded.shuffleOrder);
        // Unlike an expanded playlist, which records RESOURCE_ARRAYS, a loaded one has no source.
        assertNull(loaded.source);

        try {
            // A missing file makes load throw FileNotFoundException; it does not set a failed
            // state.
            new Playlist.Store().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // A cancel set before or while loading stops the load.
        Playlist.Store cancelled = new Playlist.Store();
        // With the state already CANCELLED, load stops before reading, so the timestamp keeps its
        // default of 0.
        cancelled.state = Playlist.Store.State.CANCELLED;
        cancelled.load(app, "p.json");
        assertTrue(cancelled.isCancelled());
        assertEquals(0L, cancelled.timestamp);
    }

    private String serve() throws IOException {
        // Port 0 picks any free port, and binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // The PLS body has one absolute entry and one relative entry, "two", which must be
        // resolved against the server address.
        server.createContext("/radio.pls", ex -> reply(ex,
                "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:9/one\nTitle1=One\nFile2=two\nVersion=2\n"));
        // The M3U body mixes comment lines, a blank line and a relative entry, "four"; only the
        // two entries should become tracks.
        server.createContext("/list.m3u", ex -> reply(ex, "#EXTM3U\n#EXTINF:-1,Three\nhttp://127.0.0.1:9/three\n\nfour\n"));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @Test
    public void expanderReplacesPlaylistLinksWithTheirStreams() throws Exception {
        String base = serve();
        // Binding and then closing a socket gives a port that is very likely unused, so fetching
        // from it should fail to connect.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.pls";
        closed.close();

        Playlist.Expander expander = new Playlist.Expander("folder/list", "Radio");
        expander.author = "College";
        Playlist list = expander.addTracks(
                new String[]{"a.wav", base + "/radio.pls", base + "/list.m3u", unreachable},
                new String[]{"A", "R", "M", "G"}, new String[]{"", "", "", ""},
                new String[]{"file", "playlist", "playlist", "playlist"}).build();

        ArrayList<String> got = new ArrayList<>();
        for (AudioItem item : list.items) {
            got.add(item.title + " " + item.trackType + " " + item.uri);
        }
        // Each stream keeps its link's title (R, not the PLS Title1), relative entries resolve
        // against the link's server, and the unreachable link stays one PLAYLIST track with its
        // original address.
        assertEquals(Arrays.asList("A FILE a.wav", "R STREAM http://127.0.0.1:9/one", "R STREAM " + base + "/two",
                "M STREAM http://127.0.0.1:9/three", "M STREAM " + base + "/four", "G PLAYLIST " + unreachable), got);
        assertEquals("folder/list", list.id);
        assertEquals("folder/list", list.folder);
        assertEquals("Radio", list.name);
        assertEquals("College", list.author);
        assertEquals(Playlist.Builder.Source.RESOURCE_ARRAYS, list.source);
        assertFalse(expander.isCancelled());

        // A cancel while a link is fetched stops before the next entry.
        final Playlist.Expander cancelled = new Playlist.Expander("folder/list", "Radio");
        server.createContext("/slow.pls", ex -> {
            // The cancel happens while the server is answering the fetch, so the expander sees it
            // before reaching b.wav.
            cancelled.cancel();
            reply(ex, "File1=http://127.0.0.1:9/slow\n");
        });
        list = cancelled.addTracks(new String[]{base + "/slow.pls", "b.wav"}, new String[]{"S", "B"},
                new String[]{"", ""}, new String[]{"playlist", "file"}).build();
        assertTrue(cancelled.isCancelled());
        // Only one track is kept, so b.wav was never added.
        assertEquals(1, list.size());
    }
}
