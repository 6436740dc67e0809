package com.evlevan.crossdj;

import static com.evlevan.crossdj.DeckTest.player;
import static com.evlevan.crossdj.DeckTest.touch;
import static com.evlevan.crossdj.DeckTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.media.MediaRecorder;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.djmix.DjMixSamplesManager;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.crossdj.widgets.PadButton;
import com.evlevan.crossdj.widgets.SamplerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import virtual.dj.mixer.circle.R;

/** The sampler jobs from the app's start: the factory bank, new banks, pad edits and voice recording into a pad. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = SamplerTest.Mic.class)
public class SamplerTest {

    /** The microphone: a take holds one second of sound. */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        static Mic last;
        @RealObject
        MediaRecorder recorder;

        @Implementation
        @Override
        protected void start() {
            super.start();
            last = this;
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            TestMedia.writeAudio(new File(getOutputPath()), 120, 1);
        }
    }

    @After
    public void quit() {
        new DeckTest().quit();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static File bank(String name) {
        return new File(app().getExternalFilesDir("Samples"), name);
    }

    /** Starts the app (the factory bank's files readable where it copies them) and opens the sampler on both decks. */
    static AppHost open() throws IOException {
        for (String name : app().getAssets().list("samples/Basic"))
            if (name.endsWith(".wav"))
                try (InputStream in = app().getAssets().open("samples/Basic/" + name)) {
                    TestMedia.addWav(new File(bank("Basic"), name).getPath(), in.readAllBytes());
                }
        AppHost host = DeckTest.host = AppHost.launch();
        DeckPanesTest.pane(host, R.id.switch_sampler_btn);
        waitFor(host, () -> "Loop".contentEquals(pad(host, 0, 0).getText()) && "Loop".contentEquals(pad(host, 1, 0).getText()));
        return host;
    }

    static SamplerView sampler(AppHost host, int deck) {
        return CollectionScreensTest.find(DeckTest.deck(host, deck), SamplerView.class);
    }

    static PadButton pad(AppHost host, int deck, int pad) {
        return (PadButton) ((ViewGroup) sampler(host, deck).findViewById(R.id.samplerGridPad)).getChildAt(pad);
    }

    static String shown(AppHost host, int deck) {
        return ((TextView) sampler(host, deck).findViewById(R.id.sampler_combo_box)).getText().toString();
    }

    static long duration(int deck, int pad) {
        return player().getTrackDuration(DjMixSamplesManager.getSampleIndex(deck, pad));
    }

    /** The "samples" of the bank's presets.json. */
    static String samples(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(bank(name), "presets.json").toPath()))).getJSONArray("samples").toString();
    }

    /**
     * Taps the screen on the deck's REC (deck A) or EDIT (deck B) button, shown while both decks show the
     * sampler, near its edge on the centre side, where the shared sampler volume lies between the decks.
     */
    static void control(AppHost host, int deck) {
        View button = sampler(host, deck).findViewById(R.id.sampler_control_btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        int[] at = new int[2];
        button.getLocationInWindow(at);
        press(host.current().getWindow().getDecorView(), at[0] + button.getWidth() * (deck == 0 ? .85f : .15f),
                at[1] + button.getHeight() / 2f);
        host.settle();
    }

    static void press(View pad, float x, float y) {
        touch(pad, MotionEvent.ACTION_DOWN, x, y);
        touch(pad, MotionEvent.ACTION_UP, x, y);
    }

    /** Types the name into the open name dialog and presses its OK button. */
    static void name(AppHost host, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlistNameField)).setText(text);
        dialog.findViewById(R.id.buttonOkCreatePlaylist).performClick();
        host.settle();
    }

    static String message() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** Adds a bank with "add new set" (the first row of the bank list), then picks it in the list if asked. */
    static void addBank(AppHost host, String name, boolean pick) {
        sampler(host, 0).findViewById(R.id.sampler_combo_box).performClick();
        ListView list = sampler(host, 0).findViewById(R.id.sampleBankList);
        host.settle();
        list.getChildAt(0).performClick();
        name(host, name);
        if (pick) {
            int row = list.getCount() - 1;
            assertEquals(name, list.getItemAtPosition(row));
            list.performItemClick(list.getChildAt(row), row, row);
            host.settle();
        }
    }

    /** A fresh install shows the factory bank on both decks; a tap plays a pad, which stops at its end. */
    @Test
    public void factoryBankPlaysFromTheStart() throws Exception {
        AppHost host = open();
        String[] names = {"Loop", "Kick", "Snare", "Hat"};
        for (int deck = 0; deck < 2; deck++) {
            assertEquals("Basic", shown(host, deck));
            for (int i = 0; i < 4; i++)
                assertEquals(names[i], pad(host, deck, i).getText().toString());
        }
        waitFor(host, () -> duration(1, 1) == 300);
        PadButton kick = pad(host, 1, 1);
        press(kick, 1, 1);
        waitFor(host, kick::isPlaying);
        assertEquals(IMixPlayer.PlayerState.PLAY, player().getPlayerState(DjMixSamplesManager.getSampleIndex(1, 1)));
        waitFor(host, () -> !kick.isPlaying());
        assertEquals(IMixPlayer.PlayerState.STOP, player().getPlayerState(DjMixSamplesManager.getSampleIndex(1, 1)));
    }

    /**
     * "Add new set" makes an empty bank, listed again when the app starts again; in REC mode, holding an empty pad
     * records the voice into it, on this deck only.
     */
    @Test
    public void newBankAndVoiceIntoAPad() throws Exception {
        AppHost host = open();
        addBank(host, "dummy", true);
        assertEquals("dummy", shown(host, 0));
        assertTrue(pad(host, 0, 1).isEmpty());
        // A taken name is refused.
        addBank(host, "Basic", false);
        assertEquals(app().getString(R.string.this_bank_already_exists), message());
        ShadowDialog.getLatestDialog().dismiss();

        waitFor(host, () -> duration(1, 1) == 300);
        control(host, 0); // REC
        touch(pad(host, 0, 1), MotionEvent.ACTION_DOWN, 1, 1);
        host.runFor(600);
        touch(pad(host, 0, 1), MotionEvent.ACTION_UP, 1, 1);
        host.settle();
        assertEquals("Voice_1", pad(host, 0, 1).getText().toString());
        waitFor(host, () -> duration(0, 1) == 1000);
        assertEquals("[null,[\"Voice_1.mp4\",false]]", samples("dummy"));
        // Deck B's pad 1 keeps its own sample.
        assertEquals(300, duration(1, 1));
        // Started again, the app lists the bank it finds on storage, whatever its name.
        quit();
        ListView banks = sampler(DeckTest.host = AppHost.launch(), 0).findViewById(R.id.sampleBankList);
        assertEquals("dummy", banks.getItemAtPosition(banks.getCount() - 1));
    }

    /** In EDIT mode the bank list offers rename and delete for the user's banks, never for the factory bank. */
    @Test
    public void userBankRenameAndDelete() throws Exception {
        AppHost host = open();
        addBank(host, "Mine", true);
        control(host, 1); // EDIT
        sampler(host, 0).findViewById(R.id.sampler_combo_box).performClick();
        host.settle();
        ListView list = sampler(host, 0).findViewById(R.id.sampleBankList);
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.leftIcon).getVisibility());
        list.getChildAt(2).findViewById(R.id.rightIcon).performClick();
        name(host, "Ours");
        assertEquals("Ours", shown(host, 0));
        assertTrue(bank("Ours").isDirectory());
        list.getChildAt(2).findViewById(R.id.leftIcon).performClick();
        host.settle();
        assertFalse(bank("Ours").exists());
        assertEquals(2, list.getCount());
        assertEquals("Basic", shown(host, 0));
    }

    /** On the factory bank, deleting and renaming a pad go to a copy of the bank; the factory bank stays whole. */
    @Test
    public void padEditsOfTheFactoryBankGoToACopy() throws Exception {
        AppHost host = open();
        control(host, 1); // EDIT
        PadButton kick = pad(host, 0, 1);
        int w = kick.getWidth(), h = kick.getHeight();
        touch(kick, MotionEvent.ACTION_DOWN, w - 1, 1); // top right: delete
        host.settle();
        assertEquals("Basic_1", shown(host, 0));
        assertTrue(kick.isEmpty());
        assertFalse(new File(bank("Basic_1"), "Kick.wav").exists());

        touch(pad(host, 1, 2), MotionEvent.ACTION_DOWN, w / 2f, h / 2f); // middle: rename
        name(host, "Clap");
        assertEquals("Basic_2", shown(host, 1));
        assertEquals("Clap", pad(host, 1, 2).getText().toString());
        assertTrue(new File(bank("Basic_2"), "Clap.wav").exists());
        assertTrue(new File(bank("Basic"), "Kick.wav").exists());
        assertTrue(new File(bank("Basic"), "Snare.wav").exists());

        // A copy's own edits stay in it: the loop corner, and a pad dragged from another bank onto an empty pad.
        touch(pad(host, 0, 3), MotionEvent.ACTION_DOWN, 1, h - 1); // bottom left: loop
        host.settle();
        assertTrue(pad(host, 0, 3).isLooping());
        touch(pad(host, 1, 0), MotionEvent.ACTION_DOWN, 1, 1); // top left: drag
        ClipData dragged = ShadowWindowManagerGlobal.getLastDragClipData();
        kick.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 1, 1, 0, 0, 0, null, dragged.getDescription(), dragged, null, null, true));
        host.settle();
        assertEquals("Loop_1", kick.getText().toString());
        assertEquals("[[\"Loop.wav\",true,120],[\"Loop_1.wav\",true,120],[\"Snare.wav\",false,0],[\"Hat.wav\",true,0]]", samples("Basic_1"));
        assertFalse(bank("Basic_3").exists());
    }

    /** A pad released at once warns that nothing was recorded; a take reaching 15 seconds stops there, with a message. */
    @Test
    public void recordingLimits() throws Exception {
        AppHost host = open();
        addBank(host, "Mine", true);
        control(host, 0); // REC
        press(pad(host, 0, 0), 1, 1);
        host.settle();
        assertEquals(app().getString(R.string.no_data_recorded_keep_your_finger_on_the_pad_while_recording), ShadowToast.getTextOfLatestToast());

        touch(pad(host, 0, 1), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(MediaRecorder.AudioSource.MIC, Mic.last.getAudioSource());
        assertEquals(15000, Mic.last.getMaxDuration());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        Mic.last.getInfoListener().onInfo(Mic.last.recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        host.settle();
        assertEquals(app().getString(R.string.recording_duration_is_limited_to_15_seconds), ShadowToast.getTextOfLatestToast());
        assertEquals("Voice_1", pad(host, 0, 1).getText().toString());
        touch(pad(host, 0, 1), MotionEvent.ACTION_UP, 1, 1);
        host.settle();
        assertEquals("Voice_1", pad(host, 0, 1).getText().toString());
    }
}
