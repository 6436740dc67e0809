package com.evlevan.common.utils;

/**
 * Tempo helpers.
 */
public class BeatUtils {

    /**
     * Length in ms of a number of beats at the given tempo (beats per minute); 0 without a tempo.
     */
    public static double convertMixLengthBeatsIntoMs(long bpm, int beats) {
        return bpm > 0 ? beats * 60000d / bpm : 0d;
    }
}
