// Stand-in for the native mix engine's track analysis (peaks, BPM, downbeat, key).
package com.evlevan.common.djmix.api;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Fed with decoded 16-bit PCM. Keeps one envelope and one peak byte per 5 ms, estimates the tempo
 * and the first downbeat from the onsets of that envelope, and the key from a 12-tone chroma
 * matched against major and minor key profiles.
 */
final class TrackAnalysis {

    static final double MS_PER_POINT = 5;
    private static final double[] MAJOR = {6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88};
    private static final double[] MINOR = {6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17};
    private static final int BLOCK = 4096;

    private final int channels, pointLength, decimation;
    private final double chromaRate;
    private byte[] envelope = new byte[1024], peaks = new byte[1024];
    private int points, pointFrames, pointMax;
    private long pointSum;
    private final float[] block = new float[BLOCK];
    private int blockFill, decimated;
    private float decimatedSum;
    private final double[] chroma = new double[12];

    float bpm;
    double downBeatMs;
    String key = "";

    TrackAnalysis(int channels, int sampleRate) {
        this.channels = channels;
        pointLength = Math.max(1, (int) (sampleRate * MS_PER_POINT / 1000));
        decimation = Math.max(1, sampleRate / 11025);
        chromaRate = (double) sampleRate / decimation;
    }

    void add(ByteBuffer pcm, int frames) {
        int base = pcm.position();
        for (int f = 0; f < frames; f++) {
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += pcm.getShort(base + (f * channels + c) * 2);
            }
            int mono = sum / channels;
            int abs = Math.abs(mono);
            pointSum += abs;
            pointMax = Math.max(pointMax, abs);
            if (++pointFrames == pointLength) {
                if (points == envelope.length) {
                    envelope = Arrays.copyOf(envelope, points * 2);
                    peaks = Arrays.copyOf(peaks, points * 2);
                }
                envelope[points] = (byte) Math.min(255, pointSum / pointFrames >> 6);
                peaks[points++] = (byte) (pointMax >> 7);
                pointSum = pointMax = pointFrames = 0;
            }
            decimatedSum += mono;
            if (++decimated == decimation) {
                block[blockFill++] = decimatedSum / decimation;
                decimatedSum = decimated = 0;
                if (blockFill == BLOCK) {
                    addChroma();
                    blockFill = 0;
                }
            }
        }
    }

    byte[] envelope() {
        return Arrays.copyOf(envelope, points);
    }

    byte[] peaks() {
        return Arrays.copyOf(peaks, points);
    }

    /** Goertzel energy of every semitone from C3 to B6, folded into 12 pitch classes. */
    private void addChroma() {
        for (int note = 48; note < 96; note++) {
            double coeff = 2 * Math.cos(2 * Math.PI * 440 * Math.pow(2, (note - 69) / 12.0) / chromaRate);
            double s1 = 0, s2 = 0;
            for (float x : block) {
                double s = x + coeff * s1 - s2;
                s2 = s1;
                s1 = s;
            }
            chroma[note % 12] += s1 * s1 + s2 * s2 - coeff * s1 * s2;
        }
    }

    /** Computes bpm, downBeatMs and key from everything added. */
    void finish() {
        // Onsets: rises of the envelope summed over 20 ms, compared with the 20 ms before.
        double[] onset = new double[points];
        double smoothed = 0, maxOnset = 0;
        double[] sums = new double[points];
        for (int i = 0; i < points; i++) {
            smoothed += (envelope[i] & 0xFF) - (i >= 4 ? envelope[i - 4] & 0xFF : 0);
            sums[i] = smoothed;
            onset[i] = Math.max(0, smoothed - (i >= 4 ? sums[i - 4] : 0));
            maxOnset = Math.max(maxOnset, onset[i]);
        }
        // The beat period, between 160 and 80 BPM in 5 ms points, that best repeats the onsets.
        int minLag = (int) (60000 / (160 * MS_PER_POINT)), maxLag = (int) (60000 / (80 * MS_PER_POINT));
        double[] corr = new double[maxLag + 2];
        int best = 0;
        for (int lag = minLag - 1; lag <= maxLag + 1 && lag < points; lag++) {
            for (int i = 0; i + lag < points; i++) {
                corr[lag] += onset[i] * onset[i + lag];
            }
            if (lag >= minLag && lag <= maxLag && corr[lag] > corr[best]) {
                best = lag;
            }
        }
        if (best > 0 && corr[best] > 0) {
            double curve = corr[best - 1] - 2 * corr[best] + corr[best + 1];
            double period = best + (curve != 0 ? 0.5 * (corr[best - 1] - corr[best + 1]) / curve : 0);
            bpm = (float) (60000 / (period * MS_PER_POINT));
            // The first beat is the first strong onset, less the 15 ms the onsets lag behind.
            int first = 0;
            while (onset[first] < maxOnset / 2) {
                first++;
            }
            downBeatMs = Math.max(0, first - 3) * MS_PER_POINT;
        }
        double bestScore = 0;
        for (int tonic = 0; tonic < 12; tonic++) {
            for (int minor = 0; minor < 2; minor++) {
                double[] profile = minor == 1 ? MINOR : MAJOR;
                double score = 0, mean = 0;
                for (int i = 0; i < 12; i++) {
                    mean += profile[i] / 12;
                }
                for (int i = 0; i < 12; i++) {
                    score += chroma[(tonic + i) % 12] * (profile[i] - mean);
                }
                if (score > bestScore) {
                    bestScore = score;
                    // Camelot wheel: C major is 8B, A minor 8A; each fifth up adds one.
                    int major = minor == 1 ? (tonic + 3) % 12 : tonic;
                    key = ((major * 7 + 7) % 12 + 1) + (minor == 1 ? "A" : "B");
                }
            }
        }
    }
}
