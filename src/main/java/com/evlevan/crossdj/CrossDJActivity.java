/*
 * Builds the DJ screen in onCreate: both decks' panes, the sliders, the waveforms and beat
 * matchers, and the automix label. Sliders write straight to the current MixSession mixer, while
 * mixer values flow back through listeners that modeWillChange removes from the old mixer and
 * modeHasChanged adds to the new one. Collection and settings answers come back through
 * onActivityResult, which loads media into a deck's PlayerFragment or acts on the settings flags.
 * onDestroy undoes each registration made in onCreate, since MixSession and the automix engine
 * outlive the screen.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.common.devices.LegacyMidiDeviceManager;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.service.MixEngineService;
import com.evlevan.crossdj.rateme.RateMeManager;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.utils.CommercialPopupManager;
import com.evlevan.crossdj.utils.MvLibPortUtils;
import com.evlevan.crossdj.widgets.BeatmatcherView;
import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.SyncAndBeatMatcherLayout;
import com.evlevan.crossdj.widgets.Vumeter;
import com.evlevan.crossdj.widgets.WaveformLayout;

import virtual.dj.mixer.circle.R;

/**
 * The DJ screen: two decks (PlayerFragment), their sliding panes, the crossfader, the more view,
 * the waveforms and the tutorial. Request codes: 0 my mixes, 1 settings, 2 + deck the collection.
 */
public class CrossDJActivity extends AppCompatActivity implements MixSession.ModeListener,
        AutomixEngine.AutomixStateListener {

    private static final int REQUEST_SETTINGS = 1;
    /**
     * Deck 0 uses code 2 and deck 1 code 3, so onActivityResult gets the deck back by subtracting
     * this.
     */
    private static final int REQUEST_COLLECTION = 2;

    /**
     * Must equal R.bool.isLayoutTablet: MainCrossDJLayout and the panes branch on it.
     */
    public static boolean sIsLayoutTablet;
    /**
     * The screen the ongoing notification reopens.
     */
    public static Activity notificationBackActivityContext;

    DynamicTutoView tutoView;
    VolumesListener volumesListener;

    private DoubleViewSlidingOverlay mOverlay;
    private MoreViewController mMoreViewController;
    private AutomixEngine mAutomixEngine;
    private CrossSlider mCrossfader, mSamplerVolume;
    private View mToggleWaveformBtn, mToggleMoreViewBtn, mMasterVumeter;
    private TextView mAutomixLabel;
    /**
     * Kept so onDestroy can unregister each waveform from MixSession.
     */
    private final WaveformLayout[] mWaveforms = new WaveformLayout[2];
    /**
     * Browser state (fragment state, class and drawer item) returned by the last collection pick.
     */
    private final Intent mCollectionState = new Intent();

    /**
     * Every screen calls this from onResume.
     */
    public static void displayNotification(Activity activity) {
        // onDestroy clears it only while it still points to that activity, so a newer screen's
        // value stays.
        notificationBackActivityContext = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView so that layouts inflated below already see
        // it.
        sIsLayoutTablet = getResources().getBoolean(R.bool.isLayoutTablet);
        super.onCreate(savedInstanceState);
        // quit sends ACTION_QUIT to this same service.
        startService(new Intent(this, MusicService.class));
        setContentView(R.layout.crossdj_main);

        // The panes built below read these two at once.
        tutoView = findViewById(R.id.dynamic_tuto_view);
        volumesListener = new VolumesListener();
        mMasterVumeter = findViewById(R.id.master_vumeter);
        // Slot 0 of the listener is the master meter.
        volumesListener.setVumeter(0, (Vumeter) mMasterVumeter);

        // getDeckContainer needs both deck fragments to have their views, which exist after
        // setContentView.
        mOverlay = new DoubleViewSlidingOverlay(this, getDeckContainer(0), getDeckContainer(1), getLayoutInflater());
        mOverlay.findSwitchButtons(this, getWindow().getDecorView(), tutoView, -1);

        mMoreViewController = new MoreViewController(this, (ViewGroup) findViewById(R.id.more_view_container));
        // Unregistered in onDestroy.
        MixSession.registerModeListener(mMoreViewController);
        mToggleMoreViewBtn = findViewById(R.id.toggle_more_view_btn);
        mToggleMoreViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMoreViewController.isMoreViewAdded())
                    mMoreViewController.removeMoreViewFromContainer(true);
                else
                    mMoreViewController.addMoreViewToContainer(true);
            }
        });

        mCrossfader = findViewById(R.id.crossfader);
        mCrossfader.setOnCrossSliderChangeListener(new CrossSlider.OnCrossSliderChangeListener() {
            @Override
            public void onSliderProgressWillChange(CrossSlider slider, double progress) {
                // The mixer is fetched on each move, so after a mode change the slider drives the
                // new mixer.
                MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.CROSS_FADER, progress);
            }
        });
        // Shown while both decks show their sampler; it drives both sampler gains.
        mSamplerVolume = findViewById(R.id.sampler_global_vol_slider);
        mSamplerVolume.setOnCrossSliderChangeListener(new CrossSlider.OnCrossSliderChangeListener() {
            @Override
            public void onSliderProgressWillChange(CrossSlider slider, double progress) {
                // One value goes to both sampler gains, keeping them equal.
                MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.SAMPLER_GAIN_A, progress);
                MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.SAMPLER_GAIN_B, progress);
            }
        });

        mAutomixLabel = findViewById(R.id.automix_label);
        // The engine belongs to the application and outlives this screen; onDestroy removes both
        // listeners added here.
        mAutomixEngine = ((CrossDJApplication) getApplication()).automixEngine;
        mAutomixEngine.setActivityComponents(this);
        mAutomixEngine.registerAutomixStateListener(mMoreViewController);
        mAutomixEngine.registerAutomixStateListener(this);

        // A tap on the sync meter shows or hides the beat matcher.
        final SyncAndBeatMatcherLayout syncLayout = findViewById(R.id.sync_beatmatcher_layout);
        // The meter's selected state is the toggle: each tap flips it and the beat matcher
        // follows.
        syncLayout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                syncLayout.setBeatmatcherShown(v.isSelected());
            }
        });
        final View waveforms = findViewById(R.id.waveforms_layout);
        mToggleWaveformBtn = findViewById(R.id.toggle_waveform_btn);
        mToggleWaveformBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GONE, not INVISIBLE, so hidden waveforms take no room.
                waveforms.setVisibility(waveforms.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        // Index 0 is deck A and 1 deck B, for the beat matchers and the waveforms alike.
        for (int i = 0; i < 2; i++) {
            final int deck = i;
            ((BeatmatcherView) findViewById(i == 0 ? R.id.beatmatcher_a : R.id.beatmatcher_b)).setPlayerIdx(deck);
            final WaveformLayout waveform = mWaveforms[i] = findViewById(i == 0 ? R.id.waveform_a : R.id.waveform_b);
            waveform.setPlayerIdx(deck);
            MixSession.registerModeListener(waveform);
            waveform.findViewById(R.id.edit_beatgrid_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setSelected(!v.isSelected());
                    IMixPlayer player = MixSession.getDjMixInstance().player();
                    // BPM and downbeat are read at the moment of the tap, from whichever player
                    // the session has now.
                    waveform.manageBeatgridEdition(v.isSelected(), player.getPlayerBpm(deck), player.getPlayerDownBeat(deck));
                }
            });
        }

        // modeHasChanged uses volumesListener, mCrossfader and mSamplerVolume, all set above.
        MixSession.registerModeListener(this);
        // Only on a fresh start, so the popups do not come back after recreate.
        if (savedInstanceState == null) {
            new RateMeManager(this).run();
            new CommercialPopupManager(this).run();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        displayNotification(this);
    }

    @Override
    protected void onDestroy() {
        // Mirrors onCreate: the activity, the more view controller, both waveforms and both
        // automix listeners.
        MixSession.unRegisterModeListener(this);
        MixSession.unRegisterModeListener(mMoreViewController);
        for (WaveformLayout waveform : mWaveforms)
            MixSession.unRegisterModeListener(waveform);
        mAutomixEngine.unRegisterAutomixStateListener(mMoreViewController);
        mAutomixEngine.unRegisterAutomixStateListener(this);
        if (notificationBackActivityContext == this)
            notificationBackActivityContext = null;
        super.onDestroy();
    }

    private CrossAnimator getDeckContainer(int deck) {
        // The pane container is the player_main_view inside each deck fragment's view.
        return (CrossAnimator) getPlayerFragment(deck).getView().findViewById(R.id.player_main_view);
    }

    public PlayerFragment getPlayerFragment(int deck) {
        // Deck 0 maps to deck_a and any other value to deck_b.
        return (PlayerFragment) getSupportFragmentManager().findFragmentById(deck == 0 ? R.id.deck_a : R.id.deck_b);
    }

    public CrossSlider getCrossfader() {
        return mCrossfader;
    }

    /**
     * Opens the collection for a deck; the pick comes back in onActivityResult.
     */
    void startCollection(int deck) {
        // The saved browser state rides along so the collection reopens where it was left.
        startActivityForResult(new Intent(this, CollectionActivity.class).putExtras(mCollectionState)
                .putExtra("PlayerIdx", deck), REQUEST_COLLECTION + deck);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The collection sends its browser state with a pick and on back; a file picked outside
        // the database carries a Bundle there, which is not kept.
        if (data != null && data.getParcelableExtra(CollectionActivity.FRAGMENT_STATE_KEY) instanceof Fragment.SavedState)
            mCollectionState.replaceExtras(data);
        // Checked after saving the state, so a back press from the collection still keeps where it
        // was.
        if (resultCode != RESULT_OK || data == null)
            return;
        // needToQuit wins over a theme change, which wins over the tutorial; the MIDI flag is
        // handled apart from them.
        if (requestCode == REQUEST_SETTINGS) {
            if (data.getBooleanExtra("connectToMidiController", false)) {
                // With no legacy MIDI manager, nothing is chosen.
                LegacyMidiDeviceManager midiManager = ((DjMixSession) MixSession.getDjMixInstance()).legacyMidiManager();
                if (midiManager != null)
                    midiManager.chooseMidiDevice();
            }
            if (data.getBooleanExtra("needToQuit", false))
                quit();
            else if (data.getBooleanExtra("themesHaveChanged", false))
                recreate();
            else if (data.getBooleanExtra("displayTutorial", false))
                displayTutorial();
            return;
        }
        // Collection and my mixes send a MediaInfo, or else the track extras.
        MediaInfo media = data.getParcelableExtra(CollectionActivity.MEDIA_INFO_KEY);
        // The deck comes from the playerIdx extra, else from the code: request code 3 gives deck
        // 1.
        getPlayerFragment(data.getIntExtra("playerIdx", requestCode - REQUEST_COLLECTION))
                .loadMedia(media != null ? media : MvLibPortUtils.getMediaInfoFromIntent(data), null);
    }

    /**
     * Back closes the more view, then the panes, then quits.
     */
    @Override
    public void onBackPressed() {
        if (mMoreViewController.isMoreViewAdded())
            mMoreViewController.removeMoreViewFromContainer(true);
        else if (!mOverlay.closePaneIfNeeded(0))
            quit();
    }

    private void quit() {
        // The service is told to quit before this screen finishes.
        startService(new Intent(this, MusicService.class).setAction(MixEngineService.ACTION_QUIT));
        finish();
    }

    /**
     * The side buttons give way to a pane opened on their side: the waveform button on the left,
     * the more view button on the right.
     */
    public void manageLeftAndRightButtonVisibility(boolean leftSide, boolean visible) {
        (leftSide ? mToggleWaveformBtn : mToggleMoreViewBtn).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The shared sampler volume takes the master vumeter's place.
     */
    public void manageGlobalSamplerVolumeVisibility(boolean visible) {
        // Exactly one of the two shows at a time.
        mSamplerVolume.setVisibility(visible ? View.VISIBLE : View.GONE);
        mMasterVumeter.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    public void displayTutorial() {
        tutoView.startTuto();
    }

    /**
     * Called by the tutorial: -1 shows the more view, any other value that pane on both decks.
     */
    public void showTutoPane(int paneIndex) {
        // Any negative index shows the more view; 0 and above close it first.
        if (paneIndex < 0) {
            mMoreViewController.addMoreViewToContainer(false);
        } else {
            mMoreViewController.removeMoreViewFromContainer(false);
            mOverlay.callSpecificViewWithNoAnimation(paneIndex, 10);
        }
    }

    /**
     * The master knob sets the device music volume.
     */
    public void updateMusicStreamVolumeFromKnob(float value) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The value is a share from 0 to 1: 0.5 of a maximum of 15 rounds to 8. Flag 0 shows no
        // system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                Math.round(value * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
    }

    /**
     * Mixes the list the last track was picked from, starting at that track on its deck. With no
     * list (or after a stop), mixes the whole collection from its first track.
     */
    public void startAutomix() {
        AutomixController controller = AutomixController.getInstance();
        int deck = controller.getLastPlayerIndex();
        // Starts over when no deck was picked from, no start position is known or the list holds
        // no tracks.
        boolean fromFirstTrack = deck < 0 || controller.getAutomixPositionStart() < 0 || controller.getTrackNumber() == 0;
        // If the first-track setup fails, automix does not start.
        if (fromFirstTrack && !controller.initWithFirstTrack(this))
            return;
        // Example: a last pick on deck 1 at position 4 starts at 4 on deck 1; starting over always
        // uses deck 0.
        mAutomixEngine.startAutoMix(controller.getAutomixPositionStart(), fromFirstTrack ? 0 : deck, fromFirstTrack, this);
    }

    public void stopAutomix() {
        ((CrossDJApplication) getApplication()).automaticStopAutomix();
    }

    public void shuffleAutomix(boolean shuffle) {
        mAutomixEngine.setShuffle(shuffle);
    }

    @Override
    public void automixChanged(boolean started) {
        // The text is refreshed on start and on stop, but shown only while started.
        mAutomixLabel.setText(AutomixController.getInstance().getAutomixPlayDesc());
        mAutomixLabel.setVisibility(started ? View.VISIBLE : View.GONE);
    }

    @Override
    public void modeWillChange() {
        // Called before the session switches mixers; modeHasChanged then registers the same three
        // on the new one.
        IMixMixer mixer = MixSession.getDjMixInstance().mixer();
        mixer.unRegisterListener(volumesListener);
        mixer.unRegisterListener(mCrossfader);
        mixer.unRegisterListener(mSamplerVolume);
    }

    @Override
    public void modeHasChanged() {
        IMixMixer mixer = MixSession.getDjMixInstance().mixer();
        // The string names the method the mixer calls back, here VolumesListener.vuMetersListener.
        mixer.registerListener(IMixMixer.ListenableParam.VU_METERS, "vuMetersListener", volumesListener);
        mixer.registerListener(IMixMixer.ListenableParam.CROSSFADER, "progressListener", mCrossfader);
        // The slider writes gain A and B alike, so it listens to gain A only.
        mixer.registerListener(IMixMixer.ListenableParam.SAMPLER_GAINA, "progressListener", mSamplerVolume);
    }

    /**
     * Feeds the vumeters: 0 master, 1 deck A, 2 deck B.
     */
    public static class VolumesListener {
        /**
         * Slots never set stay null and are skipped.
         */
        private final Vumeter[] mVumeters = new Vumeter[3];

        public void setVumeter(int meter, Vumeter vumeter) {
            mVumeters[meter] = vumeter;
        }

        /**
         * Native callback: left and right levels of the master, deck A and deck B, in that order.
         */
        public void vuMetersListener(float[] levels, int count) {
            // Levels come in pairs, meter i reading 2i and 2i+1; a count of 4 feeds only the
            // master and deck A.
            for (int i = 0; i < mVumeters.length && 2 * i + 1 < count; i++) {
                if (mVumeters[i] != null)
                    mVumeters[i].updateSources(levels[2 * i], levels[2 * i + 1]);
            }
        }
    }
}
