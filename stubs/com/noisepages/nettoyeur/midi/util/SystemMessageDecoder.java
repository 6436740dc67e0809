// Stand-in for the USB MIDI library com.noisepages.nettoyeur (not served here): plain, no USB-MIDI transport.
package com.noisepages.nettoyeur.midi.util;

import java.io.ByteArrayOutputStream;

public class SystemMessageDecoder {
    private final SystemMessageReceiver mReceiver;
    private ByteArrayOutputStream mSysex;

    public SystemMessageDecoder(SystemMessageReceiver receiver) {
        mReceiver = receiver;
    }

    /**
     * True when the byte belongs to a system message: a status byte 0xF0..0xFF, or a data byte
     * inside a system exclusive message (0xF0 ... 0xF7), which is handed whole to the receiver.
     */
    public boolean decodeByte(byte b) {
        int v = b & 0xff;
        if (v >= 0xf0) {
            if (v == 0xf0) {
                mSysex = new ByteArrayOutputStream();
            } else if (v == 0xf7 && mSysex != null) {
                mReceiver.onSystemExclusive(mSysex.toByteArray());
                mSysex = null;
            }
            return true;
        }
        if (v >= 0x80) {
            mSysex = null;
        } else if (mSysex != null) {
            mSysex.write(v);
            return true;
        }
        return false;
    }
}
