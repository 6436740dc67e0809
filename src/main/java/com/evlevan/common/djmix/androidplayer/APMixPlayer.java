/*
 * Plays two decks (index 0 and 1) through Android MediaPlayer instances, implementing the
 * IMixPlayer calls this backend supports and leaving mixing, cue, beat and analysis calls as
 * no-ops or zero results. Loading a track builds a MediaPlayer, installs it with setMediaPlayer
 * and prepares it. setPlayerState then drives a per-deck MP_STATE machine, deferring a start until
 * onPrepared while preparation is still pending. Listeners in the inherited listener list receive
 * play-state changes and, while any deck plays, positions polled every callbackPeriod milliseconds
 * on the handler. The mediaPlayer, mpState and positionToStart arrays are indexed by the same deck
 * number and must be kept in step.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.common.djmix.IMixPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import virtual.dj.mixer.circle.R;

/**
 * Also acts as the prepared and error listener of every MediaPlayer it allocates, so callbacks
 * find their deck by comparing the MediaPlayer against the mediaPlayer array.
 */
public final class APMixPlayer extends DjMixLikeListening implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, IMixPlayer{

    /**
     * Delay in milliseconds between position polls; at 50 a playing deck reports about 20
     * positions per second.
     */
    public static final int callbackPeriod = 50;
    /**
     * Static, so the scratch warning toast appears at most once per process, even across new
     * player instances.
     */
    private static boolean noscratchToastDisplayed = false;
    private MediaPlayer.OnCompletionListener completionListener = null;
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates this player; that thread must have a Looper, and the polling Runnable runs on it.
     */
    private Handler handler = new Handler();
    /**
     * Optional observer told when a deck starts and finishes preparing; when null, no one is told.
     */
    Listener listener = null;
    /**
     * Order matters: setPlayerParameter treats every state at or after MP_PREPARED as seekable by
     * comparing ordinals. MP_START_AFTER_PREPARING marks a play request that onPrepared must carry
     * out.
     */
    protected enum MP_STATE{
        MP_IDLE, MP_INITIALIZED, MP_PREPARING, MP_START_AFTER_PREPARING , MP_PREPARED, MP_STARTED, MP_PAUSED, MP_STOPPED, MP_COMPLETE
    }
    /**
     * Applied to both channels of each deck on every prepare and whenever setMasterVolume runs.
     */
    private float mMasterVolumeValue = 1.0f;
    private MediaPlayer[] mediaPlayer = new MediaPlayer[2];
    protected MP_STATE[] mpState = new MP_STATE[2];
    private Context context;

    /**
     * Self-rescheduling poll: it reports the position of each playing deck under the player lock,
     * then posts itself again only while some deck still plays, so the loop ends once both decks
     * stop playing.
     */
    private Runnable periodicPositionGetter =
            new Runnable() {
                @Override
                public void run() {
                    synchronized (APMixPlayer.this) {
                    if (isPlaying(0)) {
                        // Listener ids are the parameter ordinal plus deck index times 100, e.g.
                        // POSITION for deck 1 is POSITION.ordinal() + 100; unRegisterListener
                        // relies on this banding.
                        callListeners(ListenableParam.POSITION.ordinal() + 0 * 100, mediaPlayer[0].getCurrentPosition());
                    }
                    if (isPlaying(1)) {
                        callListeners(ListenableParam.POSITION.ordinal() + 1 * 100, mediaPlayer[1].getCurrentPosition());
                    }
                    }
                    // When this stops the loop, startPlayer starts it again the next time a deck
                    // starts while none is playing.
                    if (isPlaying()) {
                        handler.postDelayed(this, callbackPeriod);
                    }
                }
            };

    /**
     * Pending seek target in milliseconds per deck, applied by onPrepared when a deferred start
     * fires; reset to 0 on load and on an immediate play.
     */
    private int[] positionToStart = new int[2];

    interface Listener {
        void mediaIsPreparing(int playerIdx);
        void mediaIsPrepared(int playerIdx);
    }


    public APMixPlayer(Context _context) {
        context = _context;
        for (int i = 0;i<mediaPlayer.length;i++) {
            mediaPlayer[i] = null;
            mpState[i] = MP_STATE.MP_IDLE;
        }
    }
    public void setListener(Listener _listener){
        listener = _listener;
    }

    synchronized private MediaPlayer allocateMP () {
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnErrorListener(this);
        return mp;
    }

    @Override
    public long getTrackDuration(int playerIdx) {
        // Returns 0 for an empty deck, which makes SEEK_TO clamp every request there to 0.
        return mediaPlayer[playerIdx] == null ? 0 : mediaPlayer[playerIdx].getDuration();
    }

    @Override
    public void exit() {
        // Stops and releases every loaded deck but leaves mpState as it was; setMediaPlayer sets
        // it again on the next load.
        for (int i = 0; i < mediaPlayer.length; i++) {
            if (mediaPlayer[i] != null) {
                mediaPlayer[i].stop();
                mediaPlayer[i].release();
                mediaPlayer[i] = null;
            }
        }
    }

    public boolean isPlaying(int playerIdx) {
        // A MediaPlayer in an error or released state can throw here; the exception is logged and
        // the deck counts as not playing.
        try {
            if (mediaPlayer[playerIdx] != null) {
                return mediaPlayer[playerIdx].isPlaying();
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
        return false;
    }

    public boolean isPlaying() {
        return isPlaying(0) || isPlaying(1);
    }

    /**
     * Maps a MediaPlayer back to its deck index, or -1 when it belongs to neither deck.
     */
    public int getDeck (MediaPlayer mp) {
        int i;
        for ( i = 0; i < mediaPlayer.length; i++) {
            if (mp == mediaPlayer[i]) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void unloadTrack(int playerIdx) {
        if (mediaPlayer[playerIdx] != null) {
            mediaPlayer[playerIdx].reset();
            mediaPlayer[playerIdx].release();
            mpState[playerIdx] = MP_STATE.MP_IDLE;
            mediaPlayer[playerIdx] = null;
        }
    }

    @Override
    public PlayerState getPlayerState(int playerIdx) {
        // Only two answers: a deck that is paused, stopped, preparing or empty all report PAUSE.
        return isPlaying(playerIdx) ? PlayerState.PLAY : PlayerState.PAUSE;
    }

    @Override
    public void setPlayerState(int playerIdx, PlayerState state) {
        // An empty deck is ignored entirely, with no listener callback.
        if (mediaPlayer[playerIdx] != null) {
            if (state == PlayerState.PLAY) {
                if (mpState[playerIdx] == MP_STATE.MP_START_AFTER_PREPARING || mpState[playerIdx] == MP_STATE.MP_STARTED) {
                    return; // already playing
                }
                // An initialized but unprepared deck is prepared here by startPreparing; if the
                // state is still MP_PREPARING afterwards, the next check turns the request into a
                // deferred start.
                if (mpState[playerIdx] == MP_STATE.MP_INITIALIZED) {
                    startPreparing(playerIdx, true, false);
                }
                // Preparation is still running, so the deck is marked for onPrepared to start and
                // nothing is reported yet.
                if (mpState[playerIdx] == MP_STATE.MP_PREPARING) {
                    mpState[playerIdx] = MP_STATE.MP_START_AFTER_PREPARING;
                    return;
                }
                // Playing from a prepared, paused, re-prepared or completed deck continues from
                // the MediaPlayer's current position, discarding any pending seek target.
                positionToStart[playerIdx] = 0;
                startPlayer(playerIdx);
                mpState[playerIdx] = MP_STATE.MP_STARTED;
            } else if (state == PlayerState.STOP) {
                // A stopped MediaPlayer must be prepared again before it can start, so an
                // asynchronous prepare begins at once and onPrepared later moves the deck to
                // MP_PREPARED.
                mediaPlayer[playerIdx].stop();
                mpState[playerIdx] = MP_STATE.MP_PREPARING;
                mediaPlayer[playerIdx].prepareAsync();
            } else if (state == PlayerState.PAUSE && mpState[playerIdx] != MP_STATE.MP_PREPARING) {
                if (mpState[playerIdx] == MP_STATE.MP_START_AFTER_PREPARING) {
                    mpState[playerIdx] = MP_STATE.MP_PREPARING;
                } else {
                    mediaPlayer[playerIdx].pause();
                    mpState[playerIdx] = MP_STATE.MP_PAUSED;
                }
            }
            // Reports 1 only when the deck actually plays, so a pause that merely cancels a
            // pending start reports 0.
            callListeners(ListenableParam.PLAYSTATE.ordinal() + playerIdx * 100, isPlaying(playerIdx) ? 1 : 0);
        }
    }

    @Override
    public boolean setCueState(int playerIdx, CueState state) {
        return true;
    }

    @Override
    public void locatorAction(int playerIdx, int locatorIdx, LocatorAction action) {

    }

    @Override
    public void syncPlayer(int playerIdx) {

    }

    @Override
    public void setMasterDownBeat(int playerIdx) {

    }

    @Override
    public void scratchEvent(int playerIdx, Parameters param, double deltaPositionMs, double time) {
        // SCRATCH_START is the only scratch event handled, and only to warn once that scratching
        // is unavailable; position deltas are ignored.
        if (param == Parameters.SCRATCH_START && !noscratchToastDisplayed) {
            noscratchToastDisplayed = true;
            Toast.makeText(context, R.string.scratching_is_disabled_in_no_mix_mode, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setPlayerParameter(int playerIdx, Parameters param, double value) {
        switch (param) {
            case SEEK_TO:
                // Clamped into 0..duration: with a 300000 ms track, -20 becomes 0 and 400000
                // becomes 300000.
                int requestedPosMs = (int)value;
                if (requestedPosMs < 0) {
                    requestedPosMs = 0;
                }
                if (requestedPosMs > (int)getTrackDuration(playerIdx)) {
                    requestedPosMs = (int)getTrackDuration(playerIdx);
                }
                positionToStart[playerIdx] = requestedPosMs;
                // Decks before MP_PREPARED only store the target for onPrepared to use on a
                // deferred start; prepared decks seek now and report the resulting position.
                if (mpState[playerIdx].ordinal() >= MP_STATE.MP_PREPARED.ordinal()) {
                        mediaPlayer[playerIdx].seekTo(positionToStart[playerIdx]);
                        callListeners(ListenableParam.POSITION.ordinal() + playerIdx * 100, mediaPlayer[playerIdx].getCurrentPosition());
                    }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean setPlayerTrack(int playerIdx, String trackPath, String trackId, int mediaType, long duration) {
        MediaPlayer mp = null;
        // Exceptions from setDataSource are only logged; the MediaPlayer is still installed and
        // true is returned.
        positionToStart[playerIdx] = 0;
        try {
            mp = allocateMP();
            mp.setDataSource(context, Uri.parse(trackPath));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setMediaPlayer(playerIdx, mp, false);
        return true;
    }

    /**
     * Replaces the deck's MediaPlayer: unloadTrack releases the old one, the stored completion
     * listener is attached and preparation runs synchronously, with isFromRdio passed on as
     * rdioPatch.
     */
    public void setMediaPlayer(int playerIdx, MediaPlayer mp, boolean isFromRdio) {
        unloadTrack(playerIdx);
        mediaPlayer[playerIdx] = mp;
        mp.setOnCompletionListener(completionListener);
        positionToStart[playerIdx] = 0;
        if (mp != null) {
            mpState[playerIdx] = MP_STATE.MP_INITIALIZED;
            startPreparing(playerIdx, true, isFromRdio);
        }
    }

    @Override
    public int getLoadingErrorCode(int playerIdx) {
        return 0;
    }

    @Override
    public void setDbParams(int playerIdx, double[] dbParams) {

    }

    @Override
    public byte[] getPlayerPeakArray(int playerIdx, int bufferIdx) {
        return null;
    }

    @Override
    public float getPlayerBpm(int playerIdx) {
        return 0;
    }

    @Override
    public double getPlayerDownBeat(int playerIdx) {
        return 0;
    }

    @Override
    public double setPlayerMixInPos(int playerIdx, double startPosMs, boolean prepareTransition) {
        return 0;
    }

    @Override
    public double setPlayerMixInLength(int playerIdx, double lengthPosMs, boolean prepareTransition) {
        return 0;
    }

    @Override
    public double setPlayerMixOutPos(int playerIdx, double startPosMs, boolean prepareTransition) {
        return 0;
    }

    @Override
    public double setPlayerMixOutLength(int playerIdx, double lengthPosMs, boolean prepareTransition) {
        return 0;
    }

    @Override
    public boolean registerListener(int playerIdx, ListenableParam paramToListen, String callbackName, Object object) {
        Class<?> paramClass = null;
        switch (paramToListen) {
            case POSITION:
                paramClass = double.class;
                // The current value is passed along at registration: position in ms as a double, 0
                // for an empty deck.
                addListenerAndNotify(object, callbackName, paramClass, paramToListen.ordinal() + playerIdx * 100, (double) (mediaPlayer[playerIdx] != null ? mediaPlayer[playerIdx].getCurrentPosition() : 0));
                break;
            case PLAYSTATE:
                paramClass = int.class;
                addListenerAndNotify(object, callbackName, paramClass, paramToListen.ordinal() + playerIdx * 100, isPlaying(playerIdx) ? 1 : 0);
                break;
            default:
                break;
        }
        // Only POSITION and PLAYSTATE are supported; any other parameter returns false without
        // registering.
        return paramClass != null;
    }

    @Override
    public boolean unRegisterListener(int playerIdx, Object object) {
        // Matches are collected first and removed afterwards, because removing from listeners
        // inside the for-each loop can throw ConcurrentModificationException.
        List<JNLLike> toRemove = new ArrayList<JNLLike>();
        for (JNLLike jnl : listeners) {
            // Deck ownership comes from the id band, e.g. deck 1 owns ids 100 through 199, which
            // holds only while every ListenableParam ordinal stays below 100.
            if (jnl.object == object && jnl.paramId >= playerIdx * 100 && jnl.paramId < (playerIdx + 1) * 100) {
                toRemove.add(jnl);
            }
        }
        listeners.removeAll(toRemove);
        return true;
    }

    /**
     * Tells listener before preparing. A failed synchronous prepare releases the MediaPlayer and
     * leaves the deck empty in MP_IDLE, while an asynchronous prepare keeps success true because
     * its result arrives later.
     */
    private void startPreparing(final int playerIdx, boolean syncPreparation, boolean rdioPatch) {
        boolean success = true;
        mpState[playerIdx] = MP_STATE.MP_PREPARING;
        mediaPlayer[playerIdx].setOnErrorListener(this);
        if (listener != null) {
            listener.mediaIsPreparing(playerIdx);
        }
        if (syncPreparation ) {
            try {
                mediaPlayer[playerIdx].prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // Posted to the main looper so the toast is shown on the UI thread, whichever
                // thread ran the prepare.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.the_track_cannot_be_played, Toast.LENGTH_LONG).show();
                    }
                });
                success = false;
                // On IllegalStateException or IOException the deck is dropped to empty.
                mediaPlayer[playerIdx].release();
                mediaPlayer[playerIdx] = null;
                mpState[playerIdx] = MP_STATE.MP_IDLE;
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
                mediaPlayer[playerIdx].release();
                mediaPlayer[playerIdx] = null;
                mpState[playerIdx] = MP_STATE.MP_IDLE;
            }
        } else {
            mediaPlayer[playerIdx].prepareAsync();
        }
        // With rdioPatch, onPrepared is called directly instead of waiting for the MediaPlayer
        // callback; after an asynchronous prepare the calling thread first sleeps one second.
        if (rdioPatch && success) {
            if (!syncPreparation){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            onPrepared(mediaPlayer[playerIdx]);
        }
    }

    /**
     * The poll is posted only when no deck was already playing, so starting the second deck does
     * not create a second loop; removeCallbacks clears any leftover post first.
     */
    private void startPlayer(int playerIdx) {
        if (!isPlaying()) {
            handler.removeCallbacks(periodicPositionGetter);
            handler.postDelayed(periodicPositionGetter, callbackPeriod);
        }
        mediaPlayer[playerIdx].start();
    }

    /**
     * Stored as well as applied, so decks loaded later through setMediaPlayer get the same
     * listener.
     */
    public void setMediaPlayerCompletionListener(MediaPlayer.OnCompletionListener _completionListener) {
        completionListener = _completionListener;
        for (int i = 0; i < mediaPlayer.length; i++) {
            if (mediaPlayer[i] != null) {
                mediaPlayer[i].setOnCompletionListener(completionListener);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Finds the deck that owns mp; a callback for a MediaPlayer no longer in the array changes
        // nothing.
        for (int i = 0; i < mediaPlayer.length;i++) {
            if (mp == mediaPlayer[i]) {
                // A deferred play: apply any stored seek target, start, and report the new play
                // state.
                if (mpState[i] == MP_STATE.MP_START_AFTER_PREPARING) {
                    if (positionToStart[i] > 0) {
                        mediaPlayer[i].seekTo(positionToStart[i]);
                    }
                    startPlayer(i);
                    mpState[i] = MP_STATE.MP_STARTED;
                    callListeners(ListenableParam.PLAYSTATE.ordinal() + i * 100, isPlaying(i) ? 1 : 0);
                } else if (mpState[i] == MP_STATE.MP_PREPARING){
                    mpState[i] = MP_STATE.MP_PREPARED;
                } else {
                    // Other states are only logged; the volume and listener updates below still
                    // run.
                    Log.e("APPlayer", "onPrepared called in Bad State : " + i);
                }
                // Applied on each prepare, so a new or re-prepared MediaPlayer follows the current
                // master volume.
                mediaPlayer[i].setVolume(mMasterVolumeValue, mMasterVolumeValue);
                if (listener != null ) {
                    listener.mediaIsPrepared(i);
                }
            }


        }

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("ErrorCheck", "We had an error here ! ");
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call the
        // completion listener.
        return false;
    }
    /**
     * Sets both channels of every loaded deck; decks loaded later receive it in onPrepared.
     */
    public void setMasterVolume (float value) {
        mMasterVolumeValue = value;
       applyMasterVolume();
    }
    public float getMasterVolume() {
        return mMasterVolumeValue;
    }
    private void applyMasterVolume() {
        for (int i = 0; i< mediaPlayer.length; i++) {
            if (mediaPlayer[i] != null) {
                mediaPlayer[i].setVolume(mMasterVolumeValue, mMasterVolumeValue);
            }
        }

    }
}
