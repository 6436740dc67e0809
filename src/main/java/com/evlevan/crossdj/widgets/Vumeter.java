/*
 * Two-channel level meter that draws a left and a right bar from the bottom up, split at the
 * center, with a red cap above a bar whose input went past full scale. updateSources clamps each
 * linear level to 1 and maps it through decibels and a piecewise-linear IEC-style scale into a
 * pixel height, then calls postInvalidate; onDraw only paints the stored heights. Heights are
 * scaled by mPaddedHeight, which is 0 until onSizeChanged runs, so levels sent earlier give empty
 * bars.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import virtual.dj.mixer.circle.R;

public class Vumeter extends View {


    public Paint volumePainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint clippingPainter = new Paint(Paint.ANTI_ALIAS_FLAG);

    //Bar heights in pixels, scaled from the IEC level
    float volumeSourceLeft = 0f;
    float volumeSourceRight = 0f;

    int mHeight = 0;
    private float sizeClippingRect;
    int mPaddedHeight = 0;
    int mHalfPaddedWidth = 0;
    RectF clippingRectLeft, clippingRectRight;

    boolean isClippingLeft = false;
    boolean isClippingRight = false;

    /**
     * Field initializers run after the View constructor has applied the padding attributes, so
     * these keep that padding; later setPadding calls are not seen, and mPaddingTop is replaced in
     * onSizeChanged.
     */
    int mPaddingLeft = getPaddingLeft(), mPaddingRight = getPaddingRight(), mPaddingTop = getPaddingTop(), mPaddingBottom = getPaddingBottom();

    float mPaddingMiddle;

    public Vumeter(Context context) {
        this(context, null);
    }

    public Vumeter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Vumeter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Vumeter, defStyle, 0);
        float alpha = a.getFloat(0, 1f);
        Drawable drawable = getBackground();
        if (drawable != null) {
            // The alpha attribute is a fraction of full opacity applied to the background: 0.5
            // gives 127.
            drawable.setAlpha((int) (255 * alpha));
        }
        a.recycle();

        // One dp of gap on each side of the center line keeps the two bars 2 dp apart.
        mPaddingMiddle = getResources().getDisplayMetrics().density;

        clippingPainter.setColor(Color.RED);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = h;
        mHalfPaddedWidth = (w - mPaddingLeft - mPaddingRight) >> 1;
        sizeClippingRect = getResources().getDisplayMetrics().density * 5;

        // The caps sit at negative y, above the bar area, because onDraw translates by
        // mPaddingTop, which includes the cap height.
        clippingRectLeft = new RectF(0, -sizeClippingRect, mHalfPaddedWidth - mPaddingMiddle, 0);
        clippingRectRight = new RectF(mHalfPaddedWidth + mPaddingMiddle, -sizeClippingRect, mHalfPaddedWidth * 2, 0);

        // Uses the view's top padding, since the next line moves mPaddingTop down by the cap
        // height to make room for the caps.
        mPaddedHeight = (int) (mHeight - getPaddingTop() - mPaddingBottom - sizeClippingRect);
        // Density 2, height 200 and no padding give 10 px caps, mPaddedHeight 190, and bars drawn
        // from y 10 down to 200.
        mPaddingTop = (int) (getPaddingTop() + sizeClippingRect);
    }

    float oldSourceLeft, oldSourceRight;

    public synchronized void updateSources(float sourceLeft, float sourceRight) {
        // Repeated identical levels skip the redraw; the raw values are kept, before clamping.
        // Together with synchronized, postInvalidate lets callers use this off the UI thread.
        if (oldSourceLeft == sourceLeft && oldSourceRight == sourceRight) return;
        oldSourceLeft = sourceLeft;
        oldSourceRight = sourceRight;

        if (sourceLeft > 1f) {
            isClippingLeft = true;
            sourceLeft = 1f;
        } else {
            isClippingLeft = false;
        }

        if (sourceRight > 1f) {
            isClippingRight = true;
            sourceRight = 1f;
        } else {
            isClippingRight = false;
        }

        volumeSourceLeft = mPaddedHeight * toIecScale(sourceLeft);
        volumeSourceRight = mPaddedHeight * toIecScale(sourceRight);

        postInvalidate();
    }

    private float toIecScale(float value) {
        // A level of 0 gives negative infinity dB and falls into the first branch, so silence
        // draws no bar.
        final float valueDB = (float) (20.0 * Math.log10(value));
        final float result;
        // The segments meet at their ends, mapping -70, -60, -50, -40, -30, -20 and 0 dB to 0,
        // 0.025, 0.075, 0.15, 0.3, 0.5 and 1, so a level of 0.1 (-20 dB) fills half the bar.
        if (valueDB < -70) {
            result = 0;
        } else if (valueDB < -60.0f) {
            result = 0.0025f * (70.0f + valueDB);
        } else if (valueDB < -50.0f) {
            result = 0.005f * (60.0f + valueDB) + 0.025f;
        } else if (valueDB < -40.0f) {
            result = 0.0075f * (50.0f + valueDB) + 0.075f;
        } else if (valueDB < -30.0f) {
            result = 0.015f * (40.0f + valueDB) + 0.15f;
        } else if (valueDB < -20.0f) {
            result = 0.02f * (30.0f + valueDB) + 0.3f;
        } else {
            result = 0.025f * (20.0f + valueDB) + 0.5f;
        }
        return result;
    }

    public void setVolumeColor(int color) {
        volumePainter.setColor(color);
        volumePainter.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        canvas.translate(mPaddingLeft, mPaddingTop);

        canvas.drawRect(0, mPaddedHeight - volumeSourceLeft, mHalfPaddedWidth - mPaddingMiddle, mPaddedHeight, volumePainter);

        canvas.drawRect(mHalfPaddedWidth + mPaddingMiddle, mPaddedHeight - volumeSourceRight, mHalfPaddedWidth * 2, mPaddedHeight, volumePainter);

        if (isClippingLeft) {
            canvas.drawRect(clippingRectLeft, clippingPainter);
        }

        if (isClippingRight) {
            canvas.drawRect(clippingRectRight, clippingPainter);
        }

        canvas.restore();
    }

}
