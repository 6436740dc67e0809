/*
 * Hosts a deck's waveform and turns touches on it into player commands: drags become scratch
 * start, move and end events, and a pinch zooms the waveforms when the waveform_zoom preference
 * allows. In bend mode a touch left or right of center sends a negative or positive bend, and a
 * gradient in the player's color marks that half. The view also owns the beatgrid editing buttons,
 * whose presses send beatgrid parameters; shift and stretch keep repeating through
 * IncreaseRatioRunnable until release. onFinishInflate must run before setPlayerIdx, which styles
 * those buttons and builds the bend gradients. Time range and pitch bend updates arrive through
 * listeners that modeHasChanged registers by method name, and preferences are followed while the
 * view is attached.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.MainThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixWaveforms;
import com.evlevan.crossdj.utils.ThemeUtils;

import virtual.dj.mixer.circle.R;

public class WaveformLayout extends RelativeLayout implements SharedPreferences.OnSharedPreferenceChangeListener,
        ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener, MixSession.ModeListener {

    /**
     * Runnable used to manage BPM change devoted to be continuously called while the BPM button is triggered
     */
    private class IncreaseRatioRunnable implements Runnable {
        /**
         * Step sent on each repeat: it grows by mRatio every run and is held at mMaxIncrement once
         * its magnitude reaches it. It holds a move amount or a stretch amount, depending on
         * msStretch.
         */
        private double mMsIncrement;
        private final double mRatio;
        private final double mMaxIncrement;
        /**
         * Wait before the next run, shortened by a fifth on each run until it is 50 ms or less.
         */
        private long mDelayMs;
        private final boolean msStretch;

        /**
         * Constructing the runnable starts it: it becomes mRepeatRunnable, so a release can cancel
         * it, and its first run is posted after delayMs. Callers therefore create it with new and
         * keep no reference.
         */
        public IncreaseRatioRunnable(double msIncrement, double ratio, double maxIncrement, long delayMs, boolean stretch) {
            mMsIncrement = msIncrement;
            mRatio = ratio;
            mMaxIncrement = maxIncrement;
            mDelayMs = delayMs;
            msStretch = stretch;
            mRepeatRunnable = this;
            mainHandler.postDelayed(this, mDelayMs);
        }

        /**
         * Repeats only while a beatgrid button is held; releasing it clears isButtonPressed and
         * removes the posted run, so the chain stops even if a button is pressed again before the
         * delay ends. The first step is sent by onTouch itself, and this runs only after the
         * initial delay.
         */
        @Override
        public void run() {
            if (isButtonPressed) {
                // For enlarge (-0.02, ratio 1.1, max -0.5) the runs send -0.022, -0.0242 and so
                // on; 1.1 to the 34th power first passes 25, so from the 34th run the step is held
                // at -0.5. Shift uses ratio 1.0 with a max equal to the start, so it sends a
                // constant 5 or -5.
                mMsIncrement *= mRatio;
                if (Math.abs(mMsIncrement) >= Math.abs(mMaxIncrement)) {
                    mMsIncrement = mMaxIncrement;
                }
                MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx,
                        msStretch ? IMixPlayer.Parameters.BEATGRID_STRETCH : IMixPlayer.Parameters.BEATGRID_MOVE, mMsIncrement);
                // Integer math: a 300 ms start gives 240, 192, 153, 122, 97, 77, 61, 48, then
                // stays at 48 because it is no longer above 50. A 150 ms start gives 120, 96, 76,
                // 60, 48.
                if (mDelayMs > 50) {
                    mDelayMs = ((mDelayMs * 8) / 10);
                }
                // Reposting happens only while the press lasts, so a run that fires after release
                // ends the chain.
                mainHandler.postDelayed(this, mDelayMs);
            }
        }
    }

    /**
     * The player index that should be performed on this waveform
     */
    private int mPlayerIdx;
    /**
     * Handler used to post Runnable to the main thread
     */
    Handler mainHandler = new Handler();

    /**
     * Drawable used in pitch bend mode when increasing bpm
     */
    private Drawable mGradientDrawablePlus;

    /**
     * Drawable used in pitch bend mode when decreasing bpm
     */
    private Drawable mGradientDrawableMinus;

    /**
     * View containing the UI to edit beatgrid
     */
    private View secondLayout, firstLayout;

    /**
     * Button to switch fom simple editing layout to extended one
     */
    private View moreEditBeatgridBtn;

    /**
     * Button to restore beatgrid to its calculated value
     */
    private View restoreBeatgridBtn;

    /**
     * Button to toggle beatgrid edition layout
     */
    private View editBeatgridBtn;

    /**
     * Whether a beatgrid edition button is currently pressed
     */
    private boolean isButtonPressed = false;

    /**
     * The repeating runnable started by the last beatgrid button press, if any
     */
    private IncreaseRatioRunnable mRepeatRunnable;

    /**
     * The beatgrid button whose press set isButtonPressed; only its release ends the press
     */
    private View mPressedView;

    /**
     * Whether the beatgrid edition should be shown
     */
    private boolean shouldShowBeatgridEdition = false;

    /**
     * Whether the waveform can be pinched
     */
    private boolean isPinchAllowed = false;

    /**
     * Gesture detector to detect pinch
     */
    ScaleGestureDetector mSgd;

    float mScaleRatio = 3;

    /**
     * Milliseconds of track per horizontal pixel, set by timeRangeChanged; while it is 0, every
     * scratch move sends a zero delta.
     */
    private double mMsPerPixelRatio = 0;

    /**
     * Whether the pitch bend mode is activated
     */
    private boolean mIsInBendMode = false;

    /**
     * The max pitch bend value, read from the preferences
     */
    private double mBendMaxValue;

    /**
     * The current pitch bend value
     */
    private float mCurrentBendValue=0;



    public WaveformLayout(Context context) {
        this(context, null);
    }

    public WaveformLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The beatgrid and zoom preferences are read once here; later changes arrive through
     * onSharedPreferenceChanged, registered on attach. setWillNotDraw(false) is needed because a
     * layout skips onDraw by default, and onDraw paints the bend gradient.
     */
    public WaveformLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSgd = new ScaleGestureDetector(context, this);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        shouldShowBeatgridEdition = sharedPrefs.getBoolean("beatgrid_edit", false);
        isPinchAllowed = sharedPrefs.getBoolean("waveform_zoom", false);
        setWillNotDraw(false);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only one half is painted: the plus gradient for a positive bend value, the minus one for
        // a negative value, and neither at zero.
        if(mIsInBendMode){
            if(mGradientDrawablePlus != null && mCurrentBendValue>0) {
                mGradientDrawablePlus.draw(canvas);
            }else if(mGradientDrawableMinus !=null && mCurrentBendValue<0){
                mGradientDrawableMinus.draw(canvas);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The plus gradient covers the right half and the minus gradient the left half, the same
        // sides managePitchBend maps to positive and negative bend. Bounds are view-local, hence
        // r-l and b-t.
        if(mGradientDrawablePlus != null)
            mGradientDrawablePlus.setBounds((r-l)/2,0, r-l, b-t);
        if(mGradientDrawableMinus !=null)
            mGradientDrawableMinus.setBounds(0,0, (r-l)/2, b-t);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The scale detector sees every event first; while a pinch is in progress the event is
        // consumed, so it is not also read as a scratch or a bend.
        if(isPinchAllowed) {
            mSgd.onTouchEvent(event);
            if (mSgd.isInProgress())
                return true;
        }

        int action = event.getAction();
        // Event time uses the uptime millisecond base and goes with each scratch event as its
        // timestamp.
        double ms = event.getEventTime();
        float pos;

        // Masking drops the pointer index, so only primary-pointer actions match here; secondary
        // pointer down and up fall to the default branch.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                if(mIsInBendMode){
                    managePitchBend(event.getX());
                } else {
                    // The press point is stored so that the first MOVE measures from it.
                    mLastStartPosition = event.getX();
                    MixSession.getDjMixInstance().player().
                        scratchEvent(mPlayerIdx, IMixPlayer.Parameters.SCRATCH_START, 0.0, ms);
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(mIsInBendMode){
                    managePitchBend(-1);
                } else {
                    MixSession.getDjMixInstance().player().
                            scratchEvent(mPlayerIdx, IMixPlayer.Parameters.SCRATCH_END, 0.0, ms);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if(mIsInBendMode){
                    managePitchBend(event.getX());
                } else {
                    pos = event.getX();
                    // Example: a 10000 ms range on a 1000 px view gives 10 ms per pixel, so a 20
                    // px drag to the right yields 200, and SCRATCH_MOVE is sent -200, the opposite
                    // sign of the drag.
                    double deltaPositionInMs = (pos - mLastStartPosition) * mMsPerPixelRatio;

                    mLastStartPosition = pos;
                    MixSession.getDjMixInstance().player().
                        scratchEvent(mPlayerIdx, IMixPlayer.Parameters.SCRATCH_MOVE, -deltaPositionInMs, ms);
                }
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * X of the previous scratch event, so each move sends only the distance since that event
     * rather than since the press.
     */
    private float mLastStartPosition;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration in onAttachedToWindow.
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        // The preference is a whole percentage; the default of 4 gives a maximum bend of 0.04.
        mBendMaxValue = sharedPrefs.getInt("pitch_bend", 4)/100.0;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float pinchFactor = detector.getScaleFactor();
        boolean hasScaleChanged;

        // Factors within 1% of 1 are ignored. Returning false tells the detector not to reset its
        // baseline, so small movements accumulate until they pass the threshold and are then sent
        // as one pinch.
        if (pinchFactor > 0.99 && pinchFactor < 1.01) {
            hasScaleChanged = false;
        } else {
            hasScaleChanged = true;
            MixSession.getDjMixInstance().waveforms().pinch(detector.getScaleFactor());
        }
        return hasScaleChanged;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to report onScale for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    /**
     * Called when the time range changes on the associated waveform
     * @param timeRangeChanged the new waveform time range
     */
    public void timeRangeChanged(double timeRangeChanged) {
        // A zero width before layout would give a meaningless ratio, so the previous value is
        // kept. Example: 8000 ms over 800 px gives 10 ms per pixel.
        if (getWidth() > 0) {
            mMsPerPixelRatio = timeRangeChanged / getWidth();
        }
    }

    /**
     * The bend is all or nothing: signum turns the offset from center into -1, 0 or 1. A touch
     * right of center sends +mBendMaxValue, left of center its negative, and exactly at center 0.
     * Example: width 1000, center 500, x 700 gives 200/500, signum 1, so 0.04 with the default
     * preference.
     */
    private void managePitchBend(float xPosition){
        // A negative position resets the bend
        if (xPosition < 0) {
            MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx,IMixPlayer.Parameters.BEND,0);
        } else {
            int centerX;
            centerX = getWidth()>>1;
            MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx,IMixPlayer.Parameters.BEND, mBendMaxValue*Math.signum((xPosition - centerX)/centerX));
        }
    }

    /**
     * Invalidating makes onDraw show or hide the gradient at once.
     */
    public void setBendMode(boolean activate){
        mIsInBendMode = activate;
        invalidate();
    }



    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // All of these must exist among the inflated children, because hideBeatgridLayout, the
        // listeners below and setPlayerIdx dereference them.
        firstLayout = findViewById(R.id.firstEditBeatgridLayout);
        secondLayout = findViewById(R.id.secondEditBeatgridLayout);
        moreEditBeatgridBtn = findViewById(R.id.moreEditBeatgrid);
        editBeatgridBtn = findViewById(R.id.edit_beatgrid_btn);
        restoreBeatgridBtn = findViewById(R.id.restoreBeatgridBtn);

        // Every editing panel starts hidden; the edit button itself stays only if the preference
        // enables editing.
        hideBeatgridLayout(shouldShowBeatgridEdition);

        moreEditBeatgridBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLayoutVisibility();
            }
        });

        restoreBeatgridBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_RESTORE, -1);
            }
        });
    }

    /**
     * Hide the beatgrid edition layout, and the edit button too if the edition should not be shown
     * @param shouldShowBeatgridEdition whether the edit button should stay
     */
    private void hideBeatgridLayout(boolean shouldShowBeatgridEdition) {
        // The parameter shadows the field of the same name; callers pass either that field or
        // true. The panels are always hidden, while the edit button is deselected and hidden only
        // when editing is off.
        moreEditBeatgridBtn.setVisibility(GONE);
        restoreBeatgridBtn.setVisibility(GONE);
        firstLayout.setVisibility(GONE);
        secondLayout.setVisibility(GONE);
        if (!shouldShowBeatgridEdition) {
            editBeatgridBtn.setSelected(false);
            editBeatgridBtn.setVisibility(GONE);
        }
    }

    private void switchLayoutVisibility() {
        // Cycles the panels: with both hidden it shows the first panel plus the more and restore
        // buttons; the first panel switches to the second, and the second back to the first. The
        // more button is anchored right of whichever panel is visible, and addRule replaces the
        // earlier RIGHT_OF anchor.
        boolean isFirstLayoutVisible = (firstLayout.getVisibility() == VISIBLE);
        boolean isSecondLayoutVisible = (secondLayout.getVisibility() == VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)moreEditBeatgridBtn.getLayoutParams();

        if (!isFirstLayoutVisible && !isSecondLayoutVisible) {
            moreEditBeatgridBtn.setVisibility(VISIBLE);
            restoreBeatgridBtn.setVisibility(VISIBLE);
            firstLayout.setVisibility(VISIBLE);
            secondLayout.setVisibility(GONE);
            lp.addRule(RIGHT_OF, R.id.firstEditBeatgridLayout);
        } else if (isFirstLayoutVisible) {
            firstLayout.setVisibility(GONE);
            secondLayout.setVisibility(VISIBLE);
            lp.addRule(RIGHT_OF, R.id.secondEditBeatgridLayout);
        } else if (isSecondLayoutVisible) {
            firstLayout.setVisibility(VISIBLE);
            secondLayout.setVisibility(GONE);
            lp.addRule(RIGHT_OF, R.id.firstEditBeatgridLayout);
        }
    }

    public void setPlayerIdx(int playerIdx) {
        // The index must be set first, because constructStateListDrawable and the gradients below
        // take their color from it. Call this only after onFinishInflate, since it styles the
        // views found there.
        mPlayerIdx = playerIdx;

        StateListDrawable backgroundDrawable = constructStateListDrawable(R.drawable.bg_btn_circle);
        moreEditBeatgridBtn.setBackground(backgroundDrawable);

        Drawable pictoEditBeatgrid = getResources().getDrawable(R.drawable.picto_edit_beatgrid_off);
        int inset = getResources().getDimensionPixelSize(R.dimen.default_inset);
        int insetMasterDownBeat = getResources().getDimensionPixelSize(R.dimen.inset_medium);

        ((ImageView) editBeatgridBtn).setImageDrawable(new InsetDrawable(pictoEditBeatgrid, inset));
        // Each view gets its own drawable from the shared constant state, so one button's pressed
        // or selected state does not light the others.
        editBeatgridBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());

        View doubleBpmBtn = findViewById(R.id.doubleBpmBtn);
        doubleBpmBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        // All of these buttons route their touches to onTouch in this class.
        doubleBpmBtn.setOnTouchListener(this);

        View halveBpmBtn = findViewById(R.id.halfBpmBtn);
        halveBpmBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        halveBpmBtn.setOnTouchListener(this);

        View setMasterDownBeatBtn = findViewById(R.id.setDownBeatBtn);
        ((ImageView) setMasterDownBeatBtn).setImageDrawable(new InsetDrawable(getResources().getDrawable(R.drawable.picto_master_down_beat), insetMasterDownBeat));
        setMasterDownBeatBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        setMasterDownBeatBtn.setOnTouchListener(this);

        View shiftLeftBeatgridBtn = findViewById(R.id.shiftLeftBeatgridBtn);
        ((ImageView) shiftLeftBeatgridBtn).setImageDrawable(new InsetDrawable(getResources().getDrawable(R.drawable.picto_shift_left_beat_off), inset));
        shiftLeftBeatgridBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        shiftLeftBeatgridBtn.setOnTouchListener(this);

        View shiftRightBeatgridBtn = findViewById(R.id.shiftRightBeatgridBtn);
        ((ImageView) shiftRightBeatgridBtn).setImageDrawable(new InsetDrawable(getResources().getDrawable(R.drawable.picto_shift_right_beat_off), inset));
        shiftRightBeatgridBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        shiftRightBeatgridBtn.setOnTouchListener(this);

        View enlargeBeatgridBtn = findViewById(R.id.enlargeBeatgridBtn);
        ((ImageView) enlargeBeatgridBtn).setImageDrawable(new InsetDrawable(getResources().getDrawable(R.drawable.picto_enlarge_beat_off), inset));
        enlargeBeatgridBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        enlargeBeatgridBtn.setOnTouchListener(this);

        View narrowBeatgridBtn = findViewById(R.id.narrowBeatgridBtn);
        ((ImageView) narrowBeatgridBtn).setImageDrawable(new InsetDrawable(getResources().getDrawable(R.drawable.picto_narrow_beat_off), inset));
        narrowBeatgridBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        narrowBeatgridBtn.setOnTouchListener(this);

        restoreBeatgridBtn.setBackground(constructStateListDrawable(R.drawable.bg_btn_rounded_rect).getConstantState().newDrawable());

        // The player color sits at the outer edge and fades to transparent toward the center.
        // RIGHT_LEFT puts the first color on the right for the right-half plus gradient, and
        // LEFT_RIGHT puts it on the left for the minus one.
        mGradientDrawablePlus = new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT,
                new int[] {ThemeUtils.getPlayerColor(mPlayerIdx), 0x00000000});

        mGradientDrawableMinus = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {ThemeUtils.getPlayerColor(mPlayerIdx), 0x00000000});
    }

    private StateListDrawable constructStateListDrawable(int resDrawable) {
        // mutate() gives this drawable its own state, so setting the stroke does not change other
        // drawables loaded from the same resource; the two loads give separate on and off shapes.
        GradientDrawable drawableOff = (GradientDrawable) getResources().getDrawable(resDrawable).mutate();
        int buttonBorder = getResources().getDimensionPixelSize(R.dimen.buttonBorder);
        drawableOff.setStroke(buttonBorder, ThemeUtils.getPlayerColor(mPlayerIdx));
        InsetDrawable insetDrawableOff = new InsetDrawable(drawableOff, getResources().getDimensionPixelSize(R.dimen.default_inset));

        GradientDrawable drawableOn = (GradientDrawable) getResources().getDrawable(resDrawable).mutate();
        drawableOn.setStroke(buttonBorder, 0xFF595F69);
        InsetDrawable insetDrawableOn = new InsetDrawable(drawableOn, getResources().getDimensionPixelSize(R.dimen.default_inset));

        StateListDrawable backgroundDrawable = new StateListDrawable();
        // StateListDrawable picks the first matching entry, so selected or pressed shows the on
        // border, and the empty state set, placed last, matches every other state with the
        // player-colored border.
        backgroundDrawable.addState(new int[]{android.R.attr.state_selected}, insetDrawableOn);
        backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, insetDrawableOn);
        backgroundDrawable.addState(new int[0], insetDrawableOff);
        return backgroundDrawable;
    }


    /**
     * Called when the user performed a touch action on a beatgrid edit button
     * @param v the touched view
     * @param event the motion event performed on this view
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getActionMasked()==MotionEvent.ACTION_DOWN){
            // Only one button press is tracked at a time; a second finger on another button is
            // ignored until the first is released.
            if(!isButtonPressed){
                isButtonPressed = true;
                mPressedView = v;
                // Selected keeps the on border through the state list for as long as the button is
                // held.
                v.setSelected(true);
                switch (v.getId()){
                    // Double, halve and down beat act once per press. Shift and stretch send one
                    // step now and start a repeating runnable whose first repeat comes after its
                    // delay.
                    case R.id.doubleBpmBtn:
                        MixSession.getDjMixInstance().player().
                                setPlayerParameter(mPlayerIdx,IMixPlayer.Parameters.BEATGRID_STRETCH_BY_FACTOR, 2);
                        break;
                    case R.id.halfBpmBtn:
                        MixSession.getDjMixInstance().player().
                                setPlayerParameter(mPlayerIdx,IMixPlayer.Parameters.BEATGRID_STRETCH_BY_FACTOR, 0.5);
                        break;
                    case R.id.setDownBeatBtn:
                        MixSession.getDjMixInstance().player().setMasterDownBeat(mPlayerIdx);
                        break;
                    case R.id.shiftLeftBeatgridBtn:
                        MixSession.getDjMixInstance().player().
                                setPlayerParameter(mPlayerIdx,IMixPlayer.Parameters.BEATGRID_MOVE, -5);
                        new IncreaseRatioRunnable(-5d, 1.0,-5d,150,false);
                        break;
                    case R.id.shiftRightBeatgridBtn:
                        MixSession.getDjMixInstance().player().
                                setPlayerParameter(mPlayerIdx,IMixPlayer.Parameters.BEATGRID_MOVE, 5);
                        new IncreaseRatioRunnable(5d, 1.0,5d,150,false);
                        break;
                    case R.id.enlargeBeatgridBtn:
                        MixSession.getDjMixInstance().player().
                                setPlayerParameter(mPlayerIdx,IMixPlayer.Parameters.BEATGRID_STRETCH, -0.02);
                        new IncreaseRatioRunnable(-0.02, 1.1,-0.5,300,true);
                        break;
                    case R.id.narrowBeatgridBtn:
                        MixSession.getDjMixInstance().player().
                                setPlayerParameter(mPlayerIdx,IMixPlayer.Parameters.BEATGRID_STRETCH, 0.02);
                        new IncreaseRatioRunnable(0.02, 1.1,0.5,300,true);
                        break;
                }
            }
        } else if ((event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) && v == mPressedView){
            // Clearing the flag and removing the posted IncreaseRatioRunnable stops the
            // repetition for this press.
            isButtonPressed = false;
            // Only the view that started the press can end it; releasing any other button does
            // nothing here.
            mPressedView = null;
            mainHandler.removeCallbacks(mRepeatRunnable);
            v.setSelected(false);
            // Every release of the pressed button ends editing, including buttons that acted only
            // once.
            MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx,IMixPlayer.Parameters.BEATGRID_END_EDITING,-1d);
        }

        // Always consuming the event keeps the buttons' own touch and click handling from running.
        return true;
    }

    /**
     * Called when the beatgrid edition is started or stopped
     * @param startBeatgridEdit whether the beatgrid edition started
     * @param bpm the bpm of the track
     * @param masterDownBeat the master down beat of the track
     */
    public void manageBeatgridEdition(boolean startBeatgridEdit, float bpm, double masterDownBeat) {
        // Starting runs the cycle: from the hidden state it shows the first panel, and if a panel
        // is already visible it flips to the other. Stopping hides every panel but keeps the edit
        // button.
        if (startBeatgridEdit) {
            switchLayoutVisibility();
        } else {
            hideBeatgridLayout(true);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every key is ignored while waveforms() is null, and the fields keep their earlier
        // values.
        if(MixSession.getDjMixInstance().waveforms()!=null) {
            if ("beatgrid_edit".equals(key)) {
                shouldShowBeatgridEdition = sharedPreferences.getBoolean(key, false);
                if (editBeatgridBtn != null) {
                    // Enabling only shows the edit button; disabling hides every editing control
                    // and deselects the button.
                    if (shouldShowBeatgridEdition) {
                        editBeatgridBtn.setVisibility(View.VISIBLE);
                    } else {
                        hideBeatgridLayout(shouldShowBeatgridEdition);
                    }
                }
            } else if ("waveform_zoom".equals(key)) {
                isPinchAllowed = sharedPreferences.getBoolean(key, false);
                // Turning zoom off also resets the waveform scale, so the waveform is not left
                // zoomed.
                if (!isPinchAllowed) {
                    MixSession.getDjMixInstance().waveforms().resetScale();
                }
            }else if("pitch_bend".equals(key)){
                // Same percentage conversion as on attach.
                mBendMaxValue = sharedPreferences.getInt(key,4)/100.0;
            }
        }
    }

    /**
     * Called by name from the player listener registered in modeHasChanged, possibly off the main
     * thread; the value is stored and the UI update runs on the main thread. Outside bend mode
     * updates are dropped, so mCurrentBendValue keeps its last value.
     */
    private void pitchBendChange(float newPitchBendValue){
        if(mIsInBendMode){
            mCurrentBendValue = newPitchBendValue;
            if(Looper.myLooper() == Looper.getMainLooper()) {
                changePitchBendUI();
            }else{
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        changePitchBendUI();
                    }
                });
            }
        }
    }

    @MainThread
    private void changePitchBendUI(){
        // A hardware layer is used only while a gradient is shown, and it is released once the
        // bend returns to zero.
        if(mCurrentBendValue == 0){
            setLayerType(View.LAYER_TYPE_NONE, null);
        } else{
            setLayerType(View.LAYER_TYPE_HARDWARE,null);
        }
        if(Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        }else{
            postInvalidate();
        }
    }

    @Override
    public void modeWillChange() {
        // Listeners are removed before the mode changes and added again in modeHasChanged, so this
        // view is registered only after the change completes.
        if(MixSession.getDjMixInstance().waveforms()!=null) {
            MixSession.getDjMixInstance().waveforms().unRegisterListener(this);
            MixSession.getDjMixInstance().player().unRegisterListener(mPlayerIdx,this);
        }
    }

    @Override
    public void modeHasChanged() {
        if(MixSession.getDjMixInstance().waveforms()!=null) {
            // Player 0 follows the A time range and any other index the B range. The strings name
            // timeRangeChanged and pitchBendChange in this class, so renaming either method means
            // changing its string too.
            MixSession.getDjMixInstance().waveforms().registerListener(mPlayerIdx == 0 ?
                    DjMixWaveforms.ListenableParam.TIME_RANGE_MS_A : DjMixWaveforms.ListenableParam.TIME_RANGE_MS_B,
                    "timeRangeChanged", this);
            MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.PITCHBEND,"pitchBendChange",this);
        }
    }
}
