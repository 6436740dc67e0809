/*
 * Decodes the first track of an audio file with Android's MediaExtractor and MediaCodec and passes
 * the decoded PCM output buffers to a native audio reader identified by a handle.
 * createDecoderForFile chooses a codec and primes it until the output format is known. It then
 * reports the buffers and the format to the native side and registers read_request, seek_request
 * and releaseDecoder as callbacks for that handle. Each read request drains output buffers until
 * the requested frame count is met, and keeps a partly used buffer in currentBufferIndex and
 * bufferInfo for the next request. fillDecoderWithEncodedData tops up the input buffers between
 * these steps.
 */
package com.evlevan.common.djmix;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.evlevan.common.djmix.api.DjMixCodec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

@SuppressLint({"WrongConstant", "ResourceType", "NewApi", "StaticFieldLeak"})
public class DjMixDroidDecoder extends DjMixCodec {

    // Maps a MIME type to a software decoder name. It is consulted only when
    // shouldUseGoogleDecoder is set, and types with no entry fall back to the default decoder for
    // that type.
    static Map<String, String> preferedCodec = new HashMap<>(4);
    public static boolean shouldUseGoogleDecoder = false;
    // When set, each input buffer packs up to six compressed frames instead of one.
    public static boolean highSpeedDecoding = false;

    static {
        preferedCodec.put(MediaFormat.MIMETYPE_AUDIO_VORBIS, "OMX.google.vorbis.decoder");
        preferedCodec.put(MediaFormat.MIMETYPE_AUDIO_MPEG, "OMX.google.mp3.decoder");
        preferedCodec.put(MediaFormat.MIMETYPE_AUDIO_AAC, "OMX.google.aac.decoder");
        preferedCodec.put("audio/mp4a-aacextended", "OMX.google.aac.decoder");
    }

    // Shared by the priming loop, read_request and sendDataToNativeAudioReader. After a partial
    // read, its offset and size describe the unread rest of the buffer at currentBufferIndex.
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    // For each decoder that supports at least one audio type, logs its name once and then each
    // audio MIME type it supports.
    public static void listCodecs() {
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; i++) {
            MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
            if (codec.isEncoder())
                continue;
            boolean alreadyLoggedName = false;
            for (String s : codec.getSupportedTypes()) {
                if (s.startsWith("audio")) {
                    if (!alreadyLoggedName) {
                        Log.i("AudioCodec", codec.getName());
                        alreadyLoggedName = true;
                    }
                    Log.i("AudioCodec", s);
                }
            }
        }
    }

    private long nativeHandler;
    private boolean dataLossForbidden = false;
    private long duration;
    private int channelCount, bytesPerSample, sampleRate;
    private MediaCodec decoder = null;
    private MediaExtractor extractor = new MediaExtractor();

    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    // Index of an output buffer that still holds undelivered data. A negative value means no
    // buffer is held.
    private int currentBufferIndex;
    // Bytes to skip at the start of the next output buffer after a seek, because the extractor
    // lands on the previous sync sample rather than on the requested frame.
    private long seekOffsetInBytes;

    // Estimates decoded 16-bit PCM size as rate times seconds times 2 bytes times channels. For
    // example, 44100 Hz, 3,000,000 µs and 2 channels give 44100*3000000/1000000*2*2 = 529200.
    // Returns -1 if the source can't be opened or a format key is missing.
    public static long getTrackSizeInBytes(String srcPath) {
        long size = -1L;
        MediaExtractor lExtractor = new MediaExtractor();
        try {

            lExtractor.setDataSource(srcPath);
            MediaFormat format = lExtractor.getTrackFormat(0);
            if (format != null) {

                int samplePerSeconds = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                size = samplePerSeconds * format.getLong(MediaFormat.KEY_DURATION) / 1000000L * 2L * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

                lExtractor.release();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            lExtractor.release();
        }
        return size;
    }

    // Returns the first track's duration in milliseconds (microseconds / 1000), or -1 on any
    // failure.
    public static long getTrackSize(String srcPath) {
        long durationInMs = -1L;
        MediaExtractor lExtractor = new MediaExtractor();
        try {

            lExtractor.setDataSource(srcPath);
            MediaFormat format = lExtractor.getTrackFormat(0);
            if (format != null) {
                durationInMs = format.getLong(MediaFormat.KEY_DURATION) / 1000L;

                lExtractor.release();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            lExtractor.release();
        }
        return durationInMs;
    }

    // Returns false if the file has no track, no decoder can be created, or configure, start or
    // priming throws. In each of these cases the extractor is released and set to null.
    public boolean createDecoderForFile(String filePath, long _nativeHandler, boolean _dataLossForbidden) {
        try {
            dataLossForbidden = _dataLossForbidden;
            // Captures the creating thread's looper so that releaseDecoder can run the teardown on
            // that thread.
            if (Looper.myLooper() != null)
                decoderHandler = new Handler(Looper.myLooper());

            extractor.setDataSource(filePath);

            if (extractor.getTrackCount() < 1) {
                extractor.release();
                extractor = null;
                return false;
            }

            MediaFormat inputFormat = extractor.getTrackFormat(0);
            String mFormat = inputFormat.getString(MediaFormat.KEY_MIME);
            extractor.selectTrack(0);

            decoder = null;

            // Tries the preferred software codec first. Any failure leaves decoder null, so the
            // type-based lookup below runs.
            if (shouldUseGoogleDecoder) {
                String googleCodecName = preferedCodec.get(mFormat);
                if (googleCodecName != null) {
                    try {
                        decoder = MediaCodec.createByCodecName(googleCodecName);
                    } catch (Throwable th) {
                        decoder = null;
                    }
                }
            }
            if (decoder == null) {
                try {
                    decoder = MediaCodec.createDecoderByType(mFormat);
                } catch (Throwable th) {
                    decoder = null;
                }
            }
            if (decoder == null) {
                if (extractor != null) {
                    extractor.release();
                    extractor = null;
                }
                return false;
            }
            try {
                nativeHandler = _nativeHandler;
                decoder.configure(inputFormat, null, null, 0);
                decoder.start();

                // Indices returned by the dequeue calls index into these arrays, so they must be
                // refetched when the codec reports that its buffers changed.
                inputBuffers = decoder.getInputBuffers();
                outputBuffers = decoder.getOutputBuffers();
                duration = inputFormat.getLong(MediaFormat.KEY_DURATION);
                MediaFormat outputFormat = null;
                // Feeds input and polls output with 10 ms waits until the codec returns something
                // other than try-again or buffers-changed. If that result is a data buffer index,
                // it stays in currentBufferIndex with its bufferInfo, and the first read_request
                // delivers it.
                while (true) {
                    fillDecoderWithEncodedData();
                    currentBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000L);

                    if (currentBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                        outputBuffers = decoder.getOutputBuffers();

                    if (currentBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER || currentBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        //no output available yet, keep feeding the decoder
                    } else {
                        //first output buffer or format change: the output format is now known
                        outputFormat = decoder.getOutputFormat();

                        break;
                    }
                }
                if (outputFormat == null) {
                    Log.e("Decoder Format", "output format not known");
                    outputFormat = inputFormat;

                }
                // The native side receives the output buffer array before the format and before
                // the listeners are registered, so both are in place when the first read request
                // arrives.
                sendBufferToNativeAudioFormat(nativeHandler, outputBuffers);
                initFormat(outputFormat);

                // The strings name the public methods of this object (read_request, seek_request
                // and releaseDecoder) that serve each request.
                registerListener(nativeHandler, ListenableParam.REQUEST_DECODED_DATA, "read_request", this);
                registerListener(nativeHandler, ListenableParam.REQUEST_SEEK, "seek_request", this);
                registerListener(nativeHandler, ListenableParam.RELEASE_DECODER, "releaseDecoder", this);

                fillDecoderWithEncodedData();
                return true;
            } catch (Throwable e) {
                if (decoder != null) {
                    decoder.release();
                    decoder = null;
                }
                if (extractor != null) {
                    extractor.release();
                    extractor = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        }
        return false;
    }

    public int mLenghthInSample = 0;

    // Length in samples is rate * duration µs / 1e6. For example, 48000 Hz and 5,000,000 µs give
    // 240000.0. read_request calls this again when the output format changes.
    private void initFormat(MediaFormat format) {
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        //output is assumed to be 16-bit PCM
        bytesPerSample = 2;
        sendMediaInfoToNativeAudioFormat(nativeHandler, channelCount, sampleRate, bytesPerSample, (double) sampleRate * duration / 1000000.0);
    }

    // Runs the teardown directly when no handler was captured or the caller is already on its
    // thread. Otherwise it posts the teardown to that thread.
    public void releaseDecoder(int signal) {
        if (decoderHandler == null || decoderHandler.getLooper() == Looper.myLooper())
            internalReleaseDecoder();
        else
            decoderHandler.post(new Runnable() {
                @Override
                public void run() {
                    internalReleaseDecoder();
                }
            });
    }

    // Every path releases and nulls both decoder and extractor, so later read or seek requests
    // return early on the null decoder.
    private void internalReleaseDecoder() {
        try {
            decoder.stop();
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        } catch (Throwable th) {
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        }
    }

    private Handler decoderHandler;

    // Non-blocking: returns as soon as no input buffer is free. Otherwise it packs up to
    // framesPerBuffer compressed samples back to back in one input buffer and queues them under
    // the first sample's timestamp, repeating until the extractor reports end of stream.
    // Exceptions are printed and swallowed.
    private void fillDecoderWithEncodedData() {
        boolean sawInputEOS = false;
        int framesPerBuffer = 1;
        if (highSpeedDecoding)
            framesPerBuffer = 6;
        try {

            do {
                int inputBufferIndex = decoder.dequeueInputBuffer(0);
                if (inputBufferIndex < 0)
                    return;

                long due = extractor.getSampleTime();

                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                int chunkSize = 0;
                int transmittedFrameSize = 0;
                int sourceFlags = 0;

                // In the last two seconds of the track, packing drops to one frame per buffer.
                // framesPerBuffer is not reset within this call, so it stays at one for the rest
                // of the call.
                if (due > duration - 2000000L) {
                    framesPerBuffer = 1;
                }

                int inputBufferSize = inputBuffer.capacity();
                for (int frameCount = 0; frameCount < framesPerBuffer; frameCount++) {
                    // Reads at offset transmittedFrameSize so that successive frames are
                    // concatenated in the same buffer.
                    int frameSize = extractor.readSampleData(inputBuffer, transmittedFrameSize);
                    if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0)
                        sourceFlags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    // A failed advance marks the queued buffer as end of stream and ends packing
                    // for it.
                    if (!extractor.advance()) {
                        sawInputEOS = true;
                        sourceFlags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                        break;
                    }

                    chunkSize += frameSize;
                    transmittedFrameSize += frameSize;
                    // Stops when two more frames of the current size would overflow the buffer.
                    // With capacity 8192 and 1500-byte frames, the checks are 4500, 6000 and 7500,
                    // which fit. Then 9000 > 8192, so four frames are packed.
                    if ((transmittedFrameSize + frameSize + frameSize) > inputBufferSize)
                        break;
                }
                decoder.queueInputBuffer(inputBufferIndex, 0, chunkSize, due, sourceFlags);

            } while (sawInputEOS == false);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }


    // Example: frame 441000 at 44100 Hz is 10,000,000 µs. If the previous sync sample is at
    // 9,950,000 µs (frame 438795), 2205 frames remain. With stereo 16-bit output that is 8820
    // bytes, which are skipped from the next output.
    public void seek_request(long currentFrame) {
        if (decoder == null)
            return;
        // Flush invalidates every dequeued output buffer, so any held partial buffer is dropped.
        decoder.flush();

        if (currentBufferIndex >= 0)
            currentBufferIndex = -1;

        long timeUs = currentFrame * 1000000L / sampleRate;

        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        //initialise our audio reader at the right position.
        timeUs = extractor.getSampleTime();
        long samplePositionRemaining = currentFrame - (timeUs * sampleRate / 1000000L);

        seekOffsetInBytes = samplePositionRemaining * bytesPerSample * channelCount;


        fillDecoderWithEncodedData();
    }

    // Returns the requested count minus the frames reported. If the result is non-negative, the
    // buffer is used up and released. If it is negative, the buffer is kept and trimmed to the
    // surplus. Example: requesting 1000 frames from 4096 stereo 16-bit bytes reports 1024 frames
    // and returns -24. Offset and size then cover the last 96 bytes, which are reported again on
    // the next request.
    private int sendDataToNativeAudioReader(int bufferIndex, int frameCount) {
        // The seek skip is applied only when it is smaller than this buffer's payload, and it is
        // then cleared.
        if (seekOffsetInBytes > 0L && seekOffsetInBytes < bufferInfo.size) {
            bufferInfo.offset += seekOffsetInBytes;
            bufferInfo.size -= seekOffsetInBytes;
            seekOffsetInBytes = 0L;
        }
        int numberOfReceivedFrame = bufferInfo.size / (channelCount * bytesPerSample);
        if (numberOfReceivedFrame > 0) {
            dataAvailable(nativeHandler, bufferIndex, bufferInfo.offset, numberOfReceivedFrame);
            frameCount -= numberOfReceivedFrame;
        }
        if (frameCount >= 0) {
            currentBufferIndex = -1;
            try {
                decoder.releaseOutputBuffer(bufferIndex, false);
            } catch (IllegalStateException ise) {
                Log.i("AudioCodec", "releaseOutputBuffer just did an IllegalStateException : " + ise.getMessage());
            }
        } else {
            currentBufferIndex = bufferIndex;
            bufferInfo.offset += numberOfReceivedFrame * channelCount * bytesPerSample + frameCount * channelCount * bytesPerSample;
            bufferInfo.size = -frameCount * channelCount * bytesPerSample;
        }
        return frameCount;
    }

    // Waits 10 ms per dequeue, or 200 ms when data loss is forbidden. Input is refilled every
    // fourth dequeue. An unknown negative status ends the loop. Any throwable returns at once
    // without calling noMoreDataAvailable.
    public void read_request(int frameCount) {
        if (decoder == null)
            return;

        boolean forcing = this.dataLossForbidden;
        long timeout = 10000L;
        if (forcing)
            timeout = 200000L;

        int outputBufferIndex;

        // Leftover frames from the previous request are served first.
        if (currentBufferIndex >= 0)
            frameCount = sendDataToNativeAudioReader(currentBufferIndex, frameCount);

        boolean endOfStream = false;

        fillDecoderWithEncodedData();
        int count = 0;
        while (frameCount > 0 && endOfStream == false) {
            try {
                outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, timeout);
                if (++count == 4) {
                    count = 0;
                    fillDecoderWithEncodedData();
                }
                // The end-of-stream flag is checked before delivery, so the final buffer is still
                // passed to the native side below.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    endOfStream = true;

                    Log.i("AudioCodec", "End of stream.");
                }

                if (outputBufferIndex >= 0) {
                    frameCount = sendDataToNativeAudioReader(outputBufferIndex, frameCount);

                } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    //no output available yet

                    Log.i("Decoder Time out", "time out");

                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    //output buffers have changed, move on
                    outputBuffers = decoder.getOutputBuffers();
                    // Buffer indices refer to the new array, so the native side must receive it
                    // before any further data is reported.
                    sendBufferToNativeAudioFormat(nativeHandler, outputBuffers);
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = decoder.getOutputFormat();

                    Log.i("Decoder Format", "output format has changed");
                    initFormat(format);
                } else {
                    break;
                }
            } catch (Throwable th) {
                return;
            }
        }
        // Any shortfall calls noMoreDataAvailable, both at end of stream and after timeouts. Only
        // the timeout case is logged as loss.
        if (frameCount > 0) {
            noMoreDataAvailable(nativeHandler);
            if (!endOfStream) {
                Log.i("Data Loss", "loss " + frameCount);
                if (forcing) {
                    Log.e("VERY BAD !!!!", "VERY BAD !!!! Data Loss in dataLossForbidden case ");
                }
            }
        }
        fillDecoderWithEncodedData();
    }

    // Runs the decoder with no-op native callbacks. The overridden media-info callback stores the
    // track length, and the whole track is then decoded in one read_request while wall and thread
    // time are logged.
    public static void testDecoder(String filePath) {
        DjMixDroidDecoder audiodecoder = new DjMixDroidDecoder() {
            @Override
            protected void sendBufferToNativeAudioFormat(long nativeHandler, ByteBuffer[] bufferArray) {
            }

            @Override
            protected void sendMediaInfoToNativeAudioFormat(long nativeHandler, int numChannels, int sampleRate, int numBytesPerSample, double lenghthInSample) {
                mLenghthInSample = (int) lenghthInSample;
            }

            @Override
            protected void noMoreDataAvailable(long nativeHandler) {
            }

            @Override
            protected void dataAvailable(long nativeHandler, int bufferIndex, int offset, int numberOfReceivedFrame) {
            }

            @Override
            protected void registerListenerToNativeHandler(long nativePlayerHandler, String paramToListen, String listenerClass, String callbackName, String sig, Object callbackInstance) {

            }
        };
        audiodecoder.createDecoderForFile(filePath, 0,false);


        long start = System.currentTimeMillis();
        long threadTimeStart = SystemClock.currentThreadTimeMillis();
        audiodecoder.read_request(audiodecoder.mLenghthInSample);
        long threadTimeEnd = SystemClock.currentThreadTimeMillis();
        Log.i("Java decoder", String.valueOf(System.currentTimeMillis() - start));
        Log.i("Java decoder thread", String.valueOf(threadTimeEnd - threadTimeStart));
        audiodecoder.releaseDecoder(0);
    }
}
