/*
 * Describes one playlist track, carried between components as a Parcelable. Tracks are compared by
 * uri, and the type decides how a track is played, shared and downloaded.
 */
package com.mivorio.dev665279.app946753;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file in the app's assets (relative to the playlist's folder), an
 * audio file on the web, a live stream, or a station link (.pls/.m3u) still to be expanded.
 */
public class AudioItem implements Parcelable {

    /**
     * The track type; the resources' track-type words are these names in lower case.
     */
    public enum Type {
        ASSET, URL, STREAM, PLAYLIST;

        /**
         * A station link counts as live too: it stays a PLAYLIST only when it could not be
         * expanded into its streams.
         */
        public boolean isLiveStream() {
            return this == STREAM || this == PLAYLIST;
        }
    }

    /**
     * Its uri is "", which isSameTrack never matches, so it stands for "no track" without
     * equalling anything.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri, title, description, album, artist, year;
    /**
     * Tracks made with the no-argument constructor count as web files until told otherwise.
     */
    public Type type = Type.URL;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An asset's uri is a path inside the app's assets, which means nothing outside the app.
     */
    public boolean hasShareableUri() {
        return type != Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.URL;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        // A null or empty uri never matches, not even the same object: EMPTY.isSameTrack(EMPTY) is
        // false.
        return other != null && uri != null && !uri.isEmpty() && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Unlike isSameTrack, the same instance or two nulls count as the same, so areSame(EMPTY,
        // EMPTY) is true.
        return a == b || (a != null && a.isSameTrack(b));
    }

    /**
     * The shared blank item; isSameTrack never equates it with a real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match the reads in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor reads uri, title and description in argument order. The type is
            // passed null and set below once the three remaining strings are read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
