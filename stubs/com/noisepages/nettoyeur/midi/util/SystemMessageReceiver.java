// Stand-in for the USB MIDI library com.noisepages.nettoyeur (not served here): plain, no USB-MIDI transport.
package com.noisepages.nettoyeur.midi.util;

public interface SystemMessageReceiver {
    void onSystemExclusive(byte[] sysex);

    class DummyReceiver implements SystemMessageReceiver {
        @Override
        public void onSystemExclusive(byte[] sysex) {
        }
    }
}
