// Stand-in for the USB MIDI library com.noisepages.nettoyeur (not served here): plain, no USB-MIDI transport.
package com.noisepages.nettoyeur.usb.util;

import android.os.AsyncTask;

import com.noisepages.nettoyeur.usb.UsbDeviceWithInfo;

/**
 * Completes on the UI thread once the devices' info is at hand. Here it comes from the devices'
 * own descriptors (UsbDeviceWithInfo.getCurrentDeviceInfo), so nothing is looked up online.
 */
public abstract class AsyncDeviceInfoLookup extends AsyncTask<UsbDeviceWithInfo, Void, Void> {
    @Override
    protected Void doInBackground(UsbDeviceWithInfo... devices) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        onLookupComplete();
    }

    protected abstract void onLookupComplete();
}
