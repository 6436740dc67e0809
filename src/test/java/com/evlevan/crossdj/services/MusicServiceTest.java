/*
 * Starts the app through AppHost and checks what MusicService does for it: the mix session built
 * at launch, the ongoing notification while the app is in the background, and how media buttons,
 * audio focus and headset plugs act on it. Media keys go in through the platform MediaSession
 * callback stub, reached by reflection. Focus changes go in through the listener the shadow
 * AudioManager recorded. Each check then reads deck states or mixer parameters from the MixSession
 * singleton, after host.settle has followed the action.
 */
package com.evlevan.crossdj.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer.PlayerState;
import com.evlevan.common.djmix.DjMixOggRecorder;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.service.MixEngineService;
import com.evlevan.crossdj.AppHost;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.DeckTest;
import com.evlevan.crossdj.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import virtual.dj.mixer.circle.R;

/** The app shell's jobs, from the launcher: start, notification in the background, media keys, audio focus, headset. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    /** Starts the app with a track on decks A and B, and plays deck A from its play button. */
    static AppHost startPlaying() {
        // The deck A play button starts playback; deck B is loaded but left paused.
        AppHost host = DeckTest.start(2);
        host.current().findViewById(R.id.deck_a).findViewById(R.id.playBtn).performClick();
        host.settle();
        assertEquals(PlayerState.PLAY, state(0));
        return host;
    }

    static PlayerState state(int deck) {
        // Deck 0 is A and deck 1 is B.
        return MixSession.getDjMixInstance().player().getPlayerState(deck);
    }

    /** The key as the system hands it to the app's active media session (key down, then up). */
    static void mediaKey(AppHost host, int code) throws Exception {
        // Reads the private fields mMediaSession and mCbStub by name; if either name changes, this
        // throws NoSuchFieldException.
        Field session = MixEngineService.class.getDeclaredField("mMediaSession");
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        session.setAccessible(true);
        stub.setAccessible(true);
        // Calls the session's binder callback as the system would, with a down and an up event for
        // the key.
        ISessionCallback callback = (ISessionCallback) stub.get(session.get(host.service(MusicService.class)));
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            callback.onMediaButton("android", 0, 0, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)), 0, null);
        host.settle();
    }

    public static Notification notification(AppHost host) {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1; null while none is posted.
        return shadowOf(manager).getNotification(1);
    }

    static String target(Notification notification) {
        // The class of the activity that a tap on the notification starts.
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void launcherReachesTheDjScreenWithALiveSession() {
        // rec_type 1 picks the Ogg recorder, which is checked at the end.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("rec_type", 1).commit();
        AppHost host = AppHost.launch();
        assertTrue(host.current() instanceof CrossDJActivity);
        // The splash screen has gone by the time the DJ screen is current.
        assertNull(host.activity(SplashScreenActivity.class));
        assertNotNull(host.service(MusicService.class));
        assertEquals(MixSession.Mode.MANUAL, MixSession.getCurrentMode());
        DjMixSession s = (DjMixSession) MixSession.getInstance();
        // Every part of the session must be built at launch, including the sampler manager of
        // index 0.
        for (Object part : new Object[]{s.engine(), s.juce(), s.player(), s.sampler(), s.analyser(), s.mixer(), s.fx(),
                s.remoteMedia(), s.midi(), s.collectionCommand(), s.waveforms(), s.mediaLoader(), s.autoMixEngine(),
                s.samplesManager(0)})
            assertNotNull(part);
        // rec_type 1 records Ogg files, into the Music folder's records folder.
        assertTrue(s.recorder() instanceof DjMixOggRecorder);
        assertTrue(s.recorder().getRecordDirectory().endsWith("Music/CrossDJRecords"));
    }

    /** Home shows the ongoing notification of the last screen; its tap brings that screen back and hides it. */
    @Test
    public void backgroundShowsTheNotificationOfTheLastScreen() throws Exception {
        AppHost host = AppHost.launch();
        Activity dj = host.current();
        dj.findViewById(R.id.deck_a).findViewById(R.id.collection_btn).performClick();
        host.settle();
        Activity collection = host.current();
        assertTrue(collection instanceof CollectionActivity);
        // No notification while a screen is in the foreground.
        assertNull(notification(host));
        host.home();
        Notification shown = notification(host);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(CollectionActivity.class.getName(), target(shown));
        tap(host, shown);
        // The same instance returns; no new activity is created.
        assertSame(collection, host.current());
        assertNull(notification(host));
        // Back leaves the collection for the DJ screen, so the next notification leads there.
        host.back();
        host.home();
        tap(host, notification(host));
        assertSame(dj, host.current());
        assertNull(notification(host));
    }

    public static void tap(AppHost host, Notification notification) throws Exception {
        // Fires the notification's PendingIntent as a tap would.
        notification.contentIntent.send();
        host.settle();
    }

    @Test
    public void mediaKeysPauseAndResumeTheDecks() throws Exception {
        AppHost host = startPlaying();
        mediaKey(host, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(PlayerState.PAUSE, state(0));
        mediaKey(host, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(PlayerState.PLAY, state(0));
        // Deck B was never played, so the play key leaves it paused.
        assertEquals(PlayerState.PAUSE, state(1));
    }

    @Test
    public void audioFocusChangesReachTheDecks() {
        AppHost host = startPlaying();
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        IMixMixer mixer = MixSession.getDjMixInstance().mixer();
        // Ducking lowers the master volume from 0.8 to 0.1; regaining focus puts back 0.8, the
        // value from before.
        mixer.setMixerParameter(IMixMixer.Parameters.MASTER_VOL, 0.8);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1, mixer.getMixerParameter(IMixMixer.Parameters.MASTER_VOL), 1e-6);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.8, mixer.getMixerParameter(IMixMixer.Parameters.MASTER_VOL), 1e-6);
        // A short loss pauses the deck; regaining focus resumes it, since it was playing when
        // focus went.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlayerState.PAUSE, state(0));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlayerState.PLAY, state(0));
        // After a lasting loss, or a short one while nothing played, regaining the focus starts nothing.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlayerState.PAUSE, state(0));
        // A short loss while already paused, then a gain, leaves the deck paused.
        for (int change : new int[]{AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_GAIN}) {
            focus.onAudioFocusChange(change);
            assertEquals(PlayerState.PAUSE, state(0));
        }
    }

    /** A split mix saved earlier comes back with the headset plugged in; unplugging puts it back to 0, for good. */
    @Test
    public void headsetUnplugEndsTheSplitMix() {
        Context app = RuntimeEnvironment.getApplication();
        // Split mode 1 is saved, and a sticky plug broadcast with state 1 is in place before
        // launch, so the app starts with the headset in.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("audio_mix_mode", 1).commit();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        AppHost host = AppHost.launch();
        IMixMixer mixer = MixSession.getDjMixInstance().mixer();
        // The saved mode is restored at launch.
        assertEquals(1, mixer.getMixerParameter(IMixMixer.Parameters.MIX_MODE), 0);
        // Unplugging sets the mode to 0 and saves 0; plugging in again afterwards leaves both at
        // 0.
        for (int state : new int[]{0, 1}) {
            host.app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
            host.settle();
            assertEquals(0, mixer.getMixerParameter(IMixMixer.Parameters.MIX_MODE), 0);
            assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("audio_mix_mode", -1));
        }
    }
}
