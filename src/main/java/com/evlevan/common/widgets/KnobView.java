/*
 * Draws a rotary knob and turns vertical drags into a float value clamped to [minValue, maxValue],
 * notifying an OnKnobChangeListener. A double tap resets the value to its default. When a settings
 * key is given in XML, the value is saved to the default SharedPreferences on release and loaded
 * after inflation. The static knob face is drawn once per size into a bitmap. Each frame then
 * draws the value arc and the pointer line from currentAngle, at 75% scale except while a finger
 * is down. Touches change currentValue through updateState, which notifies the listener but does
 * not move the pointer; currentAngle changes only in setProgress.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import virtual.dj.mixer.circle.R;

public final class KnobView extends View implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener {

    private OnKnobChangeListener mListener = null;

    /**
     * Static knob face, rebuilt on every size change and drawn as-is in onDraw.
     */
    Bitmap knobBitmap;
    Paint knobPainter = new Paint();
    /**
     * Half the height: the knob lives in an h×h square at the left of the view.
     */
    private int centerPx;
    /**
     * Length of the pointer line from the centre.
     */
    private int radiusThumb;
    /**
     * Pixels of vertical drag that change the value by 1. Default 100dp: at density 2 that is
     * 200px, so a 50px upward drag adds 0.25.
     */
    private final float pxToFullDrag;
    /**
     * True from the detector's onDown until ACTION_UP; while set, onDraw draws at full size
     * instead of 75%.
     */
    private boolean isZooming = false;
    private int activeCourseColor = 0xFF595F69;
    /**
     * If true, the value arc starts at the top; otherwise it starts at the low end of the travel.
     */
    private boolean courseFromCenter = false;
    /**
     * Y of the last handled event; each drag step uses the change since then.
     */
    private float previousY = 0f;
    private float ratio = 0f;
    private float currentValue = 0f,
            minValue = 0f,
            maxValue = 1f,
            defaultValue = 0.5f;
    private RectF rectArc;
    /**
     * Pointer angle in degrees, clockwise from straight up.
     */
    private float currentAngle;
    /**
     * Null turns off saving and loading.
     */
    private final String keySetting;
    private GestureDetectorCompat mDetector;
    private SharedPreferences sharedPrefs;

    /**
     * Offset that centres the 75% face: for h = 100 it is 12.5, so 12.5 + 75 + 12.5 = 100.
     */
    private float spaceToTranslate;

    /**
     * Pointer angles for minValue and maxValue, defaulting to −140 and 140.
     */
    private final float startAngle, endAngle;

    public KnobView(Context context) {
        this(context, null);
    }

    public KnobView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KnobView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The gesture detector is not built in the layout editor preview.
        if (!isInEditMode()) {
            mDetector = new GestureDetectorCompat(context, this);
            mDetector.setOnDoubleTapListener(this);
            mDetector.setIsLongpressEnabled(false);
        }

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KnobView, defStyle, 0);
        pxToFullDrag = a.getDimension(R.styleable.KnobView_pixel_to_full_range_drag, 100 * context.getResources().getDisplayMetrics().density);
        // Value change per pixel of drag.
        ratio = 1f / pxToFullDrag;
        keySetting = a.getString(R.styleable.KnobView_key_settings);
        startAngle = a.getFloat(R.styleable.KnobView_start_angle, -140f);
        endAngle = a.getFloat(R.styleable.KnobView_end_angle, 140f);
        minValue = a.getFloat(R.styleable.KnobView_min_value, 0f);
        maxValue = a.getFloat(R.styleable.KnobView_max_value, 1f);
        defaultValue = a.getFloat(R.styleable.KnobView_default_value, defaultValue);
        activeCourseColor = a.getColor(R.styleable.KnobView_active_course_color, activeCourseColor);
        courseFromCenter = a.getBoolean(R.styleable.KnobView_course_from_center, courseFromCenter);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reports 1.25 times the given sizes whatever the spec mode, to leave room for the
        // full-size drawing during a touch. Example: 80 becomes 100, and the face then drawn at
        // 75% is 75.
        setMeasuredDimension(
                (int) (MeasureSpec.getSize(widthMeasureSpec) * 1.25f),
                (int) (MeasureSpec.getSize(heightMeasureSpec) * 1.25f));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Skipped for zero sizes, since a bitmap cannot have a zero dimension.
        if (w <= 0 || h <= 0) return;
        super.onSizeChanged(w, h, oldw, oldh);


        final float density = getContext().getResources().getDisplayMetrics().density;

        // Only the height is used, so a view wider than it is tall keeps the knob at its left.
        rectArc = new RectF(0, 0, h, h);

        // allocates knob bitmap to custom knob to speed up drawings. Will be reused.
        knobBitmap = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
        final Canvas kc = new Canvas(knobBitmap);
        knobPainter.setAntiAlias(true);
        knobPainter.setStyle(Paint.Style.FILL);

        centerPx = h >> 1;
        // Leaves a 5dp rim inside the square. For h = 100 at density 2: radius (100 − 20) >> 1 =
        // 40, and the thumb is 40 − 6 = 34.
        final int radius = (h - (int) (10 * density)) >> 1;
        radiusThumb = (int) (radius - (3.0f * density));

        // draw the background arc. This is semi-transparent
        knobPainter.setColor(Color.argb(38, 255, 255, 255));
        // The sweep is measured clockwise from the positive x axis, so 130° to 410° leaves a 80°
        // gap centred on the bottom of the knob.
        kc.drawArc(rectArc, 130, 280, true, knobPainter);
        knobPainter.setColor(Color.BLACK);
        knobPainter.setShader(new LinearGradient(0, 0, 0, h, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP));
        kc.drawCircle(centerPx, centerPx, radius, knobPainter);
        knobPainter.setShader(null);
        knobPainter.setColor(Color.argb(238, 51, 55, 64));
        // A nearly opaque dark disc over the gradient lets only a faint shading through.
        kc.drawCircle(centerPx, centerPx, radius, knobPainter);

        Path path = new Path();
        path.moveTo(centerPx, centerPx);
        knobPainter.setStyle(Paint.Style.FILL);
        // Light crescent near the top edge; a fainter one near the bottom follows.
        path.moveTo(centerPx - (centerPx / 2), 15 * density);
        path.quadTo(centerPx, 0, centerPx + (centerPx / 2), 15 * density);
        path.quadTo(centerPx, 3 * density, centerPx - (centerPx / 2), 15 * density);
        path.close();
        knobPainter.setColor(0xFF595F69);
        knobPainter.setAlpha(130);
        kc.drawPath(path, knobPainter);
        path.reset();
        path.moveTo(centerPx - (centerPx / 2), h - 15 * density);
        path.quadTo(centerPx, h, centerPx + (centerPx / 2), h - 15 * density);
        path.quadTo(centerPx, h - 3 * density, centerPx - (centerPx / 2), h - 15 * density);
        knobPainter.setAlpha(30);
        kc.drawPath(path, knobPainter);

        // offset that centers the knob when drawn scaled down
        spaceToTranslate = (0.25f * h) / 2.0f;

    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (getHeight() <= 0 || getWidth() <= 0) return;
        c.save();

        if (!isZooming) {
            c.translate(spaceToTranslate, spaceToTranslate);
            c.scale(0.75f, 0.75f);
        }

        knobPainter.setColor(activeCourseColor);
        knobPainter.setStyle(Paint.Style.FILL);
        // Canvas angles start at 3 o'clock, so −90 is the top and a sweep of currentAngle matches
        // the pointer. In the other mode, with the default angles, the sweep runs from 0 at −140
        // to 280 at 140, the same span as the background arc.
        if (courseFromCenter)
            c.drawArc(rectArc, -90, currentAngle, true, knobPainter);
        else
            c.drawArc(rectArc, 130, 140 + currentAngle, true, knobPainter);
        // The face is smaller than rectArc, so it covers the wedge except for the rim, and the
        // value shows as a coloured ring.
        c.drawBitmap(knobBitmap, 0, 0, null);
        final float density = getContext().getResources().getDisplayMetrics().density;
        knobPainter.setStyle(Paint.Style.STROKE);
        knobPainter.setStrokeWidth(3.0f * density);
        // Example: at 90° the end point is (centerPx + radiusThumb, centerPx), pointing right.
        c.drawLine(
                (float) (centerPx + radiusThumb * Math.sin(Math.toRadians(currentAngle))),
                (float) (centerPx - radiusThumb * Math.cos(Math.toRadians(currentAngle))),
                centerPx, centerPx,
                knobPainter);
        c.restore();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Restores the saved value only for views inflated from XML; the fallback is 0.5, not
        // defaultValue.
        loadState();
    }

    public void setRange(float min, float max) {
        // Neither clamps currentValue nor recomputes the angle; both happen on the next update.
        minValue = min;
        maxValue = max;
    }

    protected void moveEvent(MotionEvent ev) {
        float y = ev.getY();
        // Screen y grows downward, so dragging up gives a positive difference and raises the
        // value.
        float ydiff = previousY - y;
        previousY = ev.getY();
        updateState(currentValue + ratio * ydiff);
    }


    private void saveState() {
        if (!isInEditMode() && keySetting != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putFloat(keySetting, currentValue);
            // Writes synchronously on the calling thread.
            editor.commit();
        }
    }

    private void loadState() {
        if (!isInEditMode() && keySetting != null) {
            updateState(sharedPrefs.getFloat(keySetting, 0.5f));
        }
    }

    public void updateState(float newState) {
        // Clamps into the range; the listener is called even when the value is unchanged.
        if (newState > maxValue) newState = maxValue;
        if (newState < minValue) newState = minValue;
        currentValue = newState;
        if (mListener != null) mListener.valueChanged(this, currentValue);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.isEnabled())
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Starts the delta from the press point, so the first scroll step has no jump.
                previousY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                isZooming = false;
                // The value is saved once per gesture rather than on every move.
                saveState();
                invalidate();
                break;
        }

        // The detector calls onDown, onScroll and the double-tap callbacks. Every event is
        // consumed so the drag stays with this view.
        mDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        // Called for the down, move and up events of the second tap, so the value is reset on each
        // of them.
        updateState(defaultValue);
        return false;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        isZooming = true;
        invalidate();
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Uses the absolute y of e2 against previousY instead of distanceY.
        moveEvent(e2);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public interface OnKnobChangeListener {
        void valueChanged(KnobView c, float val);
    }

    public void setOnKnobChangeListener(OnKnobChangeListener l) {
        mListener = l;
        // Sends the current, possibly loaded, value only when a settings key is set.
        if (keySetting != null && mListener != null)
            mListener.valueChanged(this, currentValue);
    }

    public void setProgress(double dprogress) {
        setProgress((float) dprogress);
    }

    public void setProgress(float progress) {
        // Saves only on a real change, but always recomputes the angle. The value is neither
        // clamped nor reported to the listener.
        if (currentValue != progress) {//we update if there is ACTUAL changes
            this.currentValue = progress;
            saveState();
        }
        // Linear map from value to angle: with range 0..1 and default angles, 0.75 gives −140 +
        // 0.75×280 = 70°.
        currentAngle = startAngle + (((progress - minValue)) * (endAngle - startAngle) / (maxValue - minValue));
        postInvalidate();
    }
}
