/*
 * Draws a ring whose white arc shows mProgress over mMax and whose pale arc shows the cached
 * share, and turns touches into progress. Subclasses set mCachingMode and mCachingProgress and
 * call recalculateAll to size the pale arc, which onDraw then reads. Each touch event seeks, and
 * the listener hears progress changes, including those set from code, plus the start and end of a
 * touch.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar drawn as a ring: the arc from 12 o'clock shows the progress and a paler arc the cached
 * part of the track. Touching the ring seeks to the angle touched.
 */
public class CircularSeekBar extends View {

    public interface OnCircularSeekBarChangeListener {
        /**
         * fromUser is true only for progress set by a touch on the ring.
         */
        void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    /**
     * 0 no caching shown, 1 caching in progress, 2 caching done.
     */
    protected int mCachingMode = 0;
    /**
     * Cached part of the track, 0 to 1.
     */
    protected double mCachingProgress = 0;

    /**
     * One paint, recoloured for each of the three arcs in onDraw.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRing = new RectF();
    private OnCircularSeekBarChangeListener mListener;
    /**
     * Degrees of the caching arc, kept by recalculateAll so onDraw does no math for it.
     */
    private float mCachingSweep;
    private int mMax = 100;
    private int mProgress;

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        mListener = listener;
    }

    public void setMax(int max) {
        // Floored at 1 so the divisions by mMax in onDraw and onTouchEvent never divide by zero.
        mMax = Math.max(1, max);
        invalidate();
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    /**
     * The listener hears every change, even a value equal to the current one.
     */
    private void setProgress(int progress, boolean fromUser) {
        mProgress = progress;
        if (mListener != null)
            mListener.onProgressChanged(this, progress, fromUser);
        invalidate();
    }

    /**
     * Recomputes the caching arc from mCachingMode and mCachingProgress.
     */
    protected void recalculateAll() {
        // Only mode 1 gives an arc; modes 0 and 2 both give none. Example: progress 0.25 gives a
        // 90 degree arc.
        mCachingSweep = mCachingMode == 1 ? (float) (360 * mCachingProgress) : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        if (mListener != null && action == MotionEvent.ACTION_DOWN)
            mListener.onStartTrackingTouch(this);
        // Angle of the touch, clockwise from 12 o'clock.
        double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
        // atan2 of the x offset and the upward y offset is 0 at 12 o'clock. A touch right of
        // centre gives 90, so 25 of 100; one left of it gives -90, shifted to 270, so 75.
        setProgress((int) ((angle < 0 ? angle + 360 : angle) / 360 * mMax), true);
        if (mListener != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))
            mListener.onStopTrackingTouch(this);
        // Taking the whole gesture keeps the move and up events coming here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by the stroke width so the stroke stays inside the view.
        final float inset = mPaint.getStrokeWidth();
        mRing.set(inset, inset, getWidth() - inset, getHeight() - inset);
        mPaint.setColor(0xFF424242);
        canvas.drawArc(mRing, 0, 360, false, mPaint);
        mPaint.setColor(0x80FFFFFF);
        // drawArc counts 0 at 3 o'clock, so -90 starts both arcs at 12 o'clock.
        canvas.drawArc(mRing, -90, mCachingSweep, false, mPaint);
        mPaint.setColor(Color.WHITE);
        // Drawn last, over the caching arc. Example: progress 50 of 100 sweeps 180 degrees.
        canvas.drawArc(mRing, -90, 360f * mProgress / mMax, false, mPaint);
    }
}
