/*
 * Declares the mixer control surface. Parameters are written and read as doubles by enum key
 * through setMixerParameter and getMixerParameter, and change notifications are subscribed per
 * ListenableParam. The Utility helpers reset deck EQ and gain by going through the current
 * MixSession's mixer.
 */
package com.evlevan.common.djmix;

public interface IMixMixer {
    /**
     * Keys for setMixerParameter and getMixerParameter. The _A entries address side 0 and the _B
     * entries side 1, matching Utility.reset.
     */
    enum Parameters {
        MASTER_VOL,
        MASTER_VOL_UP,
        MASTER_VOL_DOWN,
        CROSS_FADER,
        GAIN_A,
        GAIN_B,
        SAMPLER_GAIN_A,
        SAMPLER_GAIN_B,
        VOLUME_A,
        VOLUME_B,
        EQ_PRESET,
        EQ_BASS_A,
        EQ_BASS_B,
        EQ_MID_A,
        EQ_MID_B,
        EQ_TREBBLE_A,
        EQ_TREBBLE_B,
        MIX_MODE,
        MONITOR_A,
        MONITOR_B,
        MONITOR_MIX,
        MONITOR_VOL,
        INVERT_SPLIT_MONO,
        MASTER_EQ_ON,
        MASTER_EQ_BASS,
        MASTER_EQ_MIDLOW,
        MASTER_EQ_MIDCENTER,
        MASTER_EQ_MIDHIGH,
        MASTER_EQ_TREBLE
    }

    /**
     * Kept separate from Parameters. Entries such as VU_METERS and ABL_PEERS_NUMBER have no
     * settable counterpart, so the two enums do not line up by ordinal.
     */
    enum ListenableParam {
        MASTERVOL,
        CROSSFADER,
        VU_METERS,
        VOLUMEA,
        VOLUMEB,
        GAINA,
        GAINB,
        BASS_A,
        BASS_B,
        MID_A,
        MID_B,
        TREBLE_A,
        TREBLE_B,
        CUE_MONITOR_A,
        CUE_MONITOR_B,
        CUE_MONITOR_MIX,
        CUE_MONITOR_VOL,
        SAMPLER_GAINA,
        SAMPLER_GAINB,
        MASTERVOL_FROM_MIDI,
        MASTEREQ_BASS,
        MASTEREQ_MIDLOW,
        MASTEREQ_MIDCENTER,
        MASTEREQ_MIDHIGH,
        MASTEREQ_TREBLE,
        ABL_PEERS_NUMBER,
    }

    boolean registerListener(ListenableParam param, String callbackName, Object listener);

    boolean unRegisterListener(Object listener);

    void setMixerParameter(Parameters mixerParam, double mixerParamValue);

    double getMixerParameter(Parameters mixerParam);

    class Utility {

        /**
         * Sets bass, mid, treble and gain on both sides to 0.5. MixSession.getInstance() and its
         * mixer must be non-null.
         */
        public static void resetAll() {
            MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_BASS_A, 0.5);
            MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_BASS_B, 0.5);
            MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_MID_A, 0.5);
            MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_MID_B, 0.5);
            MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_TREBBLE_A, 0.5);
            MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_TREBBLE_B, 0.5);
            MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.GAIN_A, 0.5);
            MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.GAIN_B, 0.5);
        }

        /**
         * Side 0 resets the A controls, and any other value, including negatives, resets the B
         * controls.
         */
        public static void reset(int side) {
            if (side == 0) {
                MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_BASS_A, 0.5);
                MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_MID_A, 0.5);
                MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_TREBBLE_A, 0.5);
                MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.GAIN_A, 0.5);
            } else {
                MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_BASS_B, 0.5);
                MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_MID_B, 0.5);
                MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_TREBBLE_B, 0.5);
                MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.GAIN_B, 0.5);
            }
        }

    }

}
