/*
 * Robolectric tests that drive the DJ screen's panes through simulated touches and clicks. Each
 * test then checks what the screen shows (selection, visibility, drawn text, vumeter bar height)
 * and the values the engine reports through MixSession's mixer, player and FX. The helpers build
 * on DeckTest's static ones. start stores the launched host in DeckTest.host, which tests that go
 * through playOnPane read back afterwards. After every test, quit ends the engine session so the
 * next test launches the app afresh.
 */
package com.evlevan.crossdj;

import static com.evlevan.crossdj.DeckTest.deck;
import static com.evlevan.crossdj.DeckTest.drag;
import static com.evlevan.crossdj.DeckTest.draw;
import static com.evlevan.crossdj.DeckTest.drawnText;
import static com.evlevan.crossdj.DeckTest.player;
import static com.evlevan.crossdj.DeckTest.start;
import static com.evlevan.crossdj.DeckTest.strip;
import static com.evlevan.crossdj.DeckTest.tap;
import static com.evlevan.crossdj.DeckTest.touch;
import static com.evlevan.crossdj.DeckTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.djmix.DjMixSamplesManager;
import com.evlevan.common.djmix.IMixFx;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.service.MixEngineService;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.widgets.FxSurfaceView;
import com.evlevan.crossdj.widgets.PadButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import virtual.dj.mixer.circle.R;

/** The jobs of the deck panes (hot cues and loops, mixer, FX, sampler) and of the waveforms, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DeckPanesTest {

    @After
    public void quit() {
        // DeckTest's quit works on the static DeckTest.host, so it quits whichever app the last
        // start launched; the fresh instance exists only because quit is an instance method.
        new DeckTest().quit();
    }

    /** A tap on a pane button opens that pane on both decks. */
    static View pane(AppHost host, int button) {
        // tap dispatches a down, move and up at the view's centre rather than calling
        // performClick, so the button's own touch handling runs; settle then lets the posted work
        // finish before the window is read.
        tap(host.current().findViewById(button));
        host.settle();
        // Returning the decor view lets lookups reach views of both decks and of the shared mixer
        // area, not just one deck.
        return host.current().getWindow().getDecorView();
    }

    /**
     * Loads only Alpha (120 bpm) on deck A and starts it playing before opening the pane; only the
     * view is returned, so callers take the host from DeckTest.host.
     */
    static View playOnPane(int button) {
        AppHost host = start(1);
        deck(host, 0).findViewById(R.id.playBtn).performClick();
        return pane(host, button);
    }

    static IMixMixer mixer() {
        // Reads the live session on each call, so it is only usable between start and quit; after
        // quit the session is gone.
        return MixSession.getDjMixInstance().mixer();
    }

    /** Height of the left bar a vumeter draws. */
    static float level(View vumeter) {
        // Each call to draw renders onto a fresh canvas, and the first rectangle drawn is the left
        // bar; a height of 0 means the meter shows silence.
        return draw(vumeter).getDrawnRect(0).bottom - draw(vumeter).getDrawnRect(0).top;
    }

    @Test
    public void hotCuesSetTriggerAndRemove() {
        View dj = playOnPane(R.id.switch_loc_loop_btn);
        AppHost host = DeckTest.host;
        View pad = ((ViewGroup) dj.findViewById(R.id.firstLocatorsLayout)).getChildAt(1);
        tap(pad);
        host.settle();
        // Records the position where the cue was set; after 500 ms more of play, the second tap
        // jumps back there, so progress matches within 150 ms.
        int set = strip(host, 0).getProgress();
        assertTrue(pad.isSelected());
        host.runFor(500);
        tap(pad);
        host.settle();
        assertEquals(set, strip(host, 0).getProgress(), 150);
        // The kill button toggles a remove mode in which a tap on a set pad clears its cue.
        View kill = dj.findViewById(R.id.killButton);
        kill.performClick();
        tap(pad);
        host.settle();
        assertFalse(pad.isSelected());
        // In remove mode an empty pad is not set again.
        tap(pad);
        host.settle();
        assertFalse(pad.isSelected());
        // Leaving remove mode makes the same tap set the pad again.
        kill.performClick();
        tap(pad);
        host.settle();
        assertTrue(pad.isSelected());
    }

    /** The loop button loops the playing deck over the shown length (2 beats = 1 s at 120 bpm); less and more halve and double it. */
    @Test
    public void autoLoopAndItsLength() {
        View dj = playOnPane(R.id.switch_loc_loop_btn);
        AppHost host = DeckTest.host;
        View loop = dj.findViewById(R.id.timeLoopButton);
        // drawnText joins every text the button draws, spaces included; the length starts at 4
        // beats.
        assertEquals(" 4 ", drawnText(loop));
        dj.findViewById(R.id.lessTimeLoopButton).performClick();
        host.settle();
        assertEquals(" 2 ", drawnText(loop));
        int from = strip(host, 0).getProgress();
        // The loop starts on release of a down/up pair.
        touch(loop, MotionEvent.ACTION_DOWN, 1, 1);
        touch(loop, MotionEvent.ACTION_UP, 1, 1);
        host.settle();
        assertTrue(loop.isSelected());
        // 15 steps of 100 ms is 1.5 s, past the 1 s loop; without the loop progress would reach
        // about from + 1500, while the bound from + 1100 leaves 100 ms of slack.
        for (int i = 0; i < 15; i++) {
            host.runFor(100);
            assertTrue(strip(host, 0).getProgress() < from + 1100);
        }
        // Two doublings take the length from 2 to 4 to 8 beats.
        dj.findViewById(R.id.moreTimeLoopButton).performClick();
        host.settle();
        dj.findViewById(R.id.moreTimeLoopButton).performClick();
        host.settle();
        assertEquals(" 8 ", drawnText(loop));
        // A down alone on a running loop ends it.
        touch(loop, MotionEvent.ACTION_DOWN, 1, 1);
        host.settle();
        assertFalse(loop.isSelected());
        // A new track on the deck ends a running loop: the button goes out, and the next tap starts one.
        touch(loop, MotionEvent.ACTION_DOWN, 1, 1);
        host.settle();
        DeckTest.load(host, 0, "Bravo");
        assertFalse(loop.isSelected());
        touch(loop, MotionEvent.ACTION_DOWN, 1, 1);
        host.settle();
        assertTrue(loop.isSelected());
    }

    /** Less stops at 1/32 and more at 32 beats. */
    @Test
    public void loopLengthStaysWithinItsBounds() {
        AppHost host = start(0);
        View dj = pane(host, R.id.switch_loc_loop_btn);
        View loop = dj.findViewById(R.id.timeLoopButton);
        // From 4 beats, seven halvings already reach 1/32, so twelve prove the floor; twelve
        // doublings from 1/32 would reach 128 without a limit, so the 32 shown proves the ceiling.
        for (int i = 0; i < 12; i++) {
            dj.findViewById(R.id.lessTimeLoopButton).performClick();
            host.settle();
        }
        assertEquals(" 1/32 ", drawnText(loop));
        for (int i = 0; i < 12; i++) {
            dj.findViewById(R.id.moreTimeLoopButton).performClick();
            host.settle();
        }
        assertEquals(" 32 ", drawnText(loop));
    }

    /** In slip mode a held pad loops (1 beat) and, let go, the track goes on where it would have been. */
    @Test
    public void slipLoop() {
        View dj = playOnPane(R.id.switch_loc_loop_btn);
        AppHost host = DeckTest.host;
        dj.findViewById(R.id.slipButton).performClick();
        host.settle();
        assertTrue(dj.findViewById(R.id.slipButton).isSelected());
        // Slip mode swaps the loop controls for the slip-loop pad row.
        assertEquals(View.GONE, dj.findViewById(R.id.loopLayout).getVisibility());
        ViewGroup pads = dj.findViewById(R.id.slipLoopLayout);
        View one = pads.getChildAt(4);
        // The touch goes to the pad layout, not the child, at the child's centre in the layout's
        // coordinates, so the layout's own handling picks the pad.
        float x = one.getLeft() + one.getWidth() / 2f, y = one.getTop() + one.getHeight() / 2f;
        int from = strip(host, 0).getProgress();
        touch(pads, MotionEvent.ACTION_DOWN, x, y);
        // At 120 bpm one beat is 500 ms, so while held the position stays below from + 600 over
        // the 1.2 s hold.
        for (int i = 0; i < 12; i++) {
            host.runFor(100);
            assertTrue(strip(host, 0).getProgress() < from + 600);
        }
        touch(pads, MotionEvent.ACTION_UP, x, y);
        host.settle();
        // The slip position kept running through the 1.2 s hold, so the release lands past from +
        // 1100 rather than back inside the loop.
        assertTrue(strip(host, 0).getProgress() > from + 1100);
    }

    /**
     * Crossfader, deck volume and EQ sliders set the mixer (the EQ stops at its centre, the volume
     * does not), the cue button turns the monitor on and off, and the vumeters show the playing deck:
     * the master one only while the crossfader lets deck A through.
     */
    @Test
    @Config(qualifiers = "land")
    public void mixerAndVumeters() {
        View dj = playOnPane(R.id.switch_eq_btn);
        AppHost host = DeckTest.host;
        View volume = dj.findViewById(R.id.gainSlider), bass = dj.findViewById(R.id.eqLowSlider),
                crossfader = dj.findViewById(R.id.crossfader);
        // x and h come from the volume slider and are reused for the bass slider, so both sliders
        // are taken to be the same size.
        float x = volume.getWidth() / 2f, h = volume.getHeight();
        // Dragging from the centre to the bottom edge sets the volume to 0.
        drag(volume, x, h / 2, x, h);
        assertEquals(0, mixer().getMixerParameter(IMixMixer.Parameters.VOLUME_A), 0);
        // Three pixels below the centre the volume is not 0.5, showing it has no centre stop; the
        // same drag on the bass slider gives exactly 0.5 because the EQ snaps to its centre.
        drag(volume, x, h, x, h / 2 + 3);
        assertTrue(Math.abs(mixer().getMixerParameter(IMixMixer.Parameters.VOLUME_A) - 0.5) > 0.005);
        drag(bass, x, h, x, h / 2 + 3);
        assertEquals(0.5, mixer().getMixerParameter(IMixMixer.Parameters.EQ_BASS_A), 0);
        // The top edge sets the volume to 1.
        drag(volume, x, h / 2, x, 0);
        assertEquals(1, mixer().getMixerParameter(IMixMixer.Parameters.VOLUME_A), 0);
        View monitor = dj.findViewById(R.id.cueMonitorButton);
        monitor.performClick();
        host.settle();
        assertEquals(1, mixer().getMixerParameter(IMixMixer.Parameters.MONITOR_A), 0);
        assertTrue(monitor.isSelected());
        monitor.performClick();
        host.settle();
        assertFalse(monitor.isSelected());

        float y = crossfader.getHeight() / 2f;
        // Crossfader at the left edge (0) lets deck A through to the master, so both meters show a
        // level.
        drag(crossfader, crossfader.getWidth() / 2f, y, 0, y);
        assertEquals(0, mixer().getMixerParameter(IMixMixer.Parameters.CROSS_FADER), 0);
        View deckMeter = dj.findViewById(R.id.playerMeter), master = dj.findViewById(R.id.master_vumeter);
        // Meters follow the engine's levels, which arrive asynchronously, so the test waits rather
        // than reading once.
        waitFor(host, () -> level(deckMeter) > 0 && level(master) > 0);
        // At the right edge (1) only deck B reaches the master, and B is empty, so the master
        // meter drops to 0 while deck A's meter still moves.
        drag(crossfader, 0, y, crossfader.getWidth(), y);
        assertEquals(1, mixer().getMixerParameter(IMixMixer.Parameters.CROSS_FADER), 0);
        waitFor(host, () -> level(deckMeter) > 0 && level(master) == 0);

        // The screen made again (a theme change) with the monitor on: the first tap turns it off.
        monitor.performClick();
        host.settle();
        host.current().recreate();
        host.settle();
        // recreate builds new views, so the button is looked up again.
        monitor = host.current().findViewById(R.id.cueMonitorButton);
        assertTrue(monitor.isSelected());
        monitor.performClick();
        host.settle();
        assertEquals(0, mixer().getMixerParameter(IMixMixer.Parameters.MONITOR_A), 0);
        assertFalse(monitor.isSelected());
    }

    /** A tap on the free effect selects it; the locked packs' effects can't be picked. */
    @Test
    public void lockedFxPacksStayLocked() {
        AppHost host = start(0);
        View dj = pane(host, R.id.switch_fx_btn);
        TextView effect = dj.findViewById(R.id.toggleFxList);
        ListView list = dj.findViewById(R.id.fxList);
        effect.performClick();
        host.settle();
        assertEquals(View.VISIBLE, list.getVisibility());
        // Row 1 is an effect from a locked pack; the touch lands 5 px into it, in list
        // coordinates.
        View locked = list.getChildAt(1);
        assertEquals("Bi-Filter", ((TextView) locked.findViewById(R.id.fxName)).getText().toString());
        touch(list, MotionEvent.ACTION_DOWN, 10, locked.getTop() + 5);
        touch(list, MotionEvent.ACTION_UP, 10, locked.getTop() + 5);
        host.runFor(300);
        // The selected name is unchanged and the list stays open, so the locked effect was
        // refused.
        assertEquals("Low-Pass", effect.getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
        // y = 5 falls in row 0, the free Low-Pass; picking it closes the list.
        touch(list, MotionEvent.ACTION_DOWN, 10, 5);
        touch(list, MotionEvent.ACTION_UP, 10, 5);
        host.runFor(300);
        assertEquals("Low-Pass", effect.getText().toString());
        assertEquals(View.GONE, list.getVisibility());
    }

    /** The XY pad turns the effect on while touched and sets its parameters; with hold on it stays on. */
    @Test
    public void fxPadAndHold() {
        AppHost host = start(0);
        View dj = pane(host, R.id.switch_fx_btn);
        // The probes are registered under the method name "on": one receives the enabled flag as a
        // number, the other the XY pair through on(float[], int).
        DeckTest.Probe on = new DeckTest.Probe(), xy = new DeckTest.Probe();
        MixSession.getDjMixInstance().fx().registerListener(0, IMixFx.ListenableParam.FX_ENABLED, "on", on);
        MixSession.getDjMixInstance().fx().registerListener(0, IMixFx.ListenableParam.XY, "on", xy);
        View pad = dj.findViewById(R.id.fxSurfaceView);
        // A quarter of the width and height: x reads 0.25 while y reads 0.75, so the pad's y axis
        // runs upward from its bottom edge.
        float x = pad.getWidth() / 4f, y = pad.getHeight() / 4f;
        touch(pad, MotionEvent.ACTION_DOWN, x, y);
        host.settle();
        assertEquals(1, on.value, 0);
        assertEquals(0.25, xy.values[0], 1e-3);
        assertEquals(0.75, xy.values[1], 1e-3);
        float[] position = new float[2];
        ((FxSurfaceView) pad).getXY(position);
        assertEquals(0.25, position[0], 1e-3);
        assertEquals(0.75, position[1], 1e-3);
        touch(pad, MotionEvent.ACTION_UP, x, y);
        host.settle();
        assertEquals(0, on.value, 0);
        // A cancelled touch (the system takes the gesture) ends the effect as a release does.
        touch(pad, MotionEvent.ACTION_DOWN, x, y);
        touch(pad, MotionEvent.ACTION_CANCEL, x, y);
        host.settle();
        assertEquals(0, on.value, 0);
        // With hold on, a release leaves the effect enabled; turning hold off disables it.
        View hold = dj.findViewById(R.id.toggleHoldOn);
        hold.performClick();
        assertTrue(hold.isSelected());
        touch(pad, MotionEvent.ACTION_DOWN, x, y);
        touch(pad, MotionEvent.ACTION_UP, x, y);
        host.settle();
        assertEquals(1, on.value, 0);
        hold.performClick();
        host.settle();
        assertEquals(0, on.value, 0);
    }

    /**
     * A looped pad starts on a touch and stops on the next, or on a pause (the notification's button);
     * the sampler sliders set the sampler gains.
     */
    @Test
    public void samplerPadsAndVolume() throws Exception {
        // The sample bank is written to the app's external Samples folder before start, so the
        // sampler finds it when it launches.
        File bank = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Samples"), "Kit");
        bank.mkdirs();
        TestMedia.writeAudio(new File(bank, "loop.wav"), 120, 2);
        Files.write(new File(bank, "presets.json").toPath(), "{\"owned\":true,\"samples\":[[\"loop.wav\",true,120]]}".getBytes());
        // The preference names the Kit folder, so the sampler loads this bank rather than another.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("samplerBank0", "Kit").commit();
        AppHost host = start(0);
        View dj = pane(host, R.id.switch_sampler_btn);
        PadButton pad = (PadButton) ((ViewGroup) dj.findViewById(R.id.samplerGridPad)).getChildAt(0);
        // Samples load in the background; the pad is not playable until it reports non-empty.
        waitFor(host, () -> !pad.isEmpty());
        // The pad's sample plays in an engine player slot, whose state is read through the same
        // player used for the decks.
        int slot = DjMixSamplesManager.getSampleIndex(0, 0);
        touch(pad, MotionEvent.ACTION_DOWN, 1, 1);
        touch(pad, MotionEvent.ACTION_UP, 1, 1);
        waitFor(host, pad::isPlaying);
        assertEquals(IMixPlayer.PlayerState.PLAY, player().getPlayerState(slot));
        touch(pad, MotionEvent.ACTION_DOWN, 1, 1);
        touch(pad, MotionEvent.ACTION_UP, 1, 1);
        waitFor(host, () -> !pad.isPlaying());
        assertEquals(IMixPlayer.PlayerState.STOP, player().getPlayerState(slot));
        touch(pad, MotionEvent.ACTION_DOWN, 1, 1);
        touch(pad, MotionEvent.ACTION_UP, 1, 1);
        waitFor(host, pad::isPlaying);
        // Sends the pause action to the music service, as the notification's button does, which
        // must also stop a looping pad.
        host.app.startService(new Intent(host.app, MusicService.class).setAction(MixEngineService.ACTION_PAUSE));
        waitFor(host, () -> !pad.isPlaying());
        assertEquals(IMixPlayer.PlayerState.STOP, player().getPlayerState(slot));

        View both = dj.findViewById(R.id.sampler_global_vol_slider), deckA = dj.findViewById(R.id.samplerVolumeSlider);
        assertEquals(View.VISIBLE, both.getVisibility());
        // Dragging the shared slider to its top sets both decks' sampler gains to 1.
        drag(both, both.getWidth() / 2f, both.getHeight() / 2f, both.getWidth() / 2f, 0);
        assertEquals(1, mixer().getMixerParameter(IMixMixer.Parameters.SAMPLER_GAIN_A), 0);
        assertEquals(1, mixer().getMixerParameter(IMixMixer.Parameters.SAMPLER_GAIN_B), 0);
        // The deck-A slider runs sideways; its left edge sets only A's gain to 0 and leaves B at
        // 1.
        drag(deckA, deckA.getWidth() / 2f, deckA.getHeight() / 2f, 0, deckA.getHeight() / 2f);
        assertEquals(0, mixer().getMixerParameter(IMixMixer.Parameters.SAMPLER_GAIN_A), 0);
        assertEquals(1, mixer().getMixerParameter(IMixMixer.Parameters.SAMPLER_GAIN_B), 0);
    }

    /** The waveform button shows the waveforms; with beat-grid editing on, its buttons change deck A's grid. */
    @Test
    public void waveformsAndBeatGridEdit() {
        // Beat-grid editing must be on before launch for the edit button to offer the grid
        // controls.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("beatgrid_edit", true).commit();
        AppHost host = start(1);
        View dj = host.current().getWindow().getDecorView(), waveforms = dj.findViewById(R.id.waveforms_layout);
        dj.findViewById(R.id.toggle_waveform_btn).performClick();
        assertEquals(View.VISIBLE, waveforms.getVisibility());
        View waveform = dj.findViewById(R.id.waveform_a);
        waveform.findViewById(R.id.edit_beatgrid_btn).performClick();
        host.settle();
        assertEquals(View.VISIBLE, waveform.findViewById(R.id.firstEditBeatgridLayout).getVisibility());
        double downbeat = player().getPlayerDownBeat(0);
        View right = waveform.findViewById(R.id.shiftRightBeatgridBtn);
        View left = waveform.findViewById(R.id.shiftLeftBeatgridBtn);
        tap(right);
        // Each step of the shift buttons moves the downbeat by 5 in the player's units.
        assertEquals(downbeat + 5, player().getPlayerDownBeat(0), 1e-6);
        // A cancelled press ends the repeat as a release does, and the next press moves the grid
        // once.
        touch(right, MotionEvent.ACTION_DOWN, 1, 1);
        touch(right, MotionEvent.ACTION_CANCEL, 1, 1);
        host.runFor(1000);
        assertEquals(downbeat + 10, player().getPlayerDownBeat(0), 1e-6);
        tap(left);
        assertEquals(downbeat + 5, player().getPlayerDownBeat(0), 1e-6);
        // Another button tapped while one is held leaves the held one repeating.
        touch(right, MotionEvent.ACTION_DOWN, 1, 1);
        tap(left);
        host.runFor(300);
        assertTrue(player().getPlayerDownBeat(0) > downbeat + 10);
        // Releasing right stops the repeat before the tempo is read, so the values below do not
        // drift.
        touch(right, MotionEvent.ACTION_UP, 1, 1);
        float bpm = player().getPlayerBpm(0);
        waveform.findViewById(R.id.moreEditBeatgrid).performClick();
        assertEquals(View.VISIBLE, waveform.findViewById(R.id.secondEditBeatgridLayout).getVisibility());
        tap(waveform.findViewById(R.id.doubleBpmBtn));
        assertEquals(2 * bpm, player().getPlayerBpm(0), 1e-3);
        // Restore brings back both the tempo and the downbeat the analysis found, undoing every
        // shift and the doubling.
        waveform.findViewById(R.id.restoreBeatgridBtn).performClick();
        host.settle();
        assertEquals(bpm, player().getPlayerBpm(0), 1e-3);
        assertEquals(downbeat, player().getPlayerDownBeat(0), 1e-6);
        dj.findViewById(R.id.toggle_waveform_btn).performClick();
        assertEquals(View.GONE, waveforms.getVisibility());
    }
}
