/*
 * Keeps the media state of two DJ decks and tells registered listeners when a deck's media is
 * loaded, unloaded or analysed; subclasses supply the actual loading through loadMedia. Each
 * DjMixDeck stores its media and an analysis state, and registers itself with the current
 * MixSession's player and analyser when media is set. When analysis ends, the deck saves the
 * analysed BPM and key through its collection controller, can push an autocue position and
 * transition areas to the player, and asks the media queue to compute mix transitions. The
 * loader's listener set, autocue flag and main-thread handler are shared by both decks, since
 * DjMixDeck is an inner class.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.evlevan.common.db.MvCollectionController;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.utils.BeatUtils;

import java.util.HashSet;
import java.util.Set;

public abstract class MixMediaLoader {

    /**
     * Exactly two decks, indexed 0 and 1; the deck-level methods below index this array directly,
     * so any other index throws ArrayIndexOutOfBoundsException, except that getMedia returns null
     * for negative indexes.
     */
    protected DjMixDeck[] djMixDeck = new DjMixDeck[2];
    /**
     * A HashSet, so registering the same listener twice has no effect, and callbacks reach
     * listeners in no set order.
     */
    protected Set<Listener> listeners = new HashSet<Listener>();
    protected boolean setAutoCue = true; // autocue default at true
    protected Context context;

    public MixMediaLoader(Context context) {
        this.context = context;

        // Each deck is built with its own index, which it then uses to address the player and to
        // create its collection controller.
        for (int i = 0; i < djMixDeck.length; i++) {
            djMixDeck[i] = new DjMixDeck(context, i);
        }
    }
    
    /**
     * Unregisters each deck from the given session's player and releases its collection
     * controller, after which the deck no longer saves BPM, key or transition data.
     */
    public void exit(MixSession mixSession) {
        for (DjMixDeck deck : djMixDeck) {
            deck.exit(mixSession);
        }
    }

    public final void registerListener(Listener listener) {
        registerListener(listener, true);
    }
    
    /**
     * When notifyNewListenerNow is true, the new listener is caught up with the current media of
     * both decks, even when a deck is empty and passes null, and the success flag is always true.
     */
    public final void registerListener(Listener listener, boolean notifyNewListenerNow) {
        listeners.add(listener);
        if (notifyNewListenerNow) {
            listener.onMediaLoaded(0, getMedia(0), true);
            listener.onMediaLoaded(1, getMedia(1), true);
        }
    }

    public final void unRegisterListener(Listener listener) {
        listeners.remove(listener);
    }
    /**
     * Bound to the main looper, so runnables posted from a deck's analysis callback run on the UI
     * thread whatever thread delivers that callback.
     */
    protected Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Chain of loading callbacks: each default hook forwards to chainedListener when one is set,
     * so a delegate built around another passes every event down the chain; a subclass that
     * overrides a hook must call super to keep forwarding.
     */
    public static class LoadingDelegate {
        LoadingDelegate chainedListener; 

        public LoadingDelegate(LoadingDelegate chainedListener) {
            this.chainedListener = chainedListener;
        }

        public LoadingDelegate(){}

        public void onPreExecuteOnCallingThread(){
            if(chainedListener != null){
                chainedListener.onPreExecuteOnCallingThread();
            }

        }

        public void onPreExecuteOnLoadingThread(){
            if(chainedListener != null){
                chainedListener.onPreExecuteOnLoadingThread();
            }
        }

        public void onPostExecuteOnLoadingThread(boolean isTrackLoaded){
            if(chainedListener != null){
                chainedListener.onPostExecuteOnLoadingThread(isTrackLoaded);
            }
        }
        public void onPostExecuteOnUIThread(boolean isTrackLoaded){
            if(chainedListener != null){
                chainedListener.onPostExecuteOnUIThread(isTrackLoaded);
            }
        }        
        public void onCancelledOnLoadingThread(boolean isTrackLoaded){
            if(chainedListener != null){
                chainedListener.onCancelledOnLoadingThread(isTrackLoaded);
            }
        }        
        public void onCancelledOnUIThread(boolean isTrackLoaded){
            if(chainedListener != null){
                chainedListener.onCancelledOnUIThread(isTrackLoaded);
            }
        }
    }

    public abstract void loadMedia(MediaInfo media, int deckIdx, LoadingDelegate l, boolean loadInSync);

    /**
     * The order matters: clearing the deck first sets its state to dsEmpty and drops its analyser
     * registrations, then the player unloads the track, and only then are listeners told the deck
     * now holds null.
     */
    public void unLoadMedia(int deckIdx, boolean loadInSync){
       djMixDeck[deckIdx].setMedia(null);
       MixSession.getInstance().player().unloadTrack(deckIdx);
        for (Listener listener : listeners) {
            listener.onMediaLoaded(deckIdx, null, true);
        }	
    }
    
    /**
     * Empty defaults; subclasses that support samplers or cancellable loads override these.
     */
    public void loadSample(String filepath, int samplerIdx, int padIdx, boolean loop, double bpm, LoadingDelegate delegate) {  
    }

    public void cancelTasksForSampler() {
    }

    public void cancelTasksForPlayer() {
    }

    public interface Listener {

        void onMediaLoading(int deckIdx, MediaInfo media);

        void onMediaLoaded(int deckIdx, MediaInfo media, boolean sucessfullyLoaded);

        void onAnalyisFinished(int deckIdx);
    }

    public final void setSetAutoCue(boolean setAutoCue) {
        this.setAutoCue = setAutoCue;
    }

    /**
     * A negative index gives null instead of throwing.
     */
    public final MediaInfo getMedia(int deckIdx){
    	return deckIdx < 0 ? null : djMixDeck[deckIdx].media;
    }
    
    public final boolean isEmpty(int deckIdx) {
        return djMixDeck[deckIdx].deckStateFlags == DjMixDeck.dsEmpty;
    }

    /**
     * True only when every deck is in dsEmpty; the loop stops at the first deck that holds media.
     */
    public final boolean isEmpty(){
        boolean isEmpty = true;

        for (int i =0 ; i < djMixDeck.length ; i++){
            if(!isEmpty(i)){
                isEmpty = false;
                break;
            }
        }

        return  isEmpty;
    }

    /**
     * Passing dsAnalysisInProgress makes the deck run both the save-and-apply branch and the
     * listener notification in DjMixDeck.analysisDone.
     */
    public final void analysisDone(int deckIdx){
        djMixDeck[deckIdx].analysisDone(DjMixDeck.dsAnalysisInProgress);
    }

    public final boolean isAnalysisDone(int deckIdx) {
        return djMixDeck[deckIdx].deckStateFlags == DjMixDeck.dsAnalysisDone;
    }

    public final boolean isAnalysisInProgress(int deckIdx) {
        return djMixDeck[deckIdx].deckStateFlags == DjMixDeck.dsAnalysisInProgress;
    }

    public final boolean isBusy(int deckIdx){
        return djMixDeck[deckIdx].numWaiting > 1;
    }


    /**
     * Sums the waiting counts of both decks: with 2 and 1 the total is 3, which is above 2, so the
     * loader is busy; with 1 and 1 it is not.
     */
    public final boolean isBusy(){
        return djMixDeck[0].numWaiting + djMixDeck[1].numWaiting
                > 2;
    }


    public final boolean isRunningAnalysis(){
        boolean isInAnalysis = false;

        for(int i = 0 ; i < djMixDeck.length ; i++){
            if(isAnalysisInProgress(i)){
                isInAnalysis = true;
                break;
            }
        }

        return isInAnalysis;
    }

    /**
     * Per-deck state: deckStateFlags moves from dsEmpty to dsAnalysisInProgress when media is set,
     * then to dsAnalysisDone when analysis ends or cannot be listened for, and back to dsEmpty
     * when the media is cleared.
     */
    public final class DjMixDeck {

        public static final int dsEmpty = 0;
        public static final int dsAnalysisInProgress = 1;
        public static final int dsAnalysisDone = 2;
        private MediaInfo media;
        private String deckLoadedIds = "";
        public int deckStateFlags;
        protected int numWaiting = 0;

        /**
         * Guards only deckLoadedIds; media and the state flags are guarded by the deck's own
         * monitor in setMedia and getMedia.
         */
        private final Object trackIdLock = new Object();
        private int deckIdx;
        private MvCollectionController collectionController;

        DjMixDeck(Context context, int deckIdx) {
            this.deckIdx = deckIdx;
            collectionController = MvCollectionController.create(deckIdx, context);
        }

        public void exit(MixSession mixSession) {
            mixSession.player().unRegisterListener(deckIdx, this);

            if (collectionController != null) {
                collectionController.destroy();
                collectionController = null;
            }
        }

        /**
         * Both analyser registrations are dropped before registering again, so a deck that changes
         * media never holds a stale or duplicate analysis callback. The callbacks are registered
         * by method name, so renaming endBeatGridEditListener or analysisDone breaks them. When
         * the analyser refuses the END registration, the state jumps straight to dsAnalysisDone.
         */
        public synchronized void setMedia(MediaInfo media) {
            this.media = media;
            if (collectionController != null)
                collectionController.setCurrentMediaInfo(media);
            MixSession.getInstance().analyser().unRegisterListener(this);
            MixSession.getInstance().analyser().unRegisterListener(deckIdx, this);

            if (media != null) { // we may want to load some media
                deckStateFlags = dsAnalysisInProgress;
                MixSession.getInstance().player().registerListener(deckIdx, IMixPlayer.ListenableParam.BEATGRID_END, "endBeatGridEditListener", this);
                if (!MixSession.getInstance().analyser().registerListener(IMixAnalyser.ListenableParam.END, "analysisDone", this)) {
                    deckStateFlags = dsAnalysisDone;
                }

            } else {
                deckStateFlags = dsEmpty;
            }
        }

        public synchronized MediaInfo getMedia() {
            return media;
        }

        /**
         * Returns the last id stored by automaticSetIdLoaded and resets it to the empty string, so
         * each id is handed out once and a second call returns the empty string.
         */
        public String consumeIdLoaded() {
            synchronized (trackIdLock) {
                String s = deckLoadedIds;
                deckLoadedIds = "";
                return s;
            }
        }

        public void automaticSetIdLoaded(String id, int deckIdx) {
            synchronized (trackIdLock) {
                deckLoadedIds = id;
            }
        }


        /**
         * Runs when the player ends a beatgrid edit on this deck and stores the analyser's current
         * BPM for the loaded media.
         */
        public void endBeatGridEditListener(int deckIdx) {
            collectionController.saveBpm(MixSession.getInstance().analyser().getAnalysedBpm());
        }

        /**
         * A target of dsAnalysisInProgress or above saves and applies the analysis results; a
         * target of dsAnalysisInProgress or below notifies listeners, so a target of exactly
         * dsAnalysisInProgress does both.
         */
        public void analysisDone(int deckStateTarget){
            if (deckStateTarget >= dsAnalysisInProgress) {
                // With no active session the method returns here, which also skips the listener
                // notification at the end.
                if(MixSession.getInstance() == null){
                    return;
                }
                // unregister deck and StopBeat analysis
                MixSession.getInstance().analyser().unRegisterListener(this);
                MixSession.getInstance().analyser().unRegisterListener(deckIdx, this);

                float bpm = MixSession.getInstance().analyser().getAnalysedBpm();
                double autoCuePos = MixSession.getInstance().analyser().getAnalysedDownBeat();
                // The key is read from the DjMix session even when the current mode uses the other
                // session.
                String key = MixSession.getDjMixInstance().analyser().getAnalysedKey();

                if (collectionController != null) {
                    // A BPM of 0 and an empty or null key are treated as no result and are not
                    // saved.
                    if (bpm != 0) {
                        collectionController.saveBpm(bpm);
                    }
                    if (!TextUtils.isEmpty(key)) {
                        collectionController.saveKey(key);
                    }
                    // Cue loops are loaded only while the state is still in progress; it becomes
                    // dsAnalysisDone just below, so a repeated call for the same media does not
                    // load them again.
                    if (deckStateFlags == dsAnalysisInProgress) {
                            collectionController.loadCueLoopsToDjMixEngine();
                    }
                }

                if (setAutoCue) {
                    MixSession.getInstance().player().setPlayerParameter(deckIdx, IMixPlayer.Parameters.AUTOCUE_POS_MS, autoCuePos);
                }

                deckStateFlags = dsAnalysisDone;

                if (collectionController != null && collectionController.wantTransitionAreas()) {

                    collectionController.saveTransitionAreas(MixSession.getInstance().analyser().getAnalysedTransitionAreas());

                    final MediaInfo mediaInfo = media;
                    // Asks the queue to compute a transition from the media's mix-in and mix-out
                    // lengths and BPM; the callback captures mediaInfo so it can tell whether the
                    // deck still holds the same media when the result arrives.
                    MediaQueue.getInstance().applyMixLengthAndTransitionNearMediaId(
                            mediaInfo.Id,
                            mediaInfo.mixInTransitionArea.mixLength,
                            mediaInfo.mixOutTransitionArea.mixLength,
                            mediaInfo.Bpm,
                            new PlaylistManager.TransitionMixCallback() {
                                @Override
                                public void onTransitionComputed(final int mediainfoId, int transitionId, int length) {
                                // The result is applied only if the deck still holds this media
                                // and the id is either the current queue index on the current deck
                                // or the following index on the next deck; for example, with queue
                                // index 4 on deck 0, an id of 5 is accepted for deck 1 only.
                                if (mediaInfo.equals(media)
                                        && ((mediainfoId == MediaQueue.currentMedia.getCurrentQueueIndex() && deckIdx == MediaQueue.currentMedia.getCurrentDeck())
                                        || (mediainfoId == (MediaQueue.currentMedia.getCurrentQueueIndex() + 1) && deckIdx == MediaQueue.currentMedia.getNextDeck()))) {
                                                    mediaInfo.transitionLength = length;
                                mediaInfo.transitionId = transitionId;
                                Log.i("Transition", "Callback called for : " + deckIdx);
                                // The transition length is in beats and is converted to
                                // milliseconds with this media's BPM before being set as the
                                // deck's mix-out length.
                                MixSession.getInstance().player().setPlayerMixOutLength(deckIdx, BeatUtils.convertMixLengthBeatsIntoMs(mediaInfo.Bpm, mediaInfo.transitionLength), false);
                                                    // When this is the playing deck, the same beat
                                                    // length is set as the next deck's mix-in, converted
                                                    // with the next media's own BPM, and the automix
                                                    // engine switches to the new transition.
                                                    if (deckIdx == MediaQueue.currentMedia.getCurrentDeck()) {
                                                        final MediaInfo nextMedia = MixSession.getInstance().mediaLoader().getMedia(MediaQueue.currentMedia.getNextDeck());
                                                        if (nextMedia != null) {
                                                            MixSession.getInstance().player().setPlayerMixInLength(MediaQueue.currentMedia.getNextDeck(), BeatUtils.convertMixLengthBeatsIntoMs(nextMedia.Bpm, length), false);
                                                        }
                                                        MixSession.getInstance().autoMixEngine().changeTransition(transitionId);
                                                    }
                                }
                            }
                            });
                    uiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reads media again when the runnable runs, since the deck may have
                            // been unloaded in between; only the last setter passes true, the
                            // other three pass false.
                            final MediaInfo current = media;
                            if (current == null) {
                                return;
                            }
                            MixSession.getInstance().player().setPlayerMixInPos(deckIdx, current.mixInTransitionArea.mixPos, false);
                            MixSession.getInstance().player().setPlayerMixInLength(deckIdx, current.mixInTransitionArea.mixLength, false);
                            MixSession.getInstance().player().setPlayerMixOutPos(deckIdx, current.mixOutTransitionArea.mixPos, false);
                            MixSession.getInstance().player().setPlayerMixOutLength(deckIdx, current.mixOutTransitionArea.mixLength, true);
                        }
                    });

                }
            }

            // inform UI items
            if (deckStateTarget <= dsAnalysisInProgress) {
                for (Listener listener : listeners) {
                    listener.onAnalyisFinished(deckIdx);
                }
            }
        }
    }
}
