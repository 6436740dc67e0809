/*
 * Builds the slide-down "more" panel of the DJ screen and links its knobs and buttons to the
 * mixing engine, the recorder and other screens. Knob moves go to MixSession's mixer, and the
 * engine pushes values back through listeners that registerNativeListeners attaches by method
 * name. modeWillChange and modeHasChanged must bracket each engine mode switch: the first detaches
 * every listener, the second fetches the new recorder and attaches them again. Settings, My Mixes
 * and tutorial clicks may first show a Facebook or Google Mobile Ads interstitial. In that case
 * the ad's close callback opens the target, using the action code stored just before showing.
 */
package com.evlevan.crossdj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.evlevan.common.djmix.DjMixAbstractRecorder;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRecorder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.Knob;

import virtual.dj.mixer.circle.CircleApp_Const;
import virtual.dj.mixer.circle.R;

@SuppressLint("ResourceType")
public final class MoreViewController implements MixSession.ModeListener,
        AutomixEngine.AutomixStateListener {

    /**
     * Milliseconds between record button refreshes, so the elapsed time updates and the idle label
     * blinks every half second.
     */
    private static final long RECORD_UPDATE_FREQUENCY = 500;

    private final CrossDJActivity mCrossDJActivity;
    private final ViewGroup mMoreView;
    private final ViewGroup mMoreViewContainer;
    /**
     * Set by automixChanged and read by manageAutomix to choose between stopping and starting
     * automix.
     */
    private boolean mIsAutomixRunning = false;
    /**
     * Either a CrossButton from the panel or the activity's own rec_btn, so text updates check for
     * both CrossButton and TextView.
     */
    private View mRecordButton;
    private CrossButton mAutoMixButton;

    /**
     * Set just before the Facebook interstitial is shown; onInterstitialDismissed reads it to pick
     * the screen to open: 0 is settings, 1 is My Mixes.
     */
    private int fbAdAction;
    /**
     * Action for the Google interstitial's close callback: 0 is settings, 1 is the tutorial, 2 is
     * My Mixes.
     */
    private int googleAdAction;

    private Knob mMasterVolKnob;
    private Knob mGainAKnob;
    private Knob mGainBKnob;
    private Knob mMonitorMixKnob;
    private Knob mMonitorVolKnob;

    private InterstitialAd interstitialAd;

    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;

    @SuppressLint("WrongConstant")
    public MoreViewController(CrossDJActivity crossDJActivity, ViewGroup moreViewContainer) {
        mCrossDJActivity = crossDJActivity;
        mMoreViewContainer = moreViewContainer;

        LayoutInflater layoutInflater = (LayoutInflater) mCrossDJActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without being attached; addMoreViewToContainer and removeMoreViewFromContainer
        // attach and detach it on demand.
        mMoreView = (ViewGroup) layoutInflater.inflate(R.layout.more_view,
                moreViewContainer, false);
        moreViewContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // While the panel is detached, it is parked one container height above the top so
                // the next slide-in starts off screen, e.g. top 0 and bottom 600 gives y = -600.
                if (!isMoreViewAdded()) {
                    mMoreView.setY(top - bottom);
                }
            }
        });


        //FB Ad



        interstitialAd = new InterstitialAd(mCrossDJActivity, CircleApp_Const.FB_INTRESTITIAL_AD_PUB_ID1);



        // The Facebook ad is created in every case but is only loaded and given a listener when
        // ads are active, so isAdLoaded stays false otherwise.
        if (CircleApp_Const.is_Ads_Active) {

            interstitialAd.loadAd();

            try {
                interstitialAd.setAdListener(new InterstitialAdListener() {
                    public void onError(Ad ad, AdError adError) {

                    }

                    public void onAdLoaded(Ad ad) {

                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {

                    }


                    public void onInterstitialDisplayed(Ad ad) {

                    }

                    public void onInterstitialDismissed(Ad ad) {
                        if (fbAdAction == 0)
                            startAdvancedSettings();
                        else if (fbAdAction == 1)
                            startMyMixes();
                        else if (fbAdAction == 2) {
                        } else if (fbAdAction == 3) {
                        }


                        // Loads the next ad right after dismissal so a later click can show one
                        // again.
                        interstitialAd.loadAd();

                    }
                });
            } catch (Exception e) {

            }
        }

        //Google Ad
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(mCrossDJActivity);
        if (CircleApp_Const.is_Ads_Active) {
            try {
                mInterstitialAd.setAdUnitId(CircleApp_Const.ADMOB_INTRESTITIAL_AD_PUB_ID1);
                mInterstitialAd.setAdListener(new AdListener() {

                    @SuppressLint("NewApi")

                    @Override
                    public void onAdClosed() {
                        if (googleAdAction == 0)
                            startAdvancedSettings();
                        else if (googleAdAction == 1)
                            mCrossDJActivity.displayTutorial();
                        else if (googleAdAction == 2)
                            startMyMixes();
                        else if (googleAdAction == 3) {
                        }


                        // Queues a fresh Google ad after each close, because an ad is shown only
                        // once.
                        requestNewInterstitial();

                    }

                    @Override
                    public void onAdLoaded() {

                    }


                });
                requestNewInterstitial();
            } catch (Exception e) {

            }
        }
        // The listener and click-handler fields are set by their initializers before this body
        // runs, so they are non-null when attached here.
        mMasterVolKnob = mMoreView.findViewById(R.id.gainMaster);
        mGainAKnob = mMoreView.findViewById(R.id.gainA);
        mGainBKnob = mMoreView.findViewById(R.id.gainB);
        mMonitorMixKnob = mMoreView.findViewById(R.id.monitorMix);
        mMonitorVolKnob = mMoreView.findViewById(R.id.monitorVol);

        mMasterVolKnob.setOnKnobChangeListener(mOnKnobChangeListener);
        mGainAKnob.setOnKnobChangeListener(mOnKnobChangeListener);
        mGainBKnob.setOnKnobChangeListener(mOnKnobChangeListener);
        mMonitorMixKnob.setOnKnobChangeListener(mOnKnobChangeListener);
        mMonitorVolKnob.setOnKnobChangeListener(mOnKnobChangeListener);

        View settingsBtn = mMoreView.findViewById(R.id.settingsButton);
        View storeButton = mMoreView.findViewById(R.id.storeButton);
        mRecordButton = (CrossButton) mMoreView.findViewById(R.id.recordButton);
        // Falls back to the activity's record button when the panel layout has none; onClick
        // handles both ids.
        if (mRecordButton == null) {
            mRecordButton = mCrossDJActivity.findViewById(R.id.rec_btn);
        }
        View myMixesButton = mMoreView.findViewById(R.id.myMixesButton);
        mAutoMixButton = mMoreView.findViewById(R.id.autoMixButton);
        View shuffleAutoMixButton = mMoreView.findViewById(R.id.autoMixShuffleButton);
        View keyLockBtn = mMoreView.findViewById(R.id.keylockButton);
        View tutoButton = mMoreView.findViewById(R.id.tutoButton);

        settingsBtn.setOnClickListener(mOnClickListener);
        storeButton.setOnClickListener(mOnClickListener);
        mRecordButton.setOnClickListener(mOnClickListener);
        myMixesButton.setOnClickListener(mOnClickListener);
        mAutoMixButton.setOnClickListener(mOnClickListener);
        shuffleAutoMixButton.setOnClickListener(mOnClickListener);
        keyLockBtn.setOnClickListener(mOnClickListener);
        // The tutorial button may be missing from the layout, so it is the one view null-checked
        // here.
        if (tutoButton != null)
            tutoButton.setOnClickListener(mOnClickListener);
    }

    private void requestNewInterstitial() {
        AdRequest.Builder blank = new AdRequest.Builder();

        AdRequest adRequest = blank
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    @SuppressLint("ResourceType")
    public void removeMoreViewFromContainer(boolean animate) {
        if (isMoreViewAdded()) {
            if (animate) {
                mMoreView.animate().y(-mMoreViewContainer.getHeight()).setDuration(400)
                        .setInterpolator(AnimationUtils.loadInterpolator(mCrossDJActivity,
                                        android.R.interpolator.accelerate_cubic))
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                mMoreViewContainer.removeView(mMoreView);
                            }
                        });
            } else {
                mMoreView.setY(-mMoreViewContainer.getHeight());
                mMoreViewContainer.removeView(mMoreView);
            }
        }
    }

    /**
     * Attaches the panel if needed, then moves it to y = 0. It relies on the layout listener or an
     * earlier removal having left it above the container, so the animation slides downward.
     */
    public void addMoreViewToContainer(boolean animate) {
        if (!isMoreViewAdded()) {
            mMoreViewContainer.addView(mMoreView);
        }
        if (animate) {
            mMoreView.animate().y(0).setDuration(400).setInterpolator(AnimationUtils.loadInterpolator(mCrossDJActivity, android.R.interpolator.decelerate_cubic));
        } else {
            mMoreView.setY(0);
        }
    }

    /**
     * The panel counts as shown whenever it has any parent, including while the slide-out
     * animation is still running.
     */
    public boolean isMoreViewAdded() {
        return mMoreView.getParent() != null;
    }

    public void setShowCueingControls(boolean show) {
        View cueLayout = mMoreView.findViewById(R.id.monitorCueLayout);

        if (cueLayout != null) {
            cueLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setShowGainsAB(boolean show) {
        // The label becomes INVISIBLE so it keeps its space, while the A and B knobs become GONE
        // and free theirs.
        mMoreView.findViewById(R.id.gainLabel).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mGainAKnob.setVisibility(show ? View.VISIBLE : View.GONE);
        mGainBKnob.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void startAdvancedSettings() {

        Intent intent = new Intent(mCrossDJActivity, SettingsActivity.class);
        // Request code 1 tells the activity's result handling that settings were closed.
        mCrossDJActivity.startActivityForResult(intent, 1);
    }

    private void startCrossDJShop() {
        Intent intent = new Intent(mCrossDJActivity, CrossDJStore.class);
        mCrossDJActivity.startActivity(intent);
    }

    private void startMyMixes() {
        Intent intent = new Intent(mCrossDJActivity, MyMixesActivity.class);
        // Request code 0 marks results coming back from My Mixes, such as a mix chosen for a deck.
        mCrossDJActivity.startActivityForResult(intent, 0);
    }


    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.settingsButton:


                    // The action is stored before any ad is shown, because the dismissal callback
                    // runs later and needs it. With no loaded ad, the screen opens at once.
                    fbAdAction = 0;
                    if (interstitialAd != null && interstitialAd.isAdLoaded())
                        interstitialAd.show();
                    else if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                        googleAdAction = 0;
                        mInterstitialAd.show();
                    } else
                        startAdvancedSettings();

                    break;
                case R.id.storeButton:
                    startCrossDJShop();
                    break;
                case R.id.recordButton:
                case R.id.rec_btn:
                    // Passes the opposite of the button's current selected state, so each click
                    // toggles recording.
                    manageRecord(!mRecordButton.isSelected());
                    break;
                case R.id.myMixesButton:

                    fbAdAction = 1;
                    if (interstitialAd != null && interstitialAd.isAdLoaded())
                        interstitialAd.show();
                    else if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                        googleAdAction = 2;
                        mInterstitialAd.show();
                    } else
                        startMyMixes();

                    break;
                case R.id.autoMixButton:
                    manageAutomix();
                    break;
                case R.id.autoMixShuffleButton:
                    manageAutomixShuffle(v);
                    break;
                case R.id.keylockButton:
                    manageKeyLock(v, !v.isSelected());
                    break;
                case R.id.tutoButton:

                    googleAdAction = 1;
                    if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else
                        mCrossDJActivity.displayTutorial();

                    break;
            }
        }
    };

    /**
     * Sends knob moves to the engine, doing nothing while no MixSession exists. The master knob
     * changes the device music stream volume through the activity, and the others set mixer
     * parameters.
     */
    private Knob.OnKnobChangeListener mOnKnobChangeListener = new Knob.OnKnobChangeListener() {
        @Override
        public void valueChanged(Knob source, float newValue) {
            MixSession mixSession = MixSession.getDjMixInstance();
            if (mixSession == null) {
                return;
            }
            switch (source.getId()) {
                case R.id.gainMaster:
                    mCrossDJActivity.updateMusicStreamVolumeFromKnob(newValue);
                    break;
                case R.id.gainA:
                    mixSession.mixer().setMixerParameter(IMixMixer.Parameters.GAIN_A, newValue);
                    break;
                case R.id.gainB:
                    mixSession.mixer().setMixerParameter(IMixMixer.Parameters.GAIN_B, newValue);
                    break;
                case R.id.monitorMix:
                    mixSession.mixer().setMixerParameter(IMixMixer.Parameters.MONITOR_MIX, newValue);
                    break;
                case R.id.monitorVol:
                    mixSession.mixer().setMixerParameter(IMixMixer.Parameters.MONITOR_VOL, newValue);
                    break;
            }
        }
    };

    @MainThread
    public void manageRecord(boolean start) {
        if ((mSessionRecorder == null) || mRecordButton.isSelected() == start) {
            return;
        }
        if (start) {
            if (mSessionRecorder.startRecording(mCrossDJActivity)) {
                mRecordButton.setSelected(true);
                updateRecorderState();
            }
        } else {
            mSessionRecorder.stopRecording();
        }
    }

    private void manageAutomix() {
        if (mIsAutomixRunning) {
            mCrossDJActivity.stopAutomix();
        } else {
            mCrossDJActivity.startAutomix();
        }


    }

    private void manageAutomixShuffle(View v) {
        // Toggles from the view's selected state, so the button's appearance is the only record of
        // shuffle mode.
        boolean isShuffleEnable = !v.isSelected();
        mCrossDJActivity.shuffleAutomix(isShuffleEnable);
        v.setSelected(isShuffleEnable);
    }

    private void manageKeyLock(View v, boolean needKeyLock) {
        // MusicService applies the preference to both decks.
        v.setSelected(needKeyLock);
        // Stores the key lock flag as the shared preference "keylock_on" and updates the button.
        PreferenceManager.getDefaultSharedPreferences(mCrossDJActivity).edit().putBoolean("keylock_on", needKeyLock).apply();
    }

    /**
     * Bound to the looper of the thread that constructs the controller; it runs the repeating
     * refresh of the record button.
     */
    private Handler mRecorderHandler = new Handler();

    private final Runnable mRecorderUpdateMsRunnable = new Runnable() {
        @Override
        public void run() {
            updateRecorderState();
        }
    };

    private void updateRecorderState() {
        // Removing pending callbacks first keeps at most one refresh queued, even when this is
        // also called from manageRecord or recorderStateChanged.
        mRecorderHandler.removeCallbacks(mRecorderUpdateMsRunnable);
        if (mSessionRecorder != null) {
            if (mSessionRecorder.isRecording()) {
                // While recording, the button shows the elapsed time from getRecordTime, formatted
                // by CollectionUtils.
                long recordTime = mSessionRecorder.getRecordTime();
                if (mRecordButton instanceof CrossButton) {
                    ((CrossButton) mRecordButton).setTextToDisplay(CollectionUtils.convertTimeToPresentableString(recordTime, true));
                } else if (mRecordButton instanceof TextView) {
                    ((TextView) mRecordButton).setText(CollectionUtils.convertTimeToPresentableString(recordTime, true));
                }
            } else {
                // While not recording, the label switches between its text and empty on each pass,
                // which makes it blink.
                if (mRecordButton instanceof CrossButton) {
                    if (((CrossButton) mRecordButton).getTextToDisplay().equals("RECORD")) {
                        ((CrossButton) mRecordButton).setTextToDisplay("");
                    } else {
                        ((CrossButton) mRecordButton).setTextToDisplay("RECORD");
                    }
                } else if (mRecordButton instanceof TextView) {
                    if (TextUtils.equals("REC", ((TextView) mRecordButton).getText().toString())) {
                        ((TextView) mRecordButton).setText("");
                    } else {
                        ((TextView) mRecordButton).setText("REC");
                    }
                }
            }
            // Reschedules itself as long as a recorder exists, whether or not it is recording;
            // recorderStateChanged ends the loop on stop.
            mRecorderHandler.postDelayed(mRecorderUpdateMsRunnable, RECORD_UPDATE_FREQUENCY);
        }
    }

    /**
     * Null until modeHasChanged runs, so recording controls do nothing before the first mode
     * change.
     */
    private DjMixAbstractRecorder mSessionRecorder;

    // Listeners
    public void recorderStateChanged(int recorderState) {
        // Called by the engine through the "recorderStateChanged" listener; any non-zero state
        // counts as recording. The button is updated directly on the main thread and posted to the
        // main looper from any other thread.
        final boolean isRecordStarted = recorderState != 0;
        if (Looper.getMainLooper() == Looper.myLooper()) {
            mRecordButton.setSelected(isRecordStarted);
            if (isRecordStarted) {
                updateRecorderState();
            } else {
                // On stop, the pending refresh is cancelled so the blink loop does not overwrite
                // the reset label.
                mRecorderHandler.removeCallbacks(mRecorderUpdateMsRunnable);
                if (mRecordButton instanceof CrossButton) {
                    ((CrossButton) mRecordButton).setTextToDisplay("RECORD");
                } else if (mRecordButton instanceof TextView) {
                    ((TextView) mRecordButton).setText("REC");
                }
            }
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mRecordButton.setSelected(isRecordStarted);
                    if (isRecordStarted) {
                        updateRecorderState();
                    } else {
                        mRecorderHandler.removeCallbacks(mRecorderUpdateMsRunnable);
                        if (mRecordButton instanceof CrossButton) {
                            ((CrossButton) mRecordButton).setTextToDisplay("RECORD");
                        } else if (mRecordButton instanceof TextView) {
                            ((TextView) mRecordButton).setText("REC");
                        }
                    }
                }
            });
        }
    }

    public void requestKeyLockMode(int timeStrech) {
        // Any positive time stretch value from either player turns key lock on; zero or below
        // turns it off. The change runs on the UI thread because it touches a view.
        final boolean needToKeyLock = (timeStrech > 0);
        mCrossDJActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                manageKeyLock(mMoreView.findViewById(R.id.keylockButton), needToKeyLock);
            }
        });
    }


    /**
     * Registers each knob under the method name "positionListener" so engine values move the
     * knobs. The recorder state goes to recorderStateChanged and pitch mode requests from both
     * players go to requestKeyLockMode. A MixSession instance must exist when this is called.
     */
    public void registerNativeListeners() {
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.MASTERVOL, "positionListener", mMasterVolKnob);
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.GAINA, "positionListener", mGainAKnob);
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.GAINB, "positionListener", mGainBKnob);
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.CUE_MONITOR_MIX, "positionListener", mMonitorMixKnob);
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.CUE_MONITOR_VOL, "positionListener", mMonitorVolKnob);

        MixSession.getDjMixInstance().recorder().registerListener(DjMixRecorder.ListenableParam.STATE, "recorderStateChanged", this);

        MixSession.getDjMixInstance().player().registerListener(IMixPlayer.PLAYER_A, IMixPlayer.ListenableParam.PITCHMODE_REQUEST, "requestKeyLockMode", this);
        MixSession.getDjMixInstance().player().registerListener(IMixPlayer.PLAYER_B, IMixPlayer.ListenableParam.PITCHMODE_REQUEST, "requestKeyLockMode", this);
    }

    /**
     * Undoes every registration made by registerNativeListeners.
     */
    private void unregisterNativeListeners() {
        MixSession.getDjMixInstance().mixer().unRegisterListener(mMasterVolKnob);
        MixSession.getDjMixInstance().mixer().unRegisterListener(mGainAKnob);
        MixSession.getDjMixInstance().mixer().unRegisterListener(mGainBKnob);
        MixSession.getDjMixInstance().mixer().unRegisterListener(mMonitorMixKnob);
        MixSession.getDjMixInstance().mixer().unRegisterListener(mMonitorVolKnob);

        MixSession.getDjMixInstance().recorder().unRegisterListener(this);

        MixSession.getDjMixInstance().player().unRegisterListener(IMixPlayer.PLAYER_A, this);
        MixSession.getDjMixInstance().player().unRegisterListener(IMixPlayer.PLAYER_B, this);
    }

    @Override
    public void modeWillChange() {
        // Detaches before the engine switches modes, so no callbacks arrive during the switch.
        unregisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        // The recorder is fetched again after each mode change, before the listeners are attached
        // again.
        mSessionRecorder = MixSession.getDjMixInstance().recorder();
        registerNativeListeners();
    }

    @Override
    public void automixChanged(boolean automixStarted) {
        mIsAutomixRunning = automixStarted;
        // postSelected is used because this callback may come from a thread other than the UI
        // thread.
        mAutoMixButton.postSelected(automixStarted);
    }

}
