/*
 * Loads a genre's tracks in two steps. The superclass query yields the genre's member rows, and
 * their audio_id values become a track_id IN (...) selection on the CrossMediaStore collection,
 * which uses the caller's sort order.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evlevan.crossdj.CrossMediaStore;

public class GenreSongsLoader extends IndexedCursorLoader {

    String realOrderBy = null;
    String whereClause = null;

    public GenreSongsLoader(Context context) {
        super(context);
    }

    public GenreSongsLoader(Context context, Uri uri, String[] projection, String selection,
                            String[] selectionArgs, String sortOrder) {
        // The sort order is held back from the member query and applied only to the collection
        // query.
        super(context, uri, projection, selection, selectionArgs, null);
        realOrderBy = sortOrder;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();

        int columnAudioId = cursor.getColumnIndexOrThrow("audio_id");

        StringBuilder idsToRetrieveStr = new StringBuilder();

        if (cursor.moveToFirst()) {
            do {
                idsToRetrieveStr.append(cursor.getLong(columnAudioId)).append(",");
            } while (cursor.moveToNext());
            cursor.close();
            // Example: audio ids 5 and 9 give track_id IN (5,9 ). With no member rows, the member
            // cursor itself is returned and the clause stays null.
            whereClause = "track_id IN ("
                    + idsToRetrieveStr.substring(0, idsToRetrieveStr.length() - 1) + " )";
            cursor = getContext().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, null, whereClause, null,
                    realOrderBy);
        }
        return cursor;
    }

    public String getFinalWhereClause() {
        return whereClause;
    }
}
