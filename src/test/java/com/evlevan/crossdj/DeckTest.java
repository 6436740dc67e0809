package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.service.MixEngineService;
import com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment;
import com.evlevan.crossdj.services.MusicService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.function.BooleanSupplier;

import virtual.dj.mixer.circle.R;

/** The deck jobs, from the app's start, on tracks made for the run (Alpha: 120 bpm, 20 s; Bravo: 128 bpm, 30 s). */
@RunWith(RobolectricTestRunner.class)
public class DeckTest {

    /** Engine callbacks registered by name through the project's IMixPlayer/IMixFx, like the app's own views. */
    public static class Probe {
        volatile double value;
        volatile float[] values;

        public void on(double v) { value = v; }
        public void on(float v) { value = v; }
        public void on(int v) { value = v; }
        public void on(float[] v, int n) { values = v.clone(); }
    }

    static AppHost host;

    /** Quits the app the way the user does, so the next test starts it afresh. */
    @After
    public void quit() {
        if (MixSession.getDjMixInstance() != null)
            host.app.startService(new Intent(host.app, MusicService.class).setAction(MixEngineService.ACTION_QUIT));
        host.settle();
    }

    /** Launches the app with the two tracks and loads the first decks from the collection. */
    public static AppHost start(int decks) {
        TestMedia.install();
        TestMedia.addTrack("Alpha", "Ann", "One", 120, 20);
        TestMedia.addTrack("Bravo", "Bob", "Two", 128, 30);
        host = AppHost.launch();
        for (int deck = 0; deck < decks; deck++)
            load(host, deck, deck == 0 ? "Alpha" : "Bravo");
        return host;
    }

    /** Opens the deck's collection with its button, picks the song in the library and waits until the deck has loaded and analysed it. */
    static void load(AppHost host, int deck, String title) {
        deck(host, deck).findViewById(R.id.collection_btn).performClick();
        host.settle();
        pick(host, title);
        waitFor(host, () -> MixSession.getDjMixInstance().mediaLoader().isAnalysisDone(deck)
                && title.equals(MixSession.getDjMixInstance().mediaLoader().getMedia(deck).title));
        host.settle();
    }

    static void pick(AppHost host, String title) {
        Activity collection = host.current();
        ((NavigationView) collection.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_library, 0);
        host.runFor(300);
        LocalLibraryPagerFragment pager = (LocalLibraryPagerFragment) ((AppCompatActivity) collection)
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView songs = pager.getPagerAdapter().getItem(pager.getViewPager().getCurrentItem()).getView()
                .findViewById(R.id.recycler_view);
        waitFor(host, () -> CollectionDataTest.find(songs, title) != null);
        for (int i = 0; i < songs.getChildCount(); i++)
            if (title.contentEquals(((TextView) songs.getChildAt(i).findViewById(R.id.song_title_text_view)).getText()))
                songs.getChildAt(i).performClick();
        host.settle();
    }

    static View deck(AppHost host, int deck) {
        return host.current().findViewById(deck == 0 ? R.id.deck_a : R.id.deck_b);
    }

    /** The seek strip: its max is the track duration and its progress the position the engine reports, in ms. */
    static SeekBar strip(AppHost host, int deck) {
        return deck(host, deck).findViewById(R.id.strip_search);
    }

    static IMixPlayer player() {
        return MixSession.getDjMixInstance().player();
    }

    /**
     * Lets the app run until the condition holds (background work posts back), at most 30 s. The check
     * that ended the wait is the one asserted: engine threads may change what it reads right after.
     */
    public static void waitFor(AppHost host, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        boolean held;
        while (!(held = condition.getAsBoolean()) && System.currentTimeMillis() < end)
            host.runFor(50);
        assertTrue(held);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Presses at (x0, y0), moves to (x1, y1) and lifts there. */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    static void tap(View v) {
        drag(v, v.getWidth() / 2f, v.getHeight() / 2f, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    /** Draws the view as the screen does and returns the canvas, which keeps what was drawn. */
    static ShadowLegacyCanvas draw(View v) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        return Shadow.extract(canvas);
    }

    static String drawnText(View v) {
        ShadowLegacyCanvas canvas = draw(v);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++)
            text.append(canvas.getDrawnTextEvent(i).text);
        return text.toString();
    }

    @Test
    public void loadsATrackOnEachDeckFromTheCollection() {
        AppHost host = start(2);
        assertTrue(host.current() instanceof CrossDJActivity);
        assertEquals("Ann - Alpha", ((TextView) deck(host, 0).findViewById(R.id.deck_title)).getText().toString());
        assertEquals("Bob - Bravo", ((TextView) deck(host, 1).findViewById(R.id.deck_title)).getText().toString());
        assertEquals(20000, player().getTrackDuration(0), 50);
        assertEquals(30000, player().getTrackDuration(1), 50);
        assertEquals(player().getTrackDuration(1), strip(host, 1).getMax());
        waitFor(host, () -> Math.abs(player().getPlayerBpm(1) - 128) < 1);
        // The key the analysis found on this first load (clicks of 440 Hz: A major).
        TextView key = deck(host, 0).findViewById(R.id.player_key_note);
        waitFor(host, () -> key.getText().length() > 0);
        assertEquals("11B", key.getText().toString());
    }

    /** A tap on an empty deck's jog opens the collection for that deck; on a loaded deck it scratches instead. */
    @Test
    public void emptyJogOpensTheCollectionForItsDeck() {
        AppHost host = start(0);
        View jog = deck(host, 1).findViewById(R.id.jogWheel);
        touch(jog, MotionEvent.ACTION_DOWN, jog.getWidth() * 0.8f, jog.getHeight() / 2f);
        host.settle();
        assertTrue(host.current() instanceof CollectionActivity);
        pick(host, "Bravo");
        assertTrue(host.current() instanceof CrossDJActivity);
        waitFor(host, () -> MixSession.getDjMixInstance().mediaLoader().isAnalysisDone(1));
        assertEquals(0, player().getTrackDuration(0));
        jog = deck(host, 1).findViewById(R.id.jogWheel);
        touch(jog, MotionEvent.ACTION_DOWN, jog.getWidth() * 0.8f, jog.getHeight() / 2f);
        touch(jog, MotionEvent.ACTION_UP, jog.getWidth() * 0.8f, jog.getHeight() / 2f);
        host.settle();
        assertTrue(host.current() instanceof CrossDJActivity);
    }

    @Test
    public void playAndPause() {
        AppHost host = start(1);
        View play = deck(host, 0).findViewById(R.id.playBtn);
        play.performClick();
        host.runFor(400);
        assertEquals(IMixPlayer.PlayerState.PLAY, player().getPlayerState(0));
        assertTrue(play.isSelected());
        assertEquals(View.VISIBLE, deck(host, 0).findViewById(R.id.syncBtn).getVisibility());
        assertEquals(View.GONE, deck(host, 0).findViewById(R.id.masterDownBeatBtn).getVisibility());
        waitFor(host, () -> strip(host, 0).getProgress() > 300);
        play.performClick();
        host.settle();
        assertEquals(IMixPlayer.PlayerState.PAUSE, player().getPlayerState(0));
        assertFalse(play.isSelected());
        int at = strip(host, 0).getProgress();
        host.runFor(200);
        assertEquals(at, strip(host, 0).getProgress());
    }

    /** Pressing cue while paused sets the cue there; while playing it goes back to the cue and pauses. */
    @Test
    public void cue() {
        AppHost host = start(1);
        View play = deck(host, 0).findViewById(R.id.playBtn), cue = deck(host, 0).findViewById(R.id.cueBtn);
        play.performClick();
        waitFor(host, () -> strip(host, 0).getProgress() > 500);
        play.performClick();
        host.settle();
        int cuePoint = strip(host, 0).getProgress();
        tap(cue);
        play.performClick();
        waitFor(host, () -> strip(host, 0).getProgress() > cuePoint + 300);
        touch(cue, MotionEvent.ACTION_DOWN, 1, 1);
        host.settle();
        assertEquals(IMixPlayer.PlayerState.PAUSE, player().getPlayerState(0));
        assertEquals(cuePoint, strip(host, 0).getProgress(), 2);
        assertFalse(play.isSelected());
    }

    /** Sync matches deck A's tempo to B's (128/120: +6.6 % on A's pitch); the downbeat button sets A's downbeat at its position. */
    @Test
    public void syncAndMasterDownbeat() {
        AppHost host = start(2);
        deck(host, 1).findViewById(R.id.playBtn).performClick();
        deck(host, 0).findViewById(R.id.playBtn).performClick();
        host.settle();
        deck(host, 0).findViewById(R.id.syncBtn).performClick();
        host.settle();
        assertEquals("6.6 %", drawnText(deck(host, 0).findViewById(R.id.pitchSlider)));
        assertEquals("0.0 %", drawnText(deck(host, 1).findViewById(R.id.pitchSlider)));
        deck(host, 0).findViewById(R.id.playBtn).performClick();
        host.settle();
        View downbeat = deck(host, 0).findViewById(R.id.masterDownBeatBtn);
        assertEquals(View.VISIBLE, downbeat.getVisibility());
        downbeat.performClick();
        assertEquals(strip(host, 0).getProgress(), player().getPlayerDownBeat(0), 2);
    }

    /** The slider's full course spans the pitch range (16 % unless set), and it stops at 0 % near its centre. */
    @Test
    public void pitchSliderFollowsTheRange() {
        AppHost host = start(1);
        View slider = deck(host, 0).findViewById(R.id.pitchSlider);
        float x = slider.getWidth() / 2f, h = slider.getHeight();
        drag(slider, x, h / 2, x, 0);
        host.settle();
        assertEquals("-16.0 %", drawnText(slider));
        drag(slider, x, 0, x, h);
        host.settle();
        assertEquals("16.0 %", drawnText(slider));
        drag(slider, x, h, x, h / 2 + 4);
        host.settle();
        assertEquals("0.0 %", drawnText(slider));
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("pitch_slider_range", 8).commit();
        drag(slider, x, h / 2, x, 0);
        host.settle();
        assertEquals("-8.0 %", drawnText(slider));
    }

    /** A quarter turn clockwise on the jog moves the paused track 720 ms on; a drag to the side of its centre bends. */
    @Test
    public void jogScratchAndBend() {
        AppHost host = start(1);
        View jog = deck(host, 0).findViewById(R.id.jogWheel);
        float c = jog.getWidth() / 2f, r = c * 0.7f;
        drag(jog, c + r, c, c, c + r);
        host.settle();
        assertEquals(720, strip(host, 0).getProgress(), 2);
        Probe bend = new Probe();
        player().registerListener(0, IMixPlayer.ListenableParam.PITCHBEND, "on", bend);
        touch(jog, MotionEvent.ACTION_DOWN, c, c);
        touch(jog, MotionEvent.ACTION_MOVE, c + 2 * c, c + 5);
        touch(jog, MotionEvent.ACTION_MOVE, c + 2 * c, c + 5);
        host.settle();
        assertEquals(0.04, bend.value, 1e-6);
        touch(jog, MotionEvent.ACTION_UP, c + 2 * c, c + 5);
        host.settle();
        assertEquals(0, bend.value, 0);
    }

    /** A touch on the strip seeks there; the deck plays on from that point. */
    @Test
    public void seekFromTheStrip() {
        AppHost host = start(1);
        SeekBar strip = strip(host, 0);
        tap(strip);
        host.settle();
        int at = strip.getProgress();
        assertTrue(at > 8000 && at < 12000);
        deck(host, 0).findViewById(R.id.playBtn).performClick();
        host.runFor(300);
        assertTrue(strip.getProgress() > at);
        assertTrue(strip.getProgress() < at + 2000);
    }

    /** Back closes an open pane first, then quits: the DJ screen finishes and the engine session ends. */
    @Test
    public void backClosesPanesThenQuits() {
        AppHost host = start(0);
        Activity dj = host.current();
        tap(dj.findViewById(R.id.switch_eq_btn));
        host.settle();
        assertEquals(View.VISIBLE, deck(host, 0).findViewById(R.id.gainSlider).getVisibility());
        host.back();
        assertSame(dj, host.current());
        host.back();
        assertTrue(dj.isFinishing() || dj.isDestroyed());
        assertNull(host.service(MusicService.class));
        assertNull(MixSession.getDjMixInstance());
    }
}
