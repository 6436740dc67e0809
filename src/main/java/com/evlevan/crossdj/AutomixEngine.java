/*
 * Runs automatic DJ mixing across two decks. It loads the next playlist track onto the idle deck,
 * watches the playing deck's position, and near that track's end starts the idle deck and moves
 * the crossfader toward it through an InterpolatorEngine. currentDeck is the deck being faded in
 * and previousDeck() the one being faded out; loadNextTrack flips them, so each finished fade
 * loads the following track onto the deck that just went quiet. Session callbacks arrive through
 * listeners registered under the names of the public methods positionListenerA, positionListenerB
 * and crossfaderListener. Engine callbacks are posted to the main looper before touching players
 * or mixer. startAutoMix must run first, since it binds the player fragments, resets per-deck
 * lengths and positions, and registers those listeners.
 */
package com.evlevan.crossdj;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evlevan.common.djmix.DjMixDroidDecoder;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.utils.MvLibPortUtils;
import com.evlevan.crossdj.widgets.CrossSlider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class AutomixEngine implements InterpolatorEngine.Listener {

    /**
     * Tolerance in milliseconds: positionListener starts the transition once the outgoing position
     * comes within this of the trigger point.
     */
    private static final double EPSILON = 100; //ms
    /**
     * Moves the crossfader from fadeInitialPos to fadeTargetPos over nextFadeDuration ms, and
     * reports each value, the end and any stop back to this object.
     */
    InterpolatorEngine autoFadeEngine = new InterpolatorEngine(this);

    private AutomixListener automixListener = null;
    private boolean automixStarted = false;
    private Set<AutomixStateListener> automixStateListeners = new HashSet<AutomixStateListener>();
    /**
     * Weak references let the activity's views and fragments be collected; each use checks for
     * null first.
     */
    private WeakReference<CrossSlider> crossfaderRef = new WeakReference<CrossSlider>(null);
    private SharedPreferences sharedPrefs;
    /**
     * Index, 0 or 1, of the deck being faded in; previousDeck() returns the other one.
     */
    private int currentDeck;
    /**
     * Last crossfader value seen, from 0 to 1; each fade starts from here.
     */
    private double fadeInitialPos = 0.5;
    /**
     * Crossfader value the fade heads to, equal to the target deck's index, or -1 when no fade has
     * been set up since startAutoMix.
     */
    private double fadeTargetPos = -1;
    /**
     * Fade length in ms for the next transition, capped by the preference and by track lengths.
     */
    private double nextFadeDuration;
    /**
     * Position in the outgoing track at which the next transition starts; Double.MAX_VALUE disarms
     * the trigger.
     */
    private double nextFadeCurrentTrackPosMs;

    /**
     * True only while interpolatorNewValue sets the crossfader, so crossfaderListener can tell
     * automatic moves from manual ones.
     */
    private boolean fromAutomix = false;
    private CrossDJApplication crossApplication;
    TrackIndexManager indexManager = new TrackIndexManager();

    /**
     * Set for a full automix so that the first successful load starts playback at once, instead of
     * waiting for a position trigger.
     */
    private boolean loadFirstTrack = false;

    private List<WeakReference<PlayerFragment>> playerFragments = new ArrayList<WeakReference<PlayerFragment>>(2);
    /**
     * Latest reported position and track length per deck, in ms; a length of -1 means the deck has
     * not been measured since the last start.
     */
    private double [] positionMs = new double[2];
    private double [] trackLength = new double[2];

    public interface AutomixStateListener {
        public void automixChanged(boolean started);
    }

    public void setShuffle(boolean shuffle) {
        indexManager.setShuffle(shuffle);
    }

    /**
     * A new listener is told the current state at once; the loop also re-notifies every listener
     * already registered.
     */
    public void registerAutomixStateListener(AutomixStateListener cl) {
        automixStateListeners.add(cl);
        for (AutomixStateListener e : automixStateListeners) {
            e.automixChanged(automixStarted);
        }
    }

    public void unRegisterAutomixStateListener(AutomixStateListener cl) {
        automixStateListeners.remove(cl);
    }

    public interface AutomixListener {
        public void automixTrackLoaded(int playerIndex, String uniqueId);

        public void automixTrackStarted(int playerIndex);
    }

    public AutomixEngine(CrossDJApplication app) {
        crossApplication = app;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (int i = 0; i < 2; ++i) {
            playerFragments.add(new WeakReference<PlayerFragment>(null));
        }
    }

    public void setAutomixListener(AutomixListener cl) {
        automixListener = cl;
    }

    public boolean isAutomixStarted() {
        return automixStarted;
    }

    /**
     * Index -1 only registers the listeners; any other index restarts automix from that track.
     * refDeckIndex -1 keeps the current deck. With fullAutomix the index manager is reset, and the
     * deck is flipped here and again in loadNextTrack, so the first track loads onto the reference
     * deck. Returns false when no fragment is bound for the deck or the first load fails.
     */
    public boolean startAutoMix(int index, int refDeckIndex, boolean fullAutomix, CrossDJActivity activity) {
        if (activity == null) {
            Log.e("AutomixController", "startAutoMix not called from CrossDJActivity !");
        }
        loadFirstTrack = fullAutomix;

        if (refDeckIndex != -1) {
            currentDeck = refDeckIndex;
        }

        autoFadeEngine.stop(true);

        boolean onlybuild = (index == -1);
        if (!onlybuild) { // else we build only
            fadeTargetPos = -1;
            indexManager.setIndex(index);
            trackLength[0] = trackLength[1] = -1;
            positionMs[0] = positionMs[1] = 0;
            // Disarm the position trigger until a loaded track sets a real point.
            nextFadeCurrentTrackPosMs=Double.MAX_VALUE;
            setActivityComponents(activity);
            PlayerFragment fragment = playerFragments.get(currentDeck).get();
            if (fragment == null) {
                return false;
            }

            trackLength[currentDeck] = fragment.getSongDuration();
            if (fullAutomix) {
                // reset() replaces the index set above, so next() picks the first track afresh.
                indexManager.reset();
                currentDeck = (currentDeck + 1) & 1;
                if (!loadNextTrack())
                    return false;
            }
        }

        // Listeners are registered only while automix is off, so repeated calls don't stack
        // callbacks.
        if (!automixStarted) {
            MixSession.getDjMixInstance().player().registerListener(IMixPlayer.PLAYER_A, IMixPlayer.ListenableParam.POSITION, "positionListenerA", this);
            MixSession.getDjMixInstance().player().registerListener(IMixPlayer.PLAYER_B, IMixPlayer.ListenableParam.POSITION, "positionListenerB", this);
            MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.CROSSFADER, "crossfaderListener", this);

            automixStarted = true;
            if (!automixStateListeners.isEmpty()) {
                for (AutomixStateListener e : automixStateListeners) {
                    e.automixChanged(automixStarted);
                }
            }
        }

        if (!onlybuild) {
            // The preference is in seconds. For example, the default 5 gives 5000 ms, but a 6000
            // ms track on the current deck caps it at 3000 ms.
            nextFadeDuration = Math.min((sharedPrefs.getInt("automix_fade_duration", 5) * 1000.0), trackLength[currentDeck] * 0.5);
            // Without a full automix the fade begins now: toward the current deck if it already
            // plays, otherwise after starting it.
            if (!fullAutomix) {
                if (activity.getPlayerFragment(currentDeck).isPlaying()) {
                    startFading();
                } else {
                    startTrackAndFade();
                }
            }
        }
        return true;
    }

    /**
     * Stops the fade and drops all three session listeners; the track index and the deck state are
     * kept.
     */
    public void stopAutoMix() {
        autoFadeEngine.stop(true);
        MixSession.getDjMixInstance().player().unRegisterListener(IMixPlayer.PLAYER_A, this);
        MixSession.getDjMixInstance().player().unRegisterListener(IMixPlayer.PLAYER_B, this);
        MixSession.getDjMixInstance().mixer().unRegisterListener(this);
        automixStarted = false;
        if (!automixStateListeners.isEmpty()) {
            for (AutomixStateListener e : automixStateListeners) {
                e.automixChanged(automixStarted);
            }
        }
    }

    /**
     * Does nothing once the index has run past the playlist size.
     */
    private void startTrackAndFade() {
        if (indexManager.currentIndex < AutomixController.getInstance().getTrackNumber()) {
            startNextTrack();
            startFading();
        }
    }

    /**
     * Flips currentDeck, then draws tracks from indexManager until one has a positive duration and
     * a non-empty file, trying at most as many times as the playlist has tracks. Returns false on
     * a negative index, a missing intent, or when every try failed. Otherwise it starts an
     * asynchronous load and returns true before that load ends.
     */
    private boolean loadNextTrack() {
        currentDeck = (currentDeck + 1) & 1;
        AutomixController controller = AutomixController.getInstance();

        int failCount = 0;
        Intent trackIntent;
        String uniqueId;
        do {
            indexManager.next();

            if (indexManager.currentIndex < 0) {
                return false;
            }

            trackIntent = controller.getTrackIntent(crossApplication, indexManager.currentIndex);
            // Reset first, so a missing or unparsable duration rejects this track.
            trackLength[currentDeck] = 0;
            if (trackIntent == null)
            {
                return false;
            }

            String length = trackIntent.getExtras().getString("duration");
            if (length != null && !length.equals("")) {
                try {
                    trackLength[currentDeck] = Double.parseDouble(length);
                } catch (Throwable ignored) {
                }
            }

            uniqueId = trackIntent.getExtras().getString("trackUniqueId");
            if ((trackLength[currentDeck] > 0) && (DjMixDroidDecoder.getTrackSizeInBytes(trackIntent.getStringExtra("trackPath")) > 0))
                break;
            ++failCount;
        }
        while(failCount < controller.getTrackNumber());

        if (failCount >= controller.getTrackNumber()) //every track were bugged
        {
            return false;
        }

        if (playerFragments.isEmpty())
        {
            Log.e("AutomixEngine", "playerFragments empty: it cannot be.");
            return false;
        }

        // Runs on the UI thread when loading ends; it does nothing if the load failed or automix
        // was stopped in the meantime.
        MixMediaLoader.LoadingDelegate loadingDelegate = new MixMediaLoader.LoadingDelegate() {
            @Override
            public void onPostExecuteOnUIThread(boolean successful) {
                super.onPostExecuteOnUIThread(successful);
                if (successful && automixStarted) {
                    if (loadFirstTrack) {
                        loadFirstTrack = false;
                        // First load of a full automix: start or fade to the loaded deck right
                        // away.
                        if (playerFragments.get(currentDeck).get() != null) {
                            if (playerFragments.get(currentDeck).get().isPlaying()) {
                                startFading();
                            } else {
                                startTrackAndFade();
                            }
                        }
                    } else {
                        double fadeDurationMax;
                        // A length of -1 means that deck was never measured, so the other length
                        // alone bounds the fade; otherwise the bound is half the shorter track.
                        if (trackLength[0] < 0) fadeDurationMax = trackLength[1];
                        else if (trackLength[1] < 0) fadeDurationMax = trackLength[0];
                        else fadeDurationMax = Math.min(trackLength[0], trackLength[1])*0.5;
                        nextFadeDuration = Math.min((sharedPrefs.getInt("automix_fade_duration", 5) * 1000.0), fadeDurationMax);
                        if (trackLength[previousDeck()] > 0) {
                            // Trigger point near the end of the outgoing track. For example, a
                            // 180000 ms length and a 5000 ms fade give 175000 ms.
                            nextFadeCurrentTrackPosMs = trackLength[previousDeck()] - nextFadeDuration;
                            if (positionMs[previousDeck()] >= nextFadeCurrentTrackPosMs) { //we already surpassed fading position....
                                // The outgoing track is already past the point, so the transition
                                // starts now and the trigger is disarmed.
                                startTrackAndFade();
                                nextFadeCurrentTrackPosMs = Double.MAX_VALUE;
                            }
                        } else {
                            nextFadeCurrentTrackPosMs = Double.MAX_VALUE;
                        }
                    }
                }
            }
        };


        //load through the player fragment while it is alive, otherwise directly through the media loader
        PlayerFragment playerFragment = playerFragments.get(currentDeck).get();
        if (playerFragment != null && !playerFragment.isBeingDestroyed()) {
            playerFragment.loadSelectedMediaFromAutomix(MvLibPortUtils.getMediaInfoFromIntent(trackIntent), loadingDelegate);
        } else {
            MixSession.getDjMixInstance().mediaLoader().loadMedia(
                    MvLibPortUtils.getMediaInfoFromIntent(trackIntent),
                    currentDeck,
                    loadingDelegate, true);
        }
        // The listener is told as soon as the load is requested, not when it completes.
        if (automixListener != null) automixListener.automixTrackLoaded(currentDeck, uniqueId);

        return true;
    }

    /**
     * Plays the current deck, then syncs it when the automix_auto-sync preference is set.
     */
    private void startNextTrack() {
        MixSession.getDjMixInstance().player().setPlayerState(currentDeck, IMixPlayer.PlayerState.PLAY);
        if (sharedPrefs.getBoolean("automix_auto-sync", false)) {
            MixSession.getDjMixInstance().player().syncPlayer(currentDeck);
        }
        if (automixListener != null) automixListener.automixTrackStarted(currentDeck);
    }

    /**
     * Shares its lock with crossfaderListener, which also writes fadeInitialPos and
     * nextFadeDuration. Skipped when the duration is negative or a fade toward this deck is
     * already running.
     */
    synchronized private void startFading() {
        if (nextFadeDuration < 0 || (autoFadeEngine.isFading && fadeTargetPos == currentDeck)) return;

        fadeTargetPos = currentDeck;
        // Scales the duration by the distance the crossfader still has to travel. For example,
        // from 0.5 to target 1, a 5000 ms fade becomes 2500 ms.
        nextFadeDuration *= Math.abs(fadeTargetPos - fadeInitialPos);
        // For example, a 4000 ms incoming track at position 0 caps the fade at 2000 ms.
        if (nextFadeDuration > (trackLength[currentDeck] - positionMs[currentDeck]) / 2) { //if the automix fade time is superior to that left in the next current track: adapt the fade
            nextFadeDuration = Math.max(0, (trackLength[currentDeck] - positionMs[currentDeck]) / 2); //we take half of actual difference (full dif will recouvre two songs)
        }
        // The crossfader widget is locked only when the engine actually started;
        // interpolatorStopped unlocks it.
        if (nextFadeDuration >= 0 && autoFadeEngine.start(fadeInitialPos, fadeTargetPos, nextFadeDuration)) {
            CrossSlider crossfader = crossfaderRef.get();
            if (crossfader != null) {
                crossfader.lockUserAction(true);
            }
        }
    }

    /**
     * Rebinds both decks' fragments and the crossfader from the activity.
     */
    public void setActivityComponents(CrossDJActivity activity) {
        for (int i = 0; i < 2; i++) {
            playerFragments.set(i, new WeakReference<PlayerFragment>(activity.getPlayerFragment(i)));
        }
        crossfaderRef = new WeakReference<CrossSlider>(activity.getCrossfader());
    }

    //<editor-fold desc="InterpolatorEngine.Listener Override">
    @Override
    public void interpolatorNewValue(InterpolatorEngine autoFadeEngine, final double value) {
        // The mixer update is posted to the main looper rather than run on the engine's calling
        // thread.
        Handler handler = new Handler(crossApplication.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                fromAutomix = true;
                MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.CROSS_FADER, value);
                fromAutomix = false;
            }
        });
    }

    @Override
    public void interpolatorFinished(final InterpolatorEngine autoFadeEngine) {
        Handler handler = new Handler(crossApplication.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                MixSession.getDjMixInstance().player().setPlayerState(previousDeck(), IMixPlayer.PlayerState.PAUSE);
                autoFadeEngine.stop(false);
                if (!loadNextTrack()) {
                    crossApplication.automaticStopAutomix();
                    return;
                }
                PlayerFragment frag = playerFragments.get(previousDeck()).get();
                if (frag != null && !frag.isBeingDestroyed() && !frag.isPlaying()) {
                    startTrackAndFade();
                }
            }
        });
    }

    @Override
    public void interpolatorStopped(InterpolatorEngine autoFadeEngine) {
        CrossSlider crossfader = crossfaderRef.get();
        if (crossfader != null) {
            crossfader.lockUserAction(false);
        }
    }
    //</editor-fold>

    private int previousDeck() {
        return currentDeck == 0 ? 1 : 0;
    }

    /**
     * Every position is stored, but only the outgoing deck's position can trigger a transition.
     */
    public void positionListenerA(double position) {
        positionMs[0] = position;
        if (previousDeck() == 0) {
            positionListener(position);
        }
    }

    public void positionListenerB(double position) {
        positionMs[1] = position;
        if (previousDeck() == 1) {
            positionListener(position);
        }
    }

    /**
     * For example, with a trigger at 175000 ms this fires once the position passes 174900 ms. A
     * fade still running is finished at once, the new transition is posted, and the trigger is
     * disarmed so later positions don't repeat it.
     */
    public void positionListener(double position) {
        if (position > nextFadeCurrentTrackPosMs - EPSILON) {
            if (autoFadeEngine.isFading) {
                interpolatorFinished(autoFadeEngine);
            }
            Handler handler = new Handler(crossApplication.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startTrackAndFade();
                }
            });
            nextFadeCurrentTrackPosMs = Double.MAX_VALUE;
        }
    }

    /**
     * Records each crossfader value as the start of the next fade. A manual move to the end
     * opposite the current target sets the fade length to 0 and calls startTrackAndFade.
     */
    synchronized public void crossfaderListener(double newTargetFade) {
        fadeInitialPos = newTargetFade;
        if (!fromAutomix && ((newTargetFade == 0 && fadeTargetPos == 1) || (newTargetFade == 1 && fadeTargetPos == 0))) {//userControlCrossfader
            nextFadeDuration = 0;
            startTrackAndFade();
        }
    }

    /**
     * Chooses the next playlist index, either in order or shuffled.
     */
    private class TrackIndexManager {
        public int currentIndex;
        /**
         * Requested shuffle mode; it takes effect at the next call to next().
         */
        private boolean newShuffleValue = false;
        private Random random = new Random();
        private ArrayList<Integer> remainingIndex = null;
        private boolean shuffle = false;

        TrackIndexManager() {
            reset();
        }

        public void setIndex(int newIndex) {
            currentIndex = newIndex;
        }

        public void setShuffle(boolean shuffle) {
            newShuffleValue = shuffle;
        }

        /**
         * Sequential mode steps by one and wraps to 0 past the last track. Shuffle draws without
         * repeats from a pool of the remaining indices, which is refilled without the current
         * index when empty. For example, 3 tracks with current index 1 refill the pool with 0 and
         * 2. Switching mode discards the pool.
         */
        public void next() {
            if (newShuffleValue != shuffle) { //reset
                shuffle = newShuffleValue;
                if (shuffle) {
                    remainingIndex = new ArrayList<Integer>(AutomixController.getInstance().getTrackNumber());
                } else {
                    remainingIndex = null;
                }
            }
            if (shuffle) {
                if (remainingIndex.size() == 0) {
                    for (Integer i = 0; i < AutomixController.getInstance().getTrackNumber(); i++) {
                        if (i != currentIndex) {
                            remainingIndex.add(i);
                        }
                    }
                }
                if (remainingIndex.size() > 0) {
                    int indexIntoRemainingIndexList = random.nextInt(remainingIndex.size());
                    currentIndex = remainingIndex.get(indexIntoRemainingIndexList);
                    remainingIndex.remove(indexIntoRemainingIndexList);
                }
            } else {
                currentIndex++;
            }
            if (currentIndex >= AutomixController.getInstance().getTrackNumber()) {
                currentIndex = 0;
            }
        }

        public void reset() {
            // In sequential mode, next() then yields 0.
            currentIndex = -1; //so that next() starts with index 0
        }
    }
}
