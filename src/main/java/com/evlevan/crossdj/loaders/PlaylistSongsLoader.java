/*
 * Loads a playlist's tracks by joining two queries in memory. The playlist query run by
 * CursorLoader gives each entry's audio_id and playlist row _id in playlist order, and a second
 * query on the CrossMediaStore collection fetches the track details for those ids. The result is a
 * MappedCursor built from a map of track id to row values plus an ordered list of (track id,
 * playlist row id) pairs. With orderedByBpm, entries follow the collection sort; otherwise they
 * keep playlist order, minus tracks missing from the collection.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.cursors.MappedCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public final class PlaylistSongsLoader extends CursorLoader {

    /**
     * Chooses between ordering by the collection query's realOrderBy and keeping playlist order.
     */
    boolean orderedByBpm = false;
    Uri uri;
    /**
     * Registered on uri during each load and unregistered in onReset, so a change to the playlist
     * forces a reload.
     */
    private Loader<Cursor>.ForceLoadContentObserver mObserver;

    /**
     * Position 0 must stay track_id, because both branches read the id with getLong(0) and store
     * it as the first value.
     */
    private static final String columnNames[] = new String[]{"track_id",
            "_id",
            "title",
            "album",
            "album_id",
            "artist",
            "duration",
            "bpm",
            "harmonic_key",
            "_data"};
    private String finalWhereClause, realOrderBy;

    public PlaylistSongsLoader(Context context) {
        super(context);
        mObserver = new ForceLoadContentObserver();
    }

    public PlaylistSongsLoader(Context context, Uri uri, String[] projection,
                               String selection, String[] selectionArgs, String sortOrder, boolean orderedByBpm, String realOrderBy) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.uri = uri;
        this.orderedByBpm = orderedByBpm;
        this.realOrderBy = realOrderBy;
        mObserver = new ForceLoadContentObserver();
    }

    @Override
    protected void onReset() {
        super.onReset();
        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * Row buffer held as a field; each row gets a new array, so map entries never share storage.
     */
    private String[] values;
    @Override
    public Cursor loadInBackground() {
        MappedCursor cursorToSend = null;
        try {
            Cursor cursor = super.loadInBackground();
            getContext().getContentResolver().registerContentObserver(uri, false, mObserver);
            cursorToSend = new MappedCursor(columnNames);
            ArrayList<Long[]> trackIdInOrder;
            ArrayList<Long> trackListOrdered;
            ArrayList<Object[]> playlistValues;
            StringBuilder idsToRetrieveStr = new StringBuilder();
            Map<Long, String[]> infoTracks;

            if (cursor != null) {
                playlistValues = new ArrayList<Object[]>(cursor.getCount());
                trackIdInOrder = new ArrayList<Long[]>(cursor.getCount());
                trackListOrdered = new ArrayList<Long>(cursor.getCount());

                int columnAudioId = cursor.getColumnIndexOrThrow("audio_id");
                int columnIndexId = cursor.getColumnIndexOrThrow("_id");
                long trackId, indexId;
                if (cursor.moveToFirst()) {
                    do {
                        trackId = cursor.getLong(columnAudioId);
                        indexId = cursor.getLong(columnIndexId);
                        // Pairs keep the playlist row id, so a track listed twice stays two
                        // distinct entries.
                        trackIdInOrder.add(new Long[]{trackId, indexId});
                        trackListOrdered.add(trackId);
                        idsToRetrieveStr.append(trackId).append(",");
                    } while (cursor.moveToNext());
                    cursor.close();
                    // Example: entries with audio ids 4, 9, 4 give track_id IN (4,9,4 ).
                    finalWhereClause = "track_id IN ("
                            + idsToRetrieveStr.substring(0, idsToRetrieveStr.length() - 1) + " )";
                    cursor = getContext().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, columnNames,
                            finalWhereClause, null, orderedByBpm ? realOrderBy : null);
                    int columnsNumber = columnNames.length;
                    infoTracks = new HashMap<Long, String[]>(cursor.getCount());

                    if (orderedByBpm) {
                        // Playlist entries re-ordered following the BPM-sorted media cursor
                        ArrayList<Long[]> trackIdInBpmOrder = new ArrayList<Long[]>(trackIdInOrder.size());
                        if (cursor.moveToFirst()) {
                            do {
                                trackId = cursor.getLong(0);
                                values = new String[columnsNumber];
                                values[0] = trackId + "";
                                for (int i = 1; i < columnsNumber; i++) {
                                    values[i] = cursor.getString(i);
                                }
                                infoTracks.put(trackId, values);

                                // Each collection row pulls in every playlist entry from that
                                // track's first to its last position. For a playlist 4, 9 where
                                // track 9 sorts first, this yields 9 then 4. Tracks absent from
                                // the collection add no entries.
                                int startIndex = trackListOrdered.indexOf(trackId);
                                int endIndex = trackListOrdered.lastIndexOf(trackId);
                                for (int i = startIndex; i <= endIndex; i++) {
                                    trackIdInBpmOrder.add(trackIdInOrder.get(i));
                                }
                            } while (cursor.moveToNext());
                        }
                        cursorToSend.setInfoTracks(infoTracks);
                        cursorToSend.setIdsOrdered(trackIdInBpmOrder);
                    } else {
                        if (cursor.moveToFirst()) {
                            Collection<Long> cursorTrackList = new Vector<Long>(cursor.getCount());
                            do {
                                trackId = cursor.getLong(0);
                                cursorTrackList.add(trackId);
                                values = new String[columnsNumber];
                                values[0] = trackId + "";
                                for (int i = 1; i < columnsNumber; i++) {
                                    values[i] = cursor.getString(i);
                                }
                                infoTracks.put(trackId, values);
                            } while (cursor.moveToNext());

                            // Drop playlist entries whose track no longer exists in the collection
                            Iterator<Long[]> iterator = trackIdInOrder.iterator();
                            while (iterator.hasNext()) {
                                Long[] longs = iterator.next();
                                if (!cursorTrackList.contains(longs[0]))
                                    iterator.remove();
                            }
                        }
                        cursorToSend.setInfoTracks(infoTracks);
                        cursorToSend.setIdsOrdered(trackIdInOrder);
                    }
                    cursor.close();
                    // The MappedCursor replaces the collection cursor as the result. An empty
                    // playlist returns the playlist cursor itself, and a null playlist cursor
                    // gives null.
                    cursor = cursorToSend;

                }
            }
            return cursor;
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Returns the IN clause from the latest load that found entries, or null before any such load.
     */
    public String getFinalWhereClause() {
        return finalWhereClause;
    }
}
