// Stand-in for the USB MIDI library com.noisepages.nettoyeur (not served here): plain, no USB-MIDI transport.
package com.noisepages.nettoyeur.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * A USB device as the host reports it. Permission answers and detaches reach the one handler
 * installed through installBroadcastHandler.
 */
public abstract class UsbDeviceWithInfo {
    private static final String ACTION_USB_PERMISSION = "com.noisepages.nettoyeur.usb.USB_PERMISSION";
    private static BroadcastReceiver sReceiver;

    protected final UsbDevice device;

    protected UsbDeviceWithInfo(UsbDevice device) {
        this.device = device;
    }

    public static void installBroadcastHandler(Context context, final UsbBroadcastHandler handler) {
        uninstallBroadcastHandler(context);
        sReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    handler.onDeviceDetached(device);
                } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    handler.onPermissionGranted(device);
                } else {
                    handler.onPermissionDenied(device);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(sReceiver, filter);
    }

    public static void uninstallBroadcastHandler(Context context) {
        if (sReceiver != null) {
            context.unregisterReceiver(sReceiver);
            sReceiver = null;
        }
    }

    public boolean matches(UsbDevice other) {
        return device.equals(other);
    }

    // The names the device gives in its own descriptors, else its vendor and product ids.
    public String getCurrentDeviceInfo() {
        String name = device.getProductName();
        return name != null ? device.getManufacturerName() + " " + name
                : String.format("%04x:%04x", device.getVendorId(), device.getProductId());
    }

    public void requestPermission(Context context) {
        // Mutable: the host fills in the device and the answer.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        ((UsbManager) context.getSystemService(Context.USB_SERVICE)).requestPermission(device,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
    }
}
