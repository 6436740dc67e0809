/*
 * Routes sampler listener calls to the shared DjMixListening registration with a sampler target:
 * index 0 selects SAMPLER_A and any other index selects SAMPLER_B. Stopping voices is a native
 * call.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixSampler;

/**
 * This Class is used to interact with the Sampler Module
 */
public class DjMixSampler extends DjMixListening implements IMixSampler {

	/**
	 * Both arrays are read by the parameter's ordinal, so their order must follow ListenableParam;
	 * each descriptor ([FI)V names a void callback taking a float array and an int.
	 */
	private String[] ListenableParamName = {"num_playing_voices", "is_looping", "actual_start"};

	private String[] callbackSignature = {"([FI)V", "([FI)V", "([FI)V"};

	@Override
	public boolean registerListener(int samplerIdx, ListenableParam paramToListen, String callbackName, Object listener) {
		return registerListener(samplerIdx == 0 ? CBTarget.SAMPLER_A : CBTarget.SAMPLER_B,
				ListenableParamName[paramToListen.ordinal()],
				getClassName(listener),
				callbackName,
				callbackSignature[paramToListen.ordinal()],
				listener);
	}

	@Override
	public boolean unRegisterListener(int samplerIdx, Object listener) {
		return unRegisterListener(samplerIdx == 0 ? CBTarget.SAMPLER_A : CBTarget.SAMPLER_B, listener);
	}

	@Override
	public native void stopAllVoices(int samplerIdx);

}
