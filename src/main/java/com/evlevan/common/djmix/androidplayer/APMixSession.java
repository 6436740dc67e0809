/*
 * Provides a MixSession backed only by Android MediaPlayer playback: APMixPlayer supplies the two
 * decks, APMixAutoEngine and APMixMediaLoader are built with it, and the mixer forwards only
 * master volume to the player. Engine, analyser, effects and sampler are stub objects that ignore
 * calls and return false, 0, null or an empty array, while recorder, MIDI, collection command and
 * waveforms return null. Remote media, JUCE and samples managers are taken from
 * getDjMixInstance(). createInstance must run before anything is read through instance, and
 * deleteInstance shuts the player down.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;

import com.evlevan.common.djmix.DjMixAbstractRecorder;
import com.evlevan.common.djmix.DjMixSamplesManager;
import com.evlevan.common.djmix.IMixAnalyser;
import com.evlevan.common.djmix.IMixEngine;
import com.evlevan.common.djmix.IMixFx;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.IMixSampler;
import com.evlevan.common.djmix.MixAutoEngine;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixCollectionCommand;
import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.djmix.api.DjMixWaveforms;

/**
 * Java Usual Singleton
 */
public class APMixSession extends MixSession {


    /**
     * Set by createInstance and cleared by deleteInstance; null when no session exists.
     */
    public static APMixSession instance;

    /**
     * Builds the session and its components with the given context; APMixPlayer creates its
     * Handler during init, so this must run on a thread that has a Looper.
     */
    public static void createInstance(Context context) {
        instance = new APMixSession();
        instance.init(context);
    }

    /**
     * Does nothing when no instance exists; otherwise shuts the player down and clears the
     * reference.
     */
    public static void deleteInstance() {
        if (instance != null) {
            instance.exit();
            instance = null;
        }
    }

    private APMixAutoEngine apMixAutoEngine = null;
    private MixMediaLoader apMixMediaLoader = null;
    private APMixPlayer apMixPlayer = null;
    /**
     * Only MASTER_VOL reaches the player, cast to float; every other parameter is ignored on set
     * and reads as 0.
     */
    private IMixMixer apMixMixer = new IMixMixer() {
        @Override
        public void setMixerParameter(Parameters param, double value) {
            switch (param) {
                case MASTER_VOL:
                    apMixPlayer.setMasterVolume((float)value);
            }
        }

        @Override
        public double getMixerParameter(Parameters param) {
            switch (param) {
                case MASTER_VOL:
                    return apMixPlayer.getMasterVolume();
                default:
                    return 0;
            }
        }

        // Mixer listeners are not supported; both registration calls return false.
        @Override
        public boolean registerListener(ListenableParam paramToListen, String callbackName, Object object) {
            return false;
        }

        @Override
        public boolean unRegisterListener(Object object) {
            return false;
        }
    };

    /**
     * Analysis stub: nothing is analysed, results are empty (an empty transition array, null peaks
     * and key, zero BPM and down beat), and listener calls return false.
     */
    private IMixAnalyser dummyAnalyser = new IMixAnalyser() {
        @Override
        public void setAnalysisFlags(int analysisType, int analysisFlag, boolean value) {

        }

        @Override
        public double[] getAnalysedTransitionAreas() {
            return new double[0];
        }

        @Override
            public void analyseTrack(String trackPath, String trackUniqueId) {

            }

        @Override
            public void cancelAnalysis(int playerIdx) {

            }

        @Override
            public byte[] getAnalysedPeakArray(int bufferIdx) {
                return null;
            }

        @Override
            public float getAnalysedBpm() {
                return 0;
            }

        @Override
            public String getAnalysedKey() {
                return null;
            }

        @Override
            public double getAnalysedDownBeat() {
                return 0;
            }

        @Override
            public void removeAnalysis(String trackUniqueId) {

            }

        @Override
            public boolean registerListener(ListenableParam paramToListen, String callbackName, Object object) {
                return false;
            }

        @Override
        public boolean registerListener(int playerIdx, ListenableParam paramToListen, String callbackName, Object object) {
            return false;
        }

        @Override
            public boolean unRegisterListener(Object object) {
                return false;
            }

        @Override
        public boolean unRegisterListener(int playerIdx, Object object) {
            return false;
        }
    };

    /**
     * Engine stub: initialize and shutdown return false, queries return 0 or false, and every
     * setting is ignored.
     */
    private IMixEngine dummyEngine = new IMixEngine() {
        @Override
        public boolean initialize(int bufferSize, int sampleRate, String analysisDir, String mappingsDir, String shadersDir, String mmAudioCacheDir, boolean useOggEncoder, boolean asyncOpenSL, Object initializer) {
            return false;
        }

        @Override
        public boolean shutdown() {
            return false;
        }

        @Override
        public void changeAudioOutState(boolean stopAudio) {

        }

        @Override
        public void startOfflineRendering(String OutputFileDirectory) {

        }

        @Override
        public void stopOfflineRendering() {

        }

        @Override
        public void setMasterLimiter(boolean limiterOn) {

        }

        @Override
        public void setSnapAndQuantize(boolean snapAndQuantize) {

        }

        @Override
        public void setSyncMode(int syncMode) {

        }

        @Override
        public void setSamplerQuantize(int mode) {

        }

        @Override
        public long getTotalMemoryUsedForCaching() {
            return 0;
        }

        @Override
        public boolean hasNeon() {
            return false;
        }

        @Override
        public void enableABLink(boolean enable) {

        }

        @Override
        public void setABLinkLatency(double latencyMs) {

        }

        @Override
        public void useFastMixer(boolean fastMixer) {

        }

        @Override
        public void setOutputsNumber(int outputsNumber) {

        }

        @Override
        public void setDecoderOption(int decoderOption) {

        }
    };

    /**
     * Effects stub: the effect list is null, selections and parameters are ignored, and listener
     * calls return false.
     */
    private IMixFx dummyFx = new IMixFx() {
        @Override
        public String[] getFxList() {
            return null;
        }

        @Override
        public void selectFx(int fxBlockIdx, int fxIdx) {

        }

        @Override
        public void setFxParam(int fxBlockIdx, double amount, double depth) {

        }

        @Override
        public void activateFx(int fxBlockIdx, boolean isOn) {

        }

        @Override
        public boolean registerListener(int playerIdx, ListenableParam paramToListen, String callbackName, Object object) {
            return false;
        }

        @Override
        public boolean unRegisterListener(int playerIdx, Object object) {
            return false;
        }
    };

    /**
     * Sampler stub with no voices; listener calls return false.
     */
    private IMixSampler dummySampler = new IMixSampler() {
        @Override
        public boolean registerListener(int samplerIdx, ListenableParam paramToListen, String callbackName, Object object) {
            return false;
        }

        @Override
        public boolean unRegisterListener(int samplerIdx, Object object) {
            return false;
        }

        @Override
        public void stopAllVoices(int samplerIdx) {

        }
    };

    /**
     * Private, so sessions are created only through createInstance.
     */
    private APMixSession() {

    }

    /**
     * Returns false in every case, so the result carries no success information.
     */
    public boolean init(Context context) {
        apMixPlayer = new APMixPlayer(context);
        apMixAutoEngine = new APMixAutoEngine(context);
        apMixMediaLoader = new APMixMediaLoader(context);
        return false;
    }

    @Override
    public void exit() {
        // Only the player is shut down; the auto engine and media loader are kept, and player()
        // returns null afterwards.
        apMixPlayer.exit();
        apMixPlayer = null;
    }

    /**
     * No recorder in this backend; callers receive null.
     */
    @Override
    public DjMixAbstractRecorder recorder() {
        return null;
    }

    @Override
    public IMixEngine engine() {
        return dummyEngine;
    }

    @Override
    public IMixPlayer player() {
        return apMixPlayer;
    }

    @Override
    public IMixSampler sampler() {
        return dummySampler;
    }

    @Override
    public IMixAnalyser analyser() {
        return dummyAnalyser;
    }

    @Override
    public IMixMixer mixer() {
        return apMixMixer;
    }

    @Override
    public IMixFx fx() {
        return dummyFx;
    }

    /**
     * Delegated to the instance returned by getDjMixInstance(), as are juce() and
     * samplesManager().
     */
    @Override
    public DjMixRemoteMedia remoteMedia() {
        return getDjMixInstance().remoteMedia();
    }

    @Override
    public DjMixJuce juce() {
        return getDjMixInstance().juce();
    }

    @Override
    public MixMediaLoader mediaLoader() {
        return apMixMediaLoader;
    }

    @Override
    public MixAutoEngine autoMixEngine() {
        return apMixAutoEngine;
    }

    @Override
    public DjMixSamplesManager samplesManager(int index) {
        return getDjMixInstance().samplesManager(index);
    }

    /**
     * MIDI, collection command and waveforms are not provided here, so each of these accessors
     * returns null.
     */
    @Override
    public DjMixMidi midi() {
        return null;
    }

    @Override
    public DjMixCollectionCommand collectionCommand() {
        return null;
    }

    @Override
    public DjMixWaveforms waveforms() {
        return null;
    }
}
