/*
 * Robolectric tests that start the app on tracks added through TestMedia, open the local library
 * from a deck, and then check what the app wrote to its own CrossMediaStore provider, not only
 * what the screens show. rows() turns a query into one '|'-joined string per row, so a whole row
 * can be compared in one assertion. find() searches a view tree for a TextView with given text.
 * openLibrary() clicks a deck's collection button and picks the library drawer item. Each test
 * installs TestMedia and adds its tracks before AppHost.launch, then uses waitFor to give
 * background work time before it asserts.
 */
package com.evlevan.crossdj;

import static com.evlevan.crossdj.DeckTest.load;
import static com.evlevan.crossdj.DeckTest.waitFor;
import static com.evlevan.crossdj.SamplerTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.crossdj.services.MusicServiceTest;
import com.evlevan.crossdj.widgets.CrossButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import virtual.dj.mixer.circle.R;

/** The collection's data jobs, from the app's start, on tracks made for the run (history: HistoryDataTest). */
@RunWith(RobolectricTestRunner.class)
public class CollectionDataTest {

    /** Rows of the query, each as its columns joined by '|'. */
    public static List<String> rows(Uri uri, String[] projection, String selection, String sort, String... args) {
        // Row order comes from the sort argument; a null sort leaves the order to the provider.
        // For cols {"_id","track_id","title","artist","album","duration"} the first synced track
        // reads "1|<track id>|Alpha|Ann|First|5000".
        List<String> rows = new ArrayList<>();
        // The try-with-resources closes the cursor even when a column read throws; args fill the
        // selection's '?' placeholders in order.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, projection, selection, args, sort)) {
            while (c.moveToNext()) {
                // Column 0 starts the string without a leading separator, so a one-column query
                // gives plain values such as "Alpha".
                StringBuilder row = new StringBuilder(c.getString(0));
                for (int i = 1; i < c.getColumnCount(); i++)
                    row.append('|').append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Depth-first in child order, and the root itself is checked first; it returns the first match
     * or null when no TextView holds the text. contentEquals compares characters, so styled text
     * matches too.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Opens the collection from the deck and shows the local library. */
    public static void openLibrary(AppHost host, int deck) {
        ((CrossDJActivity) host.current()).getPlayerFragment(deck).getView().findViewById(R.id.collection_btn).performClick();
        // settle lets the collection screen come up before its drawer menu is used; the 300 ms run
        // afterwards gives the library list time to load.
        host.settle();
        ((NavigationView) host.current().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_library, 0);
        host.runFor(300);
    }

    @Test
    public void syncFollowsTheMediaStore() {
        TestMedia.install();
        long alpha = TestMedia.addTrack("Alpha", "Ann", "First", 120, 5);
        long beta = TestMedia.addTrack("Beta", "Bob", "Second", 100, 5);
        AppHost host = AppHost.launch();
        openLibrary(host, 0);
        String[] cols = {"_id", "track_id", "title", "artist", "album", "duration"};
        // The collection fills from the media store in the background, so the test polls until
        // both tracks have rows.
        waitFor(host, () -> rows(CrossMediaStore.Collection.CONTENT_URI, cols, null, "_id").size() == 2);
        // Sorted by _id, Alpha is first because it was added first; its duration of 5 seconds is
        // stored as 5000.
        assertEquals("1|" + alpha + "|Alpha|Ann|First|5000", rows(CrossMediaStore.Collection.CONTENT_URI, cols, null, "_id").get(0));

        // A track gone from the media store leaves the collection; a new one comes in; the others keep their rows.
        // A mix whose file is gone leaves My Mixes.
        host.app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=" + beta, null);
        // Gamma enters the media store after Beta's row there is deleted, so one sync has to
        // handle both a removal and an addition.
        long gamma = TestMedia.addTrack("Gamma", "Gil", "Third", 90, 5);
        for (String mix : new String[]{"Kept", "Gone"}) {
            ContentValues values = new ContentValues();
            values.put("title", mix);
            // "Kept" points at the app's files directory, which exists; "Gone" points at a path
            // that does not.
            values.put("_data", mix.equals("Kept") ? host.app.getFilesDir().getPath() : "/gone.ogg");
            host.app.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, values);
        }
        // Leaving the collection and opening it again is what starts the next sync that this test
        // checks.
        host.back();
        openLibrary(host, 0);
        waitFor(host, () -> rows(CrossMediaStore.Collection.CONTENT_URI, new String[]{"title"}, null, "_id").toString().equals("[Alpha, Gamma]"));
        // Alpha keeps _id 1 and Gamma gets 3, not 2: Beta's removed _id is not given to the new
        // track.
        assertEquals("[1|" + alpha + ", 3|" + gamma + "]", rows(CrossMediaStore.Collection.CONTENT_URI, new String[]{"_id", "track_id"}, null, "_id").toString());
        assertEquals("[Kept]", rows(CrossMediaStore.MyMixes.CONTENT_URI, new String[]{"title"}, null, null).toString());
    }

    @Test
    public void analysisStoresBpmAndKeyShownInSongs() throws Exception {
        TestMedia.install();
        TestMedia.addTrack("Alpha", "Ann", "First", 120, 6);
        TestMedia.addTrack("Beta", "Bob", "Second", 100, 6);
        AppHost host = AppHost.launch();
        openLibrary(host, 0);
        // The second title appearing on screen shows that the list has loaded before the menu is
        // used.
        waitFor(host, () -> find(host.current().getWindow().getDecorView(), "Beta") != null);
        shadowOf(host.current()).clickMenuItem(R.id.action_analysis);
        host.settle();
        // The test waits for the collection screen to return before it reads the analysed values.
        waitFor(host, () -> host.current() instanceof CollectionActivity);
        host.runFor(300);
        for (String[] song : new String[][]{{"Alpha", "120"}, {"Beta", "100"}}) {
            // The title TextView's grandparent is taken as the song row, so this depends on how
            // deeply the row layout nests its title.
            View row = (View) find(host.current().getWindow().getDecorView(), song[0]).getParent().getParent();
            float bpm = Float.parseFloat(((TextView) row.findViewById(R.id.song_bpm_text_view)).getText().toString());
            // A tolerance of 1 accepts a detected 119.4 for a 120 bpm track.
            assertEquals(Float.parseFloat(song[1]), bpm, 1);
            assertTrue(((TextView) row.findViewById(R.id.song_key_text_view)).getText().toString().matches("♪\\d+[AB]"));
        }
        // Analyse in My Mixes has no list to run, so its screen stays open, and comes back after Home.
        ((NavigationView) host.current().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_mymixes, 0);
        host.runFor(300);
        shadowOf(host.current()).clickMenuItem(R.id.action_analysis);
        host.settle();
        // With no list to analyse, the analysis screen stays current, and the test keeps a
        // reference to that instance.
        AnalysisActivity analysis = (AnalysisActivity) host.current();
        host.home();
        MusicServiceTest.tap(host, MusicServiceTest.notification(host));
        host.back();
        // assertSame checks that the notification leads back to the same instance, not a new one.
        assertSame(analysis, host.current());
    }

    @Test
    public void hotCuesAndLoopsKeptAcrossLoads() {
        TestMedia.install();
        TestMedia.addTrack("Alpha", "Ann", "First", 120, 10);
        TestMedia.addTrack("Beta", "Bob", "Second", 100, 10);
        AppHost host = AppHost.launch();
        load(host, 0, "Alpha");
        CrossDJActivity dj = (CrossDJActivity) host.current();
        // This switches the deck's pad area before the first locator pad and the loop buttons are
        // fetched.
        dj.findViewById(R.id.switch_loc_loop_btn).performClick();
        View deck = dj.getPlayerFragment(0).getView();
        View pad = ((ViewGroup) deck.findViewById(R.id.firstLocatorsLayout)).getChildAt(0);
        CrossButton loop = deck.findViewById(R.id.timeLoopButton);
        deck.findViewById(R.id.playBtn).performClick();
        // 800 ms of playback moves the position past zero, so the pad press stores a non-zero cue,
        // which the regex checks as "0.x".
        host.runFor(800);
        press(pad, 1, 1);
        deck.findViewById(R.id.moreTimeLoopButton).performClick();
        press(loop, 1, 1);
        host.runFor(300);
        // Alpha's loop label is kept so it can be compared after Beta changes the loop and Alpha
        // is loaded again.
        String alphaLoop = loop.getTextToDisplay();
        assertTrue(pad.isSelected());

        load(host, 0, "Beta");
        deck.findViewById(R.id.lessTimeLoopButton).performClick();
        deck.findViewById(R.id.lessTimeLoopButton).performClick();
        host.runFor(300);
        assertFalse(pad.isSelected());
        // Two "less" clicks on Beta give a different label, so equal labels later must come from
        // Alpha's stored state.
        assertNotEquals(alphaLoop, loop.getTextToDisplay());

        load(host, 0, "Alpha");
        host.runFor(300);
        assertTrue(pad.isSelected());
        assertEquals(alphaLoop, loop.getTextToDisplay());
        // The stored string is checked field by field: MainCue -1, loop id 8, a loop start
        // beginning with a digit from 1 to 9, Locator1 a fraction of the form 0.x, and Locator2 -1
        // (only the first pad was pressed).
        assertTrue(rows(CrossMediaStore.Collection.CONTENT_URI, new String[]{"cue_loops"}, "title='Alpha'", null).get(0)
                .matches("MainCue:-1/MainLoopId:8/MainLoopStart:[1-9][\\d.]*/Locator1:0\\.\\d+/Locator2:-1.*"));
    }
}
