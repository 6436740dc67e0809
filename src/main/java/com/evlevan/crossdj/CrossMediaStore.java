/*
 * Defines the app's SQLite media database and the names other code uses to reach it: the table
 * names, content URIs and column names for the local collection, the cloud collection, mixes, play
 * history and history tracks. onCreate builds every table. onUpgrade brings older schemas up to
 * the current version step by step. A static initializer sets the queue URI and the playlist
 * factory as soon as the class loads. Track numbering inside a history is kept by two SQLite
 * triggers, so inserts and deletes on historyTracks renumber rows without Java code.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.db.CrossPlaylistManager;
import com.evlevan.crossdj.providers.CrossContentProvider;
import com.evlevan.crossdj.utils.CollectionUtils;

public class CrossMediaStore extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing databases, and
     * onUpgrade only has steps up to version 7, so a new version needs its own block there.
     */
    private static final int DATABASE_VERSION = 7;
    private static final String DATABASE_NAME = "CrossDJCollection.db";

    // Column type suffixes used when building the table definitions
    private static final String TEXT = " TEXT,";
    /**
     * Both suffixes end in a comma, so the last column of each create statement is written with
     * its own type and no trailing comma, which SQLite would reject before the closing
     * parenthesis.
     */
    private static final String INTEGER = " INTEGER,";

    static {
        // Runs once when the class is loaded and writes shared static state in MediaQueue and
        // PlaylistManager, so these values are only set after this class has been referenced or
        // constructed.
        MediaQueue.MEDIA_QUEUE_URI = Uri.parse("content://" + CrossContentProvider.AUTHORITY + "/Queue");
        PlaylistManager.setFactory(new CrossPlaylistManager.CrossPlaylistManagerFactory());
    }

    /**
     * Rdio and Soundcloud tracks share the cloud table, and any source type not listed, for
     * example an unknown int, throws IllegalArgumentException instead of returning null.
     */
    public static Uri getUriFromSourceType(int sourceType) {
        switch (sourceType) {
            case MediaInfo.srcType_Local:
                return Collection.CONTENT_URI;
            case MediaInfo.srcType_Rdio:
            case MediaInfo.srcType_Soundcloud:
                return CollectionCloud.CONTENT_URI;

            case MediaInfo.srcType_MyMix:
                return MyMixes.CONTENT_URI;
            default:
                throw new IllegalArgumentException("Cannot retrieve the correct uri");
        }
    }

    /**
     * Names for the table of tracks stored on the device.
     */
    public static final class Collection {

        /**
         * For albumId 12 this builds the collection URI followed by the path segments album and
         * 12.
         */
        public static final Uri getAlbumUri(long albumId) {
            return Collection.CONTENT_URI.buildUpon().appendPath("album").appendPath(String.valueOf(albumId)).build();
        }


        /**
         * Extending the MediaStore audio columns lets these tables reuse the platform column names
         * such as title, artist and duration.
         */
        public static interface MediaColumns extends MediaStore.Audio.AudioColumns {
            public static final String TRACK_ID = "track_id";
            public static final String BPM = "bpm";
            public static final String CUE_LOOPS = "cue_loops";
            public static final String OLD_KEY = "key";
            /**
             * createCollectionTable and the version 6 upgrade both use this column, stored as an
             * integer.
             */
            public static final String KEY = "harmonic_key";
        }


        public static final String TABLE_NAME = "collection";
        public static final Uri CONTENT_URI = Uri.parse("content://" + CrossContentProvider.AUTHORITY + "/collection");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";

    }

    public static final class CollectionCloud {

        public static interface MediaColumns extends MediaStore.Audio.AudioColumns {
            public static final String TRACK_CODE_ID = "track_code_id";
            public static final String BPM = "bpm";
            public static final String CUE_LOOPS = "cue_loops";
            /**
             * Unlike the local table, the cloud key column is named key and is stored as VARCHAR
             * text.
             */
            public static final String KEY = "key";
            public static final String COVER_ART = "cover_art";
        }

        public static final String TABLE_NAME = "collectionCloud";
        public static final Uri CONTENT_URI = Uri.parse("content://" + CrossContentProvider.AUTHORITY + "/collectionCloud");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";

    }

    public static final class MyMixes {

        public static interface MediaColumns extends MediaStore.Audio.AudioColumns {
            public static final String COMMENTS = "comments";
            public static final String COVER_ART = "cover_art";
        }

        public static final String TABLE_NAME = "myMixes";
        public static final Uri CONTENT_URI = Uri.parse("content://" + CrossContentProvider.AUTHORITY + "/myMixes");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";
        /**
         * Sorts mixes by the title column.
         */
        public static final String DEFAULT_SORT_ORDER = MediaStore.Audio.AudioColumns.TITLE;
    }

    public static final class History {
        public static final Uri CONTENT_URI = Uri.parse("content://" + CrossContentProvider.AUTHORITY + "/history");
        public static final String TABLE_NAME = "history";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";

        /**
         * RECORD_ID is declared unique in the table, so two history rows cannot share one record
         * id.
         */
        public static interface Columns extends BaseColumns {
            String RECORD_ID = "record_id";
            String CREATION_TIME = "creation_time";
            String NAME = "name";
        }
    }

    public static final class HistoryTracks {

        /**
         * REF_ID and REF_TABLE together point a history entry at a row in one of the collection
         * tables, and TRACK_NUMBER is kept by the triggers below.
         */
        public static interface Columns extends BaseColumns {
            String TRACK_NUMBER = "track_number";
            String HISTORY_ID = "history_id";
            String REF_ID = "ref_id";
            String REF_TABLE = "ref_table";
            String START_TIME = "start_time";
            String END_TIME = "end_time";
        }

        public static final String TABLE_NAME = "historyTracks";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";

        /**
         * For historyId 3 this yields the authority followed by history/3/tracks.
         */
        public static final Uri getContentUri(long historyId) {
            return Uri.parse("content://" + CrossContentProvider.AUTHORITY + "/history/" + historyId + "/tracks");
        }

        /**
         * The table segment comes from CollectionUtils; when it yields null the method logs and
         * returns null, so callers must check the result before using it.
         */
        public static final Uri getContentUri(long historyId, String fromContentUri) {
            Uri returnUri;
            String tableName = CollectionUtils.getTableNameFromUri(fromContentUri);
            if (tableName != null) {
                returnUri = Uri.parse("content://" + CrossContentProvider.AUTHORITY + "/history/" + historyId + "/" + tableName + "/tracks");
            } else {
                returnUri = null;
                Log.w("HistoryTracks", "Cannot get a content Uri with fromContentUri null");
            }
            return returnUri;
        }

    }

    /**
     * SQLiteOpenHelper opens the file lazily, so onCreate or onUpgrade runs on the first readable
     * or writable database request, not here.
     */
    public CrossMediaStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Every create statement uses if not exists, which is what lets onUpgrade call the same
        // methods later without failing on tables that already exist.
        createCollectionTable(db);
        createMyMixesTable(db);
        createCollectionCloudTable(db);
        createHistoryTables(db);
    }

    //Must be called in onCreate Of the DB
    protected void createCollectionTable(SQLiteDatabase db) {
        // track_id is unique, so inserting a second row for the same device track fails the
        // constraint; the key column starts at -1 when no value is given.
        db.execSQL("Create table if not exists "
                + Collection.TABLE_NAME + " ("
                + MediaStore.Audio.Media._ID + " integer primary key autoincrement, "
                + Collection.MediaColumns.TRACK_ID + " integer unique,"
                + Collection.MediaColumns.BPM + " integer, "
                + Collection.MediaColumns.KEY + " INTEGER DEFAULT -1, "
                + Collection.MediaColumns.CUE_LOOPS + " VARCHAR(255),"
                + MediaStore.Audio.Media.DATA + TEXT + Collection.MediaColumns.DISPLAY_NAME + TEXT
                + Collection.MediaColumns.TITLE + TEXT + Collection.MediaColumns.DATE_ADDED + INTEGER
                + Collection.MediaColumns.DATE_MODIFIED + INTEGER + Collection.MediaColumns.DURATION + INTEGER
                + Collection.MediaColumns.ARTIST_ID + INTEGER + Collection.MediaColumns.ARTIST + TEXT
                + Collection.MediaColumns.COMPOSER + TEXT + Collection.MediaColumns.ALBUM_ID + INTEGER
                + Collection.MediaColumns.ALBUM + TEXT + Collection.MediaColumns.YEAR + INTEGER
                + Collection.MediaColumns.TRACK + " INTEGER" + ");");
    }

    //Must be called in onCreate Of the DB
    protected void createCollectionCloudTable(SQLiteDatabase db) {
        // track_code_id is text, required and unique; cover_art is named through
        // MyMixes.MediaColumns, which holds the same string as the cloud interface's own
        // COVER_ART.
        db.execSQL("Create table if not exists "
                + CollectionCloud.TABLE_NAME + " ("
                + MediaStore.Audio.Media._ID + " integer primary key autoincrement, "
                + CollectionCloud.MediaColumns.TRACK_CODE_ID + " TEXT not null unique,"
                + CollectionCloud.MediaColumns.BPM + " integer, "
                + CollectionCloud.MediaColumns.KEY + " VARCHAR(255), "
                + CollectionCloud.MediaColumns.CUE_LOOPS + " VARCHAR(255),"
                + MediaStore.Audio.Media.DATA + TEXT + CollectionCloud.MediaColumns.DISPLAY_NAME + TEXT
                + CollectionCloud.MediaColumns.TITLE + TEXT + CollectionCloud.MediaColumns.DATE_ADDED + INTEGER
                + CollectionCloud.MediaColumns.DATE_MODIFIED + INTEGER + CollectionCloud.MediaColumns.DURATION + INTEGER
                + CollectionCloud.MediaColumns.ARTIST_ID + INTEGER + CollectionCloud.MediaColumns.ARTIST + TEXT
                + CollectionCloud.MediaColumns.COMPOSER + TEXT + CollectionCloud.MediaColumns.ALBUM_ID + INTEGER
                + CollectionCloud.MediaColumns.ALBUM + TEXT + CollectionCloud.MediaColumns.YEAR + INTEGER
                + CollectionCloud.MediaColumns.TRACK + " INTEGER, " + MyMixes.MediaColumns.COVER_ART + " TEXT" + ");");
    }

    //Must be called in onCreate Of the DB
    protected void createMyMixesTable(SQLiteDatabase db) {
        // Mixes keep only title, path, duration, cover art and comments, with no BPM, key or cue
        // data.
        db.execSQL("Create table if not exists "
                + MyMixes.TABLE_NAME + " ("
                + MediaStore.Audio.Media._ID + " integer primary key autoincrement, "
                + MyMixes.MediaColumns.TITLE + " VARCHAR(255), "
                + MyMixes.MediaColumns.DATA + " VARCHAR(255), "
                + MyMixes.MediaColumns.DURATION + " INTEGER, "
                + MyMixes.MediaColumns.COVER_ART + " VARCHAR(255), "
                + MyMixes.MediaColumns.COMMENTS + " VARCHAR(255)"
                + ");");

    }

    protected void createHistoryTables(SQLiteDatabase db) {
        // creation_time is required, so inserting a history row without it fails.
        db.execSQL("Create table if not exists "
                + History.TABLE_NAME + "("
                + History.Columns._ID + " integer primary key autoincrement, "
                + History.Columns.NAME + " TEXT, "
                + History.Columns.CREATION_TIME + " TEXT NOT NULL, "
                + History.Columns.RECORD_ID + " INTEGER UNIQUE"
                + ");");

        // REF_ID is declared against both collection tables, and REF_TABLE records which one a row
        // belongs to; deletes cascade from history and from both collection tables.
        db.execSQL("Create table if not exists "
                + HistoryTracks.TABLE_NAME + "("
                + HistoryTracks.Columns._ID + " integer primary key autoincrement, "
                + HistoryTracks.Columns.TRACK_NUMBER + " INTEGER DEFAULT 0, "
                + HistoryTracks.Columns.HISTORY_ID + " INTEGER, "        //Foreign key to History
                + HistoryTracks.Columns.REF_ID + " TEXT NOT NULL, "   //Foreign key to mediaStore Id at least can be considered as foreign key
                + HistoryTracks.Columns.REF_TABLE + " TEXT NOT NULL, "
                + HistoryTracks.Columns.START_TIME + " INTEGER, "
                + HistoryTracks.Columns.END_TIME + " INTEGER, "
                + "FOREIGN KEY (" + HistoryTracks.Columns.REF_ID + ") REFERENCES " + Collection.TABLE_NAME + "(" + MediaStore.Audio.Media._ID + ") ON DELETE CASCADE, "
                + "FOREIGN KEY (" + HistoryTracks.Columns.REF_ID + ") REFERENCES " + CollectionCloud.TABLE_NAME + "(" + MediaStore.Audio.Media._ID + ") ON DELETE CASCADE, "
                + "FOREIGN KEY (" + HistoryTracks.Columns.HISTORY_ID + ") REFERENCES " + History.TABLE_NAME + "(" + History.Columns._ID + ") ON DELETE CASCADE"
                + ");");

        // The triggers name historyTracks, so they are created only after that table exists.
        createIncreaseTrackNumberTrigger(db);
        createDecreaseTrackNumberTrigger(db);
    }

    public void createIncreaseTrackNumberTrigger(SQLiteDatabase db) {
        // After each insert the new row's number is set to one more than the highest number in its
        // history, a maximum that includes the new row itself. With tracks 1 and 2 present, a row
        // inserted with the default 0 becomes 3, and the first track of a history goes from 0 to
        // 1. A row inserted with 10 next to 1 and 2 becomes 11.
        db.execSQL(
                "create trigger if not exists increment_track_number after insert "
                        + "on " + HistoryTracks.TABLE_NAME + "  "
                        + "Begin  "
                        + "Update " + HistoryTracks.TABLE_NAME + " SET " + HistoryTracks.Columns.TRACK_NUMBER + " = "
                        + "( 1 + "
                        + " (Select Max(" + HistoryTracks.Columns.TRACK_NUMBER + ") from " + HistoryTracks.TABLE_NAME
                        + " Where " + HistoryTracks.Columns.HISTORY_ID + " = new." + HistoryTracks.Columns.HISTORY_ID + ") "
                        + ") "
                        + " Where " + HistoryTracks.Columns._ID + " = new." + HistoryTracks.Columns._ID + "; "
                        + "End; "
        );
    }

    public void createDecreaseTrackNumberTrigger(SQLiteDatabase db) {
        // Before a row is deleted, every later track in the same history moves down by one,
        // closing the gap. With tracks 1, 2, 3 and 4, deleting 2 turns 3 and 4 into 2 and 3; the
        // deleted row itself is not greater than its own number, so it is left alone.
        db.execSQL(
                "create trigger if not exists decrease_track_number before delete "
                        + "on " + HistoryTracks.TABLE_NAME + "  "
                        + "Begin  "
                        + "Update " + HistoryTracks.TABLE_NAME + " SET " + HistoryTracks.Columns.TRACK_NUMBER + " = "
                        + HistoryTracks.Columns.TRACK_NUMBER + " - 1"
                        + " Where " + HistoryTracks.Columns.TRACK_NUMBER + "> old." + HistoryTracks.Columns.TRACK_NUMBER
                        + " AND " + HistoryTracks.Columns.HISTORY_ID + " =  old." + HistoryTracks.Columns.HISTORY_ID + "; "
                        + "End; "
        );
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each block tests only the old version, so a jump from 3 to 7 runs every step in order;
        // the first two blocks also check the new version.
        if ((oldVersion < 4) && (newVersion >= 4)) {
            // The table is created with cover_art already present, so the column check below is
            // needed only for databases that were at version 4.
            createCollectionCloudTable(db);
        }

        if ((oldVersion < 5) && (newVersion >= 5)) {
            createHistoryTables(db);

            if (oldVersion == 4) {

                Cursor c = db.rawQuery("PRAGMA table_info(" + CollectionCloud.TABLE_NAME + ");", null);
                boolean needToAlterTable = true;
                if (c != null) {
                    final int nameColumnIndex = c.getColumnIndex("name");
                    if (nameColumnIndex < 0) {
                        Log.w("DB Upgrade", "Cannot retrieve Column Name");
                        // Returning here leaves onUpgrade entirely, so the version 6 and 7 steps
                        // below are skipped as well.
                        return;
                    }

                    while (c.moveToNext()) {

                        // The scan stops at the first column named cover_art, since then no ALTER
                        // is needed.
                        if (MyMixes.MediaColumns.COVER_ART.equals(c.getString(nameColumnIndex))) {
                            needToAlterTable = false;
                            break;
                        }

                    }

                    c.close();
                } else {
                    Log.w("DB Upgrade", "Pragma table_info was NULL");
                }

                // When the cursor was null the flag stays true, so the column is added without a
                // check.
                if (needToAlterTable) {
                    db.execSQL(" ALTER TABLE " + CollectionCloud.TABLE_NAME + " ADD COLUMN " + MyMixes.MediaColumns.COVER_ART + " TEXT;");
                }
            }

        }
    // Adds the integer key with the same -1 default that createCollectionTable declares for new
    // databases.
    if(oldVersion < 6){
        //Add KEY Collumn
        db.execSQL(" ALTER TABLE " + Collection.TABLE_NAME + " ADD COLUMN " + Collection.MediaColumns.KEY + " INTEGER DEFAULT -1;");
    }
        // create trigger if not exists would keep an old trigger body in place, so the trigger is
        // dropped first and the current definition then takes effect.
        if(oldVersion < 7){
           db.execSQL("Drop trigger if exists decrease_track_number");
            createDecreaseTrackNumberTrigger(db);
        }
    }

    /**
     * The base class throws on a downgrade, and this empty override instead opens the database
     * with its schema unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
