package com.evlevan.common.devices;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.MixSession;

import java.util.HashSet;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.M)
public class AudioDeviceManager {

	private AudioManager audioManager = null;
	private Context context;
	private int deviceSampleRate;
	private int deviceBufferSize;

	public static int currentChannelsNum = 2;
	private AudioDeviceInfo currentDeviceInfo = null;
	private AudioDeviceInfo connectedUSBDeviceInfo = null;

	private static Set<Listener> listeners = new HashSet<>();

	public AudioDeviceManager(Context context, int _deviceSampleRate, int _deviceBufferSize) {
		deviceSampleRate = _deviceSampleRate;
		deviceBufferSize = _deviceBufferSize;

		// Called before audioManager is set, so with no device the constructor's sample rate and
		// buffer size are applied first.
		setCurrentDeviceInfo(null);

		this.context = context;
		if (audioManager == null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}

		// A null handler delivers callbacks on the main looper; the direct call below applies the
		// outputs already present, which the callback does not report on its own.
		audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
		audioDeviceCallback.onAudioDevicesAdded(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS));
	}

	public static void registerListener(Listener listener){
		listeners.add(listener);
		// A new listener gets the current count right away instead of waiting for the next change.
		listener.numAudioOutputsHasChanged(currentChannelsNum);
	}

	public static void unRegisterListener(Listener listener){
		listeners.remove(listener);
	}



	/**
	 * Manager usage end
	 */
	public void exit(){
		audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
	}

	private AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
		@Override
		public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {

			// Nothing is switched while the session mode is NORMAL.
			if (MixSession.getCurrentMode() != MixSession.Mode.NORMAL) {
				AudioDeviceInfo chosenDevice = null;
				for (AudioDeviceInfo devInfo : addedDevices) {
					if(devInfo != null && devInfo.isSink()) {  // check the audio device is an output

						int devInfoType = devInfo.getType();

						boolean isUSB = (devInfoType == AudioDeviceInfo.TYPE_USB_DEVICE);
						isUSB = isUSB || (devInfoType == AudioDeviceInfo.TYPE_USB_ACCESSORY);

						if (isUSB) {
							// The USB output is remembered even when it is not chosen, so it can
							// be the fallback on removal.
							connectedUSBDeviceInfo = devInfo;
						}

						boolean devInfoIsHeadset = (devInfoType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
						devInfoIsHeadset = devInfoIsHeadset || (devInfoType == AudioDeviceInfo.TYPE_WIRED_HEADSET);

						AudioDeviceInfo current = chosenDevice != null ? chosenDevice : currentDeviceInfo;
						boolean currentDevIsHeadset = current != null && (
								current.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
										current.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET);

						// A headset always takes over; any other output takes over only if the
						// current one is not a headset. The whole batch is checked and the
						// final choice is applied once after the loop.
						if (devInfoIsHeadset || !currentDevIsHeadset) {
							chosenDevice = devInfo;
						}
					}

				}
				if (chosenDevice != null) {
					setCurrentDeviceInfo(chosenDevice);
				}
			}
		}

		@Override
		public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
			if (MixSession.getCurrentMode() != MixSession.Mode.NORMAL && currentDeviceInfo != null) {

				for (AudioDeviceInfo devInfo : removedDevices) {

					// Devices are matched by product name, not identity, so two outputs with the
					// same name are treated as one.
					if (connectedUSBDeviceInfo != null &&  connectedUSBDeviceInfo.getProductName().equals(devInfo.getProductName())) {
						connectedUSBDeviceInfo = null;

					}
					if (currentDeviceInfo.getProductName().equals(devInfo.getProductName())) {
						// Falls back to the remembered USB output, or to null, which restores the
						// constructor's sample rate and buffer size.
						setCurrentDeviceInfo(connectedUSBDeviceInfo);
						return;
					}
				}
			}
		}
	};

	/**
	 * For test
	 */
	private void logDevice(AudioDeviceInfo[] deviceArray){
		for (AudioDeviceInfo devInfo : deviceArray) {
			Log.i("Audio Device", devInfo.getProductName() + " type : " + devInfo.getType());
			Toast.makeText(context, devInfo.getProductName() + " type : " + devInfo.getType(), Toast.LENGTH_SHORT).show();
			int[] channelCounts = devInfo.getChannelCounts();
			for (int i : channelCounts) {
				Log.i("Audio Device", "     Channels : " + i);
				Toast.makeText(context, "     Channels : " + i, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * This method checks if the given deviceInfo has at least 4 sound output channels
	 */
	private boolean areThere4Channels(AudioDeviceInfo deviceInfo){
		// Null or an empty channel list gives false; e.g. counts {2, 6} give true.
		boolean is4channels = (deviceInfo != null );
		if (is4channels) {
			is4channels = false;
			int[] channelCounts = deviceInfo.getChannelCounts();
			for (int i : channelCounts) {
				if(i >= 4){
					is4channels = true;
				}
			}
		}
		return is4channels;
	}

	/**
	 * return true if the engine has been modified
	 */
	private boolean setSamplingRate(){
		boolean restartAudio = false;
		int samplingRateToSet;
		// Set the new sample rate
		boolean forcedToUseDeviceSr = false;

		if(currentDeviceInfo != null) {
			// An empty array from getSampleRates() means any sample rate is supported
			int[] sampleRates = currentDeviceInfo.getSampleRates();
			// When the device does not list the engine's rate, the first listed rate is used, e.g.
			// {44100, 48000} with the engine at 96000 selects 44100.
			forcedToUseDeviceSr = sampleRates.length <= 0;

			for (int devInfosr : sampleRates) {
				if (devInfosr == DjMixSession.sampleRate) {
					forcedToUseDeviceSr = true;
				}
			}

			if(forcedToUseDeviceSr)
				samplingRateToSet = DjMixSession.sampleRate;
			else
				samplingRateToSet = sampleRates[0];
		} else {
			samplingRateToSet = deviceSampleRate;
		}

		if (samplingRateToSet != DjMixSession.sampleRate) {
			DjMixSession.instance.setSampleRate(samplingRateToSet);
			restartAudio = true;
		}

		return restartAudio;
	}

	/**
	 * return true if the engine has been modified
	 */
	private boolean setBufferSize(){

		boolean isCurrentDeviceTheUsbOne = currentDeviceInfo != null
				&& connectedUSBDeviceInfo != null
				&& currentDeviceInfo.getProductName().equals(connectedUSBDeviceInfo.getProductName());

		// USB devices use a fixed buffer size of 1024
		int idealBufferSize = isCurrentDeviceTheUsbOne ? 1024 : deviceBufferSize;

		boolean restartAudio = idealBufferSize != DjMixSession.bufferSize;

		if (restartAudio) {
			DjMixSession.instance.setBufferSize(idealBufferSize);
		}

		return restartAudio;
	}

	/**
	 * return true if the number of channels has changed
	 */
	private boolean setChannelNumber(boolean restartAudio){
		boolean restartAudioForChannelNum = false;

		// Only 4 or 2 outputs are ever used, even if the device reports 6 or 8.
		int newNumberChannels = areThere4Channels(currentDeviceInfo) ? 4 : 2;

		if(newNumberChannels != currentChannelsNum) {
			restartAudioForChannelNum = true;
			currentChannelsNum = newNumberChannels;
			DjMixSession.instance.engine().setOutputsNumber(currentChannelsNum);

			for (Listener listener : AudioDeviceManager.listeners) {
				listener.numAudioOutputsHasChanged(currentChannelsNum);
			}
		}

		// When the count is unchanged but the engine was modified, the output count is set again
		// on the engine.
		if (restartAudio && !restartAudioForChannelNum) {
			DjMixSession.instance.engine().setOutputsNumber(currentChannelsNum);
		}

		return restartAudioForChannelNum;
	}

	private void setCurrentDeviceInfo(AudioDeviceInfo deviceInfo){
		currentDeviceInfo = deviceInfo;

		// Both the sample rate and the buffer size are applied on every pass.
		boolean needAudioRestart = setSamplingRate() | setBufferSize();
		setChannelNumber(needAudioRestart);

	}

	public interface Listener {
		void numAudioOutputsHasChanged(int outNum);

	}
}
