package com.evlevan.common.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixAutoDj;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import virtual.dj.mixer.circle.R;

/**
 * Class that handle the current media loaded in player.
 */
public final class CurrentMedia implements MixMediaLoader.Listener, MixSession.ModeListener{

    // Need to store the playstate from both decks
    private static boolean[] isPlaying = new boolean[2];

    // Store the current position of both decks
    private double[] positionMs;

    // Store current deck
    private int currentDeck = -1;

    private Context context;

    // The current loaded media
    private MediaInfo currentMedia = null;
    // The last loaded media while in Manual Mode
    private MediaInfo lastMediaLoadedInManualMode = null;
    // If the engine was playing in manual mode when user switch to AUtoDj/Sync mode.
    private boolean wasPlayingInManualMode;
    // The current listeners registered to receive callbacks.
    protected Set<Listener> listeners;

    /**
     * Track on the non-current deck. When switching into manual mode it is loaded again on
     * getNextDeck().
     */
    private MediaInfo nextMedia = null;

    /**
     * Set in modeWillChange and read in modeHasChanged. It is NOTSET until the first change.
     */
    private MixSession.Mode previousMode;
    
    /**
     * Construct a new instance storing a reference to the context.
     */
    CurrentMedia(Context _context) {
        previousMode = MixSession.Mode.NOTSET;
        context = _context;
        positionMs = new double[]{0.0, 0.0};
        listeners = Collections.synchronizedSet(new HashSet<Listener>());
        wasPlayingInManualMode = false;
        MixSession.registerModeListener(this);
    }

    /**
     * Static, so it reports whether either deck plays, regardless of instance.
     */
    public static boolean isPlaying() {
        return isPlaying[0] || isPlaying[1];
    }

    @Override
    public void modeWillChange() {
        previousMode = MixSession.getCurrentMode();
        if(previousMode == MixSession.Mode.MANUAL) { // was in manual mode
            // Restores the last manually loaded track as currentMedia, so modeHasChanged can carry
            // that track into the new mode.
            currentMedia = lastMediaLoadedInManualMode; // keep persistent the last loaded track
            if(currentDeck >= 0) {
                // remember whether the current deck was playing, then pause the next deck.
                wasPlayingInManualMode = MixSession.getInstance().player().getPlayerState(currentDeck) == IMixPlayer.PlayerState.PLAY;
                // Pauses the other deck so that only the current deck's track carries over into
                // the automatic mode.
                MixSession.getInstance().player().setPlayerState(getNextDeck(), IMixPlayer.PlayerState.PAUSE);
            }
        } else { // was in Sync or AutoDj Mode
            wasPlayingInManualMode = false;
            // Leaving an automatic mode stops its engine. The flag is cleared so a later switch
            // back does not start playback by itself.
            MixSession.getInstance().autoMixEngine().stop(false);
        }

        // Drops every callback on the outgoing session. modeHasChanged registers again on the new
        // instance.
        MixSession.getInstance().autoMixEngine().unRegisterListener(this);
        MixSession.getInstance().player().unRegisterListener(IMixPlayer.PLAYER_A, this);
        MixSession.getInstance().player().unRegisterListener(IMixPlayer.PLAYER_B, this);
        MixSession.getInstance().mediaLoader().unRegisterListener(this);

    }

    @Override
    public void modeHasChanged() {
        // NOTSET only holds before the first mode change, so the saved queue index is restored
        // once, at startup.
        if (previousMode == MixSession.Mode.NOTSET){
            restoreQueueIndex();
        }
        boolean syncTimeLine = true;

        final MixSession mixSession = MixSession.getInstance();

        // don't need to load anything if the mode is the same.
        if(mixSession != MixSession.getInstanceForMode(previousMode)) {

            // Looks the track up again through the queue by its tmpQueueIndex, so the new session
            // gets the queue's own entry.
            if (currentMedia != null) {
                // the current media is not the same as the new session one -> let's load it
                if (MixSession.otherSession() != null && MixSession.otherSession().autoMixEngine() != null) {
                    MixSession.otherSession().autoMixEngine().reset();
                }

                MediaQueue.getInstance().setCurrentIndex(getCurrentQueueIndex());
                currentMedia = MediaQueue.getInstance().getNext();
            }

            if (currentMedia != null) {
                if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
                    if (currentDeck < 0)
                        currentDeck = 0;
                    mixSession.mediaLoader().loadMedia(currentMedia, currentDeck, null, true);
                    if (nextMedia != null) {
                        mixSession.mediaLoader().loadMedia(nextMedia, getNextDeck(), null, true);
                    }
                }
            }
        } else {
            // Same session instance before and after: loadTrack below receives syncTimeLine false.
            syncTimeLine = false;
        }

        if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL){
            if (currentDeck < 0)
                currentDeck = 0;

            if(currentMedia != null) {
                mixSession.autoMixEngine().setCurrentDeck(currentDeck);
                // position the queue so that the next track is the current one.
                MediaQueue.getInstance().setCurrentIndex(getCurrentQueueIndex());
                mixSession.autoMixEngine().loadTrack(MediaQueue.getInstance().getNext(), currentDeck, false, syncTimeLine);
                if(wasPlayingInManualMode) {
                    // restore playing only if the engine was in play mode.
                    mixSession.autoMixEngine().start();
                }
            } else {
                // With no media, the position is reset and listeners are told on the main thread.
                // The runnable reads currentDeck and currentMedia when it runs, not when it is
                // posted.
                positionMs[currentDeck] = 0;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listeners) {
                            for (Listener listener : listeners) {
                                listener.onCurrentMediaPositionChanged(positionMs[currentDeck]);
                                listener.onCurrentMediaChanged(currentMedia, currentDeck);
                            }
                        }
                    }
                });
            }
        }

        boolean currentMediaHasChanged = false;

        // In manual mode currentMedia stays null and the track is only kept in
        // lastMediaLoadedInManualMode. getCurrentMedia therefore returns null, and
        // registerListener pushes no state.
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL){
            lastMediaLoadedInManualMode = currentMedia;
            currentMedia = null;
            nextMedia = null;
            currentMediaHasChanged = true;
        } else if(lastMediaLoadedInManualMode != null) {
            lastMediaLoadedInManualMode = null;
            currentMediaHasChanged = true;
        }
        if (currentMediaHasChanged){
            synchronized (listeners) {
                for (Listener listener : listeners) {
                    listener.onCurrentMediaChanged(currentMedia, currentDeck);
                }
            }
        }
        MixSession.getInstance().mediaLoader().registerListener(this, MixSession.getCurrentMode() != MixSession.Mode.MANUAL);

        // Manual mode gets no deck, play-state or position callbacks, so isPlaying and positionMs
        // are not updated there.
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL)
            return;

        // These strings match method names of this class. Keep them in step when renaming
        // currentDeckChanged or the play-state and position listeners.
        MixSession.getInstance().autoMixEngine().registerListener(DjMixAutoDj.ListenableParam.CURRENT_DECK, "currentDeckChanged", this);
        MixSession.getInstance().player().registerListener(IMixPlayer.PLAYER_A, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListenerA", this);
        MixSession.getInstance().player().registerListener(IMixPlayer.PLAYER_B, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListenerB", this);
        MixSession.getInstance().player().registerListener(IMixPlayer.PLAYER_A, IMixPlayer.ListenableParam.POSITION, "positionListenerA", this);
        MixSession.getInstance().player().registerListener(IMixPlayer.PLAYER_B, IMixPlayer.ListenableParam.POSITION, "positionListenerB", this);
    }

    /**
     * Register a listener to be callbacked on media loaded, play state and
     * position change.
     *
     * @param listener A listener to add and callback when needed
     */
    public void registerListener(Listener listener) {
        // A new listener gets the current media, play state and position at once, but only when
        // both a media and a deck are known.
        listeners.add(listener);
        MediaInfo currentMedia = getCurrentMedia();
        if(currentMedia != null && currentDeck >= 0) {
            listener.onCurrentMediaChanged(currentMedia, currentDeck);
            listener.onCurrentMediaPlayStateChanged(isPlaying[currentDeck]);
            listener.onCurrentMediaPositionChanged(positionMs[currentDeck]);
        }
    }


    /**
     * Unregister the listener added with registerListener.
     */
    public void unRegisterListener(Listener listener) {
        listeners.remove(listener);
    }


    /**
     * Return the current loaded media
     * @return MediaInfo the current loaded media
     */
    public MediaInfo getCurrentMedia() {
        return currentMedia;
    }


    /**
     *
     * @return Return the current queue index
     */
    public int getCurrentQueueIndex() {
        return (currentMedia == null) ? -1 : currentMedia.tmpQueueIndex;
    }

    /**
     * Replace the current queued index with a new one.
     * @param newCurrentMediaQueueIndex int position inside the queue
     */
    public void updateCurrentQueueIndex(int newCurrentMediaQueueIndex) {
       if(currentMedia != null) {
           currentMedia.tmpQueueIndex = newCurrentMediaQueueIndex;
       }
    }

    public void saveQueueIndex() {
        int queueIndex = getCurrentQueueIndex();

        // A negative index (nothing loaded) is not written, so any earlier saved value stays.
        if (queueIndex >= 0) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt("queue_index", queueIndex)
                    .commit();
        }
    }

    public void restoreQueueIndex() {
        int queueIndex = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("queue_index", -1);
        // With no saved index and a non-empty queue, playback starts at the first item. For
        // example, nothing saved and 3 queued gives index 0.
        if (queueIndex < 0 && MediaQueue.getInstance().getCount()>0)
            queueIndex = 0;

        if (queueIndex < 0)
            currentMedia = null;
        else {
            MediaQueue.getInstance().setCurrentIndex(queueIndex);
            currentMedia = MediaQueue.getInstance().getNext();
        }
    }
    /**
     * Set the current position to seek to
     * @param value double the position to seek to, in milliseconds
     */
    public void setCurrentPosition(double value) {
        if(currentDeck >= 0) {
            MixSession.getInstance().player().setPlayerParameter(currentDeck, IMixPlayer.Parameters.SEEK_TO, value);
        }
    }


    /**
     * Perform a relative seek in current media
     * @param deltaPosMs int the relative seek in milliseconds
     */
    public void doRelativeSeek(int deltaPosMs) {
        // Adds to the last reported position and does not clamp. For example, 30000 + 5000 asks to
        // seek to 35000 ms.
        setCurrentPosition(getCurrentPosition() + deltaPosMs);
    }


    /**
     *
     * @return Return the current position
     */
    public double getCurrentPosition() {
        // Returns 0 when no deck is set yet.
        return (currentDeck >= 0) ? positionMs[currentDeck] : 0.0f;
    }


    /**
     * Set a custom parameter to apply to the current media player
     * @param parameter Parameters the player parameter to set
     * @param value double the parameter new value.
     */
    public void setParameter(IMixPlayer.Parameters parameter, double value) {
        if(currentDeck >= 0) {
            MixSession.getInstance().player().setPlayerParameter(currentDeck, parameter, value);
        }
    }


    /**
     * Perform a scratch event in player
     * @param scratchType the scratch parameter
     * @param delta the position delta, in milliseconds
     */
    public void scratchEvent(IMixPlayer.Parameters scratchType, double delta, double timeStamp) {
        if(currentDeck >= 0) {
            MixSession.getInstance().player().scratchEvent(currentDeck, scratchType, delta, timeStamp);
        }
    }

    @Override
    public void onMediaLoading(int deckIdx, MediaInfo media) {
        // Only the current deck reports preparing. Reloading the same MediaInfo object, compared
        // by reference, is not announced.
        if(deckIdx == currentDeck) {
            // will load our currentMedia
            if(media != null && media != currentMedia) {
                synchronized (listeners) {
                    for (Listener listener : listeners) {
                        listener.onCurrentMediaIsPreparing(media, currentDeck);
                    }
                }
            }
        }
    }

    @Override
    public void onMediaLoaded(int deckIdx, MediaInfo media, boolean loadSuccess) {
        // In manual mode any deck load becomes the current deck through setLastLoadedInManualMode.
        if(MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            if(media != null) {
                setLastLoadedInManualMode(media, deckIdx);
            }
        } else if(deckIdx == currentDeck) {
            currentMedia = media;
            // The toast appears only for a non-null media that failed. Listeners are notified
            // either way.
            if (!loadSuccess && currentMedia != null) {
                Toast.makeText(context, context.getString(R.string.unable_to_load_track, media.title), Toast.LENGTH_SHORT).show();
            }
            synchronized (listeners) {
                for (Listener listener : listeners) {
                    listener.onCurrentMediaChanged(currentMedia, currentDeck);
                }
            }
        } else if (deckIdx == getNextDeck()) {
            nextMedia = media;
        }
    }

    @Override
    public void onAnalyisFinished(int deckIdx) {
        // not needed here
    }

    /**
     * Called when the engine's current deck changes. A negative index updates the fields without
     * notifying, because it cannot index isPlaying.
     */
    public void currentDeckChanged(int deckIndex) {
        if(currentDeck != deckIndex) {
            currentDeck = deckIndex;
            currentMedia = MixSession.getInstance().mediaLoader().getMedia(currentDeck);
            if(currentDeck >= 0) {
                synchronized (listeners) {
                    for (Listener listener : listeners) {
                        listener.onCurrentMediaPlayStateChanged(isPlaying[currentDeck]);
                        listener.onCurrentMediaChanged(currentMedia, currentDeck);
                    }
                }
            }
        }
    }

    public void playStateListenerA(int state) {
        // Any state above 0 counts as playing.
        isPlaying[0] = (state > 0);
        if(currentDeck == 0) {
            synchronized (listeners) {
                for (Listener listener : listeners) {
                    listener.onCurrentMediaPlayStateChanged(isPlaying[0]);
                }
            }
        }
    }

    public void playStateListenerB(int state) {
        isPlaying[1] = (state > 0);
        if(currentDeck == 1) {
            synchronized (listeners) {
                for (Listener listener : listeners) {
                    listener.onCurrentMediaPlayStateChanged(isPlaying[1]);
                }
            }
        }
    }

    public void positionListenerA(final double position) {
        // Listeners are told only when the value differs exactly from the stored one.
        if(position != positionMs[0]) {
            positionMs[0] = position;
            if(currentDeck == 0) {
                synchronized (listeners) {
                    for (Listener listener : listeners) {
                        listener.onCurrentMediaPositionChanged(position);
                    }
                }
            }
        }
    }

    public void positionListenerB(final double position) {
        if(position != positionMs[1]) {
            positionMs[1] = position;
            if(currentDeck == 1) {
                synchronized (listeners) {
                    for (Listener listener : listeners) {
                        listener.onCurrentMediaPositionChanged(position);
                    }
                }
            }
        }
    }

    public int getCurrentDeck() {
        return currentDeck;
    }

    public int getNextDeck() {
        // Every value except 0, including -1, maps to deck 0. For example, currentDeck -1 gives
        // next deck 0.
        return currentDeck==0? 1:0;
    }

    /**
     * Interface to implement and receive updates when current media is changing,
     * when playstate changes or position changes.
     */
    public interface Listener {
        /**
         * Called with the newly loaded media
         * @param loadedMedia  The media currently loaded in player
         */
        public void onCurrentMediaChanged(MediaInfo loadedMedia, int deckIdx);
        public void onCurrentMediaIsPreparing(MediaInfo nextMedia, int deckIdx);

        /**
         * Called when play state change
         * @param isPlaying boolean true if playing, false otherwise
         */
        public void onCurrentMediaPlayStateChanged(boolean isPlaying);

        /**
         * Called when loading media position is changing.
         * @param positionMs double The new position to use, in milliseconds
         */
        public void onCurrentMediaPositionChanged(double positionMs);
    }

    /**
     *  Clear the current media
     *  @note User of this class must be sure what to do before calling it
     */
    public void clearCurrentMedia() {
        // Listeners are not notified.
        currentMedia = null;
    }

    private void setLastLoadedInManualMode(MediaInfo media, int deckIdx) {
        lastMediaLoadedInManualMode = media;
        currentDeck = deckIdx;
    }

}
