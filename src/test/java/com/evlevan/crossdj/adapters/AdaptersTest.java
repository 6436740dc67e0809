/*
 * Checks, under Robolectric, how the collection list adapters turn adapter positions into rows:
 * SongsAdapter mixes ad rows in among the songs of a cursor, and RemoteMediaAdapter colours the
 * title of the cloud track that is loaded on deck A. Each test builds an adapter and lays it out
 * through show, so that real row views exist. It then reads view types, child views and texts back
 * by adapter position.
 */
package com.evlevan.crossdj.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.MatrixCursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.evlevan.common.objects.RemoteMediaDesc;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import virtual.dj.mixer.circle.R;

/** The rules the collection lists rest on: which item each row shows. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    /**
     * Rows are inflated against the app theme, so that theme attributes in the row layouts resolve
     * as they do in the app.
     */
    final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.CrossDJTheme);

    /** The adapter's rows, laid out in a tall list. */
    RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // The list is 4000 pixels tall, enough for every row in these tests to be laid out at
        // once, so getChildAt(i) is adapter position i. In a shorter list, rows off screen would
        // not be laid out and the child indices would no longer match.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /**
     * The view with that id must be a TextView in the row; if the id is absent, findViewById
     * returns null and this throws.
     */
    static String title(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void adRowsSitBetweenItemsAndShiftThem() {
        // The test reads title back as column 2 on its last line; the other columns fill what the
        // song rows show.
        MatrixCursor songs = new MatrixCursor(new String[]{"_id", "track_id", "title", "artist", "album", "album_id", "duration", "bpm", "harmonic_key"});
        for (int i = 0; i < 5; i++)
            songs.addRow(new Object[]{i + 1, 100 + i, "Song " + i, "Ann", "One", 1, 60000, 120, -1});
        final SongsAdapter adapter = new SongsAdapter(context, songs, 2);
        RecyclerView list = show(adapter);
        // 5 songs, an ad after every 2 and none after the last: song, song, ad, song, song, ad, song
        assertEquals(7, adapter.getItemCount());
        // Child count equals item count only because the tall list holds all seven rows.
        assertEquals(7, list.getChildCount());
        // Positions 2 and 5: songs 0 and 1 sit at 0 and 1, an ad at 2, songs 2 and 3 at 3 and 4,
        // an ad at 5, and song 4 at 6.
        for (int ad : new int[]{2, 5}) {
            assertEquals(R.id.media_ad, adapter.getItemViewType(ad));
            assertTrue(list.getChildAt(ad) instanceof NativeExpressAdView);
        }
        assertEquals("Song 2", title(list.getChildAt(3), R.id.song_title_text_view));
        assertEquals("Song 4", title(list.getChildAt(6), R.id.song_title_text_view));
        // A tap on a row reaches the fragment with the position that gives its song back
        final int[] tapped = {-1};
        adapter.setOnItemClickListener((holder, position, view) -> tapped[0] = position);
        list.getChildAt(6).performClick();
        // Adapter position 6 minus the two ad rows before it gives cursor row 4.
        assertEquals(4, adapter.getPositionForContent(tapped[0]));
        // The cursor is moved to the song's row; column 2 of the projection is the title.
        assertEquals("Song 4", adapter.getCursorAtAdapterPosition(tapped[0]).getString(2));
    }

    @Test
    public void soundCloudRowOfTheTrackOnADeckTakesTheDecksColour() {
        Map<String, String> loaded = new HashMap<>(), other = new HashMap<>();
        loaded.put("title", "On deck A");
        loaded.put("artworkUrl", "");
        other.put("title", "Elsewhere");
        other.put("artworkUrl", "");
        // The collection keeps a loaded cloud track under its id with '@', ':', '\' and '/' made '-'
        CollectionActivity.trackLoadedPlayerAStr = "soundcloud-tracks-7";
        RecyclerView list = show(new RemoteMediaAdapter(context, Arrays.asList(
                new RemoteMediaDesc("On deck A", "7", "soundcloud:tracks:7", "", false, false, loaded),
                new RemoteMediaDesc("Elsewhere", "8", "soundcloud:tracks:8", "", false, false, other))));
        // Player index 0 is deck A.
        int deckA = ThemeUtils.getPlayerColor(0);
        assertEquals(deckA, ((TextView) list.getChildAt(0).findViewById(R.id.song_title_text_view)).getCurrentTextColor());
        // Track 8 is not on a deck, so its title keeps another colour.
        assertNotEquals(deckA, ((TextView) list.getChildAt(1).findViewById(R.id.song_title_text_view)).getCurrentTextColor());
    }
}
