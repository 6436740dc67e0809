/*
 * Tracks MIDI devices through the platform android.media.midi service and keeps at most one of
 * them open. The constructor registers this object as device callback on the main looper and
 * passes each device already present to onDeviceAdded, so devices present at startup get the same
 * check as devices added later. onDeviceAdded opens a device only if the session accepts its
 * product name; open then wires output port 0 to the session's receive path and input port 0 to
 * midiMessageForOutput. currentDeviceInfo marks the slot as taken from the call to open, before
 * the asynchronous open finishes; onDeviceRemoved and exit release everything through close.
 */
package com.evlevan.common.devices;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.api.DjMixMidi;

import java.io.IOException;

import virtual.dj.mixer.circle.R;

@TargetApi(Build.VERSION_CODES.M) public class MidiDeviceManager extends MidiManager.DeviceCallback {
    /**
     * Static flag set when an accepted product name starts with the prefix checked in
     * onDeviceAdded and cleared when the open device is removed; other code can read it without an
     * instance.
     */
    public static boolean geminiMix2Go = false;


    private Context context = null;
    private MidiDevice currentDevice = null;
    /**
     * Set as soon as open is called, so a second device added before the open completes is
     * refused.
     */
    private MidiDeviceInfo currentDeviceInfo = null;
    private MidiInputPort inputPort = null;
    private MidiManager midiManager = null;
    private MidiOutputPort outputPort = null;

    public MidiDeviceManager(Context context) {
        this.context = context;
        if(midiManager == null) {
            midiManager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
        }
        if(midiManager != null) {
            midiManager.registerDeviceCallback(this, new Handler(Looper.getMainLooper()) );
            // Devices already present are passed through onDeviceAdded, so each unknown one also
            // shows a failure message.
            for(MidiDeviceInfo devInfo: midiManager.getDevices()){
                onDeviceAdded(devInfo);
            }
        }
    }

    public void exit() {
        // The argument is unused by close, so null is enough.
        close(null);
        if(midiManager != null) {
            midiManager.unregisterDeviceCallback(this);
        }
    }

    private void open(final MidiDeviceInfo info){
        if(currentDeviceInfo != null){
            Log.e("Midi Device", "MIDI device already open");
            return;
        }
        currentDeviceInfo = info;
        // The open completes later on the main thread; a null device means it failed and clears
        // currentDeviceInfo so another device can be opened.
        midiManager.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
            @Override
            public void onDeviceOpened(MidiDevice device) {
                currentDevice = device;
                if(device == null){
                    Log.e("Midi Device", "could not open device "+info);
                    currentDeviceInfo = null;
                } else {
                    // Port 0 is used in each direction: in the platform's terms the input port
                    // takes what this app sends, and the output port delivers what the device
                    // sends.
                    if(outputPort == null && inputPort == null) {
                        inputPort = device.openInputPort(0);
                        DjMixSession.instance.midi().registerListener(DjMixMidi.ListenableParam.MSG_TO_SEND, "midiMessageForOutput", MidiDeviceManager.this);
                        outputPort = device.openOutputPort(0);
                        outputPort.connect(new MidiReceiver() {
                            @Override
                            public void onSend(byte[] data, int offset, int count, long timestamp) throws IOException {
                                // The session gets count bytes of data starting at offset.
                                DjMixSession.instance.midi().midiMessageReceived(count, data, offset);
                            }
                        });
                    } else Log.e("Midi Device", "MIDI port already open");
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /**
     * Unregisters the session listener, closes the device and ports while only logging an
     * IOException, then nulls all three so open can run again.
     */
    private void close(MidiDeviceInfo info){
        DjMixSession.instance.midi().unRegisterListener(MidiDeviceManager.this);
        currentDeviceInfo = null;
        try {
            if (currentDevice != null)currentDevice.close();
            if (outputPort != null)outputPort.close();
            if (inputPort != null)inputPort.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        outputPort = null;
        inputPort = null;
        currentDevice = null;
    }


    /**
     * Messages are dropped silently while no input port is open, e.g. between the call to open and
     * the device actually opening.
     */
    public void midiMessageForOutput(byte[] midiData, int dataSize) {
        if(inputPort != null) {
            try {
                inputPort.send(midiData, 0, dataSize);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDeviceAdded(MidiDeviceInfo info) {
        String productName = info.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT);
        if (productName != null) {
            // All DDJ-WeGO variants are handled under a single name.
            if (productName.startsWith("PIONEER DDJ-WeGO")) {
                productName = "PIONEER DDJ-WeGO";
            }
            // A known device arriving while another is open is logged and skipped without a
            // message; a null or rejected name falls through to the unknown-device message.
            if (DjMixSession.instance.midi().midiDeviceDetected(productName)) {
                if (currentDeviceInfo != null) {
                    Log.e("Midi Device", "MIDI device already open");
                    return;
                }
                if (productName.startsWith("MIX2GO")) {
                    geminiMix2Go = true;
                }
                open(info);
                DjMixSession.instance.juce().showMessage(
                        context.getString(R.string.usb_device),
                        context.getResources().getString(R.string.connection_to_device_succeed, productName)
                );
                return;
            }
        }
        DjMixSession.instance.juce().showMessage(
                context.getString(R.string.usb_connection_failure),
                context.getResources().getString(R.string.the_connected_device_is_unknown, productName)
        );
    }

    @Override
    public void onDeviceRemoved(MidiDeviceInfo device) {
        // Removal of any device other than the open one is ignored.
        if(device.equals(currentDeviceInfo)){
            geminiMix2Go = false;
            close(device);
            String productName = device.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT);

            DjMixSession.instance.juce().showMessage(
                    context.getString(R.string.usb_device),
                    context.getResources().getString(R.string.device_disconnection, productName)
            );
        }
    }

    @Override
    public void onDeviceStatusChanged(MidiDeviceStatus status) {

    }
}
