/*
 * A parcelable track value passed between the player service and its clients. Equality covers all
 * seven fields while the hash uses only the uri, and the parcel writes its fields in the order the
 * creator reads them back.
 */
package com.valvoria.aishanahlaoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A bundled track's uri is its asset file name, relative to the
 * playlist's folder; other tracks carry a full uri.
 */
public class AudioItem implements Parcelable {
    /**
     * The track types array holds these names.
     */
    public enum Type {
        ASSET,
        REMOTE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Every field but type is null; empty() hands out this one instance, which all its callers
     * share.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Compares whole items by the same field rules as equals, not only their uris.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equals(a, b);
    }

    /**
     * The form in which uris are compared: without surrounding blanks.
     */
    public static String normalizeUri(String uri) {
        // Example: " a.mp3 " becomes "a.mp3", and null becomes "".
        return uri != null ? uri.trim() : "";
    }

    /**
     * A bundled track's path in the assets: its uri inside the playlist's folder, if it has one.
     */
    public String getAssetPath(String folder) {
        // Example: folder "album" and uri "a.mp3" give "album/a.mp3"; a null or empty folder gives
        // the uri alone.
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files can be downloaded to the cache; bundled tracks are already on the
     * device and a live stream never ends.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /**
     * A uri that others can open is worth sharing; an asset name is not.
     */
    public boolean isShareable() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equals(uri, item.uri) && ObjectUtils.equals(title, item.title)
                && ObjectUtils.equals(description, item.description)
                && ObjectUtils.equals(album, item.album) && ObjectUtils.equals(artist, item.artist)
                && ObjectUtils.equals(year, item.year) && type == item.type;
    }

    @Override
    public int hashCode() {
        // Equal items share a uri, so hashing the uri alone keeps hashCode consistent with equals;
        // items that differ only in title land in the same bucket.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads give uri, title and
            // description in the order written; type is read last, after the other strings.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // A name that is not among the constants makes valueOf throw.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
