/*
 * Draws a ring split into left and right half-circle outlines, can fill either half, and switches
 * the fill colour with the pressed state. Callers pick a side by player index (0 or 10 for the
 * left half, 1 for the right) through setBorderOpened, setBorderActive and setColorBorder. An
 * active side strokes in the player colour from ThemeUtils. An inactive side's stroke comes from
 * the grey-to-white blend in setColorBorder, and setBorderActive(false) resets it to the opened or
 * closed end of that blend. onBoundsChange must run before draw so the arc rectangle is set.
 */
package com.evlevan.crossdj.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import com.evlevan.crossdj.utils.ThemeUtils;

import virtual.dj.mixer.circle.R;

public class DemiCircleDrawable extends Drawable {

    private static final int logoInactiveColor = -11907757;
    private static final int logoActiveColor = -12565435;

    Paint mLeftBorderPainter;
    Paint mRightBorderPainter;
    Paint mCenterPainter;

    /**
     * The bounds inset by the stroke width on every side; this is the oval for every arc.
     */
    RectF mCircle = new RectF();
    int mBorderOffset;
    int mWidth;
    int mHeight;
    int mCenter;

    private boolean mLeftBorderActive = false;
    private boolean mLeftBorderOpened = false;

    private boolean mRightBorderActive = false;
    private boolean mRightBorderOpened = false;

    public DemiCircleDrawable(Resources res) {
        mLeftBorderPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRightBorderPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        setupPainter(res);
    }

    private void setupPainter(Resources res) {
        // The stroke width matches the inset that onBoundsChange applies to the arc oval.
        mBorderOffset = res.getDimensionPixelSize(R.dimen.buttonBorder);
        mLeftBorderPainter.setStyle(Paint.Style.STROKE);
        mRightBorderPainter.setStyle(Paint.Style.STROKE);
        mCenterPainter.setStyle(Paint.Style.FILL);
        mLeftBorderPainter.setStrokeWidth(mBorderOffset);
        mRightBorderPainter.setStrokeWidth(mBorderOffset);
        // Both borders start at the blend's zero end (106, 109, 115), the same colour
        // setColorBorder gives for 0.
        mLeftBorderPainter.setColor(Color.argb(255, 106, 109, 115));
        mRightBorderPainter.setColor(Color.argb(255, 106, 109, 115));
        mCenterPainter.setColor(logoInactiveColor);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mCircle.set(bounds.left + mBorderOffset,
                bounds.top + mBorderOffset,
                bounds.right - mBorderOffset,
                bounds.bottom - mBorderOffset);
        mCenter = bounds.centerX();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mLeftBorderOpened) {
            // Angles run clockwise from 3 o'clock, so starting at 90 (the bottom) and sweeping 180
            // covers the left half; the negative sweep below covers the right half.
            canvas.drawArc(mCircle, 90, 180, false, mCenterPainter);
        }
        if (mRightBorderOpened) {
            canvas.drawArc(mCircle, 90, -180, false, mCenterPainter);
        }
        // The outlines are drawn after any fill so they stay on top of it.
        canvas.drawArc(mCircle, 90, 180, false, mLeftBorderPainter);
        canvas.drawArc(mCircle, 90, -180, false, mRightBorderPainter);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        int currentColor = mCenterPainter.getColor();

        // Only the pressed state matters here; the colour is set and a redraw is requested only
        // when the colour actually changes, and the result is always false.
        boolean pressed = StateSet.stateSetMatches(pressedStateSet, state);
        if (pressed && currentColor != logoActiveColor) {
            mCenterPainter.setColor(logoActiveColor);
            invalidateSelf();
        } else if (!pressed && currentColor != logoInactiveColor) {
            mCenterPainter.setColor(logoInactiveColor);
            invalidateSelf();
        }
        return false;
    }

    /**
     * Any index other than 0, 10 or 1 changes nothing but still triggers a redraw.
     */
    public void setBorderOpened(boolean isOpened, int playerIdx) {
        switch (playerIdx) {
            case 0:
            case 10:
                mLeftBorderOpened = isOpened;
                break;
            case 1:
                mRightBorderOpened = isOpened;
                break;

        }
        invalidateSelf();
    }

    public void setBorderActive(boolean isActive, int playerIdx) {
        switch (playerIdx) {
            case 0:
            case 10:
                mLeftBorderActive = isActive;
                // The flag is cleared first so that setColorBorder, which skips active sides,
                // applies the blend: 1 if the side is opened, 0 if closed.
                if (!isActive)
                    setColorBorder(mLeftBorderOpened ? 1f : 0f, playerIdx);
                else
                    mLeftBorderPainter.setColor(ThemeUtils.getPlayerColor(playerIdx));
                break;
            case 1:
                mRightBorderActive = isActive;
                if (!isActive)
                    setColorBorder(mRightBorderOpened ? 1f : 0f, playerIdx);
                else
                    mRightBorderPainter.setColor(ThemeUtils.getPlayerColor(playerIdx));
                break;

        }
        invalidateSelf();
    }

    public void setColorBorder(float interpolatedTransition, int playerIdx) {
        // Each channel is blended linearly from (106, 109, 115) at 0 to (255, 255, 255) at 1; e.g.
        // 0.5 gives (180, 182, 185) after truncation.
        int valueToReachRed = (int) (149 * interpolatedTransition + 106);
        int valueToReachGreen = (int) (146 * interpolatedTransition + 109);
        int valueToReachBlue = (int) (140 * interpolatedTransition + 115);

        switch (playerIdx) {
            case 0:
            case 10:
                // An active side keeps its player colour, and the computed blend is discarded.
                if (!mLeftBorderActive)
                    mLeftBorderPainter.setColor(Color.argb(255, valueToReachRed, valueToReachGreen, valueToReachBlue));
                break;
            case 1:
                if (!mRightBorderActive)
                    mRightBorderPainter.setColor(Color.argb(255, valueToReachRed, valueToReachGreen, valueToReachBlue));
                break;
        }

        invalidateSelf();
    }

    /**
     * Matched in onStateChange to detect the pressed state.
     */
    private static final int pressedStateSet[] = new int[]{android.R.attr.state_pressed};
}
