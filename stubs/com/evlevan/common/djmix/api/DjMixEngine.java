// Stand-in for the native mix engine's core (set-up and global settings).
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixEngine;

/**
 * Keeps the engine-wide settings. Audio output is on unless stopped; while it is stopped the decks
 * do not advance.
 */
public class DjMixEngine extends DjMixListening implements IMixEngine {

    static volatile boolean audioStopped;
    static String analysisDir, mmapCacheDir;
    static boolean useOggEncoder;

    private int bufferSize, sampleRate, syncMode, samplerQuantize, outputsNumber = 2, decoderOption;
    private boolean masterLimiter, snapAndQuantize, abLink, fastMixer, asyncOpenSL;
    private double abLinkLatency;
    private String uniqueAppId, offlineRenderingDir;
    private String[][] remoteMediaConfiguration;

    @Override
    public boolean initialize(int bufferSize, int sampleRate, String analysisDir, String mappingsDir, String shadersDir,
                              String mmapCacheDir, boolean useOggEncoder, boolean asyncOpenSL, Object initializer) {
        clearListeners();
        this.bufferSize = bufferSize;
        this.sampleRate = sampleRate;
        this.asyncOpenSL = asyncOpenSL;
        DjMixEngine.analysisDir = analysisDir;
        DjMixEngine.mmapCacheDir = mmapCacheDir;
        DjMixEngine.useOggEncoder = useOggEncoder;
        DjMixMidi.mappingsDir = mappingsDir;
        audioStopped = false;
        DjMixSession.DjMixInitializer djMixInitializer = (DjMixSession.DjMixInitializer) initializer;
        djMixInitializer.doInitialisation();
        uniqueAppId = djMixInitializer.getUniqueAppId();
        remoteMediaConfiguration = djMixInitializer.getRemoteMediaConfiguration();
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
        offlineRenderingDir = outputFileDirectory;
    }

    @Override
    public void stopOfflineRendering() {
        offlineRenderingDir = null;
    }

    @Override
    public void setMasterLimiter(boolean limiterOn) {
        masterLimiter = limiterOn;
    }

    @Override
    public void setSnapAndQuantize(boolean snapAndQuantize) {
        this.snapAndQuantize = snapAndQuantize;
    }

    @Override
    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    @Override
    public void setSamplerQuantize(int mode) {
        samplerQuantize = mode;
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
        abLink = enable;
    }

    @Override
    public void setABLinkLatency(double latencyMs) {
        abLinkLatency = latencyMs;
    }

    @Override
    public void useFastMixer(boolean fastMixer) {
        this.fastMixer = fastMixer;
    }

    @Override
    public void setOutputsNumber(int outputsNumber) {
        this.outputsNumber = outputsNumber;
    }

    @Override
    public void setDecoderOption(int decoderOption) {
        this.decoderOption = decoderOption;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }
}
