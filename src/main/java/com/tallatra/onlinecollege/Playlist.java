/*
 * Models a playlist and its persistence. Playlist keeps the tracks, a current index and an
 * optional shuffle order, and moveToNext and moveToPrevious walk the play order under the shuffle
 * and repeat modes. Builder makes a playlist from parallel resource arrays. Expander feeds a
 * Builder while replacing .pls and .m3u links with the streams they list. Store writes a playlist
 * as JSON and loads it back for the Store-taking constructor. Store.write and that constructor
 * must stay in step, reading each key under the name it was written with.
 */
package com.tallatra.onlinecollege;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with a current index and the shuffle, repeat and advance rules that move it.
 * Its id, path and asset folder are the Builder's path.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * AUTOMATIC is the only advance type, and Store saves and restores it by name.
     */
    public enum AdvanceType { AUTOMATIC }

    /** MANUAL always moves; TRACK_ENDED stays on the track when repeating one track. */
    public enum MoveReason { MANUAL, TRACK_ENDED }

    String id;
    String name;
    String description;
    String category;
    String author;
    String artwork;
    String path;
    String ownerClassName;
    String folder;
    /**
     * These defaults apply when a Builder sets nothing; the Store constructor replaces them with
     * the saved names.
     */
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AdvanceType advanceType = AdvanceType.AUTOMATIC;
    /**
     * This is null unless a Builder set it. Store leaves a null source out of the file and reads a
     * missing key back as null.
     */
    Builder.Source source;
    List<AudioItem> items = new ArrayList<>();
    /**
     * The play order as track indices, one per track. It is null until shuffle runs or a saved
     * order is read, and it is rebuilt whenever its size no longer matches the tracks.
     */
    ArrayList<Integer> shuffleOrder;
    AudioService.State state = AudioService.State.Stopped;
    /**
     * A value of -1 means no current track; the getters treat any index outside the track range
     * the same way.
     */
    private int currentIndex = -1;

    /**
     * Only Builder.build uses this constructor, and it fills every field itself.
     */
    private Playlist() {
    }

    /** Builds the playlist a Store has loaded. */
    Playlist(Store store, Context context) throws IOException {
        // This reads the JSON that Store.load parsed, so the Store must have finished loading; a
        // cancelled load never sets its JSON.
        try {
            JSONObject json = store.json;
            id = string(json, "id");
            name = string(json, "name");
            description = string(json, "description");
            category = string(json, "category");
            author = string(json, "author");
            artwork = string(json, "artwork");
            path = string(json, "path");
            ownerClassName = string(json, "ownerClassName");
            folder = string(json, "folder");
            // getString throws JSONException on a missing key and valueOf throws
            // IllegalArgumentException on an unknown name. Both become the IOException below.
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            advanceType = AdvanceType.valueOf(json.getString("advanceType"));
            source = json.isNull("source") ? null : Builder.Source.valueOf(json.getString("source"));
            JSONArray list = json.getJSONArray("items");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                // trackType is the only required key per item; the string fields read as null when
                // they are absent or null.
                AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                        AudioItem.TrackType.valueOf(o.getString("trackType")));
                item.album = string(o, "album");
                item.artist = string(o, "artist");
                item.details = string(o, "details");
                items.add(item);
            }
            // The shuffle order is optional. Without it the field stays null, and usesShuffleOrder
            // builds an order when shuffling is on.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    private static String string(JSONObject json, String key) {
        // isNull is true for a missing key as well as an explicit null, so both give null; any
        // other value comes back in its string form.
        return json.isNull(key) ? null : json.optString(key);
    }

    /** True while a network is connected, since expanding fetches the playlist links. */
    static boolean isExpandable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // expandable.
        return info != null && info.isConnected();
    }

    /** The state of the running player service, Stopped when none runs. */
    static AudioService.State checkState() {
        // The static instance is read once, so the null check and the call use the same reference.
        AudioService service = AudioService.instance;
        return (service != null) ? service.getState() : AudioService.State.Stopped;
    }

    int size() {
        return items.size();
    }

    boolean isSameAs(Playlist other) {
        // Two playlists match when they are the same object or have equal non-null ids; two
        // distinct playlists with null ids never match.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    void setCurrentIndex(int index) {
        // There is no range check; an invalid index simply leaves no current track.
        currentIndex = index;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    boolean isCurrentIndex(int index) {
        // This is false for an invalid index even when it equals currentIndex, as when both are
        // -1.
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    void shuffle() {
        // This builds the order 0..size-1 and permutes it randomly, replacing any earlier order.
        // currentIndex holds a track index rather than a position, so it stays on the same track.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /** The track index at a position of the play order. */
    private int trackAt(int position) {
        // position must lie in 0..size-1.
        return usesShuffleOrder() ? shuffleOrder.get(position) : position;
    }

    /** The play-order position of a track index, -1 for none. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return usesShuffleOrder() ? shuffleOrder.indexOf(index) : index;
    }

    private boolean usesShuffleOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A missing order, or one whose size differs from the track count (as after tracks are
        // added), is rebuilt by reshuffling.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Moves to the next track of the play order; with no current track, to the first. Returns
     * false, staying put, at the end unless repeating all tracks.
     */
    boolean moveToNext(MoveReason reason) {
        // An empty playlist never moves and leaves currentIndex as it was.
        if (size() == 0) {
            return false;
        }
        // Only an ended track repeats under ONE_TRACK. A manual move goes on to the next track,
        // and with no current track the normal step below picks the first.
        if (reason == MoveReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, positionOf gives -1, so next is 0, the first track of the play
        // order. In shuffle mode with the order [2, 0, 1] and currentIndex 0, position 1 gives
        // next 2, which is track 1.
        int next = positionOf(currentIndex) + 1;
        // Past the last position, ALL_TRACKS wraps to position 0; any other mode returns false and
        // keeps currentIndex.
        if (next >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = trackAt(next);
        return true;
    }

    /** Moves to the previous track of the play order, to the first when there is no current one. */
    boolean moveToPrevious() {
        if (size() == 0) {
            return false;
        }
        // Sequentially with 3 tracks, currentIndex 2 gives position 2 and moves to track 1. With
        // no current track the position is -1, and the max below clamps it to the first track of
        // the order.
        int position = positionOf(currentIndex);
        // At the first position, ALL_TRACKS wraps to the last by setting position to size, so
        // position - 1 is size - 1; other modes return false.
        if (position == 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = size();
        }
        currentIndex = trackAt(Math.max(position - 1, 0));
        return true;
    }

    /** Collects tracks from the four parallel resource arrays. */
    static class Builder {

        /**
         * RESOURCE_ARRAYS is the only source, and Store saves and restores it by name.
         */
        enum Source { RESOURCE_ARRAYS }

        String path;
        Source source;
        AdvanceType advanceType = AdvanceType.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The context is neither kept nor used, which is why Expander can pass null.
         */
        Builder(Context context) {
        }

        /**
         * The four arrays are parallel, with entry i of each describing track i, and the other
         * three must be at least as long as files or indexing throws. trackTypes hold words that
         * TrackType.fromWord converts.
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromWord(trackTypes[i])));
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.path = path;
            playlist.folder = path;
            playlist.source = source;
            playlist.advanceType = advanceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // The tracks are copied into the playlist's own list, so later addTracks calls on this
            // builder do not change a playlist already built.
            playlist.items.addAll(items);
            // A shuffled playlist gets its order at once, so Store saves that order even before
            // the first move.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON text in a private file. load stops when another thread
     * sets the state to CANCELLED.
     */
    static class Store {

        /**
         * load sets LOADING and then ends in DONE or FAILED; when a cancel arrives, it leaves
         * CANCELLED in place.
         */
        enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * The field is volatile so that the read loop in load sees a cancel set by another thread.
         */
        volatile State state;
        /** The save time, in milliseconds. */
        long timestamp;
        /**
         * Only a load that completes sets this; the Playlist constructor reads it directly.
         */
        private JSONObject json;
        private final Playlist playlist;

        Store() {
            // A Store made this way is for loading; write needs a playlist.
            playlist = null;
        }

        Store(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            // A cancel made before load starts is kept, so load returns after its first read.
            if (state != State.CANCELLED) {
                state = State.LOADING;
            }
            StringBuilder text = new StringBuilder();
            // openFileInput reads from the app's private files. A missing file throws here, before
            // the try, which leaves the state at LOADING.
            Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
            try {
                char[] buffer = new char[4096];
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    // The check runs after every read of up to 4096 chars, so a cancel stops the
                    // load within one chunk and leaves json unset.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            // This catches a cancel that arrived during the final read, before parsing starts.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                // timestamp is required; a file without it fails like bad JSON.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
            // DONE is set last, only after json and timestamp are both in place.
            state = State.DONE;
        }

        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject o = new JSONObject();
                // Every write stamps the current time into both the file and this Store.
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("description", playlist.description);
                o.put("category", playlist.category);
                o.put("author", playlist.author);
                o.put("artwork", playlist.artwork);
                o.put("path", playlist.path);
                o.put("ownerClassName", playlist.ownerClassName);
                o.put("folder", playlist.folder);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("advanceType", playlist.advanceType.name());
                // org.json drops a key whose value is null, so a null source, like any null string
                // field here, is left out and reads back as null.
                o.put("source", (playlist.source != null) ? playlist.source.name() : null);
                JSONArray list = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("album", item.album);
                    itemJson.put("artist", item.artist);
                    itemJson.put("details", item.details);
                    itemJson.put("trackType", item.trackType.name());
                    list.put(itemJson);
                }
                o.put("items", list);
                // Only an existing order is saved; without one the file has no shuffleOrder key.
                if (playlist.shuffleOrder != null) {
                    o.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // The JSON is written as UTF-8 bytes with no length prefix, and out stays open for
                // the caller; load reads the file back as UTF-8.
                out.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Rebuilds a playlist from the track resource arrays, replacing each playlist link (an http
     * URL of a .pls or .m3u file) with the streams it names. A link it cannot expand is kept.
     */
    static class Expander {

        enum State { PENDING, RUNNING }

        String description;
        String category;
        String author;
        String artwork;
        /**
         * The field is volatile because other threads read it while addTracks runs.
         */
        volatile State state = State.PENDING;
        private final String id;
        private final String name;
        /**
         * This builder collects every track. Building copies the list, so tracks added after build
         * are not in that playlist.
         */
        private final Builder builder = new Builder(null);
        private volatile boolean cancelled;

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
            // The id doubles as the path, so the built playlist's id, path and folder all equal
            // it.
            builder.path = id;
            builder.source = Builder.Source.RESOURCE_ARRAYS;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // addTracks runs on the caller's thread and may block on the network for each playlist
            // link.
            state = State.RUNNING;
            // cancelled is checked before each track, so a cancel skips the rest while tracks
            // already added stay in the builder.
            for (int i = 0; i < files.length && !cancelled; i++) {
                List<String> streams = null;
                // Only tracks whose type word maps to PLAYLIST are fetched. A fetch error is
                // printed, and the link is kept as it is.
                if (AudioItem.TrackType.fromWord(trackTypes[i]) == AudioItem.TrackType.PLAYLIST) {
                    try {
                        streams = fetch(files[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // A link that failed or listed no streams stays as one track with its own type.
                if (streams == null || streams.isEmpty()) {
                    builder.addTracks(new String[]{files[i]}, new String[]{titles[i]}, new String[]{descriptions[i]}, new String[]{trackTypes[i]});
                    continue;
                }
                for (String stream : streams) {
                    // Each stream becomes its own track with the link's title and description and
                    // the type word "stream", so a link listing 3 streams adds 3 tracks.
                    builder.addTracks(new String[]{stream}, new String[]{titles[i]}, new String[]{descriptions[i]}, new String[]{"stream"});
                }
            }
            return this;
        }

        Playlist build() {
            // Builder applies the path, source and modes; the text fields the builder lacks are
            // set afterwards.
            Playlist playlist = builder.build();
            playlist.name = name;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            return playlist;
        }

        /** The stream URLs of a .pls (FileN=url lines) or .m3u (lines not starting with #). */
        private List<String> fetch(String link) throws IOException {
            URL url = new URL(link);
            // Only the URL path suffix chooses the format: .pls in any case is parsed as PLS, and
            // anything else as M3U.
            boolean pls = url.getPath().toLowerCase(Locale.US).endsWith(".pls");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // 15-second connect and read timeouts bound how long a dead host can stall each link.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<String> streams = new ArrayList<>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                // A cancel stops reading, but the streams read so far are still returned and
                // added.
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (pls) {
                        int equals = line.indexOf('=');
                        // Keys are matched case-insensitively by prefix, so File1 and FILE2 both
                        // count; a line that starts with = is skipped.
                        if (equals > 0 && line.substring(0, equals).toLowerCase(Locale.US).startsWith("file")) {
                            // Relative entries resolve against the link URL, so a bare file name
                            // lands in the link's directory.
                            streams.add(new URL(url, line.substring(equals + 1).trim()).toString());
                        }
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // In M3U, every non-blank line that does not start with # is a stream,
                        // resolved the same way.
                        streams.add(new URL(url, line).toString());
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            return streams;
        }
    }
}
