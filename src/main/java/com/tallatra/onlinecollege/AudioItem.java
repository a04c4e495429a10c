/*
 * Value object for a playlist track, passed between components as a Parcelable. The uri decides
 * how the track is treated: with no scheme it is an asset, and with http or https it can be shared
 * and downloaded. equals compares every field while hashCode uses only the uri. These stay
 * consistent because equal items always have equal uris. The parcel writes the fields in a fixed
 * order, and CREATOR reads them back in the same order.
 */
package com.tallatra.onlinecollege;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist folder (no scheme)
 * or a URL.
 */
public class AudioItem implements Parcelable {

    /** The words of the track type resource array: file, stream, playlist. */
    public enum TrackType {
        FILE, STREAM, PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromWord(String word) {
            // Locale.US keeps the upper-casing the same in every device locale. An unknown word
            // throws IllegalArgumentException, and a null word throws NullPointerException.
            return valueOf(word.toUpperCase(Locale.US));
        }
    }

    String title;
    String description;
    String uri;
    String album;
    String artist;
    String details;
    TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        // The type is FILE rather than null, so writeToParcel can call trackType.name().
        return new AudioItem(null, null, null, TrackType.FILE);
    }

    boolean isDownloadable() {
        // Only http and https uris count as downloadable.
        return hasShareableUri();
    }

    boolean hasShareableUri() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    boolean isAsset() {
        // A relative path such as "track1.mp3" parses with no scheme, which marks it as an asset.
        return uri != null && Uri.parse(uri).getScheme() == null;
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls are equal. Otherwise the check goes through equals, which is false when b
        // alone is null.
        return (a == null) ? (b == null) : a.equals(b);
    }

    /** The last path segment of the uri, or the uri itself when it has none. */
    static String getFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // "a/b.mp3" gives "b.mp3". A uri with no path segments is returned as it is.
        return (name != null) ? name : uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description) && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(artist, other.artist) && ObjectUtils.areEqual(details, other.details)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed, which equals allows because it compares the uri too.
        return (uri != null) ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(details);
        // trackType must not be null here, or name() throws.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // null is passed for the type and set below, which keeps the read order the same as
            // the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.details = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
