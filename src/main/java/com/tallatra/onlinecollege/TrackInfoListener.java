package com.tallatra.onlinecollege;

/**
 * The callback that Audio535506$17 implements; info may be null.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
