// Stand-in for the native mix engine's recorder output.
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.DjMixSession;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * While ON, a recording thread renders the master output in real time into the free buffers the
 * Java encoder hands over (16-bit stereo at the session rate), reports each filled buffer and asks
 * for more. OFF sends a last, empty buffer marked end of stream, then state 0.
 */
public class DjMixRecorder extends DjMixListening {

    public enum ListenableParam {STATE, BUFFER_READY, GET_FREE_BUFFER}

    public enum RecorderState {ON, OFF}

    private static final int PERIOD_MS = 20;
    private static final int END_OF_STREAM = 0x80000000;

    private volatile ByteBuffer[] buffers;
    private final BlockingQueue<Integer> freeBuffers = new LinkedBlockingQueue<>();
    private volatile Thread recording;

    public boolean registerListener(ListenableParam param, String callbackName, Object listener) {
        return register(CBTarget.RECORDER, this, param.name(), callbackName, "(I)V", listener);
    }

    public boolean unRegisterListener(Object listener) {
        unregister(CBTarget.RECORDER, this, listener);
        return true;
    }

    protected void sendBufferToNativeRecorder(ByteBuffer[] bufferArray) {
        buffers = bufferArray;
        freeBuffers.clear();
    }

    protected void sendEmptyBufferIndexToNativeRecorder(int bufferIndex) {
        freeBuffers.add(bufferIndex);
    }

    protected void setNativeRecorderState(RecorderState state) {
        if (state == RecorderState.OFF) {
            recording = null;
        } else if (recording == null) {
            recording = new Thread(new Runnable() {
                @Override
                public void run() {
                    record(Thread.currentThread());
                }
            }, "DjMixRecorder");
            recording.start();
        }
    }

    private void record(Thread self) {
        call(CBTarget.RECORDER, this, ListenableParam.STATE.name(), 1);
        long last = System.nanoTime();
        double pendingFrames = 0;
        while (recording == self) {
            try {
                Thread.sleep(PERIOD_MS);
            } catch (InterruptedException e) {
                break;
            }
            long now = System.nanoTime();
            pendingFrames += (now - last) * DjMixSession.sampleRate / 1e9;
            last = now;
            Integer index;
            while (pendingFrames >= 1 && (index = freeBuffer(1)) != null) {
                int frames = (int) Math.min(pendingFrames, buffers[index].capacity() / 4);
                pendingFrames -= frames;
                DjMixPlayer.render(buffers[index], frames, DjMixSession.sampleRate);
                call(CBTarget.RECORDER, this, ListenableParam.BUFFER_READY.name(), index << 24 | frames * 4);
            }
        }
        Integer index = freeBuffer(50);
        if (index != null) {
            call(CBTarget.RECORDER, this, ListenableParam.BUFFER_READY.name(), END_OF_STREAM | index << 24);
        }
        call(CBTarget.RECORDER, this, ListenableParam.STATE.name(), 0);
    }

    /** A free buffer index, asking the encoder for free buffers up to the given number of times. */
    private Integer freeBuffer(int tries) {
        Integer index = freeBuffers.poll();
        while (index == null && tries-- > 0) {
            call(CBTarget.RECORDER, this, ListenableParam.GET_FREE_BUFFER.name(), 10000);
            index = freeBuffers.poll();
        }
        return index;
    }
}
