/*
 * Drives a circular seek bar from the mix player or from the current media, and sends user drags
 * back to them as seeks. Decks 0 and 1 listen to the player's position and to the media loader,
 * while higher indexes follow MediaQueue.currentMedia and watch caching on both decks. Native
 * listeners are swapped around each mix mode change: modeWillChange removes them and
 * modeHasChanged adds them for the new mode, while the mode listener itself lives from attach to
 * detach. Caching progress updates the inherited caching fields and triggers a redraw.
 */
package com.evlevan.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;

public class AudioListenerCircularSeekBar extends CircularSeekBar implements
        MixMediaLoader.Listener, MixSession.ModeListener, CurrentMedia.Listener {


    /**
     * 0 and 1 address a player deck directly and values above 1 follow the current media; a
     * negative value stops mode changes from registering anything and stops user drags from
     * seeking.
     */
    protected int mPlayerIdx = 0;
    /**
     * Last position reported to this view, kept so a drag on a locked deck can snap the thumb
     * back.
     */
    private int trackPositionMsInt = 0;
    /**
     * Guards mCurrentDeck, which current-media callbacks write and the caching forwarders read,
     * possibly from different threads.
     */
    private Object mCurrentDeckLock = new Object();
    private int mCurrentDeck = 0;

    public AudioListenerCircularSeekBar(Context context) {
        this(context, null);
    }

    public AudioListenerCircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioListenerCircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MixSession.registerModeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MixSession.unRegisterModeListener(this);
    }

    //Important! If you override, please override unRegisterNativeListeners too
    protected void registerNativeListeners() {
        if (mPlayerIdx <= 1) {
            MixSession.getInstance().mediaLoader().registerListener(this);
            // Caching progress is only watched outside NORMAL mode. The strings name methods of
            // this class, so renaming one of those methods means changing its string too.
            if (MixSession.getCurrentMode() != MixSession.Mode.NORMAL)
                MixSession.getInstance().player().registerListener(mPlayerIdx,
                        IMixPlayer.ListenableParam.CACHING_PROGRESS,
                        "cacheProgressListener", this);
            MixSession.getInstance().player().registerListener(mPlayerIdx,
                    IMixPlayer.ListenableParam.POSITION,
                    "onTrackPositionChanged", this);
        } else {
            MediaQueue.currentMedia.registerListener(this);
            // Either deck can become current, so both report caching, and the ForA and ForB
            // forwarders keep only the current one.
            if (MixSession.getCurrentMode() != MixSession.Mode.NORMAL) {
                MixSession.getInstance().player().registerListener(IMixPlayer.PLAYER_A,
                        IMixPlayer.ListenableParam.CACHING_PROGRESS,
                        "cacheProgressListenerForA", this);
                MixSession.getInstance().player().registerListener(IMixPlayer.PLAYER_B,
                        IMixPlayer.ListenableParam.CACHING_PROGRESS,
                        "cacheProgressListenerForB", this);
            }
        }
    }

    protected void unRegisterNativeListeners() {
        if (mPlayerIdx <= 1) {
            MixSession.getInstance().mediaLoader().unRegisterListener(this);
            // The position listener is registered in every mode, so it is removed in every mode.
            MixSession.getInstance().player().unRegisterListener(mPlayerIdx, this);
        } else {
            MediaQueue.currentMedia.unRegisterListener(this);
            // Mirrors the check made at registration, so this has to run while the mode is still
            // the one the listeners were added under.
            if (MixSession.getCurrentMode() != MixSession.Mode.NORMAL) {
                MixSession.getInstance().player().unRegisterListener(IMixPlayer.PLAYER_A, this);
                MixSession.getInstance().player().unRegisterListener(IMixPlayer.PLAYER_B, this);
            }
        }
    }

    public void onTrackPositionChanged(double trackPositionMs) {
        // Stored in the field rather than a local so the snap-back in progressChangedFromUser can
        // reuse it; the cast requires the view to sit in an Activity.
        trackPositionMsInt = (int) trackPositionMs;

        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProgress(trackPositionMsInt);
            }
        });
    }

    /**
     * Fractions of a millisecond are dropped, so 183456.9 becomes a max of 183456, and setMax is
     * applied on the UI thread.
     */
    public void setTrackDurationMs(final double trackDurationMs) {
        final int trackDurationMsInt = (int) trackDurationMs;

        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMax(trackDurationMsInt);
            }
        });

    }

    protected CircularSeekBar.OnCircularSeekBarChangeListener mOnSeekBarChangeListener = new OnCircularSeekBarChangeListener() {
        // Filters repeated values within one drag; it is reset on each new touch so the first
        // value of a drag is always forwarded.
        int lastProgressSent = -1;

        @Override
        public void onStopTrackingTouch(CircularSeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(CircularSeekBar seekBar) {
            lastProgressSent = -1;
        }

        @Override
        public void onProgressChanged(CircularSeekBar seekBar, int progress,
                                      boolean fromUser) {
            if (fromUser && progress != lastProgressSent) {
                lastProgressSent = progress;
                progressChangedFromUser(progress);
            }
        }
    };

    public void progressChangedFromUser(int progress) {
        // Progress is in milliseconds, since setMax is given the track duration.
        if (mPlayerIdx >= 0) {
            if (mPlayerIdx > 1) {
                MediaQueue.currentMedia.setCurrentPosition(progress);
            } else {
                // Outside manual mode, a deck that is not the current one keeps its play position
                if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL
                        && mPlayerIdx != MediaQueue.currentMedia.getCurrentDeck()) {
                    setProgress(trackPositionMsInt);
                } else {
                    MixSession.getInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.SEEK_TO, progress);
                }
            }
        }
    }

    public void modeWillChange() {
        // The null check guards the MixSession.getInstance() calls inside
        // unRegisterNativeListeners.
        if (mPlayerIdx < 0 || MixSession.getInstance() == null) {
            //not registered;
            return;
        }
        unRegisterNativeListeners();
    }

    public void modeHasChanged() {
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL && mPlayerIdx > 1) {
            Log.e("AudioListenerSeekBar", "PlayerIdx == 2 in Manual Mode !! Should never be!");
        }
        if (mPlayerIdx < 0 || MixSession.getInstance() == null) {
            //not registered;
            return;
        }
        registerNativeListeners();

        // NORMAL mode registers no caching listeners, so the caching display is reset to mode 0
        // here. invalidate may only be called on the main thread; elsewhere postInvalidate queues
        // the redraw.
        if (MixSession.getCurrentMode() == MixSession.Mode.NORMAL) {
            mCachingMode = 0;
            if (Looper.myLooper() == Looper.getMainLooper())
                invalidate();
            else
                postInvalidate();
        }
    }

    @Override
    public void onCurrentMediaChanged(MediaInfo media, int deckIndex) {
        // The deck is recorded before the duration update so the next caching callback is filtered
        // for the new deck; a null media keeps the old max.
        synchronized (mCurrentDeckLock) {
            mCurrentDeck = deckIndex;
        }
        if (media != null) {
            setTrackDurationMs(media.durationMs);
        }
    }

    /**
     * Caching progress of deck A, forwarded only while deck A is the current deck.
     *
     * @param progress
     */
    protected void cacheProgressListenerForA(double progress) {
        synchronized (mCurrentDeckLock) {
            if (mCurrentDeck == 0) {
                cacheProgressListener(progress);
            }
        }
    }

    /**
     * Same as the deck A forwarder, but for deck index 1.
     */
    protected void cacheProgressListenerForB(double progress) {
        synchronized (mCurrentDeckLock) {
            if (mCurrentDeck == 1) {
                cacheProgressListener(progress);
            }
        }
    }

    protected void cacheProgressListener(double progress) {
        // Finished caching (1 or more) switches to mode 2 with progress cleared, so 0.4 gives mode
        // 1 with 0.4, while 1.0 gives mode 2 with 0.
        if (progress >= 1) {
            mCachingMode = 2;
            mCachingProgress = 0.;
        } else {
            mCachingMode = 1;
            mCachingProgress = progress;
        }
        // recalculateAll runs under the view's own monitor because this callback can arrive off
        // the main thread.
        synchronized (this) {
            recalculateAll();
        }
        if (Looper.myLooper() == Looper.getMainLooper())
            invalidate();
        else
            postInvalidate();
    }

    @Override
    public void onCurrentMediaPlayStateChanged(boolean isPlaying) {
    }

    @Override
    public void onCurrentMediaPositionChanged(double position) {
        // Current-media positions go through the same path as player positions, so they also
        // update trackPositionMsInt.
        onTrackPositionChanged(position);
    }

    @Override
    public void onCurrentMediaIsPreparing(MediaInfo media, int deckIndex) {

    }

    @Override
    public void onMediaLoaded(int deckIdx, MediaInfo media, boolean loadSuccess) {
        // Loader events for other decks are ignored. A failed load resets the bar to a 100 ms
        // placeholder range at 0, and a successful one takes the duration from the player rather
        // than from the media info.
        if (deckIdx == mPlayerIdx) {
            if (!loadSuccess) {
                setTrackDurationMs(100);
                setProgress(0);
            } else if (media != null) {
                setTrackDurationMs(MixSession.getInstance().player().getTrackDuration(deckIdx));
            }
        }
    }

    @Override
    public void onMediaLoading(int deckIdx, MediaInfo media) {

    }

    @Override
    public void onAnalyisFinished(int deckIdx) {

    }
}
