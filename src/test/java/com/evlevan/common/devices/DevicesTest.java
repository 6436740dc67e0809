/*
 * Drives the app with a scripted MIDI controller and USB audio outputs under Robolectric. A MIDI
 * service published as the system's "midi" binder lists and opens one USB controller: its output
 * port is a named pipe the tests write controller packets into, and its input port is a file where
 * the app's messages land. Audio outputs are built by reflection and added to the shadow audio
 * manager. Each test launches the app through AppHost, changes the devices, settles the looper,
 * then checks dialogs, mixer parameters or views. Every MIDI test creates its service before
 * launching the app.
 */
package com.evlevan.common.devices;

import static com.evlevan.crossdj.DeckTest.waitFor;
import static com.evlevan.crossdj.SettingsTest.mixer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioFormat;
import android.media.AudioGain;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.service.MixEngineService;
import com.evlevan.crossdj.AppHost;
import com.evlevan.crossdj.CollectionDataTest;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.SettingsTest;
import com.evlevan.crossdj.TestMedia;
import com.evlevan.crossdj.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import virtual.dj.mixer.circle.R;

/** MIDI controllers and USB audio outputs, attached while the app runs. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /**
     * Android's MIDI service ("midi"), published the way the system does before the app starts:
     * it lists, announces and opens one USB controller. The controller's output port is a pipe the
     * test plays into; what the app sends to its input port lands in a file.
     */
    static class MidiService extends IMidiManager.Default {
        /**
         * Every listener the app registers; plug and the removal in the first test notify each one
         * in turn, and duplicates are kept.
         */
        final List<IMidiDeviceListener> listeners = new ArrayList<>();
        /**
         * One USB device with one input and one output port. Its product string decides whether
         * the app opens it, as the "Unknown Keys" test shows.
         */
        final MidiDeviceInfo controller;
        /**
         * controls is the pipe the app reads controller messages from; lights is a plain file that
         * exists only once the app opens the input port.
         */
        final File controls, lights;
        /**
         * Empty until plug, or set directly by a test whose controller is attached at launch.
         */
        MidiDeviceInfo[] attached = {};

        MidiService(String product) throws Exception {
            Bundle properties = new Bundle();
            properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, product);
            controller = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 1, 1, 1, new String[]{"in"}, new String[]{"out"},
                    properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
            // Each instance has its own temporary folder, so tests never share a pipe or a lights
            // file.
            File dir = Files.createTempDirectory("midi").toFile();
            controls = new File(dir, "controls");
            lights = new File(dir, "lights");
            // mkfifo must exist on the host and exit with 0; the assertion makes a failure show
            // here rather than later, when the app reads the port.
            assertEquals(0, new ProcessBuilder("mkfifo", controls.getPath()).start().waitFor());
            // Registered under Context.MIDI_SERVICE, so the app's MidiManager talks to this
            // object.
            ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, this);
        }

        void plug() throws RemoteException {
            // The device list is updated before the listeners hear of it, so a listener that calls
            // getDevices already finds the controller.
            attached = new MidiDeviceInfo[]{controller};
            for (IMidiDeviceListener listener : listeners)
                listener.onDeviceAdded(controller);
        }

        /** The controller sends that message: one packet (type 1 = data, the bytes, an 8-byte time stamp). */
        void send(int... message) throws IOException {
            // Example: send(0xB0, 0x00, 0x7F) gives 12 bytes: 1, 0xB0, 0x00, 0x7F and eight zero
            // bytes of time stamp.
            byte[] packet = new byte[message.length + 9];
            packet[0] = 1;
            // Each int is cast to a byte, so 0x90 keeps its bit pattern and is stored as -112.
            for (int i = 0; i < message.length; i++)
                packet[i + 1] = (byte) message[i];
            try (RandomAccessFile out = new RandomAccessFile(controls, "rw")) { // never waits for a reader
                out.write(packet);
            }
        }

        @Override
        public MidiDeviceInfo[] getDevices() {
            // getDevices and getDevicesForTransport return the same list, whichever one the app
            // asks.
            return attached;
        }

        @Override
        public MidiDeviceInfo[] getDevicesForTransport(int transport) {
            return attached;
        }

        @Override
        public void registerListener(IBinder token, IMidiDeviceListener listener) {
            listeners.add(listener);
        }

        @Override
        public void openDevice(IBinder token, MidiDeviceInfo info, IMidiDeviceOpenCallback callback) throws RemoteException {
            // Opens at once, inside the call, for whatever device is asked for; the new Binder
            // only fills the callback's second argument.
            callback.onDeviceOpened(new IMidiDeviceServer.Default() {
                @Override
                public FileDescriptor openInputPort(IBinder token, int port) {
                    try {
                        // FileOutputStream creates or truncates lights, so the file exists only
                        // once the app has opened the input port.
                        return new FileOutputStream(lights).getFD();
                    } catch (IOException e) {
                        // IOException is checked and cannot leave this method, so it is wrapped.
                        throw new IllegalStateException(e);
                    }
                }

                @Override
                public FileDescriptor openOutputPort(IBinder token, int port) {
                    try { // read-write, so opening the pipe does not wait for the test to write
                        return new RandomAccessFile(controls, "rw").getFD();
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }, new Binder());
        }
    }

    @Test
    public void midiControllerMovesCrossfaderAndLightsPlay() throws Exception {
        MidiService midi = new MidiService("MIDI Controller");
        AppHost host = AppHost.launch();
        // Plugged after launch, so the app learns of it through its listener, not from the startup
        // device list.
        midi.plug();
        host.settle();
        // The settle lets the app handle the addition; the latest dialog's title shows the
        // controller was recognised.
        assertEquals(host.app.getString(R.string.usb_device), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Control change on channel 1, controller 0, value 127: the top of the 0..127 range drives
        // the crossfader to 1.
        midi.send(0xB0, 0x00, 0x7F);
        waitFor(host, () -> mixer(IMixMixer.Parameters.CROSS_FADER) == 1);
        // Note on, channel 1, note 0, velocity 127.
        midi.send(0x90, 0x00, 0x7F);
        waitFor(host, () -> midi.lights.length() > 0);
        byte[] light = Files.readAllBytes(midi.lights.toPath());
        // The app writes back in the same packet layout, type 1 then a note on for note 0 at full
        // velocity; only 4 bytes are compared because the time stamp follows.
        assertArrayEquals(new byte[]{1, (byte) 0x90, 0, 0x7F}, Arrays.copyOf(light, 4));
        // Unplugged: the app closes the controller and says so.
        for (IMidiDeviceListener listener : midi.listeners)
            listener.onDeviceRemoved(midi.controller);
        // Settled before the dialog is read, so the removal has been handled.
        host.settle();
        assertEquals(host.app.getString(R.string.device_disconnection, "MIDI Controller"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void unknownMidiDeviceIsNotOpened() throws Exception {
        // A product the app does not recognise.
        MidiService midi = new MidiService("Unknown Keys");
        AppHost host = AppHost.launch();
        midi.plug();
        host.settle();
        assertEquals(host.app.getString(R.string.usb_connection_failure), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Only openInputPort creates lights, so its absence shows the input port was never opened.
        assertFalse(midi.lights.exists());
    }

    @Test
    public void midiCommandsDriveCollection() throws Exception {
        // The media store holds two tracks before the app starts.
        TestMedia.install();
        TestMedia.addTrack("Alpha", "Yan", "First", 120, 30);
        TestMedia.addTrack("Bravo", "Zed", "Second", 128, 20);
        MidiService midi = new MidiService("MIDI Controller");
        // No plug and no listener call follow, so the app has to find the controller in the device
        // list at startup.
        midi.attached = new MidiDeviceInfo[]{midi.controller}; // plugged before the app starts
        AppHost host = AppHost.launch();
        CollectionDataTest.openLibrary(host, 0);
        ViewPager pager = host.current().findViewById(R.id.view_pager);
        // Tab moves are checked against the index of the songs tab.
        int songs = pager.getCurrentItem();
        // On controller 5, 0x7F moves back one tab and 0x01 forward one, as the two waits confirm.
        midi.send(0xB0, 0x05, 0x7F); // previous tab
        waitFor(host, () -> pager.getCurrentItem() == songs - 1);
        midi.send(0xB0, 0x05, 0x01); // next tab
        waitFor(host, () -> pager.getCurrentItem() == songs);
        midi.send(0xB0, 0x04, 0x01); // browse: the first song
        // Gives the browse command 300 ms to be handled before the load command is sent.
        host.runFor(300);
        midi.send(0x90, 0x06, 0x7F); // load in deck A
        // Loading a song brings the deck activity back.
        waitFor(host, () -> host.current() instanceof CrossDJActivity);
        TextView title = host.current().findViewById(R.id.deck_a).findViewById(R.id.deck_title);
        // The title is filled in later, so the test waits for text before comparing.
        waitFor(host, () -> title.getText().length() > 0);
        assertEquals("Yan - Alpha", title.getText().toString());
    }

    /** An output at 48 kHz, described as the audio system does: a USB sound card with four outputs, or the phone's speaker. */
    private static AudioDeviceInfo output(String name, int type, int channels) throws ClassNotFoundException {
        // AudioHandle is a hidden class, so it is loaded by name and built with handle 1.
        Class<?> handle = Class.forName("android.media.AudioHandle");
        int[] none = {};
        // The hidden AudioDevicePort constructor gets one sample rate of 48000, one channel mask,
        // PCM 16-bit encoding and the device type; the remaining lists are empty.
        return new AudioDeviceInfo(ReflectionHelpers.callConstructor(AudioDevicePort.class,
                from(handle, ReflectionHelpers.callConstructor(handle, from(int.class, 1))), from(String.class, name),
                from(int[].class, new int[]{48000}), from(int[].class, new int[]{channels}),
                from(int[].class, none), from(int[].class, new int[]{AudioFormat.ENCODING_PCM_16BIT}), from(AudioGain[].class, new AudioGain[0]),
                from(int.class, type), from(String.class, ""), from(int[].class, none), from(int[].class, none)));
    }

    @Test
    public void usbAudioWithFourOutputsEnablesSplitWithoutHeadset() throws Exception {
        // Split output was chosen in an earlier run: without a headset the app starts in stereo.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("audio_mix_mode", 1).commit();
        AppHost host = SettingsTest.openSettings();
        // A delta of 0 compares the mixer value exactly; 0 is stereo output.
        assertEquals(0, mixer(IMixMixer.Parameters.MIX_MODE), 0);
        // The shadow of the service's audio manager, on which the outputs are added and removed.
        ShadowAudioManager audio = shadowOf((AudioManager) host.service(MusicService.class).getSystemService(Context.AUDIO_SERVICE));
        AudioDeviceInfo usb = output("USB card", AudioSystem.DEVICE_OUT_USB_DEVICE, AudioFormat.CHANNEL_OUT_QUAD);
        // true makes the shadow notify the registered device callbacks.
        audio.addOutputDevice(usb, true);
        host.settle();
        // The session takes the card's 48 kHz rate; the buffer size is checked as it stands.
        assertEquals(48000, DjMixSession.sampleRate);
        assertEquals(1024, DjMixSession.bufferSize);
        View mode = SettingsTest.row(host, "audio_mix_mode");
        assertEquals(host.app.getString(R.string.advanced_audio_4channels_summary), ((TextView) mode.findViewById(android.R.id.summary)).getText());
        assertEquals(1, mixer(IMixMixer.Parameters.MIX_MODE), 0); // split output is back
        // With four outputs the row to invert the split is not shown.
        assertNull(SettingsTest.row(host, "invert_split")); // four outputs: nothing to invert
        audio.removeOutputDevice(usb, true);
        host.settle();
        // Unplugged, the mode drops back to stereo on the phone's output.
        assertEquals(0, mixer(IMixMixer.Parameters.MIX_MODE), 0); // back to stereo on the phone's output
        // Back on the phone's output, the mode row holds a view tagged with R.string.force.
        assertNotNull(SettingsTest.row(host, "audio_mix_mode").findViewWithTag(R.string.force));
        // Quit, then started again with the card plugged in and listed after the phone's speaker: the card is
        // chosen, so split output is offered again.
        host.app.startService(new Intent(host.app, MusicService.class).setAction(MixEngineService.ACTION_QUIT));
        // Settled so the quit is handled before the device list changes.
        host.settle();
        // The phone's speaker is listed first and the card second.
        audio.setOutputDevices(Arrays.asList(output("Speaker", AudioSystem.DEVICE_OUT_SPEAKER, AudioFormat.CHANNEL_OUT_STEREO), usb));
        // Opening the settings starts the app again, with these outputs already listed.
        host = SettingsTest.openSettings();
        assertEquals(host.app.getString(R.string.advanced_audio_4channels_summary),
                ((TextView) SettingsTest.row(host, "audio_mix_mode").findViewById(android.R.id.summary)).getText());
    }
}
