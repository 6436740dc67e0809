/*
 * Tests the engine session as the running app drives it, under Robolectric. It checks that loads
 * queue per deck and an overtaken load is cancelled, that analysis and cues are written to the
 * collection and restored on a later load, that an fx choice reaches the deck pane, and how a
 * recording is named and saved. The static helpers are shared by every test here: row reads a
 * track's collection columns, collectionTrack syncs the collection and builds a MediaInfo from its
 * row, and load puts a track on a deck and waits until its analysis is done. Each test launches an
 * AppHost first and then reaches the engine through the MixSession singleton.
 */
package com.evlevan.common.djmix;

import static com.evlevan.crossdj.DeckTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixPlayer.PlayerState;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.AppHost;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.SongsSynchronizer;
import com.evlevan.crossdj.TestMedia;
import com.evlevan.crossdj.utils.MvLibPortUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import virtual.dj.mixer.circle.R;

/** The engine jobs from the app's start: deck loads, cues, fx and recorder. */
@RunWith(RobolectricTestRunner.class)
public class DjMixSessionTest {

    /** The collection row of a media store track, once the collection is synced with the media store. */
    static String[] row(AppHost host, long id) {
        // Selects one row by track id. The long id is passed as a string argument because
        // selection arguments are strings.
        try (Cursor c = host.app.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                new String[]{"bpm", "harmonic_key", "cue_loops"}, "track_id=?", new String[]{"" + id}, null)) {
            // A missing row gives null rather than an exception, so waitFor can poll this until
            // the synchronizer has written the row.
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : null;
        }
    }

    static MediaInfo collectionTrack(AppHost host, long id) {
        // The synchronizer's result is not assumed to be there when this call returns. The next
        // line polls until the track's row exists.
        new SongsSynchronizer(host.app).execute();
        waitFor(host, () -> row(host, id) != null);
        try (Cursor c = host.app.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, null,
                "track_id=?", new String[]{"" + id}, null)) {
            // The result of moveToFirst is not checked, because the wait above has already seen
            // this row.
            c.moveToFirst();
            return MvLibPortUtils.getMediaInfoFromCursor(c);
        }
    }

    static void load(AppHost host, MediaInfo media, int deck) {
        MixMediaLoader loader = MixSession.getInstance().mediaLoader();
        loader.loadMedia(media, deck, null, true);
        // The identity check makes sure this load, not an earlier one, is on the deck. Analysis
        // must also be done, since the tests read analysis results right after.
        waitFor(host, () -> loader.getMedia(deck) == media && loader.isAnalysisDone(deck));
        // Gives work posted after the analysis a short real-time window to run.
        host.runFor(200);
    }

    /** Records each hook it hears, as the end of a delegate chain. */
    static MixMediaLoader.LoadingDelegate log(List<String> events) {
        // Each hook adds a fixed tag, and the boolean where the hook has one. The list therefore
        // records which hooks ran and in what order.
        return new MixMediaLoader.LoadingDelegate() {
            public void onPreExecuteOnCallingThread() { events.add("calling"); }
            public void onPreExecuteOnLoadingThread() { events.add("loading"); }
            public void onPostExecuteOnLoadingThread(boolean loaded) { events.add("loaded " + loaded); }
            public void onPostExecuteOnUIThread(boolean loaded) { events.add("ui " + loaded); }
            public void onCancelledOnLoadingThread(boolean loaded) { events.add("cancelled"); }
            public void onCancelledOnUIThread(boolean loaded) { events.add("ui cancelled"); }
        };
    }

    @Test
    public void mediaLoaderChainsDelegatesAndDropsALoadOvertakenOnItsDeck() throws Exception {
        TestMedia.install();
        long alphaId = TestMedia.addTrack("Alpha", "Ann", "One", 124, 4), bravoId = TestMedia.addTrack("Bravo", "Bob", "Two", 100, 4);
        AppHost host = AppHost.launch();
        MediaInfo alpha = collectionTrack(host, alphaId), bravo = collectionTrack(host, bravoId), missing = new MediaInfo();
        missing.filePath = new File(host.app.getFilesDir(), "missing.mp3").getPath();
        MixMediaLoader loader = MixSession.getInstance().mediaLoader();
        List<String> heard = new ArrayList<>(), missed = new ArrayList<>(), overtaken = new ArrayList<>(), loaded = new ArrayList<>();
        loader.registerListener(new MixMediaLoader.Listener() {
            public void onMediaLoading(int deck, MediaInfo media) { heard.add(deck + " " + media.filePath); }
            public void onMediaLoaded(int deck, MediaInfo media, boolean ok) { heard.add(deck + " " + ok); }
            public void onAnalyisFinished(int deck) { }
        }, false);
        // The first load holds the loading thread while two more wait behind it on deck A.
        CountDownLatch hold = new CountDownLatch(1);
        // The subclass passes log(missed) as the next delegate. It calls super only after the
        // latch opens, so "loading" is logged only once the hold is released.
        loader.loadMedia(missing, 1, new MixMediaLoader.LoadingDelegate(log(missed)) {
            public void onPreExecuteOnLoadingThread() {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                super.onPreExecuteOnLoadingThread();
            }
        }, true);
        // Both of these loads go to deck 0 while the loading thread is still blocked on deck 1's
        // load, so both wait in line.
        loader.loadMedia(bravo, 0, new MixMediaLoader.LoadingDelegate(log(overtaken)), true);
        loader.loadMedia(alpha, 0, new MixMediaLoader.LoadingDelegate(log(loaded)), true);
        // Deck 0 already counts as busy although none of its loads has reached the loading thread.
        assertTrue(loader.isBusy(0));
        assertTrue(loader.isBusy());
        hold.countDown();
        // Four entries means alpha's last hook, "ui true", has run, and so have the two loads
        // queued before it.
        waitFor(host, () -> loaded.size() == 4);
        assertEquals(Arrays.asList("calling", "loading", "loaded false", "ui false"), missed);
        // The bravo load never logs "loading", so it was cancelled before the loading thread took
        // it up.
        assertEquals(Arrays.asList("calling", "cancelled", "ui cancelled"), overtaken);
        assertEquals(Arrays.asList("calling", "loading", "loaded true", "ui true"), loaded);
        // onMediaLoading fires for all three loads in call order before any result. Bravo has no
        // onMediaLoaded entry, and the missing file reports false.
        assertEquals(Arrays.asList("1 " + missing.filePath, "0 " + bravo.filePath, "0 " + alpha.filePath, "1 false", "0 true"), heard);
        assertSame(alpha, loader.getMedia(0));
        // A failed load leaves its deck empty.
        assertTrue(loader.isEmpty(1));
        assertFalse(loader.isBusy(0));
    }

    @Test
    public void deckSavesAnalysisAndCuesToTheCollectionAndALoadRestoresThem() {
        TestMedia.install();
        long id = TestMedia.addTrack("Clicks", "Artist", "Album", 124, 6);
        AppHost host = AppHost.launch();
        MediaInfo track = collectionTrack(host, id);
        IMixPlayer player = MixSession.getInstance().player();
        load(host, track, 0);
        // This waits until analysis has stored a tempo and the key column no longer reads "-1".
        waitFor(host, () -> row(host, id)[0] != null && !row(host, id)[1].equals("-1"));
        // The tempo is checked to within 1 of the 124 the test track was made with.
        assertEquals(124, Float.parseFloat(row(host, id)[0]), 1);
        assertTrue(Integer.parseInt(row(host, id)[1]) < 24);
        // Played for a second and paused: the cue and a loop are set there.
        player.setPlayerState(0, PlayerState.PLAY);
        host.runFor(1000);
        player.setPlayerState(0, PlayerState.PAUSE);
        // Pressing and releasing cue while paused sets the main cue at the current position.
        player.setCueState(0, IMixPlayer.CueState.ON);
        player.setCueState(0, IMixPlayer.CueState.OFF);
        player.setPlayerParameter(0, IMixPlayer.Parameters.LOOP, -1);
        waitFor(host, () -> row(host, id)[2] != null && row(host, id)[2].contains("MainLoopId:7"));
        String cues = row(host, id)[2];
        // MainCue is a fraction of the track, as the restore check below shows. One second into
        // this 6-second track gives about 0.17. The loop start must be positive, and all eight
        // locators are left at -1.
        assertTrue(cues, cues.matches("MainCue:0\\.[1-9]\\d*/MainLoopId:7/MainLoopStart:[1-9]\\d*\\.\\d+(/Locator\\d:-1){8}"));
        // In slip mode loops are not saved.
        player.setPlayerParameter(0, IMixPlayer.Parameters.LOOP_MODE, 1);
        player.setPlayerParameter(0, IMixPlayer.Parameters.LOOP, -1);
        host.runFor(300);
        // After 300 ms the saved string is still exactly the one from before.
        assertEquals(cues, row(host, id)[2]);
        // Loaded on deck B, the track comes back at its cue.
        View deckB = host.current().findViewById(R.id.deck_b);
        load(host, track, 1);
        // Splitting on ':' and '/' puts the cue fraction at index 1. For example, 0.17 times deck
        // B's track duration should equal the seek bar's progress, within 1.
        assertEquals(Double.parseDouble(cues.split("[:/]")[1]) * player.getTrackDuration(1),
                ((SeekBar) deckB.findViewById(R.id.strip_search)).getProgress(), 1);
    }

    @Test
    public void fxReportsItsSelectionToTheDeckPane() {
        AppHost host = AppHost.launch();
        MixSession s = MixSession.getInstance();
        View deckB = host.current().findViewById(R.id.deck_b);
        // selectFx takes an index, so the index of "Echo" in the fx list is looked up first. Deck
        // 1 is deck B.
        s.fx().selectFx(1, Arrays.asList(s.fx().getFxList()).indexOf("Echo"));
        host.settle();
        // The deck pane's fx toggle shows the name of the selected effect.
        assertEquals("Echo", ((TextView) deckB.findViewById(R.id.toggleFxList)).getText().toString());
    }

    @Test
    public void recordingIsSavedUnderAFreeDatedName() throws Exception {
        AppHost host = AppHost.launch();
        DjMixAbstractRecorder recorder = MixSession.getInstance().recorder();
        File dir = new File(recorder.getRecordDirectory());
        // Mixes saved in this and the next seconds already take the dated names.
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd - hh_mm_ss a", Locale.US);
        // Twenty files, one for each of the next 20 seconds, cover every dated name the recorder
        // could take from start until after the stop.
        long now = System.currentTimeMillis();
        for (int i = 0; i < 20; i++)
            new File(dir, format.format(new Date(now + i * 1000)) + ".mp4").createNewFile();
        assertTrue(recorder.startRecording(host.current()));
        host.runFor(1000);
        assertTrue(recorder.isRecording());
        recorder.stopRecording();
        // The recorder saves under a taken name with "_02" added, and exactly one such file must
        // appear.
        waitFor(host, () -> !recorder.isRecording() && dir.list((d, name) -> name.endsWith("_02.mp4")).length == 1);
        assertTrue(dir.listFiles((d, name) -> name.endsWith("_02.mp4"))[0].length() > 0);
        // The temporary recording file is gone once the mix is saved.
        assertFalse(new File(dir, "____recordTMP.mp4").exists());
    }
}
