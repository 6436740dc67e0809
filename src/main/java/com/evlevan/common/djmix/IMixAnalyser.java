package com.evlevan.common.djmix;

/**
 * Track analysis: BPM, key, downbeat, peaks and transition areas of the last analysed track.
 */
public interface IMixAnalyser {

    /**
     * END reports a result code (1 done, 2 cancelled), POSITION the progress from 0 to 1.
     */
    enum ListenableParam {
        END,
        POSITION
    }

    void setAnalysisFlags(int analysisType, int analysisFlag, boolean value);

    double[] getAnalysedTransitionAreas();

    /**
     * Returns at once; END follows from another thread.
     */
    void analyseTrack(String trackPath, String trackUniqueId);

    void cancelAnalysis(int playerIdx);

    byte[] getAnalysedPeakArray(int bufferIdx);

    float getAnalysedBpm();

    String getAnalysedKey();

    double getAnalysedDownBeat();

    void removeAnalysis(String trackUniqueId);

    boolean registerListener(ListenableParam paramToListen, String callbackName, Object listener);

    boolean registerListener(int playerIdx, ListenableParam paramToListen, String callbackName, Object listener);

    boolean unRegisterListener(Object listener);

    boolean unRegisterListener(int playerIdx, Object listener);
}
