/*
 * Records the mix as Opus in an Ogg file on Android Q and later. Starting creates the encoder and
 * muxer, hands the encoder's input buffers to the engine and reports the free ones. The engine
 * then calls bufferFilled for each filled buffer, which queues it and writes out any encoded
 * packets; checkEmptyInputBuffer reports free buffers. The muxer starts once the encoder gives its
 * output format; recordDidStop stops it when anything was written and releases both objects.
 */
package com.evlevan.common.djmix;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.evlevan.common.djmix.api.DjMixRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records the mix as Opus in an Ogg file: the engine fills the encoder's input buffers, as for
 * DjMixDroidRecorder, and the encoded packets go to an Ogg muxer.
 */
@TargetApi(Build.VERSION_CODES.Q)
public class DjMixOggRecorder extends DjMixAbstractRecorder {

    private MediaCodec encoder;
    private MediaMuxer muxer;
    /**
     * Stays -1 until the encoder reports its output format; packets arriving before that are not
     * written.
     */
    private int track = -1;
    /**
     * Reused for every dequeueOutputBuffer call.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public DjMixOggRecorder(Context context, String path, int sampleRate, int channelNum) {
        super(context, path, sampleRate, channelNum);
        // Callbacks are bound by method name.
        registerListener(DjMixRecorder.ListenableParam.BUFFER_READY, "bufferFilled", this);
        registerListener(DjMixRecorder.ListenableParam.GET_FREE_BUFFER, "checkEmptyInputBuffer", this);
    }

    @Override
    protected boolean concreteStartRecording() {
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, DjMixSession.sampleRate, channelNum);
            // Example: a recordBitRate of 128 gives 131072 bits per second.
            format.setInteger(MediaFormat.KEY_BIT_RATE, recordBitRate * 1024);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // Not started here: addTrack needs the encoder's output format, which comes later in
            // drainEncoder.
            muxer = new MediaMuxer(recordFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG);
            // Reset so that a recorder started again waits for the new output format.
            track = -1;
            encoder.start();
            // The engine writes PCM straight into these buffers.
            sendBufferToNativeRecorder(encoder.getInputBuffers());
            // Waits up to 50000 µs for each free buffer and reports each one found, stopping at
            // the first wait that times out.
            checkEmptyInputBuffer(50000);
            return true;
        } catch (IOException | RuntimeException e) {
            // Releases whatever was created before the failure; false reports that recording did
            // not start.
            release();
            return false;
        }
    }

    @Override
    protected boolean concreteStopRecording() {
        // Reports success only if recording had started; finishing the file is left to
        // recordDidStop.
        return encoder != null;
    }

    // bit 31: end of stream, bits 24-30: buffer index, bits 0-23: size in bytes
    public void bufferFilled(int bufferDescriptor) {
        // Example: 0x83000400 is end of stream, buffer 3, 1024 bytes.
        boolean endOfStream = (bufferDescriptor & 0x80000000) != 0;
        int size = bufferDescriptor & 0xffffff;
        // The sign bit is masked off before shifting, since >> would carry it into the index. The
        // timestamp is the end of this buffer, using the byte total from before
        // amountOfdataSentToEncoder adds size.
        encoder.queueInputBuffer((bufferDescriptor & 0x7fffffff) >> 24, 0, size,
                (long) (byteToUsFactor * (totalBytesSentToEncoder + size)), endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        // Draining after each input keeps output buffers from backing up; at end of stream the
        // remaining packets are written before returning.
        drainEncoder(endOfStream);
        amountOfdataSentToEncoder(size);
    }

    private void checkEmptyInputBuffer(int timeOut) {
        for (int index; (index = encoder.dequeueInputBuffer(timeOut)) >= 0; ) {
            sendEmptyBufferIndexToNativeRecorder(index);
        }
    }

    /** Writes every encoded packet out; at the end of stream, until the encoder reports it. */
    private void drainEncoder(boolean untilEndOfStream) {
        for (int waits = 0; ; ) {
            // Normally does not wait; at end of stream each try waits 10 ms, and 50 empty tries in
            // a row end the loop.
            int index = encoder.dequeueOutputBuffer(bufferInfo, untilEndOfStream ? 10000 : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A second format change would add a track to a muxer already started.
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer packet = encoder.getOutputBuffer(index);
                // Codec config packets are left out because the muxer takes them from the track
                // format; empty packets are left out too.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && track >= 0 && bufferInfo.size > 0) {
                    muxer.writeSampleData(track, packet, bufferInfo);
                }
                // Every dequeued buffer goes back to the encoder, written or not.
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && (!untilEndOfStream || ++waits > 50)) {
                return;
            }
        }
    }

    @Override
    protected void recordDidStop() {
        // MediaMuxer.stop throws if the muxer never started, so it is called only once a track
        // exists and data was sent.
        if (track >= 0 && totalBytesSentToEncoder > 0) {
            muxer.stop();
        }
        release();
        super.recordDidStop();
    }

    /**
     * Fields are set to null, so a second call does nothing and concreteStopRecording then returns
     * false.
     */
    private void release() {
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }

    @Override
    public String getRecordedFileExtension() {
        return ".ogg";
    }
}
