// Stand-in for the native mix engine's core (set-up and global settings).
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixEngine;

/**
 * Keeps the folders the other parts use and whether audio output is stopped: while it is, the
 * decks do not advance. The other engine-wide settings change nothing the stand-in plays or
 * reports, so they are not kept.
 */
public class DjMixEngine extends DjMixListening implements IMixEngine {

    static volatile boolean audioStopped;
    static String analysisDir, mmapCacheDir;

    @Override
    public boolean initialize(int bufferSize, int sampleRate, String analysisDir, String mappingsDir, String shadersDir,
                              String mmapCacheDir, boolean useOggEncoder, boolean asyncOpenSL, Object initializer) {
        clearListeners();
        DjMixEngine.analysisDir = analysisDir;
        DjMixEngine.mmapCacheDir = mmapCacheDir;
        DjMixMidi.mappingsDir = mappingsDir;
        audioStopped = false;
        ((DjMixSession.DjMixInitializer) initializer).doInitialisation();
        return true;
    }

    @Override
    public boolean shutdown() {
        audioStopped = true;
        return true;
    }

    @Override
    public void changeAudioOutState(boolean stopAudio) {
        audioStopped = stopAudio;
    }

    @Override
    public void startOfflineRendering(String outputFileDirectory) {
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
        return DjMixPlayer.cachedBytes();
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

    public void setBufferSize(int bufferSize) {
    }

    public void setSampleRate(int sampleRate) {
    }
}
