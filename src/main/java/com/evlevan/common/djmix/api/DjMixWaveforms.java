/*
 * Wraps the waveform module: listener calls go to the shared DjMixListening registration under the
 * WAVEFORM target, and the remaining methods are native calls for GL setup, sizing, drawing,
 * colours and pinch zoom.
 */
package com.evlevan.common.djmix.api;

/**
 * Waveforms Module Wrapper
 */
public class DjMixWaveforms extends DjMixListening {

	/**
	 * Indexed by ListenableParam ordinal, so the order must match the enum: TIME_RANGE_MS_A (0)
	 * maps to "time_range_ms_A" with descriptor (D)V, a void callback taking one double.
	 */
	private String[] ListenableParamName = {"time_range_ms_A", "time_range_ms_B"};
	private String[] callbackSignature = {"(D)V", "(D)V"};


	public boolean registerListener(ListenableParam paramToListen, String callbackName, Object listener){
		String listenerClass = getClassName(listener);
		return registerListener(CBTarget.WAVEFORM,ListenableParamName[paramToListen.ordinal()],listenerClass, callbackName,callbackSignature[paramToListen.ordinal()],listener);
	}

	public boolean unRegisterListener(Object listener){
		return unRegisterListener(CBTarget.WAVEFORM,listener);
	}

	public native void createGlSession();
	public native void init(int width, int height);
	public native void draw();
	public native void setColours(int index,
	                              byte EnergyLayerColR, byte EnergyLayerColG, byte EnergyLayerColB,
	                              byte FrequencyColR, byte FrequencyColG, byte FrequencyColB,
	                              byte HighlightColR, byte HighlightColG, byte HighlightColB);
	public native void pinch( float scaleFactor );
	public native void resetScale();


	public enum ListenableParam {
		TIME_RANGE_MS_A,
		TIME_RANGE_MS_B;



	}
}
