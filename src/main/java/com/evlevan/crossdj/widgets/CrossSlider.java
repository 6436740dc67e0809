package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * Fader drawn as a track and a thumb, with a progress from 0 to 1. It is horizontal when wider
 * than tall (0 at the left, like the crossfader) and vertical otherwise (0 at the bottom).
 */
public class CrossSlider extends View {

    public interface OnCrossSliderChangeListener {
        void onSliderProgressWillChange(CrossSlider slider, double progress);
    }

    /**
     * Keeps the parents from taking the drag over. Unless freeMove is set, the thumb stops at the
     * centre (0 % pitch, flat EQ) while it is dragged within 8 dp of it.
     */
    public static class OnBlockingSliderTouchListener implements View.OnTouchListener {
        private final CrossSlider mSlider;
        private final float mCenterStop;

        public OnBlockingSliderTouchListener(Context context, CrossSlider slider) {
            this(context, slider, false);
        }

        public OnBlockingSliderTouchListener(Context context, CrossSlider slider, boolean freeMove) {
            mSlider = slider;
            mCenterStop = freeMove ? 0 : 8 * context.getResources().getDisplayMetrics().density;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null)
                v.getParent().requestDisallowInterceptTouchEvent(true);
            return mSlider.moveThumb(event, mCenterStop);
        }
    }

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mThumb = new RectF();
    private OnCrossSliderChangeListener mListener;
    private volatile double mProgress = 0.5;
    private String mText;
    private boolean mThumbHidden, mLocked;

    public CrossSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setColor(Color.GRAY);
        mThumbPaint.setColor(Color.LTGRAY);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnCrossSliderChangeListener(OnCrossSliderChangeListener listener) {
        mListener = listener;
    }

    /**
     * Paints the thumb in the player's colour.
     */
    public void setPlayerIdx(int playerIdx) {
        mThumbPaint.setColor(ThemeUtils.getPlayerColor(playerIdx));
        invalidate();
    }

    /**
     * Moves the thumb, progress from 0 to 1000, without calling the listener. Any thread.
     */
    public void setProgress(int progress) {
        progressListener(progress / 1000.);
    }

    /**
     * Native callback: shows the engine's value without calling the listener. Any thread.
     */
    public void progressListener(double progress) {
        mProgress = progress;
        postInvalidate();
    }

    public void setTextToDisplay(String text) {
        mText = text;
        invalidate();
    }

    public int getCrossPaddingBottom() {
        return getPaddingBottom();
    }

    public void hideThumb(boolean hide) {
        mThumbHidden = hide;
        invalidate();
    }

    /**
     * While locked, touches are taken but ignored (automix fades).
     */
    public void lockUserAction(boolean lock) {
        mLocked = lock;
    }

    private boolean isHorizontal() {
        return getWidth() > getHeight();
    }

    /**
     * The thumb's size along the track: at most 24 dp. Across, it is at most three times that.
     */
    private float thumbLength() {
        return Math.min(Math.min(getWidth(), getHeight()) * 0.6f, 24 * getResources().getDisplayMetrics().density);
    }

    boolean moveThumb(MotionEvent event, float centerStop) {
        if (mLocked || !isEnabled())
            return true;
        final float thumb = thumbLength();
        final float length = (isHorizontal() ? getWidth() : getHeight()) - thumb;
        float pos = (isHorizontal() ? event.getX() : getHeight() - event.getY()) - thumb / 2;
        if (Math.abs(pos - length / 2) < centerStop)
            pos = length / 2;
        final double progress = Math.max(0, Math.min(1, pos / length));
        mProgress = progress;
        invalidate();
        if (mListener != null)
            mListener.onSliderProgressWillChange(this, progress);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return moveThumb(event, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float w = getWidth(), h = getHeight(), thumb = thumbLength(), track = thumb / 4;
        final float across = Math.min(Math.min(w, h), 3 * thumb) / 2;
        if (isHorizontal()) {
            final float x = (float) mProgress * (w - thumb);
            canvas.drawRect(thumb / 2, (h - track) / 2, w - thumb / 2, (h + track) / 2, mTrackPaint);
            mThumb.set(x, h / 2 - across, x + thumb, h / 2 + across);
        } else {
            final float y = h - (float) mProgress * (h - thumb);
            canvas.drawRect((w - track) / 2, thumb / 2, (w + track) / 2, h - thumb / 2, mTrackPaint);
            mThumb.set(w / 2 - across, y - thumb, w / 2 + across, y);
        }
        if (!mThumbHidden)
            canvas.drawRect(mThumb, mThumbPaint);
        if (mText != null) {
            mTextPaint.setTextSize(thumb / 2);
            canvas.drawText(mText, mThumb.centerX(), mThumb.centerY() + thumb / 6, mTextPaint);
        }
    }
}
