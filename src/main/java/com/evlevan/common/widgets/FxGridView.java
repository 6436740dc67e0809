/*
 * Turns touches into effect parameters for one player on the shared MixSession, and draws a cursor
 * drawable where the effect engine reports the current XY position while the effect is on. A press
 * activates the effect and sends the touch point as fractions of the view with y flipped so the
 * top is 1, and a release deactivates it unless the view is locked. The engine reports back
 * through positionListener and fxEnabledListener, which are registered by method name after each
 * mode change and removed before the next one. The mode listener itself is added on attach and
 * removed on detach. The last reported position is kept in normalizedCoords so the cursor can be
 * placed again after a resize.
 */
package com.evlevan.common.widgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.common.djmix.IMixFx;
import com.evlevan.common.djmix.MixSession;

import virtual.dj.mixer.circle.R;

public class FxGridView extends View implements MixSession.ModeListener {

    /**
     * Last reported x and y as fractions of the view, with y counted from the bottom.
     * onSizeChanged reads them to place the cursor again; they are stored even while the effect is
     * off.
     */
    protected float[] normalizedCoords;
    /**
     * Set only by fxEnabledListener; it gates both moving and drawing the cursor.
     */
    protected boolean mIsFxOn = false;
    /**
     * When true, lifting the finger leaves the effect active.
     */
    protected boolean mIsLocked = false;

    //// FxGridView Animated indicator: ////
    /* Drawable for Animated indicator */
    private Drawable mFxCursor;

    /**
     * Player whose effect this view drives and listens to. Touches use the new value at once, but
     * callbacks only follow it at the next mode change, when registration reads it.
     */
    private int mPlayerIdx = 0;


    //-----------------------------------------------------------------------------------------------
    // INIT:
    //-----------------------------------------------------------------------------------------------
    public FxGridView(Context context) {
        super(context);
        // Does not call init, so no cursor drawable is read from attributes; one must be set
        // through setFxCursorDrawable or setFxCursorResource.
        normalizedCoords = new float[]{0, 0};
    }

    public FxGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FxGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FxGridView(Context context, AttributeSet attrs, int defStyleAttr, int styleRes) {
        super(context, attrs, defStyleAttr, styleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        normalizedCoords = new float[]{0, 0};

        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FxGridView);
        mFxCursor = ta.getDrawable(R.styleable.FxGridView_fx_cursor);
        if (mFxCursor != null) {
            // Bounds start at the top-left at intrinsic size; later moves only offset this rect,
            // so its size is kept.
            mFxCursor.setBounds(0, 0, mFxCursor.getIntrinsicWidth(), mFxCursor.getIntrinsicHeight());
        }
        ta.recycle();
    }


    //-----------------------------------------------------------------------------------------------
    // Lock interaction:
    //-----------------------------------------------------------------------------------------------
    public void setLock(boolean isLocked) {
        mIsLocked = isLocked;
        // Unlocking switches the effect off at once, because a release made while locked left it
        // on.
        if (!mIsLocked) {
            MixSession.getInstance().fx().activateFx(mPlayerIdx, false);
        }
    }


    //-----------------------------------------------------------------------------------------------
    // View drawing behaviour:
    //-----------------------------------------------------------------------------------------------
    private void sendInvalidateOnUIThread() {
        // invalidate must run on the UI thread, so it is posted to the Activity when there is one,
        // and otherwise postInvalidate is used, which may be called from any thread.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        } else {
            postInvalidate();
        }
    }

    public void resetCoordinates() {
        normalizedCoords[0] = 0;
        normalizedCoords[1] = 0;
        if (mFxCursor != null) {
            // Moves the drawable's own bounds rect back to the corner without resizing it.
            mFxCursor.getBounds().offsetTo(0, 0);
            sendInvalidateOnUIThread();
        }
    }

    //// Fx positionListener;
    public void positionListener(float[] coords, int size) {

        // Only two-value updates are handled; any other size is ignored.
        if (size == 2) { // Default behavior;
            normalizedCoords[0] = coords[0];
            normalizedCoords[1] = coords[1];

            Log.i("FX", "Coords : " + normalizedCoords[0] + " - " + normalizedCoords[1]);

            // Move the cursor only while the fx is on
            if (mIsFxOn && mFxCursor != null) {
                // Before layout the width and height are 0; using 1 keeps the arithmetic defined.
                int viewWidth = getWidth() > 0 ? getWidth() : 1;
                int viewHeight = getHeight() > 0 ? getHeight() : 1;
                int originX = (int) (viewWidth * coords[0]);
                // Example: a 400×300 view with coords (0.25, 0.8) gives originX 100 and originY
                // 300×0.2 = 60, and the cursor is then centred on that point.
                int originY = (int) (viewHeight * (1 - coords[1]));

                // A copy is offset and passed back through setBounds so the drawable is told its
                // bounds changed.
                final Rect bounds = mFxCursor.copyBounds();
                bounds.offsetTo(originX - mFxCursor.getIntrinsicWidth() / 2,
                        originY - mFxCursor.getIntrinsicHeight() / 2);
                mFxCursor.setBounds(bounds);
                sendInvalidateOnUIThread();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mIsFxOn && mFxCursor != null) {
            // Same mapping as positionListener, but using the new size.
            int originX = (int) (normalizedCoords[0] * w);
            int originY = (int) ((1 - normalizedCoords[1]) * h);
            final Rect bounds = mFxCursor.copyBounds();
            bounds.offsetTo(originX - mFxCursor.getIntrinsicWidth() / 2,
                    originY - mFxCursor.getIntrinsicHeight() / 2);
            mFxCursor.setBounds(bounds);
            sendInvalidateOnUIThread();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mIsFxOn && mFxCursor != null) {
            mFxCursor.draw(canvas);
        }
    }


    //-----------------------------------------------------------------------------------------------
    // FxGridView Animated indicator:
    //-----------------------------------------------------------------------------------------------
    /* Set Drawable with Drawable. */
    public void setFxCursorDrawable(Drawable dr) {
        mFxCursor = dr;
        if (mFxCursor != null) {
            // A new cursor starts at the top-left and stays there until the next position update
            // or resize.
            mFxCursor.setBounds(0, 0, mFxCursor.getIntrinsicWidth(), mFxCursor.getIntrinsicHeight());
        }
        invalidate();
    }

    /* Set Drawable with Resource id. */
    public void setFxCursorResource(int resid) {
        Drawable d = getResources().getDrawable(resid);
        mFxCursor = d;
        if (mFxCursor != null) {
            mFxCursor.setBounds(0, 0, mFxCursor.getIntrinsicWidth(), mFxCursor.getIntrinsicHeight());
        }
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        int[] state = getDrawableState();
        if (mFxCursor != null && mFxCursor.isStateful()) {
            // Lets a stateful cursor follow the view's pressed and other drawable states.
            mFxCursor.setState(state);
        }
    }


    //-----------------------------------------------------------------------------------------------
    // Touch handling:
    //-----------------------------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                MixSession.getInstance().fx().activateFx(mPlayerIdx, true);
                // falls through: a press also sets the fx parameters
            case MotionEvent.ACTION_MOVE:
                // Example: a touch at (200, 75) on a 400×300 view sends 0.5 and 1 − 0.25 = 0.75.
                MixSession.getInstance().fx()
                        .setFxParam(mPlayerIdx, event.getX() / getWidth(), 1.0 - event.getY() / getHeight());
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A cancel is handled like a release, so the effect is not left on when the
                // gesture is taken away.
                if (!mIsLocked) {
                    MixSession.getInstance().fx().activateFx(mPlayerIdx, false);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }


    //-----------------------------------------------------------------------------------------------
    // Mode and native listeners:
    //-----------------------------------------------------------------------------------------------
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MixSession.registerModeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before super so no mode callback reaches a detached view.
        MixSession.unRegisterModeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void modeWillChange() {
        // The engine's listeners are dropped before the mode switch and added again in
        // modeHasChanged.
        unRegisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        registerNativeListeners();
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
    }

    public void fxEnabledListener(int fxOn) {
        // Any nonzero value means on. Switching off also sends the cursor back to the corner.
        mIsFxOn = fxOn != 0;
        if (!mIsFxOn) {
            resetCoordinates();
        }
        sendInvalidateOnUIThread();
    }

    // Native callbacks are looked up by method name
    private void registerNativeListeners() {
        // The strings must match the names of positionListener and fxEnabledListener, so renaming
        // either method stops its callback.
        MixSession.getInstance().fx().registerListener(mPlayerIdx, IMixFx.ListenableParam.XY, "positionListener", this);
        MixSession.getInstance().fx()
                .registerListener(mPlayerIdx, IMixFx.ListenableParam.FX_ENABLED, "fxEnabledListener", this);
    }

    private void unRegisterNativeListeners() {
        // Removes every listener this view holds for the current player index.
        MixSession.getInstance().fx().unRegisterListener(mPlayerIdx, this);
    }
}
