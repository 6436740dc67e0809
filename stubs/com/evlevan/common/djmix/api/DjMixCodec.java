// Stand-in for the native mix engine's audio reader that drives the Java decoder.
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.DjMixDroidDecoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The engine's side of a decode: each open decoder has a native handle; the decoder hands over
 * its output buffers, the media format and each decoded chunk, and the engine asks for data,
 * seeks and releases through the listeners the decoder registers on its handle.
 */
public class DjMixCodec extends DjMixListening {

    public enum ListenableParam {REQUEST_DECODED_DATA, REQUEST_SEEK, RELEASE_DECODER}

    private static final String[] paramNames = {"request_decoded_data", "request_seek", "release_decoder"};
    private static final String[] signatures = {"(I)V", "(J)V", "(I)V"};
    private static final int FRAMES_PER_REQUEST = 8192;

    /** Receives what a decoder delivers for one handle. */
    interface Sink {
        void format(int channels, int sampleRate, double lengthInFrames);

        /** The buffer holds frames of 16-bit PCM from its position; false stops the decode. */
        boolean data(ByteBuffer pcm, int frames);
    }

    private static final class Reader {
        Sink sink;
        ByteBuffer[] buffers;
        int channels;
        double length;
        long frames;
        boolean noMoreData, stopped;
    }

    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, Reader> readers = new ConcurrentHashMap<>();

    /** Creates a decoder for the file; returns its handle, or 0 when the file cannot be decoded. */
    static long open(String path, Sink sink) {
        long handle = handles.incrementAndGet();
        Reader reader = new Reader();
        reader.sink = sink;
        readers.put(handle, reader);
        if (new DjMixDroidDecoder().createDecoderForFile(path, handle, false)) {
            return handle;
        }
        readers.remove(handle);
        unregisterAll(CBTarget.CODEC, handle);
        return 0;
    }

    /** Asks the decoder for data until the stream ends or the sink stops, then releases it. */
    static void decodeAll(long handle) {
        Reader reader = readers.get(handle);
        int idle = 0;
        while (!reader.stopped && reader.frames < reader.length) {
            long before = reader.frames;
            reader.noMoreData = false;
            call(CBTarget.CODEC, handle, paramNames[0], FRAMES_PER_REQUEST);
            if (reader.frames == before && (reader.noMoreData || ++idle > 50)) {
                break;
            }
        }
        call(CBTarget.CODEC, handle, paramNames[2], 0);
        readers.remove(handle);
        unregisterAll(CBTarget.CODEC, handle);
    }

    protected void registerListener(long nativeHandler, ListenableParam paramToListen, String callbackName, Object listener) {
        registerListenerToNativeHandler(nativeHandler, paramNames[paramToListen.ordinal()], getClassName(listener),
                callbackName, signatures[paramToListen.ordinal()], listener);
    }

    protected void registerListenerToNativeHandler(long nativeHandler, String paramToListen, String listenerClass, String callbackName, String sig, Object listener) {
        register(CBTarget.CODEC, nativeHandler, paramToListen, callbackName, sig, listener);
    }

    protected void sendBufferToNativeAudioFormat(long nativeHandler, ByteBuffer[] bufferArray) {
        readers.get(nativeHandler).buffers = bufferArray;
    }

    protected void sendMediaInfoToNativeAudioFormat(long nativeHandler, int numChannels, int sampleRate, int numBytesPerSample, double lengthInSample) {
        Reader reader = readers.get(nativeHandler);
        reader.channels = numChannels;
        reader.length = lengthInSample;
        reader.sink.format(numChannels, sampleRate, lengthInSample);
    }

    protected void noMoreDataAvailable(long nativeHandler) {
        readers.get(nativeHandler).noMoreData = true;
    }

    protected void dataAvailable(long nativeHandler, int bufferIndex, int offset, int numberOfReceivedFrame) {
        Reader reader = readers.get(nativeHandler);
        ByteBuffer pcm = reader.buffers[bufferIndex].duplicate().order(ByteOrder.LITTLE_ENDIAN);
        pcm.limit(offset + numberOfReceivedFrame * reader.channels * 2);
        pcm.position(offset);
        reader.frames += numberOfReceivedFrame;
        if (!reader.sink.data(pcm, numberOfReceivedFrame)) {
            reader.stopped = true;
        }
    }
}
