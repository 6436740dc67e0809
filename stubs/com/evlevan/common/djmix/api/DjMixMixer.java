// Stand-in for the native mix engine's mixer.
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixMixer;

/**
 * Keeps every mixer parameter (engine-wide) and reports a change to the listeners of the matching
 * parameter; a new listener gets the current value at once. The player's clock sends VU_METERS.
 */
public class DjMixMixer extends DjMixListening implements IMixMixer {

    private static final double[] values = new double[Parameters.values().length];
    private static final ListenableParam[] reported = new ListenableParam[Parameters.values().length];

    static {
        String[] links = {"MASTER_VOL:MASTERVOL", "CROSS_FADER:CROSSFADER", "GAIN_A:GAINA", "GAIN_B:GAINB",
                "SAMPLER_GAIN_A:SAMPLER_GAINA", "SAMPLER_GAIN_B:SAMPLER_GAINB", "VOLUME_A:VOLUMEA", "VOLUME_B:VOLUMEB",
                "EQ_BASS_A:BASS_A", "EQ_BASS_B:BASS_B", "EQ_MID_A:MID_A", "EQ_MID_B:MID_B", "EQ_TREBBLE_A:TREBLE_A",
                "EQ_TREBBLE_B:TREBLE_B", "MONITOR_A:CUE_MONITOR_A", "MONITOR_B:CUE_MONITOR_B", "MONITOR_MIX:CUE_MONITOR_MIX",
                "MONITOR_VOL:CUE_MONITOR_VOL", "MASTER_EQ_BASS:MASTEREQ_BASS", "MASTER_EQ_MIDLOW:MASTEREQ_MIDLOW",
                "MASTER_EQ_MIDCENTER:MASTEREQ_MIDCENTER", "MASTER_EQ_MIDHIGH:MASTEREQ_MIDHIGH", "MASTER_EQ_TREBLE:MASTEREQ_TREBLE"};
        for (String link : links) {
            String[] names = link.split(":");
            reported[Parameters.valueOf(names[0]).ordinal()] = ListenableParam.valueOf(names[1]);
        }
        for (Parameters p : Parameters.values()) {
            // Volumes at full; gains, EQs and the crossfader centred.
            values[p.ordinal()] = p.name().matches("VOLUME_.|SAMPLER_GAIN_.|MASTER_VOL|MONITOR_VOL") ? 1
                    : p.name().matches("GAIN_.|.*EQ_(BASS|MID|TREB).*|CROSS_FADER|MONITOR_MIX") ? 0.5 : 0;
        }
    }

    static double value(Parameters param) {
        return values[param.ordinal()];
    }

    private static String signature(ListenableParam param) {
        return param == ListenableParam.VU_METERS ? "([FI)V" : param == ListenableParam.CUE_MONITOR_A
                || param == ListenableParam.CUE_MONITOR_B || param == ListenableParam.ABL_PEERS_NUMBER ? "(I)V" : "(D)V";
    }

    @Override
    public boolean registerListener(ListenableParam param, String callbackName, Object listener) {
        boolean registered = register(CBTarget.MIXER, 0, param.name(), callbackName, signature(param), listener);
        for (Parameters p : Parameters.values()) {
            if (registered && reported[p.ordinal()] == param) {
                callOne(CBTarget.MIXER, 0, param.name(), listener, values[p.ordinal()]);
            }
        }
        return registered;
    }

    @Override
    public boolean unRegisterListener(Object listener) {
        unregister(CBTarget.MIXER, null, listener);
        return true;
    }

    @Override
    public void setMixerParameter(Parameters param, double value) {
        if (param == Parameters.MASTER_VOL_UP || param == Parameters.MASTER_VOL_DOWN) {
            value = Math.max(0, Math.min(1, values[Parameters.MASTER_VOL.ordinal()] + (param == Parameters.MASTER_VOL_UP ? 0.05 : -0.05)));
            param = Parameters.MASTER_VOL;
        }
        boolean changed = values[param.ordinal()] != value;
        values[param.ordinal()] = value;
        ListenableParam listenable = reported[param.ordinal()];
        if (changed && listenable != null) {
            // The cue monitor buttons are views, so their listeners run on the main thread.
            if (signature(listenable).equals("(I)V")) {
                callOnMain(CBTarget.MIXER, 0, listenable.name(), (int) value);
            } else {
                call(CBTarget.MIXER, 0, listenable.name(), value);
            }
        }
    }

    @Override
    public double getMixerParameter(Parameters param) {
        return values[param.ordinal()];
    }
}
