/*
 * Plain seek bar form of the audio listener. Decks 0 and 1 follow the mix player's position and
 * seek it directly, while higher indexes follow MediaQueue.currentMedia and seek through it. The
 * mode listener is held from attach to detach, and on each mode change the native listener is
 * removed beforehand and added again afterwards. Unlike the circular form it tracks no caching
 * progress and never locks a deck against seeking.
 */
package com.evlevan.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.SeekBar;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;

public class AudioListenerSeekBar extends SeekBar implements MixSession.ModeListener, CurrentMedia.Listener {


    /**
     * 0 and 1 select a player deck and above 1 selects the current media; a negative value
     * disables registration and seeking.
     */
    protected int mPlayerIdx = 0;

    public AudioListenerSeekBar(Context context) {
        this(context, null);
    }

    public AudioListenerSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioListenerSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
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
            // The string names onTrackPositionChanged, so it must change along with that method's
            // name.
            MixSession.getInstance().player().registerListener(mPlayerIdx,
                    IMixPlayer.ListenableParam.POSITION,
                    "onTrackPositionChanged", this);
        } else {
            MediaQueue.currentMedia.registerListener(this);
        }
    }

    protected void unRegisterNativeListeners() {
        if (mPlayerIdx <= 1) {
            MixSession.getInstance().player().unRegisterListener(mPlayerIdx, this);
        } else {
            MediaQueue.currentMedia.unRegisterListener(this);
        }
    }

    public void onTrackPositionChanged(double trackPositionMs) {
        // Captured in a final local so the runnable applies this exact value on the UI thread; the
        // cast requires an Activity context.
        final int trackPositionMsInt = (int) trackPositionMs;

        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProgress(trackPositionMsInt);
            }
        });
    }

    public void setTrackDurationMs(double trackDurationMs) {
        // The duration is truncated to whole milliseconds and becomes the bar's max, so progress
        // values are in milliseconds.
        final int trackDurationMsInt = (int) trackDurationMs;

        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMax(trackDurationMsInt);
            }
        });

    }

    protected OnSeekBarChangeListener mOnSeekBarChangeListener = new OnSeekBarChangeListener() {
        // Reset at each touch start so the first value of a new drag always goes out, while
        // repeats within a drag are dropped.
        int lastProgressSent = -1;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            lastProgressSent = -1;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            if (fromUser && progress != lastProgressSent) {
                lastProgressSent = progress;
                progressChangedFromUser(progress);
            }
        }
    };

    public void progressChangedFromUser(int progress) {
        if (mPlayerIdx >= 0) {
            if (mPlayerIdx <= 1) {
                // Seeks the deck through its SEEK_TO parameter, with the progress in milliseconds.
                MixSession.getInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.SEEK_TO, progress);
            } else {
                MediaQueue.currentMedia.setCurrentPosition(progress);
            }
        }
    }

    public void modeWillChange() {
        if (mPlayerIdx < 0) {
            //not registered;
            return;
        }
        unRegisterNativeListeners();
    }

    public void modeHasChanged() {
        // Only logs the inconsistent state; registration still goes ahead for the given index.
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL && mPlayerIdx > 1) {
            Log.e("AudioListenerSeekBar", "PlayerIdx == 2 in Manual Mode !! Should never be!");
        }
        if (mPlayerIdx < 0) {
            //not registered;
            return;
        }
        registerNativeListeners();
    }

    @Override
    public void onCurrentMediaChanged(MediaInfo media, int deckIndex) {
        // A null media leaves the previous max in place.
        if (media != null) {
            setTrackDurationMs(media.durationMs);
        }
    }

    @Override
    public void onCurrentMediaPlayStateChanged(boolean isPlaying) {
    }

    @Override
    public void onCurrentMediaPositionChanged(double position) {
        // Current-media positions reuse the player position path.
        onTrackPositionChanged(position);
    }

    @Override
    public void onCurrentMediaIsPreparing(MediaInfo media, int deckIndex) {

    }
}
