// Stand-in for the native mix engine's MIDI controller mapping.
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A controller is known when the mappings folder holds "product name.map". Each line of it is
 * "status data1 target [argument]" (two hex bytes), '#' starting a comment. The target is
 * PLAY_A/B (toggle, lit back through MSG_TO_SEND), CUE_A/B, SYNC_A/B, FX_A/B (toggle), a mixer
 * parameter name (set to data2 / 127) or a collection command, which gets the argument or else
 * data2 as a signed 7-bit step.
 */
public class DjMixMidi extends DjMixListening {

    public enum ListenableParam {MSG_TO_SEND}

    static String mappingsDir;

    private volatile Map<Integer, String[]> mapping = new HashMap<>();
    private final DjMixPlayer player = DjMixPlayer.instance;
    private final DjMixMixer mixer = new DjMixMixer();
    private final DjMixFx fx = new DjMixFx();

    public boolean midiDeviceDetected(String product) {
        Map<Integer, String[]> presets = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new FileReader(new File(mappingsDir, product + ".map")))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
                if (words.length >= 3) {
                    presets.put(Integer.parseInt(words[0], 16) << 8 | Integer.parseInt(words[1], 16),
                            words.length > 3 ? new String[]{words[2], words[3]} : new String[]{words[2]});
                }
            }
        } catch (IOException e) {
            return false;
        }
        mapping = presets;
        return true;
    }

    public void midiMessageReceived(int count, byte[] data, int offset) {
        int i = offset;
        while (i < offset + count) {
            int status = data[i] & 0xFF;
            int length = status >= 0xF0 ? 1 : (status & 0xE0) == 0xC0 ? 2 : 3;
            if (status >= 0x80 && i + length <= offset + count && length == 3) {
                handle(status, data[i + 1] & 0x7F, data[i + 2] & 0x7F);
            }
            i += length;
        }
    }

    private void handle(int status, int data1, int data2) {
        String[] action = mapping.get(status << 8 | data1);
        if (action == null) {
            return;
        }
        boolean pressed = (status & 0xF0) != 0x80 && data2 > 0;
        String target = action[0];
        int deck = target.endsWith("_B") ? 1 : 0;
        if (target.matches("(PLAY|CUE|SYNC|FX)_[AB]")) {
            if (!pressed) {
                return;
            }
            if (target.startsWith("PLAY")) {
                boolean play = player.getPlayerState(deck) != IMixPlayer.PlayerState.PLAY;
                player.setPlayerState(deck, play ? IMixPlayer.PlayerState.PLAY : IMixPlayer.PlayerState.PAUSE);
                call(CBTarget.MIDI, 0, ListenableParam.MSG_TO_SEND.name(), new byte[]{(byte) status, (byte) data1, (byte) (play ? 127 : 0)}, 3);
            } else if (target.startsWith("CUE")) {
                player.setCueState(deck, IMixPlayer.CueState.ON);
            } else if (target.startsWith("SYNC")) {
                player.syncPlayer(deck);
            } else {
                fx.activateFx(deck, !DjMixFx.isEnabled(deck));
            }
        } else if (target.matches("BROWSE|LOAD_IN_DECK|ENTER_BACK|CHANGE_TAB")) {
            if (pressed) {
                call(CBTarget.COLLECTION, 0, target, action.length > 1 ? Integer.parseInt(action[1]) : data2 < 64 ? data2 : data2 - 128);
            }
        } else {
            mixer.setMixerParameter(IMixMixer.Parameters.valueOf(target), data2 / 127.0);
        }
    }

    public boolean registerListener(ListenableParam param, String callbackName, Object listener) {
        return register(CBTarget.MIDI, 0, param.name(), callbackName, "([BI)V", listener);
    }

    public boolean unRegisterListener(Object listener) {
        unregister(CBTarget.MIDI, null, listener);
        return true;
    }
}
