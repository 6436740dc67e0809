/*
 * Binds one deck's channel strip (gain slider, three EQ sliders, cue monitor button and level
 * meter) to the shared native mixer in both directions. User moves reach the mixer through
 * onSliderProgressWillChange and switchMonitoring, which take the target parameter from each
 * slider's tag or from mPlayerIdx. Mixer changes come back through the listeners bound in
 * registerNativeListeners. While the view is attached, it drops those listeners before a session
 * mode change and binds them again after it. The order that works is inflate, then setPlayerIdx;
 * the native binding waits for the next mode change.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdj.widgets.Vumeter;

import virtual.dj.mixer.circle.R;

public class MixerView extends LinearLayout implements MixSession.ModeListener, CrossSlider.OnCrossSliderChangeListener {

    /**
     * Deck index: 0 selects the A-side parameters everywhere in this class, and every other value
     * selects the B side.
     */
    private int mPlayerIdx = 0;
    private CrossSlider volSlider = null;
    private CrossSlider lowSlider = null;
    private CrossSlider midSlider = null;
    private CrossSlider hiSlider = null;
    private ImageButton monitorButton = null;
    /**
     * Local copy of the cue monitor state, set from the mixer in monitorListener and flipped in
     * switchMonitoring.
     */
    boolean isMonitoring = false;

    public MixerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MixerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the mode listener is removed here; native bindings made in registerNativeListeners
        // stay until the next modeWillChange.
        MixSession.unRegisterModeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering does not bind the native listeners; they are bound on the first
        // modeHasChanged after this point.
        MixSession.registerModeListener(this);
    }

    @Override
    public void modeWillChange() {
        // Runs before the mode switches, so the listeners come off the mixer that getDjMixInstance
        // returns at that moment.
        unRegisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        registerNativeListeners();
    }

    protected void unRegisterNativeListeners() {
        MixSession.getDjMixInstance().mixer().unRegisterListener(volSlider);
        MixSession.getDjMixInstance().mixer().unRegisterListener(hiSlider);
        MixSession.getDjMixInstance().mixer().unRegisterListener(lowSlider);
        MixSession.getDjMixInstance().mixer().unRegisterListener(midSlider);
        MixSession.getDjMixInstance().mixer().unRegisterListener(this);
    }

    /**
     * Any mPlayerIdx other than 0 binds the B-side parameters. "monitorListener" names the public
     * method of that name on this view, so keep the string and the method name in step.
     */
    protected void registerNativeListeners() {
        // Each call pairs a mixer value with a method name and a target: the four sliders get
        // "progressListener" and this view gets "monitorListener". mPlayerIdx is read now, at bind
        // time, so a later setPlayerIdx has no effect until the next rebind.
        MixSession.getDjMixInstance().mixer().registerListener(
                mPlayerIdx == 0 ? IMixMixer.ListenableParam.VOLUMEA : IMixMixer.ListenableParam.VOLUMEB,
                "progressListener", volSlider);

        MixSession.getDjMixInstance().mixer().registerListener(
                mPlayerIdx == 0 ? IMixMixer.ListenableParam.BASS_A : IMixMixer.ListenableParam.BASS_B,
                "progressListener", lowSlider);

        MixSession.getDjMixInstance().mixer().registerListener(
                mPlayerIdx == 0 ? IMixMixer.ListenableParam.MID_A : IMixMixer.ListenableParam.MID_B,
                "progressListener", midSlider);

        MixSession.getDjMixInstance().mixer().registerListener(
                mPlayerIdx == 0 ? IMixMixer.ListenableParam.TREBLE_A : IMixMixer.ListenableParam.TREBLE_B,
                "progressListener", hiSlider);

        MixSession.getDjMixInstance().mixer().registerListener(
                mPlayerIdx == 0 ? IMixMixer.ListenableParam.CUE_MONITOR_A : IMixMixer.ListenableParam.CUE_MONITOR_B,
                "monitorListener", this);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Every later method uses these fields without a null check, except for the monitorButton
        // check in setShowMonitorButton. So these ids must exist in the inflated layout with these
        // types.
        volSlider = findViewById(R.id.gainSlider);
        lowSlider = findViewById(R.id.eqLowSlider);
        midSlider = findViewById(R.id.eqMidSlider);
        hiSlider = findViewById(R.id.eqHiSlider);
        monitorButton = findViewById(R.id.cueMonitorButton);

    }

    /**
     * Call this only after onFinishInflate, because it dereferences the slider and button fields
     * set there. Native listeners are bound by mPlayerIdx only in modeHasChanged, so the index
     * should be set before the first mode change.
     */
    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;

        // The tag is the parameter that onSliderProgressWillChange sends to the mixer, so it must
        // be set before the user can move a slider.
        volSlider.setTag(mPlayerIdx == 0 ? IMixMixer.Parameters.VOLUME_A : IMixMixer.Parameters.VOLUME_B);

        lowSlider.setTag(mPlayerIdx == 0 ? IMixMixer.Parameters.EQ_BASS_A : IMixMixer.Parameters.EQ_BASS_B);

        midSlider.setTag(mPlayerIdx == 0 ? IMixMixer.Parameters.EQ_MID_A : IMixMixer.Parameters.EQ_MID_B);

        hiSlider.setTag(mPlayerIdx == 0 ? IMixMixer.Parameters.EQ_TREBBLE_A : IMixMixer.Parameters.EQ_TREBBLE_B);

        lowSlider.setPlayerIdx(mPlayerIdx);
        midSlider.setPlayerIdx(mPlayerIdx);
        hiSlider.setPlayerIdx(mPlayerIdx);

        // The meter is looked up here rather than held in a field, and its colour comes from the
        // same playerIdx.
        Vumeter playerMeter = findViewById(R.id.playerMeter);

        playerMeter.setVolumeColor(ThemeUtils.getPlayerColor(playerIdx));

        // Everything in this block assumes the context is a CrossDJActivity. If any step throws,
        // the trace is printed and every step after it is skipped, so the slider, touch and click
        // listeners further down would stay unset. The meter slot passed first is 1-based: index 0
        // maps to 1, and any other index maps to 2.
        try {
            ((CrossDJActivity) getContext()).volumesListener.setVumeter(
                    mPlayerIdx == 0 ? 1 : 2,
                    playerMeter);

            // Only index 1 is mirrored; other non-zero indices take the else branch and report
            // tutorial zones.
            if (mPlayerIdx == 1) {
                // Second player: mirror the mixer layout
                View gainSliderLayout = findViewById(R.id.gainSliderLayout);
                View mixSpacer = findViewById(R.id.mixSpacer);
                removeView(gainSliderLayout);
                removeView(mixSpacer);
                removeView(monitorButton);

                // addView with no index appends, so the gain slider moves to the end of the row
                // and the spacer moves to the front.
                addView(gainSliderLayout);
                addView(mixSpacer, 0);
            } else {
                // First player: report control zones to the tutorial view
                volSlider.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int l, int t, int r, int b, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Each zone is the view's rectangle in window coordinates: its window
                        // position plus the new width r - l and height b - t. With loc (40, 200),
                        // l 0, r 60, t 0 and b 300, the zone is 40, 200, 100, 500.
                        int[] loc = new int[2];
                        view.getLocationInWindow(loc);
                        ((CrossDJActivity) getContext()).tutoView.setVolumeZone(loc[0], loc[1], loc[0] + (r - l), loc[1] + (b - t));
                    }
                });
                hiSlider.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int l, int t, int r, int b, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int[] loc = new int[2];
                        view.getLocationInWindow(loc);
                        ((CrossDJActivity) getContext()).tutoView.setHiEqZone(loc[0], loc[1], loc[0] + (r - l), loc[1] + (b - t));
                    }
                });
                midSlider.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int l, int t, int r, int b, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int[] loc = new int[2];
                        view.getLocationInWindow(loc);
                        ((CrossDJActivity) getContext()).tutoView.setMidEqZone(loc[0], loc[1], loc[0] + (r - l), loc[1] + (b - t));
                    }
                });
                lowSlider.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int l, int t, int r, int b, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int[] loc = new int[2];
                        view.getLocationInWindow(loc);
                        ((CrossDJActivity) getContext()).tutoView.setLowEqZone(loc[0], loc[1], loc[0] + (r - l), loc[1] + (b - t));
                    }
                });
                monitorButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int l, int t, int r, int b, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int[] loc = new int[2];
                        view.getLocationInWindow(loc);
                        ((CrossDJActivity) getContext()).tutoView.setMonitorBtnZone(new Rect(loc[0], loc[1], loc[0] + (r - l), loc[1] + (b - t)));
                    }
                });
            }

            // All four sliders share this view as their change listener, and the slider's tag
            // tells the handler which parameter to set.
            volSlider.setOnCrossSliderChangeListener(this);
            lowSlider.setOnCrossSliderChangeListener(this);
            midSlider.setOnCrossSliderChangeListener(this);
            hiSlider.setOnCrossSliderChangeListener(this);

            Context ctx = getContext();
            final CrossSlider.OnBlockingSliderTouchListener gainSliderTouch = new CrossSlider.OnBlockingSliderTouchListener(ctx, volSlider, true);
            final CrossSlider.OnBlockingSliderTouchListener eqLowTouch = new CrossSlider.OnBlockingSliderTouchListener(ctx, lowSlider);
            final CrossSlider.OnBlockingSliderTouchListener eqMidTouch = new CrossSlider.OnBlockingSliderTouchListener(ctx, midSlider);
            final CrossSlider.OnBlockingSliderTouchListener eqHiTouch = new CrossSlider.OnBlockingSliderTouchListener(ctx, hiSlider);

            volSlider.setOnTouchListener(gainSliderTouch);
            lowSlider.setOnTouchListener(eqLowTouch);
            midSlider.setOnTouchListener(eqMidTouch);
            hiSlider.setOnTouchListener(eqHiTouch);

            // The click only sends the new value to the mixer; the button's selected state changes
            // only in monitorListener.
            monitorButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchMonitoring();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSliderProgressWillChange(CrossSlider verticalSlider, double v) {
        // The cast reads the tag set in setPlayerIdx, and a tag of another type throws
        // ClassCastException here. The value v goes to the mixer unchanged.
        MixSession.getDjMixInstance().mixer().setMixerParameter((IMixMixer.Parameters) verticalSlider.getTag(), v);
    }

    public void setShowMonitorButton(boolean showMonitor) {
        // Only monitorButton is checked for null; volSlider and the meter are used as they are, so
        // onFinishInflate must still have run.
        if (monitorButton != null) {
            if (showMonitor) {
                monitorButton.setVisibility(View.VISIBLE);
                // The cast requires the slider and the meter to sit inside a RelativeLayout. The
                // params are edited in place, so the new rules take effect at the next layout
                // pass.
                RelativeLayout.LayoutParams volSliderParams = (RelativeLayout.LayoutParams) volSlider.getLayoutParams();
                volSliderParams.addRule(RelativeLayout.BELOW, R.id.cueMonitorButton);
                // An anchor of 0 removes the rule, so the top alignment gives way to the BELOW
                // rule.
                volSliderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                RelativeLayout.LayoutParams meterParams = (RelativeLayout.LayoutParams) findViewById(R.id.playerMeter).getLayoutParams();
                meterParams.addRule(RelativeLayout.BELOW, R.id.cueMonitorButton);
                meterParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            } else {
                monitorButton.setVisibility(View.GONE);
                RelativeLayout.LayoutParams volSliderParams = (RelativeLayout.LayoutParams) volSlider.getLayoutParams();
                // The one-argument addRule sets the verb to RelativeLayout.TRUE, and the next line
                // pins the view to the parent's top.
                volSliderParams.addRule(RelativeLayout.BELOW);
                volSliderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                RelativeLayout.LayoutParams meterParams = (RelativeLayout.LayoutParams) findViewById(R.id.playerMeter).getLayoutParams();
                meterParams.addRule(RelativeLayout.BELOW);
                meterParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            }
        }
    }


    public void setHideMixerThumbs(boolean hideMixerThumbs) {
        // volSlider has no null check here, unlike the three label groups below, which may be
        // absent from the layout.
        volSlider.hideThumb(hideMixerThumbs);
        View lowLabel = findViewById(R.id.lowSliderAndLabel);
        View midLabel = findViewById(R.id.midSliderAndLabel);
        View hiLabel = findViewById(R.id.hiSliderAndLabel);
        if (lowLabel != null) {
            lowLabel.setVisibility(hideMixerThumbs ? GONE : VISIBLE);
        }
        if (midLabel != null) {
            midLabel.setVisibility(hideMixerThumbs ? GONE : VISIBLE);
        }
        if (hiLabel != null) {
            hiLabel.setVisibility(hideMixerThumbs ? GONE : VISIBLE);
        }
        // Any earlier label is removed first, so two calls with true leave one label and a call
        // with false removes it.
        View viewWithTag = findViewWithTag("Label_externalMixer");
        if (viewWithTag != null) {
            removeView(viewWithTag);
        }
        if (hideMixerThumbs) {
            TextView label = new TextView(getContext());
            label.setTag("Label_externalMixer");
            label.setText(R.string.external_mixer_mode);
            label.setTextColor(Color.WHITE);
            // With width 0 and weight 70, the label's width is its share of the row's total
            // weight, and index 1 places it right after the first child.
            LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            lp.weight = 70;
            label.setGravity(Gravity.CENTER);
            label.setLayoutParams(lp);
            addView(label, 1);
        }
    }


    public void monitorListener(int value) {
        // Any non-zero value counts as monitoring on; only 0 is off.
        isMonitoring = value != 0;
        monitorButton.setSelected(isMonitoring);
    }

    /**
     * Toggles isMonitoring. monitorListener also updates this flag from the native mixer.
     */
    private void switchMonitoring() {
        isMonitoring = !isMonitoring;
        // The mixer gets exactly 1.0 or 0.0. If the mixer then calls monitorListener, the value it
        // reports replaces this flipped flag and also sets the button state.
        MixSession.getDjMixInstance().mixer().setMixerParameter(mPlayerIdx == 0 ? IMixMixer.Parameters.MONITOR_A : IMixMixer.Parameters.MONITOR_B, isMonitoring ? 1.0 : 0.0);
    }
}
