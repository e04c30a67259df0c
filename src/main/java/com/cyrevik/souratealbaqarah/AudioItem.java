/*
 * Describes one playlist track and carries it between components as a Parcelable. Its kind, read
 * from a text token, tells the player where the data comes from. isSameTrack and areSame compare
 * the uri and the title, and the player uses them to tell whether a request names the track it
 * already has loaded. The parcel format writes all seven fields in a fixed order that the reader
 * must follow.
 */
package com.cyrevik.souratealbaqarah;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its kind comes from the token in the screen's track-types array.
 */
public class AudioItem implements Parcelable {
    /** The kind of a track, named by the lower-case tokens of the R.array.Audio309xx_track_types arrays. */
    public enum TrackType {
        /** A file in the app's assets, at the playlist's folder + "/" + uri. */
        ASSET,
        /** A file on the web; it can be downloaded to the cache. */
        REMOTE,
        /** A live stream; it has no duration, and its server's status page gives its track info. */
        LIVE,
        /** A playlist file (.m3u or .pls, an asset or a URL) that the expander turns into its tracks. */
        PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Trims the token and upper-cases it with Locale.US, so " remote " gives REMOTE in every
         * device locale. An unknown token makes valueOf throw IllegalArgumentException.
         */
        static TrackType fromToken(final String token) {
            return valueOf(token.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Its uri is null, so isSameTrack matches it only to itself and never to a real item.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    public AudioItem(final String title, final String description, final String uri, final TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** A placeholder that is the same track as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** True when the uri is a web address, which share texts and labels then show. */
    public boolean showsUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Two items are the same track when they are the same object, or when they have an equal
     * non-null uri and equal titles, two null titles counting as equal. Two distinct items with
     * null uris never match.
     */
    public boolean isSameTrack(final AudioItem other) {
        return this == other || (other != null && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title)));
    }

    /** Null-safe: false when either item is null. */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match createFromParcel field for field. type is written by its
        // name, so it must not be null here.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final String title = in.readString();
            final String description = in.readString();
            final String artist = in.readString();
            final String album = in.readString();
            final String year = in.readString();
            // Java evaluates arguments left to right, so the uri string is read before the type
            // name, in the order writeToParcel wrote them.
            final AudioItem item = new AudioItem(title, description, in.readString(), TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
