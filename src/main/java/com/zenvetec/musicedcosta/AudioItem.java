package com.zenvetec.musicedcosta;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It travels in intents and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from: a file bundled in the assets, a remote file, or a live stream. */
    public enum StreamType {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String uri;
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public StreamType stream = StreamType.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, StreamType stream) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    /** A placeholder that is the same track as no real item. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** True when the uri is a web address worth showing or sharing. */
    public boolean isRemote() {
        return stream != StreamType.ASSET;
    }

    /** True when the track is a remote file that the cache may download. */
    public boolean isDownloadable() {
        return stream == StreamType.REMOTE;
    }

    /** True when the uri names a file in the assets, under the playlist folder. */
    public boolean isAsset() {
        return stream == StreamType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && stream == other.stream && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        out.writeString(stream.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.stream = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
