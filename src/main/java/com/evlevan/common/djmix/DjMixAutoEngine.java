/*
 * Wraps the native auto-DJ object, forwarding transition, deck and transport calls to it. It also
 * registers named callbacks for its state, next and previous track requests and track unloads.
 * stateListener maps native states to PLAYING or STOPPED and notifies listeners on the UI thread.
 * It also advances an offline-export state machine started by offlineExportMix. When the export
 * ends, the queue mode saved earlier is restored and the completion handler is called once.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evlevan.common.djmix.api.DjMixAutoDj;
import com.evlevan.common.media.MediaQueue;

public class DjMixAutoEngine extends MixAutoEngine {

    public interface OfflineExportCompletionHandler {
        void onOfflineExportCompleted(boolean success, String filePath);
    }

    private DjMixAutoDj djMixAutoDj = new DjMixAutoDj();
    /**
     * A single runnable is reused for every state notification posted to the UI thread.
     */
    private Runnable notifyStateListenersRunnable = new Runnable() {
        @Override
        public void run() {
            notifyStateListeners();
        }
    };

    /**
     * REQUESTED is set by offlineExportMix, ON after the next positive native state, and OFF again
     * after a non-positive one.
     */
    private static enum OFFLINE_AUDIO_EXPORT_STATE {OFFLINE_AUDIO_EXPORT_OFF, OFFLINE_AUDIO_EXPORT_REQUESTED, OFFLINE_AUDIO_EXPORT_ON}

    private OFFLINE_AUDIO_EXPORT_STATE offLineAudioExportState = OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_OFF;
    private OfflineExportCompletionHandler offlineExportCompletionHandler = null;
    private MediaQueue.QueueMode queueModeBeforeExport;
    private String exportedFilePath;
    private Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    public DjMixAutoEngine(Context _context) {
        super(_context);
        // Listeners are registered for the object's lifetime; exit removes them all.
        registerNativeListeners();
    }

    //-------------------------------------------------------------------------------------------//
//                                Native library bindings
//-------------------------------------------------------------------------------------------//
    @Override
    public String[] getTransitionList() {
        return djMixAutoDj.getTransitionList();
    }

    @Override
    public void setManualTransitionMode(boolean manualTransitionMode) {
        djMixAutoDj.setManualTransitionMode(manualTransitionMode);
    }

    @Override
    public void selectManualTransition(int transitionIndex) {
        djMixAutoDj.selectManualTransition(transitionIndex);
    }

    @Override
    public boolean isManualTransitionMode() {
        return djMixAutoDj.isManualTransitionMode();
    }

    @Override
    public int getManualTransition() {
        return djMixAutoDj.getManualTransition();
    }

    public int getBestTransitionForLength(int lengthInBeats, double mainBpm, double nextBpm) {
        return djMixAutoDj.getBestTransitionForLength(lengthInBeats, mainBpm, nextBpm);
    }

    public void setTransitionMode(DjMixAutoDj.TransitionMode transitionMode) {
        djMixAutoDj.setTransitionMode(transitionMode);
    }

    @Override
    public void changeTransition(int transitionIndex) {
        djMixAutoDj.changeTransition(transitionIndex);
    }

    @Override
    public void setCurrentDeck(int currentDeck) {
        djMixAutoDj.setCurrentDeck(currentDeck);
    }

    // Starts the auto DJ, telling it whether a track is already loaded on the current deck
    @Override
    public void start() {
        // Tells the native side whether the current deck already has media loaded.
        djMixAutoDj.start(MixSession.getDjMixInstance().mediaLoader().getMedia(MediaQueue.currentMedia.getCurrentDeck()) != null);
    }

    @Override
    public void stop(boolean stopTracks) {
        djMixAutoDj.stop(stopTracks);
    }

    @Override
    public void reset() {
        djMixAutoDj.reset();
    }

    @Override
    public void nextTrackImpl(boolean doTransition) {
        djMixAutoDj.nextTrack(doTransition);
    }

    @Override
    public void prevTrackImpl() {
        djMixAutoDj.prevTrack();
    }

    @Override
    public boolean registerListener(DjMixAutoDj.ListenableParam paramToListen, String callbackName,
                                    Object object) {
        return djMixAutoDj.registerListener(paramToListen, callbackName, object);
    }

    @Override
    public boolean unRegisterListener(Object object) {
        return djMixAutoDj.unRegisterListener(object);
    }

    @Override
    protected void trackIsLoaded(int deckIdx, int transition,
                                 boolean doStart) {
        djMixAutoDj.trackIsLoaded(deckIdx, transition, doStart);
    }

    @Override
    protected void trackIsNotLoaded(int deckIdx) {
        djMixAutoDj.trackIsNotLoaded(deckIdx);
    }
    //-----------------------------------------------------------------------------------------

    public void exit() {
        unRegisterNativeListeners();
    }

    //-----------------------------------------------------------------------------------------
    private void registerNativeListeners() {
        // Callbacks are named by string and bound to private methods below, so those method names
        // must match these strings.
        djMixAutoDj.registerListener(DjMixAutoDj.ListenableParam.STATE, "stateListener", this);

        djMixAutoDj.registerListener(DjMixAutoDj.ListenableParam.REQUEST_NEXT_TRACK, "requestNextTrack", this);

        djMixAutoDj.registerListener(DjMixAutoDj.ListenableParam.REQUEST_PREV_TRACK, "requestPrevTrack", this);

        djMixAutoDj.registerListener(DjMixAutoDj.ListenableParam.UNLOAD_TRACK, "unLoadTrack", this);

    }

    private void unRegisterNativeListeners() {
        djMixAutoDj.unRegisterListener(this);
    }

    public void stateListener(int nativeState) {

        // Any positive native state counts as playing.
        state = (nativeState > 0) ? State.PLAYING : State.STOPPED;
        if (state == State.PLAYING) {
            MixSession.getInstance().engine().changeAudioOutState(false);
        }
        uiThreadHandler.post(notifyStateListenersRunnable);

        // A non-positive state while only REQUESTED leaves the export waiting, so only a start
        // followed by a stop completes it.
        if (nativeState > 0 && offLineAudioExportState == OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_REQUESTED) {
            offLineAudioExportState = OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_ON;
        } else if (nativeState <= 0 && offLineAudioExportState == OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_ON) {
            MixSession.getInstance().engine().stopOfflineRendering();
            offLineAudioExportState = OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_OFF;
            // Restores the queue mode saved before the export and rewinds the queue to its first
            // entry.
            MediaQueue.getInstance().setMode(queueModeBeforeExport);

            MediaQueue.getInstance().setCurrentIndex(0);

            if (offlineExportCompletionHandler != null) {
                offlineExportCompletionHandler.onOfflineExportCompleted(true, exportedFilePath);
                // Cleared so the handler is notified only once per export.
                offlineExportCompletionHandler = null;
            }
        }
    }

    private void requestNextTrack(final int deckIdx) {
        // Runs on the caller's thread, whereas a previous-track request is posted to the UI
        // thread.
        loadNextTrack(deckIdx);
    }

    private void requestPrevTrack(final int deckIdx) {

        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                loadPrevTrack(deckIdx);
            }
        });
    }

    private void unLoadTrack(int deckIdx) {

        MixSession.getInstance().mediaLoader().unLoadMedia(deckIdx, true);
    }

    /**
     * The state is set to REQUESTED before offline rendering starts, so the native start that
     * follows is recognised as part of the export. The queue is forced to NORMAL mode and index 0
     * so the export begins at the first entry. exportedFilePath is the path reported to the
     * handler.
     */
    public void offlineExportMix(Context context, OfflineExportCompletionHandler handler) {
        offlineExportCompletionHandler = handler;

        final String outputDir = DjMixSession.getAudioExportDir(context.getApplicationContext());
        offLineAudioExportState = OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_REQUESTED;
        queueModeBeforeExport = MediaQueue.getInstance().getMode();
        exportedFilePath = outputDir + "/" + "output.ogg";
        MediaQueue.getInstance().setMode(MediaQueue.QueueMode.NORMAL);

        MediaQueue.getInstance().setCurrentIndex(0);

        MixSession.getInstance().engine().startOfflineRendering(outputDir);
    }

}
