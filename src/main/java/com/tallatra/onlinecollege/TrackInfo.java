/*
 * Plain holder of three public tag strings, and any field left unset stays null.
 */
package com.tallatra.onlinecollege;

/**
 * The tags that TrackInfoTagsListener reads.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
