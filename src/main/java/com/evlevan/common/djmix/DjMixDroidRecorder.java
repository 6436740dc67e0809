/*
 * Encodes PCM supplied by a native recorder into AAC and writes it to an MPEG-4 file through
 * MediaMuxer. Starting creates the muxer and encoder, shares the encoder's input buffers with the
 * native side and hands it the indices of free buffers. The native side fills those buffers and
 * calls bufferFilled with a packed descriptor, which queues the buffer and drains the encoded
 * output. The muxer track is added and started only when the encoder reports its output format,
 * and output dequeued before that is released without being written. recordDidStop drains what
 * remains, releases the encoder and stops and releases the muxer.
 */
package com.evlevan.common.djmix;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import com.evlevan.common.djmix.api.DjMixRecorder;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@SuppressLint({"WrongConstant", "ResourceType", "NewApi", "StaticFieldLeak"})
public class DjMixDroidRecorder extends DjMixAbstractRecorder {



	private MediaCodec encoder = null;
	private final String recordFileExt = ".mp4";
	private MediaMuxer mediaMuxer = null;
	private boolean muxerStarted = false;
	private int audioTrackIdx = 0;
	private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

	private MediaFormat outputFormat;
	private ByteBuffer[] outputBuffers;

	// Registers bufferFilled and checkEmptyInputBuffer by name as the callbacks for the native
	// buffer-ready and free-buffer requests.
	public DjMixDroidRecorder(Context context, String path, int sampleRate, int channelNum) {
		super(context, path, sampleRate, channelNum);

		encoder = null;

		registerListener(DjMixRecorder.ListenableParam.BUFFER_READY, "bufferFilled", this);
		registerListener(DjMixRecorder.ListenableParam.GET_FREE_BUFFER, "checkEmptyInputBuffer", this);
	}

	public static void listCodecs() {
		int count = MediaCodecList.getCodecCount();
		for (int i = 0; i < count; i++) {
			MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
			if (codec.isEncoder() == false)
				continue;
			boolean alreadyLoggedName = false;
			for (String s : codec.getSupportedTypes()) {
				if (s.startsWith("audio")) {
					if (alreadyLoggedName == false) {
						Log.i("Recorder", codec.getName());
						alreadyLoggedName = true;
					}
					Log.i("Recorder", s);
				}
			}
		}
	}

	@Override
	protected boolean concreteStartRecording() {
		// Returns false below API 18, when a muxer already exists, when the file can't be opened,
		// or when encoder setup throws. The sample rate comes from DjMixSession.sampleRate and the
		// channel count from the constructor. The bit rate is recordBitRate * 1024, so 128 gives
		// 131072.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			return false;

		if(mediaMuxer == null){
			final String mimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
			if (OpenOutputFile()) {
				outputFormat = MediaFormat.createAudioFormat(mimeType, DjMixSession.sampleRate, channelNum);
				try {
					encoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME));
					outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, recordBitRate * 1024);
					outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

					encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
					encoder.start();

					ByteBuffer[] arrayOfShortBuffer = encoder.getInputBuffers();
					outputBuffers = encoder.getOutputBuffers();
					sendBufferToNativeRecorder(arrayOfShortBuffer);

					// Each dequeue waits up to 50 ms. The loop stops at the first attempt that
					// finds no free buffer.
					checkEmptyInputBuffer(50000);
					return true;
				} catch (Throwable e) {
					if (encoder != null)
						encoder.release();
					encoder = null;
				}
			}
		}
		return false;
	}
	@Override
	protected boolean concreteStopRecording() {
		// Only reports whether an encoder exists. Teardown happens in recordDidStop.
		return (encoder!=null);
	}


	public boolean OpenOutputFile() {
		muxerStarted = false;
		try {
			mediaMuxer = new MediaMuxer(recordFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			if (mediaMuxer != null)
				return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void recordDidStop() {
		// Makes up to five drain passes and stops early once end-of-stream output is seen. The
		// muxer is stopped only if it was started and some data was sent.
		if (muxerStarted) {
			int tries = 5;
			while (tries-- > 0) {
				if (writeEncodedDataToOutputStream() == true)
					break;
			}
		}
		if (encoder != null) {
			encoder.flush();
			encoder.release();
			encoder = null;
		}

		if (muxerStarted && totalBytesSentToEncoder > 0) {
			mediaMuxer.stop();
			muxerStarted = false;
		}

		if (mediaMuxer != null) {
			mediaMuxer.release();
			mediaMuxer = null;
		}
		super.recordDidStop();
	}


    public void bufferFilled(final int bufferDescriptor) {
		// bit 31: end of stream, bits 24-30: buffer index, bits 0-23: size
		boolean endOfStream = ((bufferDescriptor & 0x80000000) != 0);
		// Example: descriptor 0x83000400 gives end of stream set, index 3 and size 0x400 = 1024
		// bytes. The timestamp is byteToUsFactor times the byte total including this buffer, so it
		// marks this buffer's end.
		int bufferIndex = (bufferDescriptor & 0x7fffffff) >> 24;
		int nbSample = bufferDescriptor & 0xffffff;
		int flags = 0;
		if (endOfStream)
			flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;

		encoder.queueInputBuffer(bufferIndex, 0, nbSample, (long) (byteToUsFactor * (totalBytesSentToEncoder + nbSample)), flags);

		writeEncodedDataToOutputStream();
		amountOfdataSentToEncoder(nbSample);
    }

	// Drains without blocking until try-again. Returns true only when a buffer's flags equal end
	// of stream exactly. Codec-config buffers are not written, and each payload is framed by
	// position and limit, then cleared.
	private boolean writeEncodedDataToOutputStream() {
		int outputBufferIndex;
		boolean ret = false;
		do {

			outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
			if (outputBufferIndex >= 0) {

				if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM)
					ret = true;

				if (((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) && muxerStarted) {
					((Buffer) outputBuffers[outputBufferIndex]).position(bufferInfo.offset);
					((Buffer) outputBuffers[outputBufferIndex]).limit(bufferInfo.offset + bufferInfo.size);
					mediaMuxer.writeSampleData(audioTrackIdx, outputBuffers[outputBufferIndex], bufferInfo);
					((Buffer) outputBuffers[outputBufferIndex]).clear();
				}

				encoder.releaseOutputBuffer(outputBufferIndex, false);

			} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
				outputBuffers = encoder.getOutputBuffers();
			else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				outputFormat = encoder.getOutputFormat();
				audioTrackIdx = mediaMuxer.addTrack(outputFormat);
				mediaMuxer.start();
				muxerStarted = true;
			}
		}
		while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER);

		return ret;
	}

    // Dequeues with the given timeout until no input buffer is free, and passes each index to the
    // native side.
    private void checkEmptyInputBuffer(int timeOut) {
		int index;
		do {
			index = encoder.dequeueInputBuffer(timeOut);
			if(index<0)
				break;
            sendEmptyBufferIndexToNativeRecorder(index);
        } while (true);
    }

	@Override
	public String getRecordedFileExtension() {
		return recordFileExt;
	}
}
