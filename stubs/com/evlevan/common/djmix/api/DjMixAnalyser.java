// Stand-in for the native mix engine's track analyser.
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixAnalyser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * Analyses a track on its own thread (decoding it through DjMixDroidDecoder) and keeps the result
 * in the analysis folder under the track id. The latest result of this analyser or of a deck's
 * load is what the getters return; END then goes to the listeners, 1 when done, the cancel code
 * when cancelled.
 */
public class DjMixAnalyser extends DjMixListening implements IMixAnalyser {

    private static final Integer ALL = -1;
    private static volatile float analysedBpm;
    private static volatile double analysedDownBeat;
    private static volatile String analysedKey = "";
    private static volatile byte[][] analysedPeaks = {new byte[0], new byte[0]};

    private volatile Thread analysis;

    /** A deck finished analysing its track on load. */
    static void analysed(int playerIdx, TrackAnalysis result) {
        keep(result.bpm, result.downBeatMs, result.key);
        analysedPeaks = new byte[][]{result.envelope(), result.peaks()};
        call(CBTarget.ANALYSER, ALL, ListenableParam.END.name(), 1);
        call(CBTarget.ANALYSER, playerIdx, ListenableParam.END.name(), 1);
    }

    static void gridEdited(float bpm, double downBeat) {
        keep(bpm, downBeat, analysedKey);
    }

    private static void keep(float bpm, double downBeat, String key) {
        analysedBpm = bpm;
        analysedDownBeat = downBeat;
        analysedKey = key;
    }

    /** Every analysis finds the tempo, downbeat and key, whatever the flags. */
    @Override
    public void setAnalysisFlags(int analysisType, int analysisFlag, boolean value) {
    }

    @Override
    public double[] getAnalysedTransitionAreas() {
        return new double[0];
    }

    @Override
    public void analyseTrack(final String trackPath, final String trackUniqueId) {
        analysis = new Thread(new Runnable() {
            @Override
            public void run() {
                File stored = new File(DjMixEngine.analysisDir, trackUniqueId);
                Properties result = new Properties();
                try {
                    if (stored.exists()) {
                        try (FileInputStream in = new FileInputStream(stored)) {
                            result.load(in);
                        }
                    } else {
                        TrackAnalysis track = decode(trackPath);
                        if (analysis != Thread.currentThread()) {
                            return;
                        }
                        if (track == null) {
                            // The track cannot be decoded: no result.
                            call(CBTarget.ANALYSER, ALL, ListenableParam.END.name(), 0);
                            return;
                        }
                        result.setProperty("bpm", String.valueOf(track.bpm));
                        result.setProperty("downBeat", String.valueOf(track.downBeatMs));
                        result.setProperty("key", track.key);
                        try (FileOutputStream out = new FileOutputStream(stored)) {
                            result.store(out, null);
                        }
                    }
                } catch (IOException ignored) {
                }
                keep(Float.parseFloat(result.getProperty("bpm", "0")), Double.parseDouble(result.getProperty("downBeat", "0")),
                        result.getProperty("key", ""));
                call(CBTarget.ANALYSER, ALL, ListenableParam.END.name(), 1);
            }
        }, "DjMixAnalyser");
        analysis.start();
    }

    /** Decodes the track into an analysis, reporting POSITION; null when it cannot be decoded. */
    private TrackAnalysis decode(String trackPath) {
        final Thread self = Thread.currentThread();
        final TrackAnalysis[] track = new TrackAnalysis[1];
        long handle = DjMixCodec.open(trackPath, new DjMixCodec.Sink() {
            private double length, frames;

            @Override
            public void format(int channels, int sampleRate, double lengthInFrames) {
                track[0] = new TrackAnalysis(channels, sampleRate);
                length = lengthInFrames;
            }

            @Override
            public boolean data(ByteBuffer pcm, int frameCount) {
                track[0].add(pcm, frameCount);
                frames += frameCount;
                call(CBTarget.ANALYSER, ALL, ListenableParam.POSITION.name(), Math.min(1, frames / length));
                return analysis == self;
            }
        });
        if (handle == 0) {
            return null;
        }
        DjMixCodec.decodeAll(handle);
        track[0].finish();
        return track[0];
    }

    @Override
    public void cancelAnalysis(int code) {
        if (analysis != null) {
            analysis = null;
            call(CBTarget.ANALYSER, ALL, ListenableParam.END.name(), code);
        }
    }

    @Override
    public byte[] getAnalysedPeakArray(int bufferIdx) {
        return analysedPeaks[bufferIdx];
    }

    @Override
    public float getAnalysedBpm() {
        return analysedBpm;
    }

    @Override
    public String getAnalysedKey() {
        return analysedKey;
    }

    @Override
    public double getAnalysedDownBeat() {
        return analysedDownBeat;
    }

    @Override
    public void removeAnalysis(String trackUniqueId) {
        new File(DjMixEngine.analysisDir, trackUniqueId).delete();
    }

    @Override
    public boolean registerListener(ListenableParam param, String callbackName, Object listener) {
        return registerListener(ALL, param, callbackName, listener);
    }

    @Override
    public boolean registerListener(int playerIdx, ListenableParam param, String callbackName, Object listener) {
        return register(CBTarget.ANALYSER, playerIdx, param.name(), callbackName,
                param == ListenableParam.END ? "(I)V" : "(D)V", listener);
    }

    @Override
    public boolean unRegisterListener(Object listener) {
        return unRegisterListener(ALL, listener);
    }

    @Override
    public boolean unRegisterListener(int playerIdx, Object listener) {
        unregister(CBTarget.ANALYSER, playerIdx, listener);
        return true;
    }
}
