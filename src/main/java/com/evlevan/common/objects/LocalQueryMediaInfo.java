/*
 * Carries the parts of a content-resolver query (URI, projection, selection with its arguments,
 * sort order) in public fields so the query can cross a Parcel. writeToParcel and the private
 * Parcel constructor must keep the same field order, and CREATOR is how Parcel rebuilds an
 * instance.
 */
package com.evlevan.common.objects;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/*
	The parameters of a query on the local collection, passed to the analysis and the automix
 */
public class LocalQueryMediaInfo implements Parcelable {

    public Uri contentMediaUri;
    public String[] columnNames;
    public String selectionAndFilterStr;
    public String[] selectionAndFilterArgs;
    public String sortOrder;

    public LocalQueryMediaInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a new field has to be
     * added at the same position in both methods.
     */
    private LocalQueryMediaInfo(Parcel in) {
        contentMediaUri = in.readParcelable(Uri.class.getClassLoader());
        columnNames = in.createStringArray();
        selectionAndFilterStr = in.readString();
        selectionAndFilterArgs = in.createStringArray();
        sortOrder = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(contentMediaUri, flags);
        dest.writeStringArray(columnNames);
        dest.writeString(selectionAndFilterStr);
        dest.writeStringArray(selectionAndFilterArgs);
        dest.writeString(sortOrder);
    }

    public static final Parcelable.Creator<LocalQueryMediaInfo> CREATOR = new Parcelable.Creator<LocalQueryMediaInfo>() {

        @Override
        public LocalQueryMediaInfo createFromParcel(Parcel source) {
            return new LocalQueryMediaInfo(source);
        }

        @Override
        public LocalQueryMediaInfo[] newArray(int size) {
            return new LocalQueryMediaInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }
}
