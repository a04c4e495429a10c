/*
 * Abstract AsyncTask base whose static helpers carry a metadata lookup from start to end. readTags
 * pulls four tags from a MediaMetadataRetriever, release frees the retriever whatever happens, and
 * deliver passes readTags' array, or null for a failure, to a Listener.
 */
package com.tallatra.onlinecollege;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common supertype of the track info fetches: each runs once in the background, and cancel
 * stops its callback.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Called on the main thread once the tags of a media file are read, or could not be. */
    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year, String description);

        void onTrackInfoFailed();
    }

    /**
     * Reads title, album, artist and year from a retriever whose data source is set. A missing
     * tag is null.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The order matters: deliver reads index 0 as title, 1 as album, 2 as artist and 3 as
        // year.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any exception from release is swallowed, so cleanup never replaces the result with
            // an error.
            retriever.release();
        } catch (Exception e) {
            // Nothing is left to free.
        }
    }

    /** Tags from readTags go to onTrackInfoLoaded (no description tag is read); null means failed. */
    static void deliver(Listener listener, String[] tags) {
        // Only a null array signals failure; an array that holds null tags still goes to
        // onTrackInfoLoaded.
        if (tags == null) {
            listener.onTrackInfoFailed();
        } else {
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3], null);
        }
    }
}
