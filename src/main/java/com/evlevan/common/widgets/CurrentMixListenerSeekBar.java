/*
 * Shows playback through the current mix as one seek bar whose max is the mix's total duration and
 * whose progress follows its elapsed time. While the user drags, the progress is mapped to the
 * track whose start offset it has passed, and a MixSeekPositionListener hears about each change of
 * track. On release the media queue is started at the last chosen track. It registers with
 * AbstractCurrentMix only through mode changes, and holds the mode listener from attach to detach.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.support.annotation.MainThread;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.AbstractCurrentMix;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.media.MixInfo;

import java.util.ArrayList;

public class CurrentMixListenerSeekBar extends SeekBar implements MixSession.ModeListener, AbstractCurrentMix.MixListener {


    private MixInfo mCurrentMixInfo;
    protected MixSeekPositionListener mMixPositionListener;
    /**
     * Track picked during the current drag, or -1 when none; it is cleared on release and when the
     * mix changes, so a release before any track was picked starts nothing.
     */
    private int mLastTrackIndex = -1;
    /**
     * True while a finger is on the bar, so elapsedTimeChanged does not move the thumb under it.
     */
    private boolean mUserTouch = false;

    public CurrentMixListenerSeekBar(Context context) {
        this(context, null);
    }

    public CurrentMixListenerSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CurrentMixListenerSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnSeekBarChangeListener(mOnSeekBarChangeListener);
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


    public void progressChangedFromUser(int progress) {
        if (mCurrentMixInfo != null) {
        }
    }


    public void modeWillChange() {
        AbstractCurrentMix.getInstance(getContext()).unRegisterCurrentMixListener(this);
    }

    public void modeHasChanged() {
        AbstractCurrentMix.getInstance(getContext()).registerCurrentMixListener(this, true);
    }

    @Override
    @MainThread
    public void onCurrentMixChanged(MixInfo mixInfo) {
        mCurrentMixInfo = mixInfo;
        // A new mix invalidates any track picked from the old one.
        mLastTrackIndex = -1;
        if (mixInfo != null) {
            setMax((int) mixInfo.totalDurationMs);
        }
    }

    protected InternalSeekBarChangeListener mOnSeekBarChangeListener = new InternalSeekBarChangeListener();

    public void setMixPositionListener(MixSeekPositionListener mixPositionListener) {
        mMixPositionListener = mixPositionListener;
    }

    @Override
    @MainThread
    public void elapsedTimeChanged(long currentTime) {
        // Elapsed time is narrowed to int to match the bar's progress, and the bar is only updated
        // when the value differs.
        final int durationInteger = (int) currentTime;
        if (durationInteger != getProgress() && !mUserTouch) {
            setProgress(durationInteger);
        }
    }

    private class InternalSeekBarChangeListener implements OnSeekBarChangeListener {
        int lastProgressSent = -1;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mUserTouch = false;

            if (mMixPositionListener != null) {
                mMixPositionListener.onStopTouchControl(seekBar);
            }

            // Playback only moves on release, to the track picked during the drag.
            if (mLastTrackIndex >= 0) {
                MediaQueue.getInstance().changeQueuePositonAndStart(mLastTrackIndex);
            }
            mLastTrackIndex = -1;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            lastProgressSent = -1;
            mUserTouch = true;

            if (mMixPositionListener != null) {
                mMixPositionListener.onStartTouchControl(seekBar);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            if (mCurrentMixInfo != null) {
                if (fromUser && progress != lastProgressSent) {
                    if (mMixPositionListener != null) {
                        ArrayList<MixInfo.PositionInfo> positionInfos = mCurrentMixInfo.positionInfos;
                        int numTracks = mCurrentMixInfo.positionInfos.size();
                        // Estimate the track from the progress ratio, then adjust to the track whose offset contains it
                        int indexTrack = (int) ((numTracks - 1) * ((float) progress / getMax()));

                        // Example with offsets 0, 120000, 240000, 360000, 480000 and max 600000:
                        // progress 300000 estimates (5 - 1) * 0.5 = 2. Offset 240000 is not past
                        // it, but the next offset, 360000, is, so the index stays at 2.
                        if (positionInfos.get(indexTrack).positionOffsetMs <= progress) {
                            while (indexTrack + 1 < numTracks && positionInfos.get(indexTrack + 1).positionOffsetMs <= progress) {
                                indexTrack++;
                            }
                        } else {
                            // Example with offsets 0, 200000, 450000, 500000, 550000: progress
                            // 300000 estimates 2. Offset 450000 is past it, so the index steps
                            // back to 1, whose offset 200000 is not.
                            while (indexTrack - 1 >= 0 && positionInfos.get(indexTrack).positionOffsetMs > progress) {
                                indexTrack--;
                            }
                        }

                        // Staying on the same track returns early, which also leaves
                        // lastProgressSent unchanged.
                        if (mLastTrackIndex == indexTrack) {
                            return;
                        }
                        mLastTrackIndex = indexTrack;
                        mMixPositionListener.onMixPositionChanged(positionInfos.get(mLastTrackIndex));
                    }
                }
                lastProgressSent = progress;
                progressChangedFromUser(progress);
            }
        }
    }

    public interface MixSeekPositionListener {
        void onMixPositionChanged(MixInfo.PositionInfo currentPosition);

        void onStartTouchControl(SeekBar seekBar);

        void onStopTouchControl(SeekBar seekBar);
    }
}
