/*
 * Exercises CrossContentProvider through the application ContentResolver. It covers URI routing
 * for collection, album, my-mixes, cloud, history and history-track paths, and how ids in a path
 * combine with a caller's selection. It also covers a bulk insert as one all-or-nothing batch that
 * updates a row whose track id already exists, and a history-tracks query that joins each track to
 * its source table. rows, shared from CollectionDataTest, takes a URI, projection, selection, sort
 * order and selection arguments; the expected strings show each row with its columns joined by
 * '|'.
 */
package com.evlevan.crossdj.providers;

import static com.evlevan.crossdj.CollectionDataTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.evlevan.crossdj.CrossMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import virtual.dj.mixer.circle.R;

@RunWith(RobolectricTestRunner.class)
public class CrossContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private static final Uri COLLECTION = CrossMediaStore.Collection.CONTENT_URI;
    private static final String[] TITLE = {"title"};

    /**
     * Arguments alternate key and value. Every value is stored as its String.valueOf text, and an
     * odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return v;
    }

    /**
     * Builds URIs under the provider's authority for paths that have no CrossMediaStore constant.
     */
    private static Uri uri(String path) {
        return Uri.parse("content://" + CrossContentProvider.AUTHORITY + "/" + path);
    }

    @Test
    public void routesAndWhereClauses() {
        // In the fresh database the three rows get _id 1, 2 and 3 in that order, which the later
        // checks rely on.
        assertEquals(3, resolver.bulkInsert(COLLECTION, new ContentValues[]{values("track_id", 10, "title", "A", "album_id", 7),
                values("track_id", 11, "title", "B", "album_id", 7), values("track_id", 12, "title", "C", "album_id", 8)}));
        // The id and album in the path are ANDed with the caller's clause, its arguments first.
        assertEquals("[B]", rows(uri("collection/2"), TITLE, "title=?", null, "B").toString());
        // Row 2 is B, so adding title=A leaves nothing.
        assertEquals("[]", rows(uri("collection/2"), TITLE, "title=?", null, "A").toString());
        // Album 7 holds A and B; excluding A leaves B.
        assertEquals("[B]", rows(uri("collection/album/7"), TITLE, "title<>?", null, "A").toString());
        // An unknown path yields a null cursor rather than an exception.
        assertNull(resolver.query(uri("nothing"), TITLE, null, null, null));

        // A track already there is updated by its track id; a batch with a bad row keeps nothing.
        resolver.bulkInsert(COLLECTION, new ContentValues[]{values("track_id", 10, "title", "A2")});
        // The column "nothing" makes the second row fail, and D is not kept either: three rows
        // remain below.
        assertEquals(0, resolver.bulkInsert(COLLECTION, new ContentValues[]{values("track_id", 13, "title", "D"), values("track_id", 14, "nothing", 1)}));
        assertEquals(1, resolver.update(COLLECTION, values("bpm", 128), "track_id=?", new String[]{"12"}));
        // A2 still has _id 1, so the duplicate track id updated the existing row in place rather
        // than adding a fourth.
        assertEquals("[1|A2|null, 2|B|null, 3|C|128]", rows(COLLECTION, new String[]{"_id", "title", "bpm"}, null, "_id").toString());
        // The spaces inside the IN list are part of the caller's clause; ids 2 and 3 go, and
        // collection/1 then removes the last row.
        assertEquals(2, resolver.delete(COLLECTION, "track_id IN (11,12 )", null));
        assertEquals(1, resolver.delete(uri("collection/1"), null, null));
        assertEquals("[]", rows(COLLECTION, TITLE, null, null).toString());

        // insert returns the new row's URI, which is reused to query and delete that one mix.
        Uri mix = resolver.insert(CrossMediaStore.MyMixes.CONTENT_URI, values("title", "Mix", "_data", "/m.ogg"));
        assertEquals("[Mix]", rows(mix, TITLE, null, null).toString());
        assertEquals(1, resolver.update(CrossMediaStore.MyMixes.CONTENT_URI, values("title", "Mix 2"), "_id=?", new String[]{mix.getLastPathSegment()}));
        assertEquals(1, resolver.delete(mix, null, null));
        // The row is gone, so a second delete counts 0.
        assertEquals(0, resolver.delete(mix, null, null));
    }

    @Test
    public void historyTracksJoinTheirTables() {
        resolver.insert(COLLECTION, values("track_id", 5, "title", "Song", "artist", "Ann"));
        resolver.insert(CrossMediaStore.MyMixes.CONTENT_URI, values("title", "Mix"));
        resolver.insert(CrossMediaStore.CollectionCloud.CONTENT_URI, values("track_code_id", "sc-1", "title", "Cloud", "artist", "Cid"));
        Uri session = resolver.insert(CrossMediaStore.History.CONTENT_URI, values("name", "S", "creation_time", 0));
        // The first session in the fresh database gets id 1.
        assertEquals(uri("history/1"), session);
        String[] tables = {"collection", "myMixes", "collectionCloud"};
        // Source types 0, 1 and 3 give the collection, myMixes and collectionCloud URIs. Each
        // insert returns a URI naming the table and the next track number, 1 to 3. Every track
        // refers to row 1 of its own table, with start times 0, 10 and 20.
        for (int i = 0; i < 3; i++)
            assertEquals(uri("history/1/" + tables[i] + "/tracks/" + (i + 1)), resolver.insert(CrossMediaStore.HistoryTracks.getContentUri(1,
                    CrossMediaStore.getUriFromSourceType(i == 2 ? 3 : i).toString()), values("ref_id", 1, "start_time", i * 10, "end_time", -1)));

        // Columns of history tracks only: the tracks with their titles and artists, in track order.
        StringBuilder union = new StringBuilder();
        // Only history-track columns are asked for, yet title and artist come back, filled from
        // each track's own table.
        try (Cursor c = resolver.query(CrossMediaStore.HistoryTracks.getContentUri(1), new String[]{"track_number", "ref_id", "start_time"}, null, null, null)) {
            while (c.moveToNext())
                union.append(c.getString(c.getColumnIndex("title"))).append('|').append(c.getString(c.getColumnIndex("artist")))
                        .append('|').append(c.getLong(c.getColumnIndex("start_time"))).append(' ');
        }
        // The mix row has no artist, so the personal_mix string stands in. Start times 0, 10 and
        // 20 show the track order.
        assertEquals("Song|Ann|0 Mix|" + RuntimeEnvironment.getApplication().getString(R.string.personal_mix) + "|10 Cloud|Cid|20 ", union.toString());

        // The table in the path picks the row among those with the same ref_id.
        assertEquals(1, resolver.update(CrossMediaStore.HistoryTracks.getContentUri(1, CrossMediaStore.MyMixes.CONTENT_URI.toString()),
                values("end_time", 15), "ref_id=?", new String[]{"1"}));
        // Removes the collection track. The two left then read as track numbers 1 and 2, so the
        // numbering closes the gap.
        assertEquals(1, resolver.delete(uri("history/1/tracks/1"), null, null));
        assertEquals("[1|10|15, 2|20|-1]", rows(uri("history/1/tracks"), new String[]{"track_number", "start_time", "end_time"}, "history_id=?", "_id", "1").toString());
        // Session 2 does not exist yet.
        assertEquals("[]", rows(uri("history/2/tracks"), new String[]{"track_number"}, null, null).toString());
        // A clause with OR keeps to the session in the path: another session's track is left alone.
        resolver.insert(CrossMediaStore.History.CONTENT_URI, values("name", "T", "creation_time", 1));
        resolver.insert(CrossMediaStore.HistoryTracks.getContentUri(2, COLLECTION.toString()), values("ref_id", 1, "start_time", 30, "end_time", -1));
        // Session 2's track also has end_time -1. Only session 1's track that started at 20 gets
        // 25, so the OR stays inside the session's condition.
        assertEquals(1, resolver.update(uri("history/1/tracks"), values("end_time", 25), "end_time=? OR start_time=?", new String[]{"-1", "40"}));
        // In session 1 nothing has end_time -1 now; the track that started at 10 is the one
        // deleted.
        assertEquals(1, resolver.delete(uri("history/1/tracks"), "end_time=? OR start_time=?", new String[]{"-1", "10"}));
        assertEquals("[30|-1]", rows(uri("history/2/tracks"), new String[]{"start_time", "end_time"}, "history_id=?", null, "2").toString());
        // Deletes the session row itself through the URI insert returned.
        assertEquals(1, resolver.delete(session, null, null));
    }
}
