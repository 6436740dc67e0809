/*
 * A process-wide singleton that holds the query for the current automix source, made of the URI,
 * selection, sort order and track count. It turns a track index into an Intent describing that
 * track. Callers set the source with updatePlaylistInfo or initWithFirstTrack, then call
 * getTrackIntent with an index below getTrackNumber(). Each such query records that track's id as
 * current and replaces a content observer that recounts tracks whenever that exact URI changes.
 * The player index and start position are stored for callers, and stopPlaylist resets them.
 */
package com.evlevan.crossdj;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import virtual.dj.mixer.circle.R;

public class AutomixController {
    Uri collectionUri;
    String orderBy;
    int trackCount = 0;
    String[] whereClauseArgs = null;
    String[] columns = null;
    String whereClause;
    /**
     * Integer.MIN_VALUE marks that no track is current; stopPlaylist restores it.
     */
    long currentTrackId = Integer.MIN_VALUE;
    int originalAutomixPosition = 0;
    private String automixPlayDesc;
    private int originalPlayerIndex = 0;
    /**
     * Only one observer is kept; each queryPlaylist call unregisters the previous one before
     * registering a new one.
     */
    private ContentObserver trackCountObserver;

    private AutomixController() {
    }

    public static AutomixController getInstance() {
        return SingletonHolder.instance;
    }

    public synchronized int getTrackNumber() {
        return this.trackCount;
    }

    public synchronized Intent getTrackIntent(Context context, final int randomTrackIndex) {
        return queryPlaylist(context, randomTrackIndex);
    }

    public synchronized long getCurrentTrackId() {
        return currentTrackId;
    }

    public synchronized String getAutomixPlayDesc() {
        return automixPlayDesc;
    }

    public void updatePlaylistInfo(Uri newUri, String whereClause ,String orderBy,
                                   int trackCount, int originalAutomixIndex, String automixPlayDesc) {
        // Same as the full overload, with no selection arguments.
        updatePlaylistInfo(newUri, whereClause, null, orderBy, trackCount, originalAutomixIndex, automixPlayDesc);
    }

    synchronized public void updatePlaylistInfo(Uri newUri, String whereClause, String[] whereClauseArgs, String orderBy,
                                                int trackCount, int originalAutomixIndex, String automixPlayDesc) {
        // Playlist and genre tables reference tracks through "audio_id"
        if (newUri.toString().contains(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString())
                || newUri.toString().contains(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString()))
            columns = new String[]{MediaStore.Audio.Media._ID, "audio_id",
                    "title", "artist", "album_id", "duration", "_data"};
        else
            columns = new String[]{MediaStore.Audio.Media._ID, "track_id",
                    "title", "artist", "album_id", "duration", "_data"};
        // In either branch column 1 holds the collection track id that retrieveIntent reads by
        // position, so the column order must match its indexes.
        this.collectionUri = newUri;
        this.automixPlayDesc = automixPlayDesc;
        this.orderBy = orderBy;
        this.trackCount = trackCount;
        this.originalAutomixPosition = originalAutomixIndex;
        this.whereClause = whereClause;
        this.whereClauseArgs = whereClauseArgs;
    }

    public void updatePlayerIndex(int originalPlayerIndex) {
        this.originalPlayerIndex = originalPlayerIndex;
    }

    public int getAutomixPositionStart() {
        return originalAutomixPosition;
    }

    public int getLastPlayerIndex() {
        return originalPlayerIndex;
    }

    public void stopPlaylist() {
        currentTrackId = Integer.MIN_VALUE;
        // -1 in both fields marks that there is no player and no start position.
        this.originalPlayerIndex = -1;
        this.originalAutomixPosition = -1;
    }

    protected Intent queryPlaylist(Context context, int randomTrackIndex) {
        if (collectionUri == null) {
            return null;
        }

        Intent retrievedIntent = null;
        // A null sort order falls back to title and stays stored for later calls.
        if (orderBy == null) {
            orderBy = "title";
        }
        // "limit 1 offset n" is appended to the sort order so the query returns at most the row at
        // that index; index 3 sorted by title gives the fourth track, and an index past the end
        // gives an empty cursor and a null result.
        Cursor c = context.getContentResolver().query(collectionUri, columns, whereClause, whereClauseArgs,
                orderBy + " limit 1 offset " + randomTrackIndex);
        final Context finalApplicationContext = context.getApplicationContext();
        // Keep the track count up to date when the collection changes
        if (trackCountObserver != null) {
            finalApplicationContext.getContentResolver().unregisterContentObserver(trackCountObserver);
        }
        trackCountObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public synchronized void onChange(boolean selfChange, Uri uri) {
                        // Only a change whose URI equals the current collectionUri triggers a
                        // recount, since the observer is registered without descendants.
                        if (uri != null && uri.equals(collectionUri)) {
                            Cursor c = finalApplicationContext.getContentResolver().query(collectionUri, columns,
                                    whereClause, whereClauseArgs, null);
                            if (c == null) return;
                            // The recount reruns the same selection without the limit and stores
                            // the row count.
                            trackCount = c.getCount();
                            c.close();
                        }
                    }
                };
        context.getContentResolver().registerContentObserver(collectionUri, false, trackCountObserver);
        // The observer is registered before this check, so it stays in place even when the query
        // returned no cursor.
        if (c == null) {
            return null;
        }
        if (c.moveToFirst()) {
            retrievedIntent = retrieveIntent(c);
        }

        c.close();
        return retrievedIntent;
    }

    private Intent retrieveIntent(Cursor c) {
        // Values are read by position in the order set in columns; column 1 becomes the current
        // track id.
        long id = c.getLong(0);
        currentTrackId = c.getLong(1);
        String title = c.getString(2);
        String author = c.getString(3);
        long albumID = c.getLong(4);
        String duration = c.getString(5);
        String filePath = c.getString(6);
        // The artwork URI is the album id appended to the media store's album-art path.
        final Uri artworkUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                albumID);

        Intent data = new Intent();
        data.putExtra("trackPath", filePath);
        data.putExtra("reference_id", id);
        data.putExtra("trackUniqueId", String.valueOf(currentTrackId));
        // tableUri is always the collection URI, even when the source is a playlist or genre.
        data.putExtra("tableUri", CrossMediaStore.Collection.CONTENT_URI.toString());
        data.putExtra("duration", duration);
        data.putExtra("title", title);
        data.putExtra("artist", author);
        data.putExtra("artworkUri", artworkUri);
        return data;
    }

    /**
     * Resets the source to the whole collection sorted by title with no filter, and counts its
     * tracks. It returns true only when the query gives a cursor with at least one row. It leaves
     * currentTrackId and the observer untouched.
     */
    public boolean initWithFirstTrack(Context context) {
        boolean result = false;
        collectionUri = CrossMediaStore.Collection.CONTENT_URI;
        orderBy = "title";
        automixPlayDesc = context.getString(R.string.automixing, context.getString(R.string.all_tracks));
        columns = new String[]{MediaStore.Audio.Media._ID, "track_id",
                "title", "artist", "album_id", "duration", "_data"};
        originalAutomixPosition = 0;
        whereClause = null;
        whereClauseArgs = null;

        Cursor c = context.getContentResolver().query(collectionUri, columns, null, null, orderBy);

        if (c != null) {
            trackCount = c.getCount();
            c.close();
            result = trackCount > 0;
        }
        return result;
    }

    private static class SingletonHolder {
        /**
         * The holder class creates the instance on the first getInstance call, and the JVM's class
         * initialisation makes that creation happen once.
         */
        private static final AutomixController instance = new AutomixController();
    }

}
