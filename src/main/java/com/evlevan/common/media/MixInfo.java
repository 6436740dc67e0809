/*
 * Holds the description of one mix: identity, text fields, tags, totals, average key and BPM,
 * genre, artwork path, saved flag and per-track offsets. The Parcelable methods write fields in
 * one fixed order and read them back in that same order. Equality and hashing use only id.
 */
package com.evlevan.common.media;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MixInfo implements Parcelable {

    /**
     * One entry per media in the mix, with its name and its offset in milliseconds.
     */
    public static class PositionInfo
    {
        public String mediaName;
        public double positionOffsetMs;
    }

    public long id;
    public String name;
    public String description;
    public ArrayList<String> tags;
    public long totalDurationMs;
    public int numTracks;
    public String avgKey;
    public long avgBpm;
    public String genre;
    public ArrayList<PositionInfo> positionInfos;
    public String artworkPath;

    public boolean isSaved;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match MixInfo(Parcel) exactly; the boolean travels as an int, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeStringList(this.tags);
        dest.writeLong(this.totalDurationMs);
        dest.writeInt(this.numTracks);
        dest.writeString(this.avgKey);
        dest.writeLong(this.avgBpm);
        dest.writeString(this.genre);
        dest.writeString(this.artworkPath);
        dest.writeInt(this.isSaved ? 1 : 0);
    }

    /**
     * Starts both lists empty rather than null.
     */
    public MixInfo() {
        tags = new ArrayList<>();
        positionInfos = new ArrayList<>();
    }

    /**
     * Two mixes with the same id are equal even if every other field differs, which matches
     * hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else {
            if (!(o instanceof MixInfo)) {
                return false;
            } else {
                MixInfo info = (MixInfo) o;
                if (info.id != this.id) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its halves, e.g. id 5 gives 5.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Reads in the same order writeToParcel wrote; tags come back as a new list.
     */
    public MixInfo(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.description = in.readString();
        this.tags = in.createStringArrayList();
        this.totalDurationMs = in.readLong();
        this.numTracks = in.readInt();
        this.avgKey = in.readString();
        this.avgBpm = in.readLong();
        this.genre = in.readString();
        this.artworkPath = in.readString();
        this.isSaved = in.readInt() == 1;
    }

    /**
     * Android's Parcelable contract rebuilds objects through this static field.
     */
    public static final Creator<MixInfo> CREATOR = new Creator<MixInfo>() {
        @Override
        public MixInfo createFromParcel(Parcel source) {
            return new MixInfo(source);
        }

        @Override
        public MixInfo[] newArray(int size) {
            return new MixInfo[size];
        }
    };
}
