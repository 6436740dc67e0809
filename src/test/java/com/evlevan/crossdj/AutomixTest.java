/*
 * Tests automix through the more view's button, and the pieces it builds on. The first two tests
 * drive the running app, reading the crossfader from the mixer and deck titles from the deck
 * panes, and they press the crossfader to check who controls it. The other two call
 * AutomixController and InterpolatorEngine directly: one checks the playlist order, the bounds and
 * the reset, and the other checks a fade's values and its finish and stop events.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import virtual.dj.mixer.circle.R;

/** Automix from the more view, and the list and crossfade rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class AutomixTest {

    /**
     * Reads the crossfader from the engine's mixer, not from the view. A press on the left end
     * gives 0, as the first test shows.
     */
    private static double crossfader() {
        return MixSession.getDjMixInstance().mixer().getMixerParameter(IMixMixer.Parameters.CROSS_FADER);
    }

    private static String title(CrossDJActivity dj, int deck) {
        // Deck 0 maps to pane A and any other deck to pane B.
        return ((TextView) dj.findViewById(deck == 0 ? R.id.deck_a : R.id.deck_b).findViewById(R.id.deck_title)).getText().toString();
    }

    /** The user puts a finger on the crossfader's left end. */
    private static void touchLeftEnd(View slider) {
        // A press at x 0, halfway down the slider.
        SamplerTest.press(slider, 0, slider.getHeight() / 2f);
    }

    @Test
    public void automixMixesTheListStopsShufflesAndStartsAgain() {
        TestMedia.install();
        TestMedia.addTrack("Alpha", "Ann", "First", 120, 6);
        TestMedia.addTrack("Bravo", "Bob", "Second", 128, 6);
        AppHost host = AppHost.launch();
        // Alpha is put on deck A by hand before automix starts.
        DeckTest.load(host, 0, "Alpha");
        CrossDJActivity dj = (CrossDJActivity) host.current();
        dj.findViewById(R.id.toggle_more_view_btn).performClick();
        host.settle();
        View automix = dj.findViewById(R.id.autoMixButton);
        TextView label = dj.findViewById(R.id.automix_label);
        automix.performClick();
        host.settle();
        assertTrue(automix.isSelected());
        assertEquals(View.VISIBLE, label.getVisibility());
        // Over the whole collection, the label names all tracks.
        assertEquals(dj.getString(R.string.automixing, dj.getString(R.string.all_tracks)), label.getText().toString());
        // Alpha plays and takes the crossfader; Bravo loads on the free deck, then fades in.
        DeckTest.waitFor(host, () -> title(dj, 1).contains("Bravo") && crossfader() > 0.2 && crossfader() < 0.8);
        assertEquals(IMixPlayer.PlayerState.PLAY, MixSession.getDjMixInstance().player().getPlayerState(1));
        double during = crossfader();
        touchLeftEnd(dj.getCrossfader());
        // While automix runs, a touch leaves the crossfader exactly where it was.
        assertEquals(during, crossfader(), 0);
        automix.performClick();
        host.settle();
        assertFalse(automix.isSelected());
        assertEquals(View.GONE, label.getVisibility());
        touchLeftEnd(dj.getCrossfader());
        // Once automix is off, the same touch moves the crossfader to its left end.
        assertEquals(0, crossfader(), 0);
        // Stopped again before its first track has loaded, automix starts no deck.
        automix.performClick();
        // The second click comes before any settle, so automix stops before its first track has
        // finished loading.
        automix.performClick();
        host.settle();
        assertEquals(IMixPlayer.PlayerState.PAUSE, MixSession.getDjMixInstance().player().getPlayerState(0));
        // Started again after the stop (shuffled), automix takes the crossfader again.
        dj.findViewById(R.id.autoMixShuffleButton).performClick();
        assertTrue(dj.findViewById(R.id.autoMixShuffleButton).isSelected());
        automix.performClick();
        host.settle();
        assertTrue(automix.isSelected());
        assertEquals(View.VISIBLE, label.getVisibility());
        // Crossfader movement shows that automix is mixing again.
        DeckTest.waitFor(host, () -> crossfader() > 0.2);
        automix.performClick();
        host.settle();
        assertEquals(View.GONE, label.getVisibility());
    }

    /** With an empty collection automix does not start. */
    @Test
    public void automixWithNoTrackDoesNotStart() {
        // Only the media store is set up, and no track is added.
        TestMedia.install();
        AppHost host = MoreViewTest.openMoreView();
        View automix = host.current().findViewById(R.id.autoMixButton);
        automix.performClick();
        host.settle();
        assertFalse(automix.isSelected());
        assertEquals(View.GONE, host.current().findViewById(R.id.automix_label).getVisibility());
    }

    /** A playlist is read in its play order, by audio id; an index past its end gives nothing. */
    @Test
    public void controllerReadsPlaylistInOrder() {
        TestMedia.install();
        long a = TestMedia.addTrack("Alpha", "Ann", "First", 120, 6);
        long b = TestMedia.addTrack("Bravo", "Bob", "Second", 128, 7);
        ContentValues v = new ContentValues();
        v.put("name", "Mine");
        Uri list = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v);
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(list.getLastPathSegment()));
        // The members are stored with play_order 0 for Bravo and 1 for Alpha, which is the reverse
        // of the order they were added.
        long[] order = {b, a};
        for (int i = 0; i < 2; i++) {
            v = new ContentValues();
            v.put("audio_id", order[i]);
            v.put("play_order", i);
            RuntimeEnvironment.getApplication().getContentResolver().insert(members, v);
        }
        AutomixController controller = AutomixController.getInstance();
        // Reads the members sorted by play_order. The start position passed here, 1, is what
        // getAutomixPositionStart returns below.
        controller.updatePlaylistInfo(members, null, "play_order", 2, 1, "Mine");
        Intent first = controller.getTrackIntent(RuntimeEnvironment.getApplication(), 0);
        assertEquals(String.valueOf(b), first.getStringExtra("trackUniqueId"));
        assertEquals("Bravo", first.getStringExtra("title"));
        // The track was added with a length of 7 seconds, and the intent carries it as "7000".
        assertEquals("7000", first.getStringExtra("duration"));
        assertEquals(String.valueOf(a), controller.getTrackIntent(RuntimeEnvironment.getApplication(), 1).getStringExtra("trackUniqueId"));
        // The list has two members, so index 2 is past its end.
        assertNull(controller.getTrackIntent(RuntimeEnvironment.getApplication(), 2));
        assertEquals(1, controller.getAutomixPositionStart());
        controller.updatePlayerIndex(1);
        // Stopping the playlist resets both the start position and the last player index to -1.
        controller.stopPlaylist();
        assertEquals(-1, controller.getAutomixPositionStart());
        assertEquals(-1, controller.getLastPlayerIndex());
        // After songs picked from a search, automix over all tracks drops the search's arguments.
        v = new ContentValues();
        v.put("track_id", a);
        v.put("title", "Alpha");
        // Adds a collection row for Alpha so the search over the collection has a track to find.
        RuntimeEnvironment.getApplication().getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, v);
        controller.updatePlaylistInfo(CrossMediaStore.Collection.CONTENT_URI, "title LIKE ?", new String[]{"%a%"}, "title", 1, 0, "Songs");
        assertTrue(controller.initWithFirstTrack(RuntimeEnvironment.getApplication()));
        Intent all = controller.getTrackIntent(RuntimeEnvironment.getApplication(), 0);
        // The null guard makes a missing intent fail as a mismatch rather than a
        // NullPointerException.
        assertEquals("Alpha", all == null ? null : all.getStringExtra("title"));
    }

    /** Values run from start to end, the last one exactly the end; stop cuts a fade short. */
    @Test
    public void interpolatorRunsToTheEndOrStops() throws Exception {
        final List<Double> values = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        InterpolatorEngine engine = new InterpolatorEngine(new InterpolatorEngine.Listener() {
            public void interpolatorFinished(InterpolatorEngine e) {
                events.add("finished");
            }

            public void interpolatorStopped(InterpolatorEngine e) {
                events.add("stopped");
            }

            // Values are reported while the test thread sleeps, so they come from another thread,
            // and adding to the list is synchronized.
            public synchronized void interpolatorNewValue(InterpolatorEngine e, double value) {
                values.add(value);
            }
        });
        // Starts a 300 ms fade from 0.5 to 1. The return value true means a fade is now running.
        assertTrue(engine.start(0.5, 1, 300));
        assertTrue(engine.isFading);
        // The wait is capped at five seconds so a fade that never finishes fails the test instead
        // of hanging it.
        long end = System.currentTimeMillis() + 5000;
        while (!events.contains("finished") && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // The last value must be exactly 1, with zero tolerance.
        assertEquals(1.0, values.get(values.size() - 1), 0);
        // The values never fall and never drop below the start value of 0.5.
        for (int i = 1; i < values.size(); i++)
            assertTrue(values.get(i) >= values.get(i - 1) && values.get(i) >= 0.5);
        // A fade left unstopped makes the next start jump to its end.
        values.clear();
        // The return value false means no fade runs. The jump still reports one value, the end
        // value 0, and a second "finished".
        assertFalse(engine.start(1, 0, 300));
        assertEquals(List.of(0.0), values);
        // Stop reports "stopped" even though no fade is running.
        engine.stop(true);
        assertEquals(List.of("finished", "finished", "stopped"), events);
        assertFalse(engine.isFading);
        // A zero duration jumps; a running fade that is stopped never finishes.
        events.clear();
        // A zero duration jumps to 1 at once, returns false, and reports "finished".
        assertFalse(engine.start(0, 1, 0));
        // A 10-second fade that is stopped after about 120 ms.
        assertTrue(engine.start(0, 1, 10000));
        Thread.sleep(120);
        engine.stop(true);
        Thread.sleep(120);
        // Only the jump's "finished" appears, followed by "stopped". The stopped fade never
        // finishes, even 120 ms after stop.
        assertEquals(List.of("finished", "stopped"), events);
        // Only about 1% of the fade's duration had passed, so the last value stays below 0.5.
        assertTrue(values.get(values.size() - 1) < 0.5);
    }
}
