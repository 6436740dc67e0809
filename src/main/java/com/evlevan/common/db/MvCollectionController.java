/*
 * Records the cue point, loops and locators that the mix engine reports for one player by passing
 * them to the subclass save methods. A static factory, set with setFactory, builds each controller
 * in create, which also subscribes it to mode changes when shouldRegisterToNativeEvents asks for
 * it. Around each mode switch the controller detaches its player listeners before the switch and
 * attaches them again after it. Loop saving is held back while the last loop mode reported was 1.
 */
package com.evlevan.common.db;

import android.content.ContentResolver;
import android.content.Context;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;

/**
 * This is the abstract object to be use when interacting with an external database
 * to store cues, loops and locators of the current media
 * <p/>
 * A factory mechanism is used to get a concrete implementation
 */
public abstract class MvCollectionController implements MixSession.ModeListener {

    /**
     * Locator ids are offsets from Locator1, whose ordinal is 3, so locator index 0 maps to id 3
     * and index 7 to id 10 (Locator8).
     */
    public enum idCues {
        MainCue, MainLoopId, MainLoopStart, Locator1, Locator2, Locator3, Locator4, Locator5, Locator6, Locator7, Locator8
    }

    protected ContentResolver mContentResolver;
    protected MediaInfo mCurrentMediaInfo;

    /**
     * DONT FORGET TO CALL THIS IF YOU OVERRIDE THE CONSTRUCTOR
     */
    protected MvCollectionController(int playerIdx, ContentResolver contentResolver){
        mPlayerIdx = playerIdx;
        mContentResolver = contentResolver;
    }

    private static MvCollectionControllerFactory sFactory;
    public static void setFactory(MvCollectionControllerFactory factory){
        sFactory = factory;
    }

    /**
     * Returns null until setFactory has been called. The factory gets the resolver from the
     * application context, not the caller's context.
     */
    public static MvCollectionController create(int playerIdx, Context context){
        if(sFactory == null)
            return null;
        else{
            MvCollectionController ctrl = sFactory.create(playerIdx,context.getApplicationContext().getContentResolver());
            if(ctrl.shouldRegisterToNativeEvents())
                MixSession.registerModeListener(ctrl);
            return ctrl;
        }
    }


    /**
     * Only the player listeners are removed here. The mode-change subscription made in create
     * stays until destroy.
     */
    public void unRegisterNativeListeners() {
        MixSession.getInstance().player().unRegisterListener(mPlayerIdx,this);
    }

    /**
     * This mirrors create, so shouldRegisterToNativeEvents must give the same answer at both times
     * for the subscription to be removed.
     */
    public void destroy() {
        if (shouldRegisterToNativeEvents()) {
            MixSession.unRegisterModeListener(this);
        }
    }

    /**
     * Within this class only modeHasChanged calls this. The player listeners are therefore
     * attached at the first mode change after create, not at creation.
     */
    public void registerNativeListeners() {
        MixSession.getInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.CUEPOS,"cuePosListener", this);
        MixSession.getInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOOPINFO,"loopListener", this);
        MixSession.getInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOOPMODE,"loopModeListener", this);
        MixSession.getInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOCATORSTATE,"locatorStateListener", this);

    }

    protected int mPlayerIdx;

    public abstract void saveTransitionAreas(double[] saveTransitionArea);

    public abstract void saveKey(String currentKey);

    public abstract void saveBpm(float newBpm);

    public abstract void saveMainCue(float newMainCue);

    public abstract void saveLoop(int loopId, float startLoop);

    public abstract void saveLocators(int locatorId, float newPosition);

    public abstract boolean wantTransitionAreas();

    public abstract void loadCueLoopsToDjMixEngine();

    public synchronized void setCurrentMediaInfo(MediaInfo mediaInfo) {
        mCurrentMediaInfo = mediaInfo;
    }

    public synchronized final MediaInfo getCurrentMediaInfo() {
        return mCurrentMediaInfo;
    }


    protected boolean dontStoreLoop = false;

    @Override
    public void modeWillChange() {
        unRegisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        registerNativeListeners();
    }


    /**
     * cuePosMs[0] holds the cue position and cuePosMs[1] a change flag. For example, {1500, 1}
     * saves a main cue of 1500, while {1500, 0} or a one-element array saves nothing.
     */
    public void cuePosListener(float[] cuePosMs, int tabSize) {
        if (tabSize >= 2) {
            boolean cueChanged = cuePosMs[1] > 0;

            if (cueChanged) {
                saveMainCue(cuePosMs[0]);
            }
        }
    }

    /**
     * The array holds the locator index, its position and a used-or-changed flag. For example, {2,
     * 4000, 1} saves position 4000 under id 3 + 2 = 5, which is Locator3.
     */
    public void locatorStateListener(float[] locatorParams, int tabSize) {
        if (tabSize >= 3) {
            boolean usedOrChanged = locatorParams[2] > 0;
            if (usedOrChanged) {
                saveLocators(idCues.Locator1.ordinal() + (int) locatorParams[0], locatorParams[1]);
            }
        }
    }

    /**
     * This uses [0] as the loop start, [2] as the loop id, [3] as the active flag and [4] as the
     * change flag. {1200, x, 2, 1, 1} saves loop 2 starting at 1200. With [3] = 0 it saves id -1
     * at 1200.
     */
    public void loopListener(float[] loopParams, int tabSize) {
        if (tabSize >= 5) {
            boolean usedOrChanged = loopParams[4] > 0;
            if (usedOrChanged && !dontStoreLoop) {
                boolean loopActive = loopParams[3] > 0;
                int loopIndex = -1;
                if (loopActive) {
                    loopIndex = (int) loopParams[2];
                }
                saveLoop(loopIndex, loopParams[0]);
            }
        }
    }


    /**
     * Only mode 1 blocks loop saving. Any other value turns it back on.
     */
    public void loopModeListener(int loopMode) {
        dontStoreLoop = loopMode == 1;
    }


    protected abstract boolean shouldRegisterToNativeEvents();

    public interface MvCollectionControllerFactory {
        MvCollectionController create(int playerIdx, ContentResolver contentResolver);
    }
}
