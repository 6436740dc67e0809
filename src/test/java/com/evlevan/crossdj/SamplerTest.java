package com.evlevan.crossdj;

import static com.evlevan.crossdj.DeckTest.player;
import static com.evlevan.crossdj.DeckTest.touch;
import static com.evlevan.crossdj.DeckTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.res.AssetManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashSet;

import virtual.dj.mixer.circle.R;

/** The sampler jobs from the app's start: the factory bank, new banks, pad edits and voice recording into a pad. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = {SamplerTest.Assets.class, SamplerTest.Mic.class})
public class SamplerTest {

    /** Android lists a sub-folder of the assets once, by its name; Robolectric lists each file in it ("Basic/Kick.wav"). */
    @Implements(value = AssetManager.class, minSdk = Build.VERSION_CODES.Q, isInAndroidSdk = false)
    public static class Assets extends ShadowArscAssetManager10 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            LinkedHashSet<String> names = new LinkedHashSet<>();
            for (String name : ShadowArscAssetManager10.nativeList(ptr, path))
                names.add(name.replaceAll("/.*", ""));
            return names.toArray(new String[0]);
        }
    }

    /** The microphone: a recording holds one second of sound, and the recorder reports its duration limit when reached. */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        @RealObject
        MediaRecorder recorder;

        @Implementation
        @Override
        protected void start() {
            super.start();
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (getState() == STATE_RECORDING)
                    getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
            }, getMaxDuration());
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

    static File bank(String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Samples"), name);
    }

    /** Starts the app (the factory bank's files readable where it copies them) and opens the sampler on both decks. */
    static AppHost open() throws IOException {
        for (String name : RuntimeEnvironment.getApplication().getAssets().list("samples/Basic"))
            if (name.endsWith(".wav"))
                try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("samples/Basic/" + name)) {
                    TestMedia.addWav(new File(bank("Basic"), name).getPath(), in.readAllBytes());
                }
        AppHost host = DeckTest.host = AppHost.launch();
        DeckPanesTest.pane(host, R.id.switch_sampler_btn);
        waitFor(host, () -> "Loop".contentEquals(pad(host, 0, 0).getText()) && "Loop".contentEquals(pad(host, 1, 0).getText()));
        return host;
    }

    static SamplerView sampler(AppHost host, int deck) {
        return find(host.current().getWindow().getDecorView(), deck);
    }

    private static SamplerView find(View v, int deck) {
        if (v instanceof SamplerView && ((SamplerView) v).getPlayerIdx() == deck)
            return (SamplerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            SamplerView s = find(((ViewGroup) v).getChildAt(i), deck);
            if (s != null)
                return s;
        }
        return null;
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

    /** Adds a bank with "add new set" (the first row of the bank list) and picks it in the list. */
    static void addBank(AppHost host, String name) {
        sampler(host, 0).findViewById(R.id.sampler_combo_box).performClick();
        ListView list = sampler(host, 0).findViewById(R.id.sampleBankList);
        host.settle();
        list.getChildAt(0).performClick();
        name(host, name);
        int row = list.getCount() - 1;
        assertEquals(name, list.getItemAtPosition(row));
        list.performItemClick(list.getChildAt(row), row, row);
        host.settle();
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

    /** "Add new set" makes an empty bank; in REC mode, holding an empty pad records the voice into it, on this deck only. */
    @Test
    public void newBankAndVoiceIntoAPad() throws Exception {
        AppHost host = open();
        addBank(host, "Mine");
        assertEquals("Mine", shown(host, 0));
        assertTrue(pad(host, 0, 1).isEmpty());
        // A taken name is refused.
        addBankDialogOnly(host, "Basic");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        sampler(host, 0).findViewById(R.id.sampler_control_btn).performClick();
        touch(pad(host, 0, 1), MotionEvent.ACTION_DOWN, 1, 1);
        host.runFor(600);
        touch(pad(host, 0, 1), MotionEvent.ACTION_UP, 1, 1);
        host.settle();
        assertEquals("Voice_1", pad(host, 0, 1).getText().toString());
        waitFor(host, () -> duration(0, 1) == 1000);
        assertTrue(new String(Files.readAllBytes(new File(bank("Mine"), "presets.json").toPath())).contains("Voice_1.mp4"));
        // Deck B's pad 1 keeps its own sample.
        assertEquals(300, duration(1, 1));
    }

    static void addBankDialogOnly(AppHost host, String name) {
        sampler(host, 0).findViewById(R.id.sampler_combo_box).performClick();
        host.settle();
        ((ListView) sampler(host, 0).findViewById(R.id.sampleBankList)).getChildAt(0).performClick();
        name(host, name);
    }
}
