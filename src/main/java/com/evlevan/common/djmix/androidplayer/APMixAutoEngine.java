/*
 * Runs automatic two-deck playback on the shared APMixPlayer. One deck plays while the other holds
 * the next track, and the roles swap when a track finishes or the user skips. currentPlayingDeck
 * is the shared state: otherDeck derives the idle deck from it, and startTrack plays that deck and
 * reports it to CURRENT_DECK listeners. The player's completion callback drives the swap, unload,
 * start and load sequence.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;
import android.media.MediaPlayer;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixAutoEngine;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixAutoDj;

public final class APMixAutoEngine extends MixAutoEngine implements MediaPlayer.OnCompletionListener {

    /**
     * The cast requires the session's player to be an APMixPlayer, otherwise construction throws
     * ClassCastException.
     */
    private APMixPlayer apPlayer = (APMixPlayer)MixSession.getAPInstance().player();
    private int currentPlayingDeck = 0;


    DjMixLikeListening djMixLikeListening = new DjMixLikeListening();

    public APMixAutoEngine(Context _context){
        super(_context);
        // Registering here makes onCompletion the trigger for automatic advancing.
        apPlayer.setMediaPlayerCompletionListener(this);
    }

    @Override
    public void setCurrentDeck(int _currentDeck) {
        // Negative values are ignored and leave the current deck unchanged.
        if (_currentDeck >= 0){
            currentPlayingDeck = _currentDeck;
        }
    }

    @Override
    public void start() {
        if (state != State.PLAYING) {
            // start only if not playing
            if (!apPlayer.isPlaying()
                    && MixSession.getAPInstance().mediaLoader().getMedia(currentPlayingDeck) == null) {
                loadNextTrack(currentPlayingDeck);
            } else {
                startTrack();
            }
        }
    }

    @Override
    public void stop(boolean forceStop) {

        if (state != State.STOPPED) {
            // Without forceStop the playing deck keeps running and only the engine state becomes
            // STOPPED.
            if (forceStop)
                apPlayer.setPlayerState(currentPlayingDeck, IMixPlayer.PlayerState.PAUSE);
            state = State.STOPPED;
            notifyStateListeners();
        }
    }

    @Override
    public void reset() {
        // Both decks are paused and unloaded whichever one is current.
        apPlayer.setPlayerState(0, IMixPlayer.PlayerState.PAUSE);
        apPlayer.setPlayerState(1, IMixPlayer.PlayerState.PAUSE);
        MixSession.getInstance().mediaLoader().unLoadMedia(IMixPlayer.PLAYER_A, true);
        MixSession.getInstance().mediaLoader().unLoadMedia(IMixPlayer.PLAYER_B, true);
        state = State.STOPPED;
        notifyStateListeners();
    }

    @Override
    public void nextTrackImpl(boolean forceStop) {
        // The swap comes first, so otherDeck() below refers to the deck that was playing. For
        // example, if deck 0 was playing, deck 1 becomes current, deck 0 is unloaded, deck 1
        // starts and the next track loads into deck 0.
        currentPlayingDeck = otherDeck();
        if (state != State.WAITING_FOR_NEXT_TRACK) {
            apPlayer.unloadTrack(otherDeck());
            // start new one
            startTrack();
        }
        loadNextTrack(otherDeck());
    }

    @Override
    public void prevTrackImpl() {
        // Pausing before the swap silences the old deck, and the previous track is then loaded
        // onto the deck that becomes current.
        stop(true);
        currentPlayingDeck = otherDeck();
        loadPrevTrack(currentPlayingDeck);
    }

    @Override
    public boolean registerListener(DjMixAutoDj.ListenableParam paramToListen, String callbackName, Object listener) {
        Class<?> paramClass = null;
        // CURRENT_DECK is the only supported parameter, so any other one leaves paramClass null
        // and registration returns false.
        switch (paramToListen) {
            case CURRENT_DECK:
                paramClass = Integer.TYPE;
                break;
        }

        if(paramClass == null) {
            return false;
        } else {
            djMixLikeListening.addListenerAndNotify(listener, callbackName, paramClass, paramToListen.ordinal(), currentPlayingDeck);
            return true;
        }

    }

    @Override
    public boolean unRegisterListener(Object listener) {
        return djMixLikeListening.removeListener(listener);
    }

    @Override
    protected void trackIsLoaded(int deckIdx, int transitionId, boolean startAfterLoad) {
        // Loads reported for the idle deck are ignored. For the playing deck, the following track
        // is preloaded onto the idle deck, and playback starts only if requested and the player is
        // silent.
        if (deckIdx == currentPlayingDeck) {
            loadNextTrack(otherDeck());
            if (startAfterLoad && !apPlayer.isPlaying()) {
                startTrack();
            }
        }
    }

    @Override
    protected void trackIsNotLoaded(int deck) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completions are ignored unless MixSession reports this engine as part of the current
        // session.
        if (MixSession.isInCurrentSession(APMixAutoEngine.this)) {
            int deckPlayerCameFrom = apPlayer.getDeck(mp);
            // A MediaPlayer the player does not map to a deck, or one not in the started state,
            // does not advance playback.
            if(deckPlayerCameFrom < 0) return;
            if(apPlayer.mpState[deckPlayerCameFrom] != APMixPlayer.MP_STATE.MP_STARTED) return;
            if (state == State.WAITING_FOR_NEXT_TRACK) {
                // In WAITING_FOR_NEXT_TRACK the engine stops at the end of the track instead of
                // switching decks.
                stop(true);
            } else {
                // start the other deck and load the following track on the freed one
                currentPlayingDeck = otherDeck();

                apPlayer.unloadTrack(otherDeck());

                startTrack();

                loadNextTrack(otherDeck());
            }
        }
    }

    private void startTrack(){
        apPlayer.setPlayerState(currentPlayingDeck, IMixPlayer.PlayerState.PLAY);
        // Listeners are told the deck on every start, even when it has not changed.
        djMixLikeListening.callListeners(DjMixAutoDj.ListenableParam.CURRENT_DECK.ordinal(), currentPlayingDeck);
        // Only STOPPED moves to PLAYING here, and other states are left as they are.
        if (state == State.STOPPED) {
            state = State.PLAYING;
            notifyStateListeners();
        }
    }

    private int otherDeck(){
        // For example, 0 gives 1 and 1 gives 0, while any other value gives 0.
        return currentPlayingDeck == 0 ? 1 : 0;
    }

}
