// Stand-in for the native mix engine's decks and sample players.
package com.evlevan.common.djmix.api;

import android.util.Log;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Slots 0 and 1 are the decks, slots from 2 the sampler pads (2 + 2 x pad + sampler). A loaded
 * track is decoded through DjMixDroidDecoder into a PCM cache file, and a deck's track is
 * analysed on the way. Playing slots advance on a clock; decks report their position on each
 * tick, and every change of state a setter or a load makes is reported to the listeners.
 */
public class DjMixPlayer extends DjMixListening implements IMixPlayer {

    /** The ordinal is the LOOP_LENGTH value: 2^(ordinal - 5) beats. */
    public enum AutoLoopLengthId {
        thirtySecondthBeat, sixteenthBeat, eighthBeat, quarterBeat, halfBeat, singleBeat, beat2, beat4, beat8, beat16, beat32
    }

    /** Indexed by ListenableParam ordinal. */
    private static final String[] signatures = {"(D)V", "(I)V", "(I)V", "([FI)V", "(D)V", "(D)V", "(D)V", "(I)V", "(I)V",
            "(F)V", "(I)V", "(D)V", "(D)V", "(I)V", "([FI)V", "([FI)V", "(I)V", "(D)V", "(D)V", "(D)V", "(I)V"};
    private static final int TICK_MS = 40;

    static volatile DjMixPlayer instance;

    private static final class Slot {
        final int idx;
        final float[] locators = new float[8];
        final double[] mixInOut = new double[4];
        volatile String path = "";
        volatile PlayerState state = PlayerState.STOP;
        volatile double position, slipPosition, duration, cueMs = -1, pitch, bend, bpm, downBeat, loopStartMs,
                analysedBpm, analysedDownBeat, caching;
        volatile boolean loopActive, scratching;
        volatile int loopLength = AutoLoopLengthId.beat4.ordinal(), loopMode, errorCode, rate, channels;
        volatile byte[] envelope = new byte[0], peaks = new byte[0];
        volatile ShortBuffer pcm;
        volatile long load;
        File cacheFile;

        Slot(int idx) {
            this.idx = idx;
            // Decks take a slider value (0.5 is normal speed), pads a speed ratio.
            pitch = idx < 2 ? 0.5 : 1.0;
            Arrays.fill(locators, -1);
        }
    }

    private final Map<Integer, Slot> slots = new ConcurrentHashMap<>();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "DjMixPlayer clock");
            thread.setDaemon(true);
            return thread;
        }
    });
    private long lastTick = System.nanoTime();

    public DjMixPlayer() {
        instance = this;
        clock.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    private Slot slot(int idx) {
        Slot slot = slots.get(idx);
        if (slot == null) {
            slots.putIfAbsent(idx, new Slot(idx));
            slot = slots.get(idx);
        }
        return slot;
    }

    private static double ratio(Slot s) {
        return s.idx < 2 ? 2 - 2 * s.pitch : s.pitch;
    }

    private static double loopLengthMs(Slot s) {
        return Math.pow(2, s.loopLength - 5) * 60000 / (s.bpm > 0 ? s.bpm : 120);
    }

    private static double fraction(Slot s, double ms) {
        return ms < 0 || s.duration <= 0 ? -1 : ms / s.duration;
    }

    private void tick() {
        long now = System.nanoTime();
        double elapsedMs = (now - lastTick) / 1e6;
        lastTick = now;
        if (DjMixEngine.audioStopped) {
            return;
        }
        try {
            for (Slot s : slots.values()) {
                if (s.state == PlayerState.PLAY && !s.scratching) {
                    advance(s, elapsedMs * ratio(s) * (1 + s.bend));
                }
            }
            meter(elapsedMs);
        } catch (RuntimeException e) {
            Log.e("DjMixPlayer", "listener failed", e);
        }
    }

    private void advance(Slot s, double ms) {
        s.position += ms;
        s.slipPosition += ms;
        if (s.loopActive && s.position >= s.loopStartMs + loopLengthMs(s)) {
            s.position = s.loopStartMs + (s.position - s.loopStartMs) % loopLengthMs(s);
        }
        if (s.position >= s.duration) {
            if (s.idx >= 2 && s.loopMode == 1) {
                s.position %= Math.max(1, s.duration);
            } else {
                s.position = s.duration;
                setState(s, s.idx < 2 ? PlayerState.PAUSE : PlayerState.STOP);
                if (s.idx < 2) {
                    DjMixAutoDj.trackEnded(s.idx);
                }
            }
        }
        if (s.idx < 2) {
            report(s, ListenableParam.POSITION, null, false);
        }
    }

    private void setState(Slot s, PlayerState state) {
        boolean wasPlaying = s.state == PlayerState.PLAY;
        s.state = state;
        if (s.idx >= 2) {
            if (wasPlaying != (state == PlayerState.PLAY)) {
                samplerEvent(s, "num_playing_voices", state == PlayerState.PLAY ? 1 : 0, false);
            }
            if (state == PlayerState.PLAY) {
                samplerEvent(s, "actual_start", 1, false);
            }
        } else if (wasPlaying != (state == PlayerState.PLAY)) {
            report(s, ListenableParam.PLAYSTATE, null, false);
        }
    }

    private void samplerEvent(Slot s, String param, float value, boolean onMainThread) {
        int pad = s.idx - 2;
        CBTarget target = (pad & 1) == 0 ? CBTarget.SAMPLER_A : CBTarget.SAMPLER_B;
        Object[] args = {new float[]{pad >> 1, value}, 2};
        if (onMainThread) {
            callOnMain(target, 0, param, args);
        } else {
            call(target, 0, param, args);
        }
    }

    /** Sends the current value of param to its listeners, or only to one listener. */
    private void report(Slot s, ListenableParam param, Object only, boolean changed) {
        Object[] args;
        switch (param) {
            case POSITION: args = new Object[]{s.position}; break;
            case PLAYSTATE: args = new Object[]{s.state == PlayerState.PLAY ? 1 : 0}; break;
            case PITCH: args = new Object[]{ratio(s)}; break;
            case PITCHBEND: args = new Object[]{(float) s.bend}; break;
            case CUEPOS: args = new Object[]{new float[]{(float) fraction(s, s.cueMs), changed ? 1 : 0}, 2}; break;
            case LOOPINFO: args = new Object[]{new float[]{(float) s.loopStartMs, (float) loopLengthMs(s), s.loopLength,
                    s.loopActive ? 1 : 0, changed ? 1 : 0}, 5}; break;
            case LOOPMODE: args = new Object[]{s.loopMode}; break;
            case CACHING_PROGRESS: args = new Object[]{s.caching}; break;
            case BEATGRID_BPM: args = new Object[]{s.bpm}; break;
            case MASTERDOWNBEAT: args = new Object[]{s.downBeat}; break;
            case PEAK_HAS_CHANGED: args = new Object[]{0}; break;
            case BEATGRID_END: args = new Object[]{s.idx}; break;
            default: return;
        }
        callOne(CBTarget.PLAYER, s.idx, param.name(), only, args);
    }

    private void reportLocator(Slot s, int locator, boolean changed, Object only) {
        callOne(CBTarget.PLAYER, s.idx, ListenableParam.LOCATORSTATE.name(), only,
                new float[]{locator, s.locators[locator], changed ? 1 : 0}, 3);
    }

    private void seek(Slot s, double ms) {
        s.position = Math.max(0, Math.min(ms, s.duration));
        s.slipPosition = s.position;
        if (s.idx < 2) {
            report(s, ListenableParam.POSITION, null, false);
        }
    }

    private void setBpm(Slot s, double bpm) {
        s.bpm = bpm;
        report(s, ListenableParam.BEATGRID_BPM, null, false);
    }

    private void setDownBeat(Slot s, double ms) {
        s.downBeat = ms;
        report(s, ListenableParam.MASTERDOWNBEAT, null, false);
    }

    /** A new listener gets the current state at once; events (bend, grid end, requests) come when they happen. */
    @Override
    public boolean registerListener(int playerNumber, ListenableParam param, String callbackName, Object listener) {
        boolean registered = register(CBTarget.PLAYER, playerNumber, param.name(), callbackName, signatures[param.ordinal()], listener);
        Slot s = slot(playerNumber);
        if (!registered) {
            return false;
        }
        switch (param) {
            case LOCATORSTATE:
                for (int i = 0; i < s.locators.length; i++) {
                    if (s.locators[i] >= 0) reportLocator(s, i, false, listener);
                }
                break;
            case PEAK_HAS_CHANGED:
            case BEATGRID_BPM:
            case MASTERDOWNBEAT:
                if (s.envelope.length == 0) break;
            case POSITION:
            case PLAYSTATE:
            case PITCH:
            case CUEPOS:
            case LOOPINFO:
            case LOOPMODE:
            case CACHING_PROGRESS:
                report(s, param, listener, false);
                break;
        }
        return true;
    }

    @Override
    public boolean unRegisterListener(int playerNumber, Object listener) {
        unregister(CBTarget.PLAYER, playerNumber, listener);
        return true;
    }

    @Override
    public void scratchEvent(int playerNumber, Parameters param, double value, double eventTime) {
        Slot s = slot(playerNumber);
        switch (param) {
            case SCRATCH_START: s.scratching = true; break;
            case SCRATCH_MOVE: seek(s, s.position + value); break;
            case SCRATCH_END: s.scratching = false; break;
            default: setPlayerParameter(playerNumber, param, value);
        }
    }

    @Override
    public void unloadTrack(int playerNumber) {
        setPlayerTrack(playerNumber, "", "", 0, 0);
    }

    /** An empty path empties the slot. Otherwise false when the file cannot be decoded. */
    @Override
    public boolean setPlayerTrack(int playerNumber, String trackPath, String trackId, int mediaType, long duration) {
        final Slot s = slot(playerNumber);
        final long load = ++s.load;
        setState(s, PlayerState.STOP);
        s.path = "";
        s.position = s.slipPosition = s.bpm = s.downBeat = s.caching = 0;
        s.duration = duration;
        s.cueMs = -1;
        if (s.loopActive) {
            // The loop ends with the old track; not a change to save, as the new track is already
            // the deck's media.
            s.loopActive = false;
            report(s, ListenableParam.LOOPINFO, null, false);
        }
        s.errorCode = 0;
        s.envelope = s.peaks = new byte[0];
        s.pcm = null;
        Arrays.fill(s.locators, -1);
        if (s.cacheFile != null) {
            s.cacheFile.delete();
        }
        if (!trackPath.isEmpty()) {
            final Loader loader = new Loader(s, load);
            final long handle = DjMixCodec.open(trackPath, loader);
            if (handle == 0) {
                s.errorCode = 1;
                return false;
            }
            s.path = trackPath;
            s.state = PlayerState.PAUSE;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DjMixCodec.decodeAll(handle);
                    loader.finish();
                }
            }, "DjMixPlayer decoder").start();
        }
        if (playerNumber < 2) {
            report(s, ListenableParam.POSITION, null, false);
        }
        return true;
    }

    /** Writes the decoded PCM to the slot's cache file; a deck's track is analysed as well. */
    private final class Loader implements DjMixCodec.Sink {
        private final Slot s;
        private final long load;
        private FileChannel cache;
        private TrackAnalysis analysis;
        private double length;
        private long frames;
        private int progressStep;

        Loader(Slot s, long load) {
            this.s = s;
            this.load = load;
        }

        @Override
        public void format(int channels, int sampleRate, double lengthInFrames) {
            s.channels = channels;
            s.rate = sampleRate;
            length = lengthInFrames;
            s.duration = lengthInFrames * 1000 / sampleRate;
            if (s.idx < 2) {
                analysis = new TrackAnalysis(channels, sampleRate);
            }
        }

        @Override
        public boolean data(ByteBuffer pcm, int frameCount) {
            if (s.load != load) {
                return false;
            }
            try {
                if (cache == null) {
                    String dir = DjMixEngine.mmapCacheDir;
                    s.cacheFile = File.createTempFile("slot" + s.idx + "_", ".pcm", dir == null || dir.isEmpty() ? null : new File(dir));
                    s.cacheFile.deleteOnExit();
                    cache = new RandomAccessFile(s.cacheFile, "rw").getChannel();
                }
                if (analysis != null) {
                    analysis.add(pcm, frameCount);
                }
                cache.write(pcm);
            } catch (IOException e) {
                return false;
            }
            frames += frameCount;
            if ((int) (20 * frames / length) > progressStep) {
                progressStep = (int) (20 * frames / length);
                s.caching = Math.min(frames / length, 0.99);
                report(s, ListenableParam.CACHING_PROGRESS, null, false);
            }
            return true;
        }

        void finish() {
            try {
                if (cache == null || s.load != load) {
                    return;
                }
                s.pcm = cache.map(FileChannel.MapMode.READ_ONLY, 0, cache.size()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                s.duration = frames * 1000.0 / s.rate;
            } catch (IOException e) {
                Log.e("DjMixPlayer", "cache failed", e);
            } finally {
                try {
                    if (cache != null) cache.close();
                } catch (IOException ignored) {
                }
            }
            s.caching = 1;
            report(s, ListenableParam.CACHING_PROGRESS, null, false);
            if (analysis != null) {
                analysis.finish();
                s.envelope = analysis.envelope();
                s.peaks = analysis.peaks();
                s.bpm = s.analysedBpm = analysis.bpm;
                s.downBeat = s.analysedDownBeat = analysis.downBeatMs;
                report(s, ListenableParam.PEAK_HAS_CHANGED, null, false);
                report(s, ListenableParam.BEATGRID_BPM, null, false);
                report(s, ListenableParam.MASTERDOWNBEAT, null, false);
                DjMixAnalyser.analysed(s.idx, analysis);
            }
        }
    }

    /**
     * PITCH_RANGE and PITCH_MODE (key lock) are not kept: the slider value already carries the
     * range, and the stand-in plays without time-stretching.
     */
    @Override
    public void setPlayerParameter(int playerNumber, Parameters param, double value) {
        Slot s = slot(playerNumber);
        switch (param) {
            case PITCH_VALUE:
                s.pitch = value;
                report(s, ListenableParam.PITCH, null, false);
                break;
            case SEEK_TO: seek(s, value); break;
            case SCRATCH_START:
            case SCRATCH_MOVE:
            case SCRATCH_END:
                scratchEvent(playerNumber, param, value, 0);
                break;
            case LOOP:
                // The same value starts a loop at the position and ends it; in slip mode the end
                // goes back to where the track would have played to.
                if (!s.loopActive) {
                    s.loopStartMs = s.slipPosition = s.position;
                } else if (s.loopMode == 1) {
                    s.position = s.slipPosition;
                }
                s.loopActive = !s.loopActive;
                report(s, ListenableParam.LOOPINFO, null, true);
                break;
            case LOOP_LENGTH:
                s.loopLength = (int) value;
                report(s, ListenableParam.LOOPINFO, null, true);
                break;
            case LOOP_MODE:
                s.loopMode = (int) value;
                if (playerNumber < 2) {
                    report(s, ListenableParam.LOOPMODE, null, false);
                } else {
                    samplerEvent(s, "is_looping", s.loopMode, true);
                }
                break;
            case BEND:
            case BEND_VALUE:
                s.bend = value;
                report(s, ListenableParam.PITCHBEND, null, false);
                break;
            case AUTOCUE_POS_MS:
                // The automatic cue applies only to a track with no cue of its own.
                if (s.cueMs < 0) {
                    s.cueMs = value;
                    if (s.state != PlayerState.PLAY) seek(s, value);
                    report(s, ListenableParam.CUEPOS, null, false);
                }
                break;
            case BEATGRID_STRETCH:
                // The value lengthens each beat, in ms.
                if (s.bpm > 0) setBpm(s, 60000 / (60000 / s.bpm + value));
                break;
            case BEATGRID_STRETCH_BY_FACTOR: setBpm(s, s.bpm * value); break;
            case BEATGRID_SET_BPM: setBpm(s, value); break;
            case BEATGRID_MOVE: setDownBeat(s, s.downBeat + value); break;
            case BEATGRID_SET_MASTERDOWNBEAT: setDownBeat(s, value); break;
            case BEATGRID_RESTORE:
                setBpm(s, s.analysedBpm);
                setDownBeat(s, s.analysedDownBeat);
                break;
            case BEATGRID_END_EDITING:
                // The edited grid becomes the track's analysis.
                DjMixAnalyser.gridEdited((float) s.bpm, s.downBeat);
                report(s, ListenableParam.BEATGRID_END, null, false);
                break;
        }
    }

    /** An empty slot keeps its state. A pad starts from its beginning on each PLAY. */
    @Override
    public void setPlayerState(int playerNumber, PlayerState state) {
        Slot s = slot(playerNumber);
        if (s.path.isEmpty()) {
            return;
        }
        if (playerNumber >= 2) {
            if (state == PlayerState.PLAY) s.position = 0;
            setState(s, state == PlayerState.PLAY ? state : PlayerState.STOP);
        } else {
            setState(s, state);
            if (state == PlayerState.STOP) seek(s, 0);
        }
    }

    @Override
    public PlayerState getPlayerState(int playerNumber) {
        return slot(playerNumber).state;
    }

    @Override
    public void setMasterDownBeat(int playerNumber) {
        Slot s = slot(playerNumber);
        setDownBeat(s, s.position);
    }

    /** Matches the other deck's tempo and beat phase. */
    @Override
    public void syncPlayer(int playerNumber) {
        Slot s = slot(playerNumber), master = slot(1 - playerNumber);
        if (s.bpm > 0 && master.bpm > 0) {
            double ratio = master.bpm * ratio(master) / s.bpm;
            setPlayerParameter(playerNumber, Parameters.PITCH_VALUE, (2 - ratio) / 2);
            double beat = 60000 / s.bpm, masterBeat = 60000 / master.bpm;
            double phase = (master.position - master.downBeat) / masterBeat;
            phase -= Math.floor(phase);
            seek(s, s.downBeat + (Math.floor((s.position - s.downBeat) / beat) + phase) * beat);
        }
    }

    @Override
    public double getPlayerDownBeat(int playerNumber) {
        return slot(playerNumber).downBeat;
    }

    @Override
    public float getPlayerBpm(int playerNumber) {
        return (float) slot(playerNumber).bpm;
    }

    @Override
    public long getTrackDuration(int playerNumber) {
        return (long) slot(playerNumber).duration;
    }

    private double setMixInOut(int playerNumber, int which, double ms, boolean relative) {
        double[] mixInOut = slot(playerNumber).mixInOut;
        mixInOut[which] = relative ? mixInOut[which] + ms : ms;
        return mixInOut[which];
    }

    @Override
    public double setPlayerMixInPos(int playerNumber, double mixInPosMs, boolean relative) {
        return setMixInOut(playerNumber, 0, mixInPosMs, relative);
    }

    @Override
    public double setPlayerMixInLength(int playerNumber, double mixInLengthMs, boolean relative) {
        return setMixInOut(playerNumber, 1, mixInLengthMs, relative);
    }

    @Override
    public double setPlayerMixOutPos(int playerNumber, double mixOutPosMs, boolean relative) {
        return setMixInOut(playerNumber, 2, mixOutPosMs, relative);
    }

    @Override
    public double setPlayerMixOutLength(int playerNumber, double mixOutLengthMs, boolean relative) {
        return setMixInOut(playerNumber, 3, mixOutLengthMs, relative);
    }

    /** An unset hot cue is set at the position, a set one is jumped to; removing unsets it. */
    @Override
    public void locatorAction(int playerNumber, int locatorType, LocatorAction locatorAction) {
        Slot s = slot(playerNumber);
        if (locatorAction == LocatorAction.REMOVE) {
            s.locators[locatorType] = -1;
            reportLocator(s, locatorType, true, null);
        } else if (locatorAction == LocatorAction.TOUCHED_DOWN) {
            if (s.locators[locatorType] < 0) {
                s.locators[locatorType] = (float) fraction(s, s.position);
                reportLocator(s, locatorType, true, null);
            } else {
                seek(s, s.locators[locatorType] * s.duration);
            }
        }
    }

    @Override
    public int getLoadingErrorCode(int playerNumber) {
        return slot(playerNumber).errorCode;
    }

    /** {main cue, loop length id, loop start ms, 8 hot cues}; cues are fractions of the track, -1 unset. */
    @Override
    public void setDbParams(int playerNumber, double[] dbParams) {
        Slot s = slot(playerNumber);
        if (dbParams[0] >= 0) {
            s.cueMs = dbParams[0] * s.duration;
            if (s.state != PlayerState.PLAY) seek(s, s.cueMs);
            report(s, ListenableParam.CUEPOS, null, false);
        }
        if (dbParams[1] >= 0) {
            s.loopLength = (int) dbParams[1];
            s.loopStartMs = dbParams[2];
            report(s, ListenableParam.LOOPINFO, null, false);
        }
        for (int i = 0; i < s.locators.length && i + 3 < dbParams.length; i++) {
            s.locators[i] = (float) dbParams[i + 3];
            // Unset ones too, so the pads drop the hot cues of the track loaded before.
            reportLocator(s, i, false, null);
        }
    }

    @Override
    public byte[] getPlayerPeakArray(int playerNumber, int index) {
        Slot s = slot(playerNumber);
        return index == 0 ? s.envelope : s.peaks;
    }

    /** ON while playing goes back to the cue and pauses; ON while paused sets the cue here. */
    @Override
    public boolean setCueState(int playerNumber, CueState cueState) {
        Slot s = slot(playerNumber);
        if (cueState == CueState.ON) {
            if (s.state == PlayerState.PLAY) {
                setState(s, PlayerState.PAUSE);
                seek(s, Math.max(0, s.cueMs));
            } else {
                s.cueMs = s.position;
                report(s, ListenableParam.CUEPOS, null, true);
            }
        }
        return true;
    }

    @Override
    public void exit() {
        clock.shutdownNow();
        for (Slot s : slots.values()) {
            s.load++;
        }
    }

    /** Reached from DjMixSampler.stopAllVoices through the native library. */
    static void stopVoices(int samplerIdx) {
        DjMixPlayer player = instance;
        if (player != null) {
            for (Slot s : player.slots.values()) {
                if (s.idx >= 2 && ((s.idx - 2) & 1) == samplerIdx && s.state == PlayerState.PLAY) {
                    player.setState(s, PlayerState.STOP);
                }
            }
        }
    }

    static long cachedBytes() {
        long bytes = 0;
        DjMixPlayer player = instance;
        if (player != null) {
            for (Slot s : player.slots.values()) {
                ShortBuffer pcm = s.pcm;
                bytes += pcm != null ? pcm.capacity() * 2L : 0;
            }
        }
        return bytes;
    }

    /** The linear gain of a slot in the master output. */
    private static double outputGain(Slot s) {
        double crossFader = DjMixMixer.value(IMixMixer.Parameters.CROSS_FADER);
        return DjMixMixer.value(IMixMixer.Parameters.MASTER_VOL) * (s.idx == 0
                ? DjMixMixer.value(IMixMixer.Parameters.VOLUME_A) * Math.min(1, 2 - 2 * crossFader)
                : s.idx == 1 ? DjMixMixer.value(IMixMixer.Parameters.VOLUME_B) * Math.min(1, 2 * crossFader)
                : DjMixMixer.value(s.idx % 2 == 0 ? IMixMixer.Parameters.SAMPLER_GAIN_A : IMixMixer.Parameters.SAMPLER_GAIN_B));
    }

    /**
     * Sends the VU meter levels of the last period: left and right peaks of the master, deck A
     * (after its volume) and deck B, 1 being full scale.
     */
    private void meter(double elapsedMs) {
        float[] levels = new float[6];
        for (int deck = 0; deck < 2; deck++) {
            Slot s = slots.get(deck);
            ShortBuffer pcm = s != null ? s.pcm : null;
            if (pcm == null || s.state != PlayerState.PLAY) continue;
            float volume = (float) DjMixMixer.value(deck == 0 ? IMixMixer.Parameters.VOLUME_A : IMixMixer.Parameters.VOLUME_B);
            float gain = (float) outputGain(s);
            long to = (long) (s.position * s.rate / 1000);
            for (long f = Math.max(0, to - (long) (elapsedMs * s.rate / 1000)); f < to && (f + 1) * s.channels <= pcm.limit(); f++) {
                for (int c = 0; c < 2; c++) {
                    float peak = Math.abs(pcm.get((int) (f * s.channels + Math.min(c, s.channels - 1)))) / 32768f;
                    levels[2 + 2 * deck + c] = Math.max(levels[2 + 2 * deck + c], peak * volume);
                    levels[c] = Math.max(levels[c], peak * gain);
                }
            }
        }
        call(CBTarget.MIXER, 0, IMixMixer.ListenableParam.VU_METERS.name(), levels, levels.length);
    }

    /**
     * Writes the master output for the next frames as 16-bit stereo: the playing slots from their
     * position, with the deck volumes, crossfader, sampler gains and master volume applied.
     */
    static void render(ByteBuffer out, int frames, int sampleRate) {
        double[] mix = new double[frames * 2];
        DjMixPlayer player = instance;
        if (player != null) {
            for (Slot s : player.slots.values()) {
                ShortBuffer pcm = s.pcm;
                if (s.state != PlayerState.PLAY || pcm == null) continue;
                double gain = outputGain(s);
                for (int f = 0; f < frames; f++) {
                    long frame = (long) ((s.position + f * 1000.0 / sampleRate * ratio(s)) * s.rate / 1000);
                    if ((frame + 1) * s.channels > pcm.limit()) break;
                    for (int c = 0; c < 2; c++) {
                        mix[f * 2 + c] += gain * pcm.get((int) (frame * s.channels + Math.min(c, s.channels - 1)));
                    }
                }
            }
        }
        for (int i = 0; i < mix.length; i++) {
            int v = (int) Math.max(-32768, Math.min(32767, mix[i]));
            out.put(i * 2, (byte) v);
            out.put(i * 2 + 1, (byte) (v >> 8));
        }
    }
}
