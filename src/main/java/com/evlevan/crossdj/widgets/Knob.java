package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Rotary knob from 0 to 1 over 280 degrees, turned by vertical drags as KnobView is: an upward
 * drag raises the value, and 100 dp cover the whole range.
 */
public class Knob extends View {

    public interface OnKnobChangeListener {
        void valueChanged(Knob source, float newValue);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final float mPxToFullRange;
    private OnKnobChangeListener mListener;
    private volatile float mValue = 0.5f;
    private float mLastY;

    public Knob(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = getResources().getDisplayMetrics().density;
        mPxToFullRange = 100 * density;
        mPaint.setStrokeWidth(3 * density);
    }

    public void setOnKnobChangeListener(OnKnobChangeListener listener) {
        mListener = listener;
    }

    /**
     * Native callback: shows the engine's value without calling the listener. Any thread.
     */
    public void positionListener(double value) {
        mValue = (float) value;
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mValue = Math.max(0f, Math.min(1f, mValue + (mLastY - event.getY()) / mPxToFullRange));
            invalidate();
            if (mListener != null)
                mListener.valueChanged(this, mValue);
        }
        mLastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float size = Math.min(getWidth(), getHeight()), half = size / 2, stroke = mPaint.getStrokeWidth();
        mOval.set(stroke, stroke, size - stroke, size - stroke);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xFF333740);
        canvas.drawOval(mOval, mPaint);
        // The course starts at 130 degrees (clockwise from 3 o'clock), leaving a gap at the bottom.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xFF595F69);
        canvas.drawArc(mOval, 130, 280, false, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawArc(mOval, 130, 280 * mValue, false, mPaint);
        final double angle = Math.toRadians(130 + 280 * mValue);
        canvas.drawLine(half, half, half + (float) (0.7 * half * Math.cos(angle)), half + (float) (0.7 * half * Math.sin(angle)), mPaint);
    }
}
