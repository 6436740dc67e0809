package com.evlevan.common.djmix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.evlevan.common.djmix.api.DjMixAutoDj;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.utils.BeatUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class to define an automatic mixing Engine
 *
 */
public abstract class MixAutoEngine implements MixSession.ModeListener, MediaQueue.QueueListener {

    /**
     * The different mixing states :
     * STOPPED -> the auto mixing is stopped
     * PLAYING -> a track is loaded in the player, or is being loaded
     * WAITING_FOR_NEXT_TRACK -> there is no more track to load in the queue
     */
    public enum State {
        STOPPED, PLAYING, WAITING_FOR_NEXT_TRACK
    }

    private MixMediaLoader.LoadingDelegate uiLoaderDelegate = null;
    private Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * The context from which this instance has been created
     */
    protected Context context;
    /**
     * The current state of the automixing
     * @see State
     */
    protected State state;
    /**
     * To not doStart the playback on the next track when load it or not after a resume
     */
    private boolean mDoStart = true;

    /**
     * To register to state changes
     */
    private Set<AutomixStateListener> automixStateListeners = new HashSet<AutomixStateListener>();

    boolean sessionHasChanged = true;
    private double startingPosition;

    /**
     * Create a automix engine system
     *
     * @param _context   The context
     */
    public MixAutoEngine(Context _context) {
        context = _context;
        state = State.STOPPED;
        MixSession.registerModeListener(this);
    }

    /**
     * The deck waiting for the next track to be loaded
     */
    protected int lastDeckIdx;

    /**
     * Get the list of transitions for the active manager
     * @return an array of string containing all transitions
     */
    public String[] getTransitionList() {
        return null;
    }

    /**
     * Enter/Exit from manual transition mode
     * @param manualTransitionMode true to switch in manual transition mode
     */
    public void setManualTransitionMode(boolean manualTransitionMode) {
    }

    /**
     * Activate/Deactivate an on-demand transition
     * @param transitionIndex The index of the manual transition you want to start.
     */
    public void selectManualTransition(int transitionIndex){

    }

    /**
     * Change the next transition while playing
     * @param transitionIndex The new next transition index
     */
    public void changeTransition(int transitionIndex) {
    }

    /** Return if is in manual transition mode
     * @return true if in manual transition mode
     */
    public boolean isManualTransitionMode() {
        return true;
    }

    /** Return current manual recipe
     * @return the manual recipe
     */
    public int getManualTransition(){return -1;}


    /**
     * Listener for the state of the auto mixing
     */
    public static interface AutomixStateListener {
        void automixStateChanged(boolean isStarted);
    }

    /**
     * Register a listener to be call when state change
     *
     * @param automixStateListener The listener to add to the list
     */
    public synchronized void registerAutomixStateListener(AutomixStateListener automixStateListener) {
        automixStateListeners.add(automixStateListener);
        // A new listener is told the current state immediately, not just on the next change.
        automixStateListener.automixStateChanged(state != State.STOPPED);
    }

    /**
     * Unregister a listener when state change
     *
     * @param automixStateListener The listener to remove from the list
     */
    public synchronized void unRegisterAutomixStateListener(AutomixStateListener automixStateListener) {
        automixStateListeners.remove(automixStateListener);
    }

    /**
     * Tell the auto-mixer to start a new mix with the next track
     */
    public void nextTrack(boolean doTransition) {
        // Requests are ignored while a load is in progress. In REPEAT_ONETRACK mode, the queue's
        // own advance replaces the engine's transition.
        if (!MixSession.getInstance().mediaLoader().isBusy() && !manageUserNextInRepeatOneTrackCase()) {
            nextTrackImpl(doTransition);
        }
    }

    /**
     * Tell the auto-mixer to start a new mix with the prev track
     */
    public void prevTrack() {
        if (!MixSession.getInstance().mediaLoader().isBusy()) {
            prevTrackImpl();
        }
    }

    /**
     * Manage the case where the user perform a next in repeat one track mode
     * @return true if the queue has been moved to its next position and started
     */
    private boolean manageUserNextInRepeatOneTrackCase() {
        MediaQueue queue = MediaQueue.getInstance();
        boolean ret = false;
        if (queue.getMode() == MediaQueue.QueueMode.REPEAT_ONETRACK) {
            ret = true;
            queue.changeQueueToNextPositionAndStart();
        }
        return ret;
    }

    /**
     * Start the automatic mixing system
     */
    public abstract void start();

    /**
     * Stop the playback
     */
    public abstract void stop(boolean orderFullStop);

    /**
     * Reset the automatic mixing system
     */
    public abstract void reset();

    public abstract void setCurrentDeck(int deckIdx);

    @Override
    public void modeWillChange() {
        if (MixSession.isInCurrentSession(this)) {
            // The engine leaving the session stops reacting to queue changes. The flag records
            // that the session did not switch to it.
            MediaQueue.getInstance().removeQueueListener(this);
            sessionHasChanged = false;
        } else {
            sessionHasChanged = true;
            // This engine is becoming the active one, so the current playback position is kept for
            // the first load after the switch.
            startingPosition = MediaQueue.currentMedia.getCurrentPosition();
        }
    }

    @Override
    public void modeHasChanged() {
        if (MixSession.isInCurrentSession(this)) {
            MediaQueue.getInstance(context).addQueueListener(this);
            // An engine that was already active keeps no stale resume position.
            if (!sessionHasChanged) {
                startingPosition = 0;
            }
        }
    }

    public void setLoadListener(MixMediaLoader.LoadingDelegate delegate) {
        uiLoaderDelegate = delegate;
    }

    public MixMediaLoader.LoadingDelegate getLoadListener() {
        return uiLoaderDelegate;
    }

    /**
     * @return true if the automix is started.
     */
    public boolean isAutomixStarted() {
        return state != State.STOPPED;
    }

    protected boolean loadNextTrack(int deckIdx) {
        // This passes the flag left by the last loadTrack call. A load requested with doStart
        // false keeps later next-track loads from starting until its callback resets the flag to
        // true.
        boolean ret = loadTrack(MediaQueue.getInstance().getNext(), deckIdx, mDoStart, true);
        if (!ret && state == State.PLAYING) { //there is no track to load next
            state = State.WAITING_FOR_NEXT_TRACK;
            lastDeckIdx = deckIdx;
        }
        return ret;
    }

    protected boolean loadPrevTrack(int deckIdx) {
        return loadTrack(MediaQueue.getInstance().getPrev(), deckIdx, true, true);
    }

    public boolean loadTrack(final MediaInfo media, final int deckIdx, final boolean doStart, boolean resetPositionIfAlreadyLoaded) {
        mDoStart = doStart;
        final int deck = deckIdx;
        final MediaInfo mediaInfo = media;
        final boolean startAfterLoad = doStart;

        // The engine's handling runs before the wrapped UI delegate's callback is reached through
        // super.
        MixSession.getInstance().mediaLoader().loadMedia(media, deckIdx, new MixMediaLoader.LoadingDelegate(uiLoaderDelegate) {
            @Override
            public void onCancelledOnUIThread(boolean loadComplete) {
                trackIsNotLoaded(deck);

                if (MixAutoEngine.this.startingPosition > 0) {
                    MixAutoEngine.this.startingPosition = 0;
                }
                // The flag is reset on every completion path, so a doStart of false affects only
                // the load in flight.
                mDoStart = true;
                super.onCancelledOnUIThread(loadComplete);
            }

            @Override
            public void onPostExecuteOnUIThread(boolean loadSuccess) {
                if (!loadSuccess || mediaInfo == null) {
                    trackIsNotLoaded(deck);
                } else {
                    // Mix points are applied only when both transition areas are valid. Otherwise
                    // the player keeps whatever it had.
                    if (mediaInfo.mixInTransitionArea.isValid() && mediaInfo.mixOutTransitionArea.isValid()) {

                        MixSession.getInstance().player().setPlayerMixInPos(deck, mediaInfo.mixInTransitionArea.mixPos, false);
                        MixSession.getInstance().player().setPlayerMixOutPos(deck, mediaInfo.mixOutTransitionArea.mixPos, false);
                        //transitionLength is expressed in beats and has to be converted into millis
                        if (mediaInfo.transitionLength > 0) {

                            boolean isTheCurrentTrack = deck==MediaQueue.currentMedia.getCurrentDeck();
                            MixSession.getInstance().player().setPlayerMixOutLength(deck, BeatUtils.convertMixLengthBeatsIntoMs(mediaInfo.Bpm, mediaInfo.transitionLength), isTheCurrentTrack);
                            // For the incoming track, the mix-in length follows the playing
                            // track's transition length in beats, converted at the incoming
                            // track's BPM.
                            if (!isTheCurrentTrack) {
                                //the mix in length of the next track follows the transition length of the current track
                                MixSession.getInstance().player().setPlayerMixInLength(deck, BeatUtils.convertMixLengthBeatsIntoMs(mediaInfo.Bpm, MixSession.getInstance().mediaLoader().getMedia(MediaQueue.currentMedia.getCurrentDeck()).transitionLength), true);
                            }
                        } else {
                            // Without a beat-based length, the stored area lengths are used as
                            // they are.
                            MixSession.getInstance().player().setPlayerMixInLength(deck, mediaInfo.mixInTransitionArea.mixLength, false);
                            MixSession.getInstance().player().setPlayerMixOutLength(deck, mediaInfo.mixOutTransitionArea.mixLength, true);
                        }
                    }
                    trackIsLoaded(deck, mediaInfo.transitionId, startAfterLoad);
                }

                // A position captured during a mode switch is applied once, after the first load
                // completes, then cleared.
                if (MixAutoEngine.this.startingPosition > 0) {
                    MediaQueue.currentMedia.setCurrentPosition(MixAutoEngine.this.startingPosition);
                    MixAutoEngine.this.startingPosition = 0;
                }

                mDoStart = true;
                super.onPostExecuteOnUIThread(loadSuccess);
            }
        }, resetPositionIfAlreadyLoaded);
        return media != null;
    }

    protected abstract void nextTrackImpl(boolean doTransition);

    public abstract void prevTrackImpl();

    protected abstract void trackIsNotLoaded(int deckIdx);

    protected abstract void trackIsLoaded(int deckIdx, int transitionID, boolean startAfterLoad);

    /**
     * This shares the lock with register and unregister, so the listener set does not change
     * during notification from another thread.
     */
    protected synchronized void notifyStateListeners() {
        for (AutomixStateListener listener : automixStateListeners) {
            listener.automixStateChanged(state != State.STOPPED);
        }
    }

    @Override
    public void mediaAdded(MediaQueue mediaQueue, int atPosition, int numTracksAdded) {
        // we don't process changes in Queue in manual mode
        if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
            // Adding tracks resumes a mix that ran out of tracks, on the deck that was left
            // waiting.
            if (state == State.WAITING_FOR_NEXT_TRACK && loadNextTrack(lastDeckIdx)) {
                state = State.PLAYING;
            }

            // With nothing current, the first queue entry goes on the current deck without
            // starting playback.
            if (MediaQueue.currentMedia.getCurrentMedia() == null) {
                loadTrack(MediaQueue.getInstance().getMediaInfo(0), MediaQueue.currentMedia.getCurrentDeck(), false, true);
            }

            if (mediaQueue.isPlayableInCurrentMode(atPosition)) {

                int currentDeckIndex = MediaQueue.currentMedia.getNextDeck();
                // -1 when the next deck holds no media, so no insertion position matches.
                int nextDeckTmpIdx = (MixSession.getInstance().mediaLoader().getMedia(currentDeckIndex) != null) ? MixSession.getInstance().mediaLoader().getMedia(currentDeckIndex).tmpQueueIndex : -1;
                // Reload the next deck when the new track was inserted at the next track's own
                // index, or when the next track had wrapped to index 0 and the insertion is at the
                // end of the queue. The new next track is loaded without starting.
                if (atPosition == nextDeckTmpIdx
                        || (nextDeckTmpIdx == 0 && atPosition == (mediaQueue.getCount() - 1))) {
                    mediaQueue.setCurrentIndex(atPosition);
                    loadTrack(mediaQueue.getNext(), currentDeckIndex, false, true);
                }
            }
        }//end else not in manual mode
    }

    @Override
    public void mediaRemoved(MediaQueue mediaQueue, List<Pair<Integer, Integer>> mediaRemovedRange) {
        if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
            int queueIdx = MediaQueue.currentMedia.getCurrentQueueIndex();
            int nextDeckIdx = MediaQueue.currentMedia.getNextDeck();

            MediaInfo nextMedia = MixSession.getInstance().mediaLoader().getMedia(nextDeckIdx);
            MediaInfo currentMedia = MediaQueue.currentMedia.getCurrentMedia();

            int nextTmpIdx = nextMedia != null ? nextMedia.tmpQueueIndex : -1;
            boolean fixedPos = queueIdx < 0;
            // A negative index means there is nothing to shift. Marking it fixed up front also
            // keeps the loop and tail from dereferencing a null nextMedia.
            boolean fixedNext = nextTmpIdx < 0;

            // number of tracks removed in the ranges already processed
            int countQueue = 0;
            for (int k = 0; k < mediaRemovedRange.size(); k++) {

                Pair<Integer, Integer> r = mediaRemovedRange.get(k);
                // If the current track is removed, the queue restarts at the slot where the first
                // surviving track after this range now sits. No further ranges are processed.
                if (queueIdx >= r.first && queueIdx <= r.second) {
                    mediaQueue.setCurrentIndex(r.first - countQueue);
                    reset();
                    start();
                    return;
                } else if (nextTmpIdx >= r.first && nextTmpIdx <= r.second) {
                    // If the preloaded next track is removed, the queue is pointed at the same
                    // slot and the following track is loaded on the next deck, set to start.
                    mediaQueue.setCurrentIndex(r.first - countQueue);
                    loadTrack(mediaQueue.getNext(), nextDeckIdx, true, true);
                    fixedNext = true;

                }

                // Once a range lies above the index, later ranges cannot move it, so the shift
                // stops at countQueue.
                if (queueIdx < r.first && !fixedPos) {
                    if (currentMedia != null) {
                        currentMedia.tmpQueueIndex =queueIdx - countQueue;
                    }
                    fixedPos = true;

                }

                if (nextTmpIdx < r.first && !fixedNext) {
                    nextMedia.tmpQueueIndex = nextTmpIdx - countQueue;
                    mediaQueue.setCurrentIndex(mediaQueue.getIndexAfter(nextMedia.tmpQueueIndex));
                    fixedNext = true;

                }

                // Both indexes are settled, so the remaining ranges are irrelevant.
                if (fixedPos && fixedNext) {
                    return;
                }

                countQueue += r.second - r.first + 1;
            }

            if (!fixedPos) {
                if (currentMedia != null) {
                    currentMedia.tmpQueueIndex = queueIdx - countQueue;
                }
            }
            // fixedNext can only be false here when nextTmpIdx was non-negative, so nextMedia is
            // non-null.
            if (!fixedNext) {
                nextMedia.tmpQueueIndex = nextTmpIdx - countQueue;
                mediaQueue.setCurrentIndex(mediaQueue.getIndexAfter(nextMedia.tmpQueueIndex));
            }
        }
    }

    @Override
    public void queueReset(MediaQueue mediaQueue) {
        if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
            reset();
        }
    }

    @Override
    public void positionHasChanged(MediaQueue mediaQueue) {
        if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
            // A forced start makes the track loaded after a position change start playing,
            // whatever the last load requested.
            reset();
            mDoStart = true;
            start();
        }
    }

    @Override
    public void mediaMoved(MediaQueue mediaQueue, int fromPosition, int toPosition) {
        if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
            int nextDeckIdx = MediaQueue.currentMedia.getNextDeck();
            MediaInfo nextMedia = MixSession.getInstance().mediaLoader().getMedia(nextDeckIdx);
            MediaInfo newNextMedia = mediaQueue.getNextPlayableMedia(MediaQueue.currentMedia.getCurrentQueueIndex());
            // Tracks are compared by Id. The next deck is reloaded, without starting, only when
            // the upcoming playable track actually changed.
            if (newNextMedia != null && nextMedia != null && newNextMedia.Id != nextMedia.Id) {
                loadTrack(newNextMedia, nextDeckIdx, false, true);
            }
        }
    }

    @Override
    public void queueModeHasChanged(MediaQueue mediaQueue, MediaQueue.QueueMode newMode) {

    }

    public abstract boolean registerListener(DjMixAutoDj.ListenableParam param, String callbackName, Object listener);

    public abstract boolean unRegisterListener(Object listener);
}
