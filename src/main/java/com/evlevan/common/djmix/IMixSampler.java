package com.evlevan.common.djmix;

/**
 * The two samplers (0 and 1) whose pads play through the player slots.
 */
public interface IMixSampler {

    /**
     * The order follows the parameter name arrays of DjMixSampler.
     */
    enum ListenableParam {
        NUM_PLAYING_VOICES,
        IS_LOOPING,
        ACTUAL_START
    }

    boolean registerListener(int samplerIdx, ListenableParam paramToListen, String callbackName, Object listener);

    boolean unRegisterListener(int samplerIdx, Object listener);

    void stopAllVoices(int samplerIdx);
}
