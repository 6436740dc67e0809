/*
 * Runs a step-by-step tutorial over the whole screen. A step index into a fixed table picks the
 * text, the pane the activity shows, the flags handed to the loop and fx panes, and the ids of the
 * zones outlined in the accent colour. Zones arrive in window coordinates, through the setters or
 * from views that report layout changes to this listener, and are kept in one map keyed by id.
 * onDraw shifts the canvas by this view's own window position so they line up. startTuto begins at
 * step 0, each tap advances, and going past the last step resets the panes and hides the view.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evlevan.crossdj.CrossDJActivity;

import virtual.dj.mixer.circle.R;

/**
 * Full-screen tutorial overlay. Each step opens a pane, frames the controls it explains and shows
 * its text; a tap goes on to the next step. The controls report their zones in window coordinates,
 * through the setters or as layout changes, and are keyed by view id.
 */
public class DynamicTutoView extends TextView implements View.OnLayoutChangeListener {

    /**
     * Called on every step, including the closing one, with SELECT_FX, HOLD and FAKE_FX decoded in
     * that order; the closing step passes all false.
     */
    public interface TutoForFxListener {
        void applyTutorialStep(boolean selectFx, boolean showHold, boolean fakeFx);
    }

    /**
     * Called on every step with SLIP, REMOVE_LOC, LOOP and LOC_PAD decoded in that order; the
     * closing step passes all false.
     */
    public interface TutoForLocLoopListener {
        void applyTutorialStep(boolean slipLoop, boolean removeLocBtn, boolean loopBtn, boolean selectFirstLocatorPad);
    }

    // What the loop and fx panes show during a step
    private static final int LOC_PAD = 1, REMOVE_LOC = 2, LOOP = 4, SLIP = 8, FAKE_FX = 16, SELECT_FX = 32, HOLD = 64;

    /**
     * Per step: text, pane (an R.integer index, 0 for the more view), pane flags, framed zones.
     */
    private static final int[][] STEPS = {
            {R.string.tuto_load, R.integer.player_index, 0, R.id.deck_a, R.id.deck_b},
            {R.string.tuto_panes, R.integer.player_index, 0, R.id.switch_eq_btn, R.id.switch_loc_loop_btn, R.id.switch_fx_btn, R.id.switch_sampler_btn},
            {R.string.tuto_hot_cues, R.integer.locator_loop_index, LOC_PAD, R.id.firstLocatorsLayout, R.id.secondLocatorsLayout},
            {R.string.tuto_remove_cues, R.integer.locator_loop_index, LOC_PAD | REMOVE_LOC, R.id.killButton, R.id.firstLocatorsLayout, R.id.secondLocatorsLayout},
            {R.string.tuto_loop, R.integer.locator_loop_index, LOOP, R.id.lessTimeLoopButton, R.id.moreTimeLoopButton},
            {R.string.tuto_slip, R.integer.locator_loop_index, SLIP, R.id.slipButton, R.id.slipLoopLayout},
            {R.string.tuto_mixer, R.integer.eq_index, 0, R.id.gainSlider, R.id.cueMonitorButton},
            {R.string.tuto_eq, R.integer.eq_index, 0, R.id.eqHiSlider, R.id.eqMidSlider, R.id.eqLowSlider},
            {R.string.tuto_fx_pad, R.integer.fx_index, FAKE_FX, R.id.fxSurfaceView},
            {R.string.tuto_fx_select, R.integer.fx_index, SELECT_FX, R.id.toggleFxList},
            {R.string.tuto_fx_hold, R.integer.fx_index, HOLD, R.id.toggleHoldOn},
            {R.string.tuto_more, 0, 0, R.id.settingsButton, R.id.quantizeButton, R.id.keylockButton},
            {R.string.tuto_crossfader, R.integer.player_index, 0, R.id.crossfader_layout}};

    /**
     * Frames keyed by view id, in window coordinates. The deck_a and deck_b entries are rebuilt on
     * each draw from the top bar height.
     */
    private final SparseArray<Rect> mZones = new SparseArray<>();
    private final Paint mZonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch array for getLocationInWindow, shared by every call that needs a window position, so
     * its contents hold only right after the call that filled it.
     */
    private final int[] mLocation = new int[2];
    private TutoForFxListener mFxListener;
    private TutoForLocLoopListener mLocLoopListener;
    /**
     * -1 while no tutorial runs, otherwise an index into STEPS.
     */
    private int mStep = -1;
    /**
     * Side of the square collection-button zones; until setCollectionBtnZone is called it is 0,
     * which gives zero-size frames.
     */
    private int mTopBarHeight;

    public DynamicTutoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mZonePaint.setStyle(Paint.Style.STROKE);
        mZonePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mZonePaint.setColor(getResources().getColor(R.color.accent));
    }

    public void setTutoForFxListener(TutoForFxListener listener) {
        mFxListener = listener;
    }

    public void setTutoForLocLoopListener(TutoForLocLoopListener listener) {
        mLocLoopListener = listener;
    }

    /**
     * The collection buttons are the squares of the top bar height at the two top corners.
     */
    public void setCollectionBtnZone(int topBarHeight) {
        // Only stored here; the deck zones that use it are rebuilt in onDraw, so a new height
        // shows on the next draw.
        mTopBarHeight = topBarHeight;
    }

    /**
     * Given in the parent's coordinates, which this full-screen view shares.
     */
    public void setCrossfaderZone(int l, int t, int r, int b) {
        // Example: with this view at window (0, 24), a crossfader at (100, 500, 400, 560) in the
        // parent is framed at (100, 524, 400, 584).
        getLocationInWindow(mLocation);
        setZone(R.id.crossfader_layout, l + mLocation[0], t + mLocation[1], r + mLocation[0], b + mLocation[1]);
    }

    public void setVolumeZone(int l, int t, int r, int b) {
        // The remaining setters take window coordinates as given, with no offset added.
        setZone(R.id.gainSlider, l, t, r, b);
    }

    public void setHiEqZone(int l, int t, int r, int b) {
        setZone(R.id.eqHiSlider, l, t, r, b);
    }

    public void setMidEqZone(int l, int t, int r, int b) {
        setZone(R.id.eqMidSlider, l, t, r, b);
    }

    public void setLowEqZone(int l, int t, int r, int b) {
        setZone(R.id.eqLowSlider, l, t, r, b);
    }

    public void setMonitorBtnZone(Rect zone) {
        // setZone builds a new Rect from the four values, so later changes to the caller's Rect do
        // not move the frame.
        setZone(R.id.cueMonitorButton, zone.left, zone.top, zone.right, zone.bottom);
    }

    public void setFxPadZone(int l, int t, int r, int b) {
        setZone(R.id.fxSurfaceView, l, t, r, b);
    }

    public void setSelectFxBtnZone(int l, int t, int r, int b) {
        setZone(R.id.toggleFxList, l, t, r, b);
    }

    public void setFxHoldBtnZone(int l, int t, int r, int b) {
        setZone(R.id.toggleHoldOn, l, t, r, b);
    }

    public void setSlipLoopZone(int l, int t, int r, int b) {
        setZone(R.id.slipLoopLayout, l, t, r, b);
    }

    public void setKillLocatorBtnZone(int l, int t, int r, int b) {
        setZone(R.id.killButton, l, t, r, b);
    }

    public void setSlipBtnZone(int l, int t, int r, int b) {
        setZone(R.id.slipButton, l, t, r, b);
    }

    private void setZone(int id, int l, int t, int r, int b) {
        mZones.put(id, new Rect(l, t, r, b));
        // Redraws only while a step is showing; outside the tutorial the zone is just kept for
        // later.
        if (mStep >= 0)
            invalidate();
    }

    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        // Position comes from the window and size from the new bounds, so a view inside nested or
        // scrolled parents is framed where it appears.
        v.getLocationInWindow(mLocation);
        // A view without an id is stored under View.NO_ID, which no STEPS row lists, so it is
        // never framed.
        setZone(v.getId(), mLocation[0], mLocation[1], mLocation[0] + r - l, mLocation[1] + b - t);
    }

    public void startTuto() {
        // Starts at the first step whatever step was showing before.
        showStep(0);
    }

    /**
     * A step past the last one puts the panes back and hides the overlay.
     */
    private void showStep(int step) {
        // Going past the end gives -1 rather than an index: after the thirteenth step, mStep + 1 =
        // 13 = STEPS.length.
        mStep = step < STEPS.length ? step : -1;
        // Example: step 3 has LOC_PAD | REMOVE_LOC = 3, so the loop listener gets (false, true,
        // false, true) and the fx listener gets all false.
        final int flags = mStep < 0 ? 0 : STEPS[mStep][2];
        // The closing step asks for the player pane; a 0 in the table means the more view, sent as
        // -1.
        final int pane = mStep < 0 ? R.integer.player_index : STEPS[mStep][1];
        // Both listeners are told on every step, so each pane receives the new step's flags even
        // when they are all false.
        if (mLocLoopListener != null)
            mLocLoopListener.applyTutorialStep((flags & SLIP) != 0, (flags & REMOVE_LOC) != 0, (flags & LOOP) != 0, (flags & LOC_PAD) != 0);
        if (mFxListener != null)
            mFxListener.applyTutorialStep((flags & SELECT_FX) != 0, (flags & HOLD) != 0, (flags & FAKE_FX) != 0);
        ((CrossDJActivity) getContext()).showTutoPane(pane == 0 ? -1 : getResources().getInteger(pane));
        // On the closing step the text is left as it is; the view is hidden instead.
        if (mStep >= 0)
            setText(STEPS[mStep][0]);
        setVisibility(mStep < 0 ? GONE : VISIBLE);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Advances when the finger lifts, one step per tap. Every event is consumed, so no touch
        // reaches the controls underneath while the overlay shows.
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
            showStep(mStep + 1);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mStep >= 0) {
            // Read on each draw, because the zones are in window coordinates and this view's own
            // place can change.
            getLocationInWindow(mLocation);
            final int l = mLocation[0], t = mLocation[1];
            // The collection buttons are framed as squares at this view's top-left and top-right
            // corners.
            mZones.put(R.id.deck_a, new Rect(l, t, l + mTopBarHeight, t + mTopBarHeight));
            mZones.put(R.id.deck_b, new Rect(l + getWidth() - mTopBarHeight, t, l + getWidth(), t + mTopBarHeight));
            canvas.save();
            // Moves the origin to the window's, so window-coordinate rects are drawn where their
            // controls are.
            canvas.translate(-l, -t);
            // Index 3 is a row's first zone id; the cells before it hold the text, the pane and
            // the flags.
            for (int i = 3; i < STEPS[mStep].length; i++) {
                final Rect zone = mZones.get(STEPS[mStep][i]);
                // Zones that have not been reported yet are skipped, so the step draws fewer
                // frames instead of failing.
                if (zone != null)
                    canvas.drawRect(zone, mZonePaint);
            }
            canvas.restore();
        }
        // The text is drawn last, so it sits above the frames.
        super.onDraw(canvas);
    }
}
