/*
 * Reads a remote track's tags with MediaMetadataRetriever and passes them, or null on any failure,
 * to the listener.
 */
package com.tallatra.onlinecollege;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a media file at a URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, String[]> {

    private final Listener listener;

    public RemoteTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form of setDataSource that takes a header map accepts a network URL. It throws a
            // RuntimeException when the source cannot be opened, and that ends as null.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on every path, after readTags has used it.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
