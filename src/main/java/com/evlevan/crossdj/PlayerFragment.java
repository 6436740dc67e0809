/*
 * Binds one deck of the mix engine to its views. The deck index from onCreateView is pushed into
 * every child view, and engine calls and callbacks are keyed by it. Engine listeners are not
 * registered directly: modeWillChange removes them from the current player and modeHasChanged
 * registers them on the new one by callback method name, so they follow each mode switch. Engine,
 * loader and analysis callbacks may arrive off the main thread, so their view changes go through
 * mRoot.post. onDestroyView undoes the mode, pitch and blinking registrations made while the deck
 * ran.
 */
package com.evlevan.crossdj;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.widgets.AbstractJogWheel;
import com.evlevan.crossdj.view.JogZoneLayout;
import com.evlevan.crossdj.widgets.BottomBarLayout;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.PlayerViewGroup;
import com.evlevan.crossdj.widgets.StripSearchView;
import com.evlevan.crossdj.widgets.TintedCollectionButton;
import com.evlevan.crossdj.widgets.TopBarRelativeLayout;

import virtual.dj.mixer.circle.R;

/**
 * One deck of the DJ screen, declared in its layout: the fragment with id deck_b is deck 1, the
 * other deck 0. It gives its index to every deck view, wires the transport buttons, the seek strip
 * and the collection button, and follows the deck's play state, position and loaded media.
 */
public class PlayerFragment extends Fragment implements MixSession.ModeListener, MixMediaLoader.Listener,
        AbstractJogWheel.JogScratchListener, View.OnClickListener {

    /**
     * Deck index, 0 or 1, set from the fragment id; every engine call and view on this deck uses
     * it.
     */
    private int mPlayerIdx;
    /**
     * Set once onDestroyView begins and never cleared; read through isBeingDestroyed.
     */
    private boolean mIsBeingDestroyed;
    private View mRoot, mPlayBtn, mSyncBtn, mMasterDownBeatBtn;
    private JogWheel mJogWheel;
    private PitchView mPitchView;
    private StripSearchView mStrip;
    private TintedCollectionButton mCollectionBtn;
    private TextView mTitle, mKeyNote, mFlag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getId is the id of the fragment element in the hosting layout, so two copies of this
        // fragment in one layout become two decks: deck_b gives 1 and any other id gives 0.
        mPlayerIdx = getId() == R.id.deck_b ? 1 : 0;
        mRoot = inflater.inflate(R.layout.player_deck, container, false);
        ((PlayerViewGroup) mRoot).setPlayerIndex(mPlayerIdx);
        ((TopBarRelativeLayout) mRoot.findViewById(R.id.player_top_bar)).setPlayerIdx(mPlayerIdx);
        ((BottomBarLayout) mRoot.findViewById(R.id.player_bottom_bar)).setPlayerIdx(mPlayerIdx);

        // The jog wheel's parent must be a JogZoneLayout, or the cast on the next line fails.
        mJogWheel = mRoot.findViewById(R.id.jogWheel);
        ((JogZoneLayout) mJogWheel.getParent()).setPlayerIdx(mPlayerIdx);
        mJogWheel.setPlayerIdx(mPlayerIdx);
        mJogWheel.addJogScratchListener(this);

        mPitchView = mRoot.findViewById(R.id.pitch_view);
        mPitchView.setPlayerIdx(mPlayerIdx);
        // Both registrations are undone in onDestroyView; leaving them would keep a destroyed view
        // receiving pitch range and mode events.
        mPitchView.registerToPitchRangeChanges();
        MixSession.registerModeListener(mPitchView);

        mCollectionBtn = mRoot.findViewById(R.id.collection_btn);
        mCollectionBtn.setPlayerIdx(mPlayerIdx);
        mCollectionBtn.setOnClickListener(this);
        mTitle = mRoot.findViewById(R.id.deck_title);
        mFlag = mRoot.findViewById(R.id.deck_flag);
        mKeyNote = mRoot.findViewById(R.id.player_key_note);

        mStrip = mRoot.findViewById(R.id.strip_search);
        mStrip.setPlayerIdx(mPlayerIdx);
        // Progress set from code, such as by positionListener, reports fromUser false and is
        // ignored, so only a drag by the user becomes a seek.
        mStrip.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The strip's max is the track duration, so the progress is a position in ms.
                if (fromUser)
                    MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.SEEK_TO, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The cue button gets the index and click listener like the others, but onClick has no
        // case for it; its work is done by the touch listener below.
        for (int id : new int[]{R.id.cueBtn, R.id.playBtn, R.id.syncBtn, R.id.masterDownBeatBtn}) {
            CrossButton button = mRoot.findViewById(id);
            button.setPlayerIdx(mPlayerIdx);
            button.setOnClickListener(this);
        }
        mPlayBtn = mRoot.findViewById(R.id.playBtn);
        mSyncBtn = mRoot.findViewById(R.id.syncBtn);
        mMasterDownBeatBtn = mRoot.findViewById(R.id.masterDownBeatBtn);
        // The cue plays from the cue point while held and returns to it on release.
        mRoot.findViewById(R.id.cueBtn).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getActionMasked();
                // Moves are ignored, and a cancel is treated like a release so the cue does not
                // stay on when the gesture is taken from the button.
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    MixSession.getDjMixInstance().player().setCueState(mPlayerIdx,
                            action == MotionEvent.ACTION_DOWN ? IMixPlayer.CueState.ON : IMixPlayer.CueState.OFF);
                // Returning false leaves the event to the button as well, so it still shows its
                // pressed state and handles clicks.
                return false;
            }
        });

        // Registered last, once every view field is set, because modeHasChanged and the callbacks
        // it wires use mStrip, mPlayBtn and the other fields.
        MixSession.registerModeListener(this);
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        // Set first, so callers of isBeingDestroyed already see true while the teardown runs.
        mIsBeingDestroyed = true;
        MixSession.unRegisterModeListener(this);
        MixSession.unRegisterModeListener(mPitchView);
        mPitchView.unRegisterToPitchRangeChanges();
        // Needed when the deck is empty, since onMediaLoaded registered the button for blinking
        // then.
        BlinkingCentral.blinkingCentral.unRegisterClient(mCollectionBtn);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        IMixPlayer player = MixSession.getDjMixInstance().player();
        switch (v.getId()) {
            case R.id.playBtn:
                // Toggles on the engine's current state: PLAY becomes PAUSE, and every other state
                // becomes PLAY.
                player.setPlayerState(mPlayerIdx, isPlaying() ? IMixPlayer.PlayerState.PAUSE : IMixPlayer.PlayerState.PLAY);
                break;
            case R.id.syncBtn:
                player.syncPlayer(mPlayerIdx);
                break;
            case R.id.masterDownBeatBtn:
                player.setMasterDownBeat(mPlayerIdx);
                break;
            case R.id.collection_btn:
                ((CrossDJActivity) getActivity()).startCollection(mPlayerIdx);
                break;
        }
    }

    public boolean isPlaying() {
        return MixSession.getDjMixInstance().player().getPlayerState(mPlayerIdx) == IMixPlayer.PlayerState.PLAY;
    }

    public boolean isBeingDestroyed() {
        return mIsBeingDestroyed;
    }

    public long getSongDuration() {
        return MixSession.getDjMixInstance().player().getTrackDuration(mPlayerIdx);
    }

    /**
     * The delegate is handed on, so the caller hears when the track is loaded.
     */
    public void loadMedia(MediaInfo media, MixMediaLoader.LoadingDelegate delegate) {
        MixSession.getDjMixInstance().mediaLoader().loadMedia(media, mPlayerIdx, delegate, true);
    }

    public void loadSelectedMediaFromAutomix(MediaInfo media, MixMediaLoader.LoadingDelegate delegate) {
        // Loads into this deck exactly as loadMedia does.
        loadMedia(media, delegate);
    }

    // Native callbacks, registered by name in modeHasChanged

    /**
     * Sync is offered while the deck plays, and the master downbeat while it is paused.
     */
    public void playStateListener(int state) {
        // Any positive state counts as playing; zero or a negative value counts as paused.
        final boolean playing = state > 0;
        // The button and visibility changes go to the main thread; the jog wheel below is told
        // directly on the calling thread.
        mRoot.post(new Runnable() {
            @Override
            public void run() {
                mPlayBtn.setSelected(playing);
                mSyncBtn.setVisibility(playing ? View.VISIBLE : View.GONE);
                mMasterDownBeatBtn.setVisibility(playing ? View.GONE : View.VISIBLE);
            }
        });
        mJogWheel.setPlaying(playing);
    }

    public void positionListener(double positionMs) {
        // Forwarded as is, in milliseconds, matching the strip's range set from the track
        // duration.
        mStrip.setFloatProgress((float) positionMs);
    }

    @Override
    public void modeWillChange() {
        IMixPlayer player = MixSession.getDjMixInstance().player();
        // Listeners are removed from the player of the current mode before it changes, since
        // modeHasChanged registers them on whatever player the session then returns; without this
        // the old player would keep calling this deck.
        player.unRegisterListener(mPlayerIdx, this);
        player.unRegisterListener(mPlayerIdx, mStrip);
        MixSession.getDjMixInstance().mediaLoader().unRegisterListener(this);
    }

    @Override
    public void modeHasChanged() {
        IMixPlayer player = MixSession.getDjMixInstance().player();
        // Callbacks are found by method name, so these strings must match playStateListener and
        // positionListener here and the four listener methods of StripSearchView; renaming a
        // method breaks its callback without any compile error.
        player.registerListener(mPlayerIdx, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListener", this);
        player.registerListener(mPlayerIdx, IMixPlayer.ListenableParam.POSITION, "positionListener", this);
        player.registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", mStrip);
        player.registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOCATORSTATE, "locatorListener", mStrip);
        player.registerListener(mPlayerIdx, IMixPlayer.ListenableParam.CUEPOS, "cuePosListener", mStrip);
        player.registerListener(mPlayerIdx, IMixPlayer.ListenableParam.CACHING_PROGRESS, "cacheProgressListener", mStrip);
        // Loader callbacks carry a deck index and are filtered against mPlayerIdx below.
        MixSession.getDjMixInstance().mediaLoader().registerListener(this);
    }

    @Override
    public void onMediaLoading(int deckIdx, MediaInfo media) {
        // Events for the other deck are dropped; the flag shows while this deck loads and
        // onMediaLoaded hides it again.
        if (deckIdx == mPlayerIdx)
            mRoot.post(new Runnable() {
                @Override
                public void run() {
                    mFlag.setVisibility(View.VISIBLE);
                }
            });
    }

    /**
     * An empty deck makes its collection button blink.
     */
    @Override
    public void onMediaLoaded(int deckIdx, final MediaInfo media, boolean loaded) {
        if (deckIdx != mPlayerIdx)
            return;
        mRoot.post(new Runnable() {
            @Override
            public void run() {
                mFlag.setVisibility(View.GONE);
                // Null media shows an empty title, a track without artist shows its title alone,
                // and artist "A" with title "T" shows "A - T".
                mTitle.setText(media == null ? "" : media.artist == null ? media.title : media.artist + " - " + media.title);
                mKeyNote.setText(media == null ? null : media.Key);
                // Clears locators and loops left from the previous track.
                mStrip.resetLocatorsAndLoops();
                if (media == null) {
                    BlinkingCentral.blinkingCentral.registerClient(mCollectionBtn);
                } else {
                    BlinkingCentral.blinkingCentral.unRegisterClient(mCollectionBtn);
                    // Sets the strip's range to the new track's duration, so a drag to progress
                    // 60000 seeks one minute into the track.
                    mStrip.setTrackDuration(getSongDuration());
                }
            }
        });
    }

    /**
     * Called on the analysis thread, while the session's analyser still holds this deck's key.
     */
    @Override
    public void onAnalyisFinished(int deckIdx) {
        if (deckIdx != mPlayerIdx)
            return;
        // The key is read on this thread and captured in the final local, so the posted Runnable
        // shows this deck's key whenever it runs.
        final String key = MixSession.getDjMixInstance().analyser().getAnalysedKey();
        mRoot.post(new Runnable() {
            @Override
            public void run() {
                mKeyNote.setText(key);
            }
        });
    }

    /**
     * Scratch start and stop need nothing from this fragment.
     */
    @Override
    public void onJogScratchEvent(boolean hasStartedScratch, int playerIdx) {
    }

    /**
     * Scratching an empty deck opens the collection for this deck, as the collection button does.
     */
    @Override
    public void onJogScratchEmptyDeck(int playerIdx) {
        ((CrossDJActivity) getActivity()).startCollection(mPlayerIdx);
    }
}
