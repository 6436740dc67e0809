/*
 * Rebuilds a history list from a set of track ids. It queries the CrossMediaStore collection once
 * per id and copies each row it finds, as strings, into an in-memory MatrixCursor with a fixed
 * column list.
 */
package com.evlevan.crossdj.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.content.CursorLoader;

import com.evlevan.crossdj.CrossMediaStore;

import java.util.Set;

public class OldHistoryLoader extends CursorLoader {

    private String[] trackPlayed;

    public OldHistoryLoader(Context context) {
        super(context);
    }

    public OldHistoryLoader(Context context, Set<String> lastFileIds) {
        super(context);
        // Row order follows the set's iteration order.
        trackPlayed = lastFileIds.toArray(new String[lastFileIds.size()]);
    }

    @Override
    public Cursor loadInBackground() {
        // A loader created without ids delivers null.
        if (trackPlayed == null)
            return null;

        String[] columnNames = {"_id",
                "track_id",
                "title",
                "artist",
                "album_id",
                "album",
                "duration",
                "_data"};
        setProjection(columnNames);
        ContentResolver resolver = getContext().getContentResolver();

        String finalWhereClause = "track_id = ?";
        MatrixCursor cursorToSend = new MatrixCursor(columnNames);
        for (String trackIdStr : trackPlayed) {
            Cursor cursor = resolver.query(CrossMediaStore.Collection.CONTENT_URI, columnNames, finalWhereClause, new String[]{trackIdStr}, null);
            if (cursor == null)
                continue;
            // Only the first matching row per id is copied, and ids with no match are skipped, so
            // the result can have fewer rows than the set.
            if (cursor.moveToFirst()) {
                String[] values = new String[columnNames.length];
                for (int i = 0; i < columnNames.length; i++) {
                    values[i] = cursor.getString(i);
                }
                cursorToSend.addRow(values);
            }
            cursor.close();
        }

        return cursorToSend;
    }
}
