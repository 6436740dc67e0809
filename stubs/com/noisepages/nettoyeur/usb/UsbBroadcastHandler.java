// Stand-in for the USB MIDI library com.noisepages.nettoyeur (not served here): plain, no USB-MIDI transport.
package com.noisepages.nettoyeur.usb;

import android.hardware.usb.UsbDevice;

public interface UsbBroadcastHandler {
    void onPermissionGranted(UsbDevice device);

    void onPermissionDenied(UsbDevice device);

    void onDeviceDetached(UsbDevice device);
}
