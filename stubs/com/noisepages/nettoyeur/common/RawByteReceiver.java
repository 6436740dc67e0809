// Stand-in for the USB MIDI library com.noisepages.nettoyeur (not served here): plain, no USB-MIDI transport.
package com.noisepages.nettoyeur.common;

import com.noisepages.nettoyeur.midi.MidiReceiver;

// Raw bytes are one kind of MIDI receiver: callers hand it where a MidiReceiver is asked and back.
public interface RawByteReceiver extends MidiReceiver {
    void onBytesReceived(int nBytes, byte[] buffer);
}
