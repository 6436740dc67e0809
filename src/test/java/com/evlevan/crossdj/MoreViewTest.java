/*
 * Opens the DJ screen's more view in landscape and checks its controls. These are the four mixer
 * knobs and the master knob, the keylock and quantize toggles with their saved preferences, the
 * tutorial overlay's steps, and Back. openMoreView is the shared entry point, which SettingsTest
 * also uses. dragUp turns a vertical finger drag on a knob into a turn, through DeckTest.drag.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.MixSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import virtual.dj.mixer.circle.R;

/** The more view's jobs, from the app's start, in landscape (the tutorial in portrait too). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MoreViewTest {

    /**
     * Each caller gets a fresh app whose more view is already open and settled, so its views exist
     * before any lookup.
     */
    public static AppHost openMoreView() {
        AppHost host = AppHost.launch();
        host.current().findViewById(R.id.toggle_more_view_btn).performClick();
        host.settle();
        return host;
    }

    /** Drags the view from its centre upward by dy pixels. */
    static void dragUp(View v, float dy) {
        // The drag starts at the view's centre so the touch lands inside it; a negative dy drags
        // downward.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        DeckTest.drag(v, x, y, x, y - dy);
    }

    @Test
    public void knobsDriveMixerAndMusicVolume() {
        AppHost host = openMoreView();
        View more = host.current().findViewById(R.id.more_view_container);
        // range is 100 dp in pixels, which the test treats as a knob's full travel. At density 2
        // it is 200 px: dragging down 200 px pins the knob at 0, and then dragging up 50 px reads
        // 0.25.
        float range = 100 * more.getResources().getDisplayMetrics().density;
        IMixMixer mixer = MixSession.getDjMixInstance().mixer();
        // knobs and params are parallel arrays: index i pairs a knob view with the mixer parameter
        // it drives.
        int[] knobs = {R.id.gainA, R.id.gainB, R.id.monitorMix, R.id.monitorVol};
        IMixMixer.Parameters[] params = {IMixMixer.Parameters.GAIN_A, IMixMixer.Parameters.GAIN_B,
                IMixMixer.Parameters.MONITOR_MIX, IMixMixer.Parameters.MONITOR_VOL};
        for (int i = 0; i < knobs.length; i++) {
            View knob = more.findViewById(knobs[i]);
            dragUp(knob, -range);
            assertEquals(params[i].name(), 0, mixer.getMixerParameter(params[i]), 1e-3);
            dragUp(knob, range / 4);
            assertEquals(params[i].name(), 0.25, mixer.getMixerParameter(params[i]), 1e-3);
        }
        // The master knob sets the system music stream's volume rather than a mixer parameter,
        // from 0 at the bottom to the stream's maximum at the top.
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        dragUp(more.findViewById(R.id.gainMaster), -range);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        dragUp(more.findViewById(R.id.gainMaster), range);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A positive max shows the two ends checked above really differ.
        assertTrue(max > 0);
    }

    @Test
    public void quantizeAndKeylockSaveTheirPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // keylock_on is saved before launch, so the button must pick it up at start; quantize has
        // no saved value yet and still starts selected.
        prefs.edit().putBoolean("keylock_on", true).commit();
        AppHost host = openMoreView();
        View keylock = host.current().findViewById(R.id.keylockButton);
        View quantize = host.current().findViewById(R.id.quantizeButton);
        assertTrue(keylock.isSelected());
        assertTrue(quantize.isSelected());
        keylock.performClick();
        quantize.performClick();
        host.settle();
        assertFalse(keylock.isSelected());
        assertFalse(quantize.isSelected());
        // The default of true means a false result proves false was written, not merely that the
        // key is absent.
        assertFalse(prefs.getBoolean("keylock_on", true));
        assertFalse(prefs.getBoolean("quantize_on", true));
        keylock.performClick();
        host.settle();
        assertTrue(prefs.getBoolean("keylock_on", false));
    }

    /** Each tap goes on a step; past the last the overlay hides and the decks show again. */
    @Test
    public void tutorialStepsToTheEnd() {
        AppHost host = openMoreView();
        CrossDJActivity dj = (CrossDJActivity) host.current();
        dj.findViewById(R.id.tutoButton).performClick();
        host.settle();
        TextView tuto = dj.findViewById(R.id.dynamic_tuto_view);
        List<CharSequence> texts = new ArrayList<>();
        // The loop ends when the overlay leaves view, or after 30 taps, so a tutorial that never
        // ends fails the assertion instead of hanging.
        for (int i = 0; i < 30 && tuto.getVisibility() == View.VISIBLE; i++) {
            texts.add(tuto.getText());
            SamplerTest.press(tuto, 10, 10);
            host.settle();
        }
        assertEquals(View.GONE, tuto.getVisibility());
        // With 13 distinct texts over 13 taps, every step shows exactly once and none repeats.
        assertEquals(13, new HashSet<>(texts).size());
        assertEquals(13, texts.size());
    }

    /** In portrait the overlay lies over the decks (CrossPortraitLayout): the panes, FX pad included, keep their size. */
    @Test
    @Config(qualifiers = "port")
    public void tutorialStepsToTheEndInPortrait() {
        // The same steps run again under this method's portrait qualifier.
        tutorialStepsToTheEnd();
    }

    /** Back closes the more view first (then it quits: DeckTest.backClosesPanesThenQuits). */
    @Test
    public void backClosesMoreView() {
        AppHost host = openMoreView();
        // runFor(600) lets the closing finish. A null gainA then shows the more view's content is
        // gone, while the DJ activity stays.
        host.back();
        host.runFor(600);
        assertTrue(host.current() instanceof CrossDJActivity);
        assertNull(host.current().findViewById(R.id.gainA));
    }
}
