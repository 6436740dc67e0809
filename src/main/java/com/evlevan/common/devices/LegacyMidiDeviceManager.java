/*
 * Connects one USB MIDI controller through the nettoyeur USB MIDI library. chooseMidiDevice picks
 * the first device found after an asynchronous info lookup and requests USB permission, and the
 * broadcast handler installed by the constructor reacts to the grant, denial or detach that
 * follows. On grant, the first input port of the first interface feeds midiReceiver, which hands
 * non-sysex bytes to the session's MIDI layer. The first output port becomes midiOut, and the
 * session sends outgoing messages to it through midiMessageForOutput once this instance is
 * registered as a listener. midiDevice, midiOut and that registration are set on grant and cleared
 * together by closeMidiDevice, and exit must be called to remove the handler.
 */
package com.evlevan.common.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.noisepages.nettoyeur.common.RawByteReceiver;
import com.noisepages.nettoyeur.midi.MidiReceiver;
import com.noisepages.nettoyeur.midi.util.SystemMessageDecoder;
import com.noisepages.nettoyeur.midi.util.SystemMessageReceiver;
import com.noisepages.nettoyeur.usb.ConnectionFailedException;
import com.noisepages.nettoyeur.usb.DeviceNotConnectedException;
import com.noisepages.nettoyeur.usb.InterfaceNotAvailableException;
import com.noisepages.nettoyeur.usb.UsbBroadcastHandler;
import com.noisepages.nettoyeur.usb.UsbDeviceWithInfo;
import com.noisepages.nettoyeur.usb.midi.UsbMidiDevice;
import com.noisepages.nettoyeur.usb.util.AsyncDeviceInfoLookup;

import java.util.List;

import virtual.dj.mixer.circle.R;

@SuppressLint({"WrongConstant","ResourceType","NewApi","StaticFieldLeak"})
public class LegacyMidiDeviceManager {

    private Context context = null;
    // Device chosen by chooseMidiDevice; it stays set while permission is pending and is reset to
    // null on denial, connection failure or close, so the handler callbacks only act on events
    // whose device matches it.
    private UsbMidiDevice midiDevice = null;
    // Raw sink for the first output port; set only after a successful grant and cleared in
    // closeMidiDevice.
    private RawByteReceiver midiOut = null;

    public LegacyMidiDeviceManager(Context _context) {
        context = _context;

        // The handler stays installed until exit, and each callback compares the event's device
        // against midiDevice, so events for other USB devices are ignored.
        UsbDeviceWithInfo.installBroadcastHandler(context, new UsbBroadcastHandler() {
            @Override
            public void onPermissionGranted(UsbDevice device) {
                if (midiDevice != null && midiDevice.matches(device)) {
                    // success becomes true only when the output port and listener were set up; a
                    // failed input start is logged but does not stop the output attempt.
                    boolean success = false;
                    try {
                        midiDevice.open(context);

                        // Open first MIDI input port of first interface.
                        if (midiDevice.getInterfaces().size() > 0 && midiDevice.getInterfaces().get(0).getInputs().size() > 0) {
                            UsbMidiDevice.UsbMidiInput input = midiDevice.getInterfaces().get(0).getInputs().get(0);
                            input.setReceiver((MidiReceiver) midiReceiver);
                            try {
                                input.start();
                            } catch (DeviceNotConnectedException e) {
                                Log.i("Cross MidiManager", "MIDI device has been disconnected.");
                            } catch (InterfaceNotAvailableException e) {
                                Log.i("Cross MidiManager", "MIDI interface is unavailable.");
                            }

                            // The device is only managed once its first output port is available too.
                            if (midiDevice.getInterfaces().size() > 0 && midiDevice.getInterfaces().get(0).getOutputs().size() > 0) {
                                try {
                                    midiOut = (RawByteReceiver) midiDevice.getInterfaces().get(0).getOutputs().get(0).getMidiOut();
                                    // Registering this instance makes the session call
                                    // midiMessageForOutput by name when a message is to be sent;
                                    // closeMidiDevice undoes this registration.
                                    DjMixSession.instance.midi().registerListener(DjMixMidi.ListenableParam.MSG_TO_SEND, "midiMessageForOutput", LegacyMidiDeviceManager.this);
                                    success = true;
                                } catch (DeviceNotConnectedException e) {
                                    Log.i("Cross MidiManager", "MIDI device has been disconnected");
                                } catch (InterfaceNotAvailableException e) {
                                    Log.i("Cross MidiManager", "MIDI interface is unavailable");
                                }
                            }
                        }
                    } catch (ConnectionFailedException e) {
                        Log.i("Cross MidiManager", "Connection failed.");
                        // Clearing midiDevice means later permission events for this device are
                        // ignored until chooseMidiDevice picks one again.
                        midiDevice = null;
                    }
                    if (success) {
                        // Only a device with its output set up gets a name lookup and a user
                        // message.
                        manageDevice(device);
                    }
                }
            }

            @Override
            public void onPermissionDenied(UsbDevice device) {
                if (midiDevice != null && midiDevice.matches(device)) {
                    Log.i("Cross MidiManager", "Permission denied for device " + midiDevice.getCurrentDeviceInfo() + ".");
                    midiDevice = null;
                }
            }

            @Override
            public void onDeviceDetached(UsbDevice device) {
                Log.i("Cross MidiManager", "USB MIDI device detached.");
                if (midiDevice != null && midiDevice.matches(device)) {
                    // A detach of any other USB device is only logged and leaves the current
                    // device open.
                    closeMidiDevice();
                }
            }
        });
    }

    // Releases the device and listener first, then removes the broadcast handler installed by the
    // constructor.
    public void exit() {
        closeMidiDevice();
        UsbDeviceWithInfo.uninstallBroadcastHandler(context);
    }

    // Does nothing when no device is held, so repeated calls are harmless; otherwise it undoes the
    // listener registration made on grant, closes the device and clears both device fields.
    private void closeMidiDevice() {
        if (midiDevice != null) {
            DjMixSession.instance.midi().unRegisterListener(LegacyMidiDeviceManager.this);
            midiDevice.close();
            midiDevice = null;
            midiOut = null;
            Log.i("Cross MidiManager", "USB MIDI connection closed.");
        }
    }

    // Returns without doing anything unless there is a current activity with a fragment manager.
    // Device infos are looked up asynchronously; when done, the first device in the list replaces
    // any open one and USB permission is requested, with the result arriving in
    // onPermissionGranted or onPermissionDenied. With no devices the user sees a failure message
    // instead.
    public void chooseMidiDevice() {
        Activity activity = DjMixSession.instance.juce().getCurrentActivity();
        if (activity == null || activity.getFragmentManager() == null) {
            return;
        }

        final List<UsbMidiDevice> devices = UsbMidiDevice.getMidiDevices(context);
        new AsyncDeviceInfoLookup() {
            @Override
            protected void onLookupComplete() {
                if(devices.size()>0) {
                    // The old device is closed before the new one is stored, because
                    // closeMidiDevice acts on whatever midiDevice currently holds.
                    closeMidiDevice();
                    midiDevice = devices.get(0);
                    Log.i("Cross MidiManager", "Selected device: " + midiDevice.getCurrentDeviceInfo());
                    midiDevice.requestPermission(context);
                } else {
                    DjMixSession.instance.juce().showMessage(
                            context.getString(R.string.usb_connection_failure),
                            context.getString(R.string.no_device_detected)
                    );
                }
            }
        }.execute(devices.toArray(new UsbMidiDevice[devices.size()]));
    }

    // Splits incoming raw blocks: when decodeByte accepts the first byte, the rest of the block is
    // fed to the sysex decoder and ends in the dummy receiver; any other block goes whole to the
    // session, starting at offset 0.
    private final RawByteReceiver midiReceiver = new RawByteReceiver() {

        // dummy receiver for system exclusive messages
        private SystemMessageDecoder sysexDecoder = new SystemMessageDecoder(new SystemMessageReceiver.DummyReceiver());

        @Override
        public boolean beginBlock() {
            return false;
        }

        @Override
        public void onBytesReceived(int nBytes, byte[] buffer) {
            if (sysexDecoder.decodeByte(buffer[0])) {
                for(int i = 1; i < nBytes; i++) {
                    sysexDecoder.decodeByte(buffer[i]);
                }
            } else {
                DjMixSession.instance.midi().midiMessageReceived(nBytes, buffer, 0);
            }
        }

        @Override
        public void endBlock() {
        }
    };

    // Called by the session through the listener registration; forwards dataSize bytes of midiData
    // to the device's output port.
    public void midiMessageForOutput(byte[] midiData, int dataSize){
        midiOut.onBytesReceived(dataSize, midiData);
    }

    // Maps the USB vendor and product IDs to the name under which the session looks up a
    // controller preset; several ID pairs share one name, e.g. vendor 0x4446 with product 0x0001
    // or 0x3200, and any unlisted pair leaves devName null.
    private void manageDevice(UsbDevice device) {
        String devName = null;
        switch (device.getVendorId()) {
            case 0x200c:
                switch (device.getProductId()) {
                    case 0x000d:
                        devName = "EvleVan U-MIX CONTROL";
                        break;
                }
                break;
            case 0x23c7:
                switch (device.getProductId()) {
                    case 0x6500:
                        devName = "MIX2GO";
                        break;
                }
                break;
            case 0x4446:
                switch (device.getProductId()) {
                    case 0x0000:
                        devName = "EvleVan U-MIX CONTROL 2";
                        break;
                    case 0x0001:
                        devName = "EvleVan U-MIX CONTROL PRO 2";
                        break;
                    case 0x3200:
                        devName = "EvleVan U-MIX CONTROL PRO 2";
                        break;
                }
                break;
            case 0x8087:
                switch (device.getProductId()) {
                    case 0x8000:
                        devName = "EvleVan U-MIX CONTROL PRO 2";
                        break;
                }
                break;
            case 0x08e4: // PIONEER
                switch (device.getProductId()) {
                    case 0x0185:
                        devName = "PIONEER DDJ-WeGO";
                        break;
                    case 0x0190:
                        devName = "PIONEER DDJ-SB";
                        break;
                    case 0x01a0:
                        devName = "PIONEER DDJ-WeGO";
                        break;
                }
                break;
            default:
                break;
        }

        // check if there is a preset for it
        if(devName == null || !DjMixSession.instance.midi().midiDeviceDetected(devName)){
            DjMixSession.instance.juce().showMessage(
                    context.getString(R.string.usb_connection_failure),
                    context.getResources().getString(R.string.the_connected_device_is_unknown, "")
            );
        } else {
            DjMixSession.instance.juce().showMessage(
                    context.getString(R.string.usb_device),
                    context.getResources().getString(R.string.connection_to_device_succeed, devName)
            );
        }
    }
}
