/*
 * Keeps three flags so that each focus event is acted on once and undone once. mHasFocus prevents
 * repeated requests, mPausedByTransientLoss records a pause this class caused so that only that
 * pause is resumed, and mDucked pairs each volume lowering with a single restore. init must run
 * before setPlaybackState can request focus, and deinit gives focus up.
 */
package com.evlevan.common.utils;

import android.content.Context;
import android.media.AudioManager;

import com.evlevan.common.djmix.MixSession;

/**
 * Asks for the audio focus when playback starts and hands focus changes to MixSession: a loss
 * pauses, a transient loss pauses until the focus comes back, ducking lowers the master volume
 * until then.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    private AudioManager mAudioManager;
    private boolean mHasFocus = false;
    private boolean mPausedByTransientLoss = false;
    private boolean mDucked = false;

    public void init(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void deinit() {
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
        }
        mHasFocus = false;
    }

    /**
     * Called with the current playing state each time the service publishes it.
     */
    public void setPlaybackState(boolean isPlaying) {
        // Nothing happens before init. If the request is denied, mHasFocus stays false, so the
        // next call with true asks again.
        if (isPlaying && !mHasFocus && mAudioManager != null) {
            mHasFocus = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                mHasFocus = false;
                MixSession.handlePauseRequest();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Only a session that was playing is paused and marked, so regaining focus does
                // not restart playback that was already stopped.
                if (MixSession.isAnythingPlaying()) {
                    mPausedByTransientLoss = true;
                    MixSession.handlePauseRequest();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Repeated duck events lower the volume only once, which matches the single
                // restore on gain.
                if (!mDucked) {
                    mDucked = true;
                    MixSession.handleTransientLowerVolume();
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                mHasFocus = true;
                if (mDucked) {
                    mDucked = false;
                    MixSession.handleTransientRestoreVolume();
                }
                if (mPausedByTransientLoss) {
                    mPausedByTransientLoss = false;
                    MixSession.handlePlayRequest();
                }
                break;
        }
    }
}
