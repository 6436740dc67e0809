/*
 * Records a mix from the DJ screen's more view and checks three results: the saved mix file, the
 * My Mixes list, and the mix's stored track list. The LaterQueries shadow defers each
 * AsyncQueryHandler query to a task posted on the main looper. As a result, history reads land
 * after the writes that came before them. records() lists the recorder's directory, and the test
 * polls it until the finished file shows up. Alpha plays for ten seconds and so counts as part of
 * the mix; Bravo plays for half a second and does not.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.widgets.CrossButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAsyncQueryHandler;

import java.io.File;
import java.time.Duration;

import virtual.dj.mixer.circle.R;

/** Recording a mix from the more view; the mix shows in My Mixes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = {TestMedia.Scanner.class, MixRecordingTest.LaterQueries.class})
public class MixRecordingTest {

    /**
     * As on Android, a query's result comes later, on the main thread; Robolectric's comes before startQuery
     * returns, which would hide the order of the history's reads and writes.
     */
    @Implements(AsyncQueryHandler.class)
    public static class LaterQueries extends ShadowAsyncQueryHandler {
        @Implementation
        @Override
        protected void startQuery(final int token, final Object cookie, final Uri uri, final String[] projection,
                                  final String selection, final String[] selectionArgs, final String orderBy) {
            // Posting to the main looper holds the query until the test runs that looper (settle,
            // runFor or idleFor), so its result never arrives before startQuery returns.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The superclass call runs the query and delivers its result straight away,
                    // but only when the posted task runs.
                    LaterQueries.super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
                }
            });
        }
    }

    public static File[] records() {
        File[] files = new File(MixSession.getDjMixInstance().recorder().getRecordDirectory()).listFiles();
        // listFiles returns null when the directory is missing or unreadable. The empty array lets
        // a poll such as records().length == 1 keep running before the first file exists, instead
        // of throwing.
        return files == null ? new File[0] : files;
    }

    @Test
    public void recordedMixAppearsInMyMixesWithItsTracks() {
        TestMedia.install();
        TestMedia.addTrack("Alpha", "Ann", "First", 120, 12);
        TestMedia.addTrack("Bravo", "Bob", "Second", 128, 12);
        AppHost host = AppHost.launch();
        DeckTest.load(host, 0, "Alpha");
        CrossDJActivity dj = (CrossDJActivity) host.current();
        dj.findViewById(R.id.deck_a).findViewById(R.id.playBtn).performClick();
        dj.findViewById(R.id.toggle_more_view_btn).performClick();
        // Settling lets the more view finish opening, so the record button can be found.
        host.settle();
        CrossButton rec = dj.findViewById(R.id.recordButton);
        rec.performClick();
        // A selected button marks a running recording, which the recorder needs some app time to
        // start.
        host.runFor(1000);
        assertTrue(rec.isSelected());
        // Ten seconds pass on the app's clock: the track counts as played in the mix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // While recording, the button's text is a two-digit minutes:seconds clock.
        assertTrue(rec.getTextToDisplay().matches("\\d\\d:\\d\\d"));
        // Bravo then plays for less than ten seconds before the recording stops: it is not in the mix's list.
        DeckTest.load(host, 1, "Bravo");
        dj.findViewById(R.id.deck_b).findViewById(R.id.playBtn).performClick();
        host.runFor(500);
        rec.performClick();
        // Stopping finishes asynchronously, so the test waits until the button is deselected and
        // exactly one file has been written.
        DeckTest.waitFor(host, () -> !rec.isSelected() && records().length == 1);
        // The regex strips everything from the last dot, so "mix.wav" gives the title "mix".
        String title = records()[0].getName().replaceFirst("\\.[^.]*$", "");
        assertTrue(records()[0].length() > 0);
        dj.findViewById(R.id.myMixesButton).performClick();
        host.settle();
        assertTrue(host.current() instanceof MyMixesActivity);
        RecyclerView list = host.current().findViewById(R.id.recycler_view);
        assertEquals(1, list.getChildCount());
        assertEquals(title, ((TextView) list.getChildAt(0).findViewById(R.id.song_title_text_view)).getText().toString());
        // The stored row's comments column holds the mix's numbered track list, for example "1.
        // Alpha - Ann".
        Cursor c = host.app.getContentResolver().query(CrossMediaStore.MyMixes.CONTENT_URI,
                new String[]{"title", "comments"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(title, c.getString(0));
        assertTrue(c.getString(1), c.getString(1).contains("1. Alpha - Ann"));
        assertFalse(c.getString(1), c.getString(1).contains("Bravo"));
        c.close();
    }
}
