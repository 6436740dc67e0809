/*
 * Turns a collection cursor row or a track intent's extras into a MediaInfo. Cursor rows are read
 * by column name, so any projection works, and absent columns leave fields at their defaults. The
 * stored key index becomes Camelot text through KeyUtils, and the album id becomes an album art
 * uri. For intents, the tableUri extra picks the source type.
 */
package com.evlevan.crossdj.utils;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CrossMediaStore;

/**
 * Builds the MediaInfo of a track from a collection cursor row or from a track intent.
 */
public final class MvLibPortUtils {

    /**
     * Album art is addressed by appending the album id: album 12 gives .../audio/albumart/12.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * Reads the current row of a collection cursor by column name; missing columns are left unset.
     */
    public static MediaInfo getMediaInfoFromCursor(Cursor c) {
        MediaInfo mediaInfo = new MediaInfo();
        // Collection rows are always taken as local tracks.
        mediaInfo.sourceType = MediaInfo.srcType_Local;
        // _id becomes Id while track_id becomes mvUniqueId, the value the playlist code matches
        // on.
        int col = c.getColumnIndex("_id");
        if (col >= 0) mediaInfo.Id = c.getLong(col);
        col = c.getColumnIndex("track_id");
        if (col >= 0) mediaInfo.mvUniqueId = c.getString(col);
        mediaInfo.title = getString(c, "title");
        mediaInfo.artist = getString(c, "artist");
        mediaInfo.album = getString(c, "album");
        mediaInfo.filePath = getString(c, "_data");
        col = c.getColumnIndex("duration");
        if (col >= 0) mediaInfo.durationMs = c.getLong(col);
        col = c.getColumnIndex("bpm");
        if (col >= 0) mediaInfo.Bpm = c.getLong(col);
        col = c.getColumnIndex("harmonic_key");
        // A null key, or an index outside the Camelot list, leaves Key unset.
        if (col >= 0 && !c.isNull(col)) {
            String key = KeyUtils.getKeyFromIndex(c.getInt(col));
            if (!TextUtils.isEmpty(key)) mediaInfo.Key = key;
        }
        col = c.getColumnIndex("album_id");
        if (col >= 0) mediaInfo.artworkPath = ContentUris.withAppendedId(ALBUM_ART_URI, c.getLong(col)).toString();
        return mediaInfo;
    }

    private static String getString(Cursor c, String column) {
        int col = c.getColumnIndex(column);
        // Null for an absent column, as for a null value.
        return col >= 0 ? c.getString(col) : null;
    }

    /**
     * Reads the extras of a track intent (trackPath, reference_id, trackUniqueId, duration, title, artist,
     * artworkUri, tableUri); the table gives the source type.
     */
    public static MediaInfo getMediaInfoFromIntent(Intent data) {
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.filePath = data.getStringExtra("trackPath");
        // Without a reference_id extra, Id is 0.
        mediaInfo.Id = data.getLongExtra("reference_id", 0);
        mediaInfo.mvUniqueId = data.getStringExtra("trackUniqueId");
        mediaInfo.title = data.getStringExtra("title");
        mediaInfo.artist = data.getStringExtra("artist");
        String duration = data.getStringExtra("duration");
        // duration is read as a String, and only plain digits are parsed, so "3:45" or a negative
        // value leaves the duration unset.
        if (!TextUtils.isEmpty(duration) && TextUtils.isDigitsOnly(duration)) mediaInfo.durationMs = Long.parseLong(duration);
        Uri artworkUri = data.getParcelableExtra("artworkUri");
        if (artworkUri != null) mediaInfo.artworkPath = artworkUri.toString();
        String tableUri = data.getStringExtra("tableUri");
        // Tables are compared by their uri text; a missing or unknown tableUri counts as local.
        if (CrossMediaStore.MyMixes.CONTENT_URI.toString().equals(tableUri)) {
            mediaInfo.sourceType = MediaInfo.srcType_MyMix;
        } else if (CrossMediaStore.CollectionCloud.CONTENT_URI.toString().equals(tableUri)) {
            mediaInfo.sourceType = MediaInfo.srcType_Soundcloud;
        } else {
            mediaInfo.sourceType = MediaInfo.srcType_Local;
        }
        return mediaInfo;
    }
}
