// Stand-in for the USB MIDI library com.noisepages.nettoyeur (not served here): plain, no USB-MIDI transport.
package com.noisepages.nettoyeur.usb;

public class InterfaceNotAvailableException extends Exception {
}
