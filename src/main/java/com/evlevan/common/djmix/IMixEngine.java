package com.evlevan.common.djmix;

/**
 * Audio engine set-up and engine-wide settings.
 */
public interface IMixEngine {

    /**
     * Must succeed before any other component of the session exists. initializer is the session's
     * DjMixSession.DjMixInitializer.
     */
    boolean initialize(int bufferSize, int sampleRate, String analysisDir, String mappingsDir, String shadersDir,
                       String mmAudioCacheDir, boolean useOggEncoder, boolean asyncOpenSL, Object initializer);

    boolean shutdown();

    /**
     * True stops the audio output, false starts it again.
     */
    void changeAudioOutState(boolean stopAudio);

    void startOfflineRendering(String outputFileDirectory);

    void stopOfflineRendering();

    void setMasterLimiter(boolean limiterOn);

    void setSnapAndQuantize(boolean snapAndQuantize);

    void setSyncMode(int syncMode);

    void setSamplerQuantize(int mode);

    long getTotalMemoryUsedForCaching();

    boolean hasNeon();

    void enableABLink(boolean enable);

    void setABLinkLatency(double latencyMs);

    void useFastMixer(boolean fastMixer);

    void setOutputsNumber(int outputsNumber);

    void setDecoderOption(int decoderOption);
}
