/*
 * Abstract base for the two playback sessions and static switch between them: NORMAL mode uses
 * APMixSession, while AUTOMIX and MANUAL share DjMixSession. create builds the sessions the
 * allowed modes need and restores the mode saved in default shared preferences; setCurrentMode
 * switches the active session, notifies ModeListeners before and after, and saves the new mode.
 * The static handle* methods turn play, pause, skip, seek and volume requests into calls on
 * whichever session getInstance returns, taking the automix engine in every mode but MANUAL and
 * the two players directly in MANUAL. Paused player states and the volume saved before lowering
 * are kept in static fields between calls.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evlevan.common.app.MvApplication;
import com.evlevan.common.djmix.androidplayer.APMixSession;
import com.evlevan.common.djmix.api.DjMixCollectionCommand;
import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.djmix.api.DjMixWaveforms;
import com.evlevan.common.media.MediaQueue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import virtual.dj.mixer.circle.R;

public abstract class MixSession {

    public enum Mode {NORMAL, AUTOMIX, MANUAL, NOTSET}

    // manages volume
    private final static double mMinimumTransiantVolumeValue = 0.1;

    // -----------------------------------------------------------------------
    // ---- Audio Focus Handling ---------------------------------------------
    // -----------------------------------------------------------------------
    private static double mTransiantVolumeValue = 1;
    /**
     * NOTSET means no active session, and getInstance then returns null.
     */
    private static Mode currentMode = Mode.NOTSET;
    /**
     * Player states saved by a manual-mode pause so that the next play request can restore them.
     */
    private static IMixPlayer.PlayerState mPlayerAState = IMixPlayer.PlayerState.PAUSE;
    private static IMixPlayer.PlayerState mPlayerBState = IMixPlayer.PlayerState.PAUSE;
    private static boolean mShouldResumePlayback = false;
    protected static Set<ModeListener> listeners = new HashSet<ModeListener>();
    /**
     * The first entry is the fallback mode used by create, so create needs a non-empty array.
     */
    public static Mode[] allowedModes = new Mode[]{Mode.NOTSET};
    protected static String recordDir = null;
    protected static String[] sampleDirs = null;
    protected static boolean handleWaveforms = false;
    protected static boolean handleMidi = false;
    protected static boolean disableFastMixer = false;
    protected static boolean enableTimeStretch = false;
    protected static boolean manageAudioRouting = false;

    public abstract IMixAnalyser analyser();

    public abstract IMixMixer mixer();

    public abstract IMixPlayer player();

    public abstract MixAutoEngine autoMixEngine();

    public abstract IMixEngine engine();

    public abstract IMixSampler sampler();

    public abstract MixMediaLoader mediaLoader();

    public abstract DjMixSamplesManager samplesManager(int padId);

    public abstract DjMixCollectionCommand collectionCommand();

    public abstract DjMixJuce juce();

    public abstract DjMixWaveforms waveforms();

    public abstract DjMixMidi midi();

    public abstract DjMixRemoteMedia remoteMedia();

    public abstract DjMixAbstractRecorder recorder();

    public abstract IMixFx fx();

    public abstract void exit();

    /**
     * The DjMix session is always created, flagged by whether AUTOMIX or MANUAL is allowed; the
     * Android-player session is created only when NORMAL is allowed.
     */
    public static void create(Context context, Mode[] modes, DjMixSession.DjMixInitializer initializer) {

        allowedModes = modes;

        boolean amixOrMix = (Arrays.asList(allowedModes).contains(MixSession.Mode.AUTOMIX) || Arrays.asList(allowedModes).contains(MixSession.Mode.MANUAL));

        DjMixSession.createInstance(context, initializer, amixOrMix);
        if (Arrays.asList(allowedModes).contains(MixSession.Mode.NORMAL)) {
            APMixSession.createInstance(context);
        }

        // The saved value is a Mode ordinal: NORMAL 0, AUTOMIX 1, MANUAL 2, NOTSET 3. A value of 3
        // or below that names a mode missing from allowedModes also falls back to allowedModes[0].
        int mode_id = PreferenceManager.getDefaultSharedPreferences(context).getInt("mixsession_mode", allowedModes[0].ordinal());
        if (mode_id >= Mode.values().length) {
            mode_id = allowedModes[0].ordinal();
        }

        Mode mode = Mode.values()[mode_id];
        if (!Arrays.asList(allowedModes).contains(mode)) {
            mode = allowedModes[0];
        }

        MixSession.setCurrentMode(mode, context);
    }

    /**
     * Needs an active mode, since it calls through getInstance first. Switching to NOTSET with a
     * null context works because setCurrentMode writes preferences only for a real mode.
     */
    public static void destroy() {
        MixSession.getInstance().engine().changeAudioOutState(false);
        MixSession.setCurrentMode(Mode.NOTSET, null);
        DjMixSession.deleteInstance();
        APMixSession.deleteInstance();
    }

    public static MixSession getInstance() {
        return getInstanceForMode(currentMode);
    }

    /**
     * AUTOMIX and MANUAL map to the same DjMixSession instance, so switching between those two
     * keeps the same session.
     */
    public static MixSession getInstanceForMode(Mode mode) {
        MixSession result = (mode == MixSession.Mode.NOTSET) ? null
                : (mode == MixSession.Mode.NORMAL) ? APMixSession.instance : DjMixSession.instance;
        return result;
    }

    /**
     * Picks the session from the object's package: a class whose package name contains
     * "androidplayer" belongs to the Android-player session, any other to DjMix.
     */
    public static MixSession getInstanceForObject(Object obj) {
        return (obj.getClass().getPackage().toString().contains("androidplayer")) ? APMixSession.instance : DjMixSession.instance;
    }

    public static boolean isInCurrentSession(Object obj) {
        // True when the object's side matches the current mode; for example, an androidplayer
        // object with mode NORMAL gives true == true.
        return obj.getClass().getPackage().toString().contains("androidplayer") == (currentMode == MixSession.Mode.NORMAL);
    }

    public static MixSession getDjMixInstance() {
        return DjMixSession.instance;
    }

    public static MixSession getAPInstance() {
        return APMixSession.instance;
    }

    public static Mode getCurrentMode() {
        return currentMode;
    }

    public static MixSession otherSession() {
        // Any mode other than NORMAL, NOTSET included, gives the Android-player session.
        return (currentMode == MixSession.Mode.NORMAL) ? DjMixSession.instance : APMixSession.instance;
    }

    /**
     * Returns false and does nothing when the mode is unchanged or not allowed; NOTSET is always
     * accepted. The steps run in order: listeners hear modeWillChange only if a mode was active,
     * the old session's audio state is changed before currentMode moves, then the new session's,
     * then modeHasChanged, then the mode is saved.
     */
    public static boolean setCurrentMode(Mode mode, Context context) {
        boolean result = false;
        if (currentMode != mode && (mode == Mode.NOTSET || Arrays.asList(allowedModes).contains(mode))) {
            result = true;
            if (currentMode != Mode.NOTSET) {
                for (ModeListener listener : listeners) {
                    listener.modeWillChange();
                }
            }
            MixSession old = getInstance();
            MixSession nw = getInstanceForMode(mode);
            boolean bChanged = (old != nw);
            // Audio state is changed only when the session instance really changes, so an AUTOMIX
            // to MANUAL switch leaves audio alone.
            if (old != null && bChanged) {
                old.engine().changeAudioOutState(true);
            }
            currentMode = mode;
            if(currentMode != Mode.NOTSET) {
                if (bChanged) {
                    nw.engine().changeAudioOutState(false);
                }
                for (ModeListener listener : listeners) {
                    listener.modeHasChanged();
                }

                // commit writes synchronously, so the saved mode is on disk before this method
                // returns.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("mixsession_mode", MixSession.getCurrentMode().ordinal()).commit();
            }
        }
        return result;
    }

    public static String getCurrentModeName(Context context) {
        // Stays empty for NOTSET.
        String result = "";
        switch (currentMode) {
            case AUTOMIX:
                result = context.getString(R.string.auto_transition_mode);
                break;
            case MANUAL:
                result = context.getString(R.string.manual_transition_mode);
                break;
            case NORMAL:
                result = context.getString(R.string.no_transition_mode);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * A listener added while a mode is active gets modeHasChanged at once; removal sends
     * modeWillChange first, so each notice of a change is paired with a notice before it.
     */
    public static void registerModeListener(ModeListener listener) {
        listeners.add(listener);
        if (currentMode != MixSession.Mode.NOTSET) {
            listener.modeHasChanged();
        }
    }

    public static void unRegisterModeListener(ModeListener listener) {
        if (currentMode != MixSession.Mode.NOTSET) {
            listener.modeWillChange();
        }
        listeners.remove(listener);
    }

    public static void setSampleDirs(String[] dirs) {
        sampleDirs = dirs;
    }

    public static void setRecordDir(String recDir) {
        recordDir = recDir;
    }

    public static void setHandleWaveforms(boolean handle) {
        handleWaveforms = handle;
    }

    public static void setHandleMidi(boolean handle) {
        handleMidi = handle;
    }

    public static void setDisableFastMixer(boolean value) {
        MixSession.disableFastMixer = value;
    }

    public static void setEnableTimeStretch(boolean value) {
        MixSession.enableTimeStretch = value;
    }

    public static void setManageAudioRouting(boolean value) {
        MixSession.manageAudioRouting = value;
    }

    /**
     * Outside MANUAL the automix engine's started flag decides; in MANUAL it is true if either
     * player is in PLAY.
     */
    public static boolean isAnythingPlaying() {
        boolean result = false;
        MixSession instance = MixSession.getInstance();
        if (instance != null) {
            if (getCurrentMode() != Mode.MANUAL) {
                result = instance.autoMixEngine().isAutomixStarted();
            } else {
                IMixPlayer.PlayerState stateA = instance.player().getPlayerState(IMixPlayer.PLAYER_A);
                IMixPlayer.PlayerState stateB = instance.player().getPlayerState(IMixPlayer.PLAYER_B);
                if (stateA.equals(IMixPlayer.PlayerState.PLAY) || stateB.equals(IMixPlayer.PlayerState.PLAY)) {
                    result = true;
                }
            }
        }
        return result;
    }

    public static void handlePlayPauseRequest() {
        if (isAnythingPlaying()) {
            handlePauseRequest();
        } else {
            handlePlayRequest();
        }
    }

    public static void handlePlayRequest() {
        MixSession instance = MixSession.getInstance();
        if (instance != null) {

            // Makes the same call that setCurrentMode makes on a newly activated session, before
            // any playback starts.
            instance.engine().changeAudioOutState(false);

            if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
                // ask queue for play
                instance.autoMixEngine().start();
            } else {
                // we may want to resume previous playing state
                if (mShouldResumePlayback) {
                    instance.player().setPlayerState(IMixPlayer.PLAYER_A, mPlayerAState);
                    instance.player().setPlayerState(IMixPlayer.PLAYER_B, mPlayerBState);
                    mShouldResumePlayback = false;
                }
            }

        }
    }

    public static void handlePauseRequest() {
        MixSession instance = MixSession.getInstance();
        if (instance != null) {

            // The audio state is changed on pause only while the app is in the background.
            if (MvApplication.isInBackground()) {
                instance.engine().changeAudioOutState(true);
            }

            if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
                // ask queue for pauses
                instance.autoMixEngine().stop(true);
            } else {
                // need to save player state and pause
                mPlayerAState = instance.player().getPlayerState(IMixPlayer.PLAYER_A);
                mPlayerBState = instance.player().getPlayerState(IMixPlayer.PLAYER_B);
                instance.player().setPlayerState(IMixPlayer.PLAYER_A, IMixPlayer.PlayerState.PAUSE);
                instance.player().setPlayerState(IMixPlayer.PLAYER_B, IMixPlayer.PlayerState.PAUSE);
                mShouldResumePlayback = true;
            }

            // Both sampler voice groups are stopped in every mode, after the players are handled.
            instance.sampler().stopAllVoices(0);
            instance.sampler().stopAllVoices(1);
        }
    }

    public static void handlePrevRequest() {
        MixSession instance = MixSession.getInstance();
        if (instance != null) {

            // no prev in manual
            if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
                instance.engine().changeAudioOutState(false);
                instance.autoMixEngine().prevTrack();
            }
        }
    }

    public static void handleNextRequest() {
        MixSession instance = MixSession.getInstance();
        if (instance != null) {
            // no skip in manual
            if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
                instance.engine().changeAudioOutState(false);
                instance.autoMixEngine().nextTrack(false);
            }
        }
    }

    public static void handleTransientRestoreVolume() {
        getInstance().mixer().setMixerParameter(IMixMixer.Parameters.MASTER_VOL, mTransiantVolumeValue);
    }

    /**
     * Saves the current master volume before dropping it to the minimum, so
     * handleTransientRestoreVolume can put it back; before any lowering, the restore value is 1.
     */
    public static void handleTransientLowerVolume() {
        mTransiantVolumeValue = getInstance().mixer().getMixerParameter(IMixMixer.Parameters.MASTER_VOL);
        getInstance().mixer().setMixerParameter(IMixMixer.Parameters.MASTER_VOL, mMinimumTransiantVolumeValue);
    }

    /**
     * Seeks the current queue media back by a fixed 10000 units, outside MANUAL only and only when
     * there is current media; handleFastForward seeks forward by the same amount.
     */
    public static void handleRewind() {
        if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
            if (MediaQueue.currentMedia != null)
                MediaQueue.currentMedia.doRelativeSeek(-10000);
        }
    }

    public static void handleFastForward() {
        if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
            if (MediaQueue.currentMedia != null)
                MediaQueue.currentMedia.doRelativeSeek(10000);
        }
    }

    public interface ModeListener {
        public void modeHasChanged();

        public void modeWillChange();
    }
}
