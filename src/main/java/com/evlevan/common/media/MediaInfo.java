/*
 * Holds the metadata of one media item together with its AutoDJ transition data, and copies all of
 * it through an Android Parcel. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, and CREATOR hands that constructor to Android. Two items are equal
 * when their mvUniqueId and sourceType match, whatever the other fields hold.
 */
package com.evlevan.common.media;

import android.os.Parcel;
import android.os.Parcelable;

/*
	This class is keeping all known parameters about a media item
 */
public class MediaInfo implements Parcelable {

    /**
     * Values for sourceType; it is written to and read from the parcel as a plain int, so these
     * numbers are what gets stored.
     */
    public static final int srcType_Local = 0;
    public static final int srcType_MyMix = 1;
    public static final int srcType_Rdio = 2;
    public static final int srcType_Soundcloud = 3;

    public long Id;
    public String mvUniqueId;
    public String filePath;
    public String title;
    public String artist;
    public String album;
    public String genre;
    public double  durationMs;
    public long    Bpm;
    public String  Key;
    public boolean Favorite;
	public boolean hidden;
    public int sourceType;
    public String artworkPath;
    public String artistPortraitPath;

	// temporary position of the item inside the queue
	public int tmpQueueIndex;

	// transition parameters used by the AutoDJ
	public int transitionId;
	public int transitionLength;
	/* We use the notion of mix area : a position and a length; -1 means not set */
	public class TransitionArea {
		/**
		 * Both start at -1 from the constructor and the parcel copies them unchanged, so an unset
		 * area stays unset after a round trip.
		 */
		public double mixPos;
		public double mixLength;
        /**
         * Valid only when both values were set: mixPos 12000 with mixLength still -1 gives false.
         */
        public boolean isValid() {
            return mixPos != -1 && mixLength != -1;
        }
        public TransitionArea(){
            this.mixLength = -1;
            this.mixPos =-1;
        }
	}
	/* The area used when this track is mixed in */
	public TransitionArea mixInTransitionArea;
	/* The area used when mixing out to a new track */
	public TransitionArea mixOutTransitionArea;
    
	/**
	 * Both areas are built here so that writeToParcel can read their fields on a freshly created
	 * item.
	 */
	public MediaInfo()
	{
        mixInTransitionArea = new TransitionArea();
        mixOutTransitionArea = new TransitionArea();
    }

	/**
	 * Create MediaInfo from Parcel data.
	 */
	public MediaInfo(Parcel in)
	{
		// Each read must match the type and position of its write in writeToParcel; swapping two
		// reads, such as Favorite and Bpm, would shift every later field. Favorite and hidden come
		// back as ints, where any value above 0 means true.
		Id = in.readLong();
		mvUniqueId = in.readString();
        filePath = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        genre = in.readString();
        durationMs = in.readDouble();
        Favorite = in.readInt()>0;
		Bpm = in.readLong();
        Key = in.readString();
        sourceType = in.readInt();
		artworkPath = in.readString();
		artistPortraitPath = in.readString();
		hidden = in.readInt()>0;
        transitionId = in.readInt();
        transitionLength = in.readInt();
        mixInTransitionArea = new TransitionArea();
        mixInTransitionArea.mixPos = in.readDouble();
        mixInTransitionArea.mixLength = in.readDouble();
        mixOutTransitionArea = new TransitionArea();
        mixOutTransitionArea.mixPos = in.readDouble();
        mixOutTransitionArea.mixLength = in.readDouble();
        tmpQueueIndex = in.readInt();
	}

    /**
     * Booleans go out as 1 or 0, and tmpQueueIndex is written last, so a parcelled copy keeps its
     * queue position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(Id);
		dest.writeString(mvUniqueId);
	    dest.writeString(filePath);
	    dest.writeString(title);
	    dest.writeString(artist);
	    dest.writeString(album);
	    dest.writeString(genre);
	    dest.writeDouble(durationMs);
        dest.writeInt(Favorite?1:0);
	    dest.writeLong(Bpm);
        dest.writeString(Key);
        dest.writeInt(sourceType);
		dest.writeString(artworkPath);
		dest.writeString(artistPortraitPath);
	    dest.writeInt(hidden?1:0);
        dest.writeInt(transitionId);
        dest.writeInt(transitionLength);
        dest.writeDouble(mixInTransitionArea.mixPos);
        dest.writeDouble(mixInTransitionArea.mixLength);
        dest.writeDouble(mixOutTransitionArea.mixPos);
        dest.writeDouble(mixOutTransitionArea.mixLength);
        dest.writeInt(tmpQueueIndex);
    }

	public static final Parcelable.Creator<MediaInfo> CREATOR = new Parcelable.Creator<MediaInfo>() {

        @Override
        public MediaInfo createFromParcel(Parcel source) {
            return new MediaInfo(source);
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

	/**
	 * Same identity and source type means equal: two items with mvUniqueId "a" but sourceType 0
	 * and 3 are different.
	 */
	@Override
	public boolean equals(Object o) {
        return this == o || (o instanceof MediaInfo && mvUniqueId.equals(((MediaInfo) o).mvUniqueId) && sourceType == ((MediaInfo) o).sourceType);
    }

	/**
	 * Combines the same two fields that equals compares, so equal items hash alike; a null
	 * mvUniqueId counts as 0.
	 */
	@Override
	public int hashCode() {
        return 31 * (mvUniqueId == null ? 0 : mvUniqueId.hashCode()) + sourceType;
    }
}
