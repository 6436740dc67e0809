/*
 * Paints a popup background as a single path in one colour: a rounded rectangle with a triangular
 * arrow on its top or bottom edge. The geometry setters rebuild the path using the current bounds,
 * so they may be called in any order before or after bounds are set. With a gravity other than top
 * or bottom, the path stays empty and nothing is drawn.
 */
package com.evlevan.crossdj.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

public class ArrowPopupDrawable extends Drawable {

    private final RectF mRoundedRect = new RectF();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    /**
     * An x coordinate in the same space as the bounds, not an offset from bounds.left.
     */
    private int mArrowCenter;
    private int mBackgroundColor = Color.WHITE;
    private int mArrowGravity = Gravity.TOP;
    /**
     * Also the half-width of the arrow's base and the amount cut from the rectangle on the arrow
     * side.
     */
    private int mArrowHeight;
    private int mRadius;

    @Override
    public void draw(Canvas canvas) {
        mPaint.setColor(mBackgroundColor);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        invalidateSelf();
    }

    public void setBackgroundColor(Resources res, int colorResId) {
        mBackgroundColor = res.getColor(colorResId);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setArrowHeight(int dimenPixelSize)
    {
        mArrowHeight = dimenPixelSize;
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    public void setArrowCenter(int center){
        mArrowCenter = center;
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    public void setArrowGravity(int gravity) {
        mArrowGravity = gravity;
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    public void setRoundedCorners(int radius) {
        mRadius = radius;
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    /**
     * Builds the path for these bounds; the arrow and radius setters rebuild it for the current
     * bounds.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        mPath.reset();
        // With top gravity, bounds 0,0,200,120, height 20 and centre 100, the rectangle starts at
        // y 20 and the arrow runs from (80,20) to its tip at (100,0) and back to (120,20).
        switch (mArrowGravity) {
            case Gravity.TOP:
                mRoundedRect.set(bounds.left, bounds.top + mArrowHeight, bounds.right, bounds.bottom);
                mPath.addRoundRect(mRoundedRect, mRadius, mRadius, Path.Direction.CW);
                mPath.moveTo(mArrowCenter - mArrowHeight, mRoundedRect.top);
                mPath.lineTo(mArrowCenter,bounds.top);
                mPath.lineTo(mArrowCenter + mArrowHeight, mRoundedRect.top);
                break;
            case Gravity.BOTTOM:
                mRoundedRect.set(bounds.left, bounds.top, bounds.right, bounds.bottom - mArrowHeight);
                mPath.addRoundRect(mRoundedRect, mRadius, mRadius, Path.Direction.CW);
                mPath.moveTo(mArrowCenter - mArrowHeight, mRoundedRect.bottom);
                mPath.lineTo(mArrowCenter, bounds.bottom);
                mPath.lineTo(mArrowCenter + mArrowHeight, mRoundedRect.bottom);
                break;
        }
        // Closes the triangle so it fills together with the rectangle.
        mPath.close();
    }
}
