/*
 * Shows one player's pitch as a CrossSlider with a percent label and a round LED beside it, and
 * sends slider moves to that player's pitch parameter. setPlayerIdx must run first, since it finds
 * the slider that pitchListener, setPitchRange and onSizeChanged use. pitchRangeFactor is set from
 * the pitch_slider_range preference and scales the mapping in both directions. Pitch updates from
 * the player arrive through pitchListener, possibly off the main thread.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.CrossSlider;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import virtual.dj.mixer.circle.R;

/**
 * Custom Relative Layout including a CrossSlider that mimic a Pitch Slider,
 * and a Pitch Display
 */
public final class PitchView extends RelativeLayout implements MixSession.ModeListener,
        CrossSlider.OnCrossSliderChangeListener {
    /**
     * Player 0 puts the LED on the left and player 1 mirrors the slider; the index also picks the
     * player that parameters and listeners address.
     */
    private int mPlayerIdx = 0;
    private CrossSlider freqSlider;
    private float ledCenterX, ledCenterY, ledRadius;
    private Paint ledPainter;
    private int ledColor;
    /**
     * A range of 16 gives 0.16, so the slider ends sit at pitch 1.16 and 0.84, that is plus and
     * minus 16 %.
     */
    protected double pitchRangeFactor = 0.001;
    /**
     * Replayed by setPitchRange so the slider follows a new range.
     */
    private double currentPitchValue = 1.;// make sure pitch slider and text are
    // init at 0%
    private Handler mGuiHandler;

    public PitchView(Context context) {
        this(context, null);
    }

    public PitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ledPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Bound to the looper of the thread that creates the view; used to set the label from
        // other threads.
        this.mGuiHandler = new Handler();

        setWillNotDraw(false);
    }

    /**
     * Reads the range (default 16) at once, then follows changes until
     * unRegisterToPitchRangeChanges.
     */
    public void registerToPitchRangeChanges() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPrefs.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);

        setPitchRange(sharedPrefs.getInt("pitch_slider_range", 16));
    }

    public void unRegisterToPitchRangeChanges() {
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    public void setPitchRange(int pitchRange) {
        pitchRangeFactor = pitchRange / 100.;
        pitchListener(currentPitchValue);
    }

    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("pitch_slider_range")) {
                setPitchRange(sharedPreferences.getInt(key, 16));
            }
        }
    };

    @Override
    public void setBackgroundResource(int resid) {
        // Setting a background resource can replace the padding with the drawable's own, so the
        // padding is saved and restored.
        int paddingLeft, paddingRight, paddingTop, paddingBottom;
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();
        super.setBackgroundResource(resid);
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Maps ratio p to progress as (2 - p) / 2, minus 0.5, divided by pitchRangeFactor, plus 0.5,
     * clamped to 0..1. With factor 0.16 and p 1.08 this gives 0.46, -0.04, -0.25, 0.25, so
     * progress 250 of 1000 and the label 8.0 %; higher pitch moves the slider toward 0.
     */
    public void pitchListener(double pitchValue) {
        currentPitchValue = pitchValue;
        double relativePitchRatio = ((2. - pitchValue) / 2.);
        relativePitchRatio = ((float) relativePitchRatio - 0.5);
        relativePitchRatio *= (1. / pitchRangeFactor);
        relativePitchRatio = Math.max(0, relativePitchRatio + 0.5);
        relativePitchRatio = Math.min(relativePitchRatio, 1.0);

        // The LED shows the player colour only within 0.005 of centre, which is about zero pitch,
        // and is black elsewhere.
        if (!(relativePitchRatio <= 0.495 || relativePitchRatio >= 0.505))
            ledPainter.setColor(ledColor);
        else
            ledPainter.setColor(Color.BLACK);
        freqSlider.setProgress((int) (relativePitchRatio * 1000));
        double d_text = (pitchValue - 1.) * 100.;

        DecimalFormat decimal = (DecimalFormat) DecimalFormat.getInstance();
        decimal.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
        decimal.applyPattern("#0.0");

        final String pitchpercentString = decimal.format(d_text) + " %";
        // Off the main thread, the redraw uses postInvalidate and the text change is posted to
        // mGuiHandler.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            freqSlider.setTextToDisplay(pitchpercentString);
            invalidate();
        } else {
            postInvalidate();
            mGuiHandler.post(new Runnable() {
                @Override
                public void run() {
                    freqSlider.setTextToDisplay(pitchpercentString);
                }
            });
        }
    }

    @Override
    public void onSliderProgressWillChange(CrossSlider slider, double progress) {
        // Inverse of pitchListener's mapping: with factor 0.16 and progress 0.25 it sends 0.46,
        // the value that pitch 1.08 maps to. The parameter is the slider tag set in setPlayerIdx.
        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, (IMixPlayer.Parameters) slider.getTag(),
                pitchRangeFactor * (progress - 0.5) + 0.5);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // onLayout runs after this during layout and replaces ledCenterY with the slider's
        // vertical centre.
        ledCenterY = (h - freqSlider.getMeasuredHeight() - freqSlider.getCrossPaddingBottom() + h) / 2;
        ledRadius = getResources().getDimension(R.dimen.pitch_led_radius);
        float ledSpace = getResources().getDimension(R.dimen.pitch_led_space);

        if (mPlayerIdx == 0) {
            ledCenterX = ledSpace / 2;
        } else {
            ledCenterX = w - (ledSpace / 2);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        ledCenterY = freqSlider.getTop() + freqSlider.getHeight() / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(ledCenterX, ledCenterY, ledRadius, ledPainter);
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
        freqSlider = findViewById(R.id.pitchSlider);
        freqSlider.setTag(IMixPlayer.Parameters.PITCH_VALUE);
        freqSlider.setOnCrossSliderChangeListener(this);
        freqSlider.setPlayerIdx(playerIdx);

        if (mPlayerIdx == 1) {
            Utils.invertLeftToRightLayout(freqSlider);
            Utils.invertLeftToRightLayout(findViewById(R.id.labelPitch));
        }

        ledColor = ThemeUtils.getPlayerColor(playerIdx);
        ledPainter.setColor(ledColor);

        freqSlider.setOnTouchListener(new CrossSlider.OnBlockingSliderTouchListener(getContext(), freqSlider));
    }

    protected void registerNativeListeners() {
        // The handler is named by the string "pitchListener", which matches the method above.
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.PITCH, "pitchListener", this);
    }

    protected void unRegisterNativeListeners() {
        MixSession.getDjMixInstance().player().unRegisterListener(mPlayerIdx, this);
    }

    @Override
    public void modeWillChange() {
        unRegisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        registerNativeListeners();
    }
}
