package com.tallatra.onlinecollege;

/**
 * The tags that Audio535506$17 reads.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
