/*
 * Checks the recorder's refusals and its time limit by pressing the more view's record button, as
 * a user would. Preferences are written with commit before each click so that the next click reads
 * the new values. The tests judge the outcome by the button's selected state, the latest toast
 * text, and the count of saved files from MixRecordingTest.records.
 */
package com.evlevan.common.djmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.evlevan.crossdj.AppHost;
import com.evlevan.crossdj.DeckTest;
import com.evlevan.crossdj.MixRecordingTest;
import com.evlevan.crossdj.MoreViewTest;
import com.evlevan.crossdj.TestMedia;
import com.evlevan.crossdj.widgets.CrossButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import virtual.dj.mixer.circle.R;

/** The recorder's limits, through the more view's record button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = TestMedia.Scanner.class)
public class RecorderLimitsTest {

    /** No start without 60 MB free or in external mixer mode; a toast tells why. */
    @Test
    public void recordRefusedWithoutSpaceOrInExternalMixerMode() {
        AppHost host = MoreViewTest.openMoreView();
        CrossButton rec = host.current().findViewById(R.id.recordButton);
        // This mode value gives the external mixer refusal, as the toast asserted below shows.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("audio_mix_mode", 2).commit();
        rec.performClick();
        host.runFor(300);
        // The button staying unselected means no recording started.
        assertFalse(rec.isSelected());
        assertEquals(host.app.getString(R.string.record_is_not_available_in_external_mixer_mode), ShadowToast.getTextOfLatestToast());
        // Setting the mode back to 0 leaves storage as the only cause for the next refusal.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("audio_mix_mode", 0).commit();
        // External storage is pointed at a folder that does not exist, so the free space check
        // fails.
        ShadowEnvironment.setExternalStorageDirectory(new File(host.app.getCacheDir(), "missing").toPath());
        rec.performClick();
        host.runFor(300);
        assertFalse(rec.isSelected());
        assertEquals(host.app.getString(R.string.cross_dj_saturated_storage_not_enough_free_space_to_record_your_mix),
                ShadowToast.getTextOfLatestToast());
        // Neither refusal leaves a recording file behind.
        assertEquals(0, MixRecordingTest.records().length);
    }

    /** With the duration limit on, a recording stops by itself once past it, and is kept. */
    @Test
    public void recordingStopsAtTheTimeLimit() {
        TestMedia.install();
        AppHost host = MoreViewTest.openMoreView();
        CrossButton rec = host.current().findViewById(R.id.recordButton);
        // Sets the shortest stored record time.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("preference_record_time", 1).commit();
        DjMixAbstractRecorder recorder = MixSession.getDjMixInstance().recorder();
        recorder.setLimitDuration(true);
        rec.performClick();
        host.runFor(300);
        assertTrue(rec.isSelected());
        // The button is deselected by the recorder itself once the limit is reached, not by a
        // click.
        DeckTest.waitFor(host, () -> !rec.isSelected());
        assertEquals(host.app.getString(R.string.recording_reached_max_duration), ShadowToast.getTextOfLatestToast());
        // The recording cut short by the limit is still saved as one file.
        assertEquals(1, MixRecordingTest.records().length);
    }
}
