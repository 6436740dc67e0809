// Stand-in for the USB MIDI library com.noisepages.nettoyeur (not served here): plain, no USB-MIDI transport.
package com.noisepages.nettoyeur.usb.midi;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.noisepages.nettoyeur.common.RawByteReceiver;
import com.noisepages.nettoyeur.midi.MidiReceiver;
import com.noisepages.nettoyeur.usb.ConnectionFailedException;
import com.noisepages.nettoyeur.usb.DeviceNotConnectedException;
import com.noisepages.nettoyeur.usb.InterfaceNotAvailableException;
import com.noisepages.nettoyeur.usb.UsbDeviceWithInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A USB device with MIDI streaming interfaces (audio class, subclass 3); each interface's IN
 * endpoints are its inputs and its OUT endpoints its outputs. The ports open and claim their
 * interface, but carry no bytes: there is no USB-MIDI transport here.
 */
public class UsbMidiDevice extends UsbDeviceWithInfo {
    private static final int MIDI_STREAMING_SUBCLASS = 3;

    private final List<UsbMidiInterface> mInterfaces = new ArrayList<>();
    private UsbDeviceConnection mConnection;

    private UsbMidiDevice(UsbDevice device) {
        super(device);
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO
                    && usbInterface.getInterfaceSubclass() == MIDI_STREAMING_SUBCLASS) {
                mInterfaces.add(new UsbMidiInterface(usbInterface));
            }
        }
    }

    public static List<UsbMidiDevice> getMidiDevices(Context context) {
        List<UsbMidiDevice> devices = new ArrayList<>();
        for (UsbDevice device : ((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList().values()) {
            UsbMidiDevice midiDevice = new UsbMidiDevice(device);
            if (!midiDevice.mInterfaces.isEmpty()) {
                devices.add(midiDevice);
            }
        }
        return devices;
    }

    public void open(Context context) throws ConnectionFailedException {
        mConnection = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).openDevice(device);
        if (mConnection == null) {
            throw new ConnectionFailedException();
        }
    }

    public List<UsbMidiInterface> getInterfaces() {
        return mInterfaces;
    }

    public void close() {
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
    }

    public class UsbMidiInterface {
        private final UsbInterface mInterface;
        private final List<UsbMidiInput> mInputs = new ArrayList<>();
        private final List<UsbMidiOutput> mOutputs = new ArrayList<>();

        UsbMidiInterface(UsbInterface usbInterface) {
            mInterface = usbInterface;
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    mInputs.add(new UsbMidiInput(this));
                } else {
                    mOutputs.add(new UsbMidiOutput(this));
                }
            }
        }

        public List<UsbMidiInput> getInputs() {
            return mInputs;
        }

        public List<UsbMidiOutput> getOutputs() {
            return mOutputs;
        }

        // A port works only on an open device whose interface it can claim.
        void claim() throws DeviceNotConnectedException, InterfaceNotAvailableException {
            if (mConnection == null) {
                throw new DeviceNotConnectedException();
            }
            if (!mConnection.claimInterface(mInterface, true)) {
                throw new InterfaceNotAvailableException();
            }
        }
    }

    public class UsbMidiInput {
        private final UsbMidiInterface mInterface;

        UsbMidiInput(UsbMidiInterface usbMidiInterface) {
            mInterface = usbMidiInterface;
        }

        // No bytes come in, so the receiver is never called.
        public void setReceiver(MidiReceiver receiver) {
        }

        /**
         * Here start only claims the interface and returns, unlike the library's input, which also
         * starts a thread that reads the IN endpoint and hands the decoded messages to the
         * receiver.
         */
        public void start() throws DeviceNotConnectedException, InterfaceNotAvailableException {
            mInterface.claim();
        }
    }

    public class UsbMidiOutput {
        private final UsbMidiInterface mInterface;

        UsbMidiOutput(UsbMidiInterface usbMidiInterface) {
            mInterface = usbMidiInterface;
        }

        public MidiReceiver getMidiOut() throws DeviceNotConnectedException, InterfaceNotAvailableException {
            mInterface.claim();
            // Each call on this receiver is dropped and nothing reaches the device, unlike the
            // library's output, which packs MIDI messages into USB-MIDI packets and writes them to
            // the interface's OUT endpoint.
            return new RawByteReceiver() {
                @Override
                public void onBytesReceived(int nBytes, byte[] buffer) {
                }

                @Override
                public boolean beginBlock() {
                    return false;
                }

                @Override
                public void endBlock() {
                }
            };
        }
    }
}
