// Stand-in for the native mix engine's automatic DJ.
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;

/**
 * Plays the current deck, asks for the next track on the other deck, and when the current track
 * ends (or on nextTrack) switches to the other deck and moves the crossfader over to it: that move
 * is every transition, so the chosen transition and mode are not kept.
 */
public class DjMixAutoDj extends DjMixListening {

    public enum ListenableParam {STATE, REQUEST_NEXT_TRACK, REQUEST_PREV_TRACK, UNLOAD_TRACK, CURRENT_DECK}

    public enum TransitionMode {AUTOMATIC, MANUAL}

    private static final String[] transitions = {"Crossfade", "Cut"};
    private static volatile DjMixAutoDj instance;

    private final IMixPlayer player = DjMixPlayer.instance;
    private final IMixMixer mixer = new DjMixMixer();
    private volatile boolean running;
    private int currentDeck, manualTransition = -1;
    private boolean manualTransitionMode;

    public DjMixAutoDj() {
        instance = this;
    }

    static void trackEnded(int deckIdx) {
        DjMixAutoDj autoDj = instance;
        if (autoDj != null && autoDj.running && deckIdx == autoDj.currentDeck) {
            autoDj.nextTrack(true);
        }
    }

    private void send(ListenableParam param, int value) {
        call(CBTarget.AUTODJ, 0, param.name(), value);
    }

    public String[] getTransitionList() {
        return transitions.clone();
    }

    public void setManualTransitionMode(boolean manualTransitionMode) {
        this.manualTransitionMode = manualTransitionMode;
    }

    public void selectManualTransition(int transitionIndex) {
        manualTransition = transitionIndex;
    }

    public boolean isManualTransitionMode() {
        return manualTransitionMode;
    }

    public int getManualTransition() {
        return manualTransition;
    }

    /** A mix length of some beats is crossfaded, none is a cut. */
    public int getBestTransitionForLength(int lengthInBeats, double mainBpm, double nextBpm) {
        return lengthInBeats > 0 ? 0 : 1;
    }

    public void setTransitionMode(TransitionMode transitionMode) {
    }

    public void changeTransition(int transitionIndex) {
    }

    public void setCurrentDeck(int currentDeck) {
        this.currentDeck = currentDeck;
        send(ListenableParam.CURRENT_DECK, currentDeck);
    }

    public void start(boolean deckLoaded) {
        running = true;
        if (deckLoaded) {
            player.setPlayerState(currentDeck, IMixPlayer.PlayerState.PLAY);
            send(ListenableParam.STATE, 1);
        } else {
            send(ListenableParam.REQUEST_NEXT_TRACK, currentDeck);
        }
    }

    public void stop(boolean stopTracks) {
        running = false;
        if (stopTracks) {
            player.setPlayerState(0, IMixPlayer.PlayerState.PAUSE);
            player.setPlayerState(1, IMixPlayer.PlayerState.PAUSE);
        }
        send(ListenableParam.STATE, 0);
    }

    public void reset() {
        stop(true);
        send(ListenableParam.UNLOAD_TRACK, 0);
        send(ListenableParam.UNLOAD_TRACK, 1);
        setCurrentDeck(0);
    }

    public void nextTrack(boolean doTransition) {
        int previous = currentDeck;
        setCurrentDeck(1 - previous);
        player.setPlayerState(currentDeck, IMixPlayer.PlayerState.PLAY);
        player.setPlayerState(previous, IMixPlayer.PlayerState.PAUSE);
        mixer.setMixerParameter(IMixMixer.Parameters.CROSS_FADER, currentDeck);
        send(ListenableParam.REQUEST_NEXT_TRACK, previous);
    }

    public void prevTrack() {
        send(ListenableParam.REQUEST_PREV_TRACK, currentDeck);
    }

    public boolean registerListener(ListenableParam param, String callbackName, Object listener) {
        boolean registered = register(CBTarget.AUTODJ, 0, param.name(), callbackName, "(I)V", listener);
        if (registered && param == ListenableParam.CURRENT_DECK) {
            callOne(CBTarget.AUTODJ, 0, param.name(), listener, currentDeck);
        }
        return registered;
    }

    public boolean unRegisterListener(Object listener) {
        unregister(CBTarget.AUTODJ, null, listener);
        return true;
    }

    /** A loaded current deck starts playing; the other deck is then asked for the next track. */
    public void trackIsLoaded(int deckIdx, int transitionId, boolean doStart) {
        if (running && deckIdx == currentDeck) {
            if (doStart) {
                player.setPlayerState(deckIdx, IMixPlayer.PlayerState.PLAY);
                send(ListenableParam.STATE, 1);
            }
            send(ListenableParam.REQUEST_NEXT_TRACK, 1 - deckIdx);
        }
    }

    public void trackIsNotLoaded(int deckIdx) {
        if (running && deckIdx == currentDeck) {
            stop(false);
        }
    }
}
