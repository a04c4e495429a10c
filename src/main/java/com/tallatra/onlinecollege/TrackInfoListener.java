/*
 * One-method callback that carries a fetched TrackInfo to whoever implements it.
 */
package com.tallatra.onlinecollege;

/**
 * The callback that TrackInfoTagsListener implements; info may be null.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
