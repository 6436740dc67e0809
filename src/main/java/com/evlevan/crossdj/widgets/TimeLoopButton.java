/*
 * Draws a button whose drawable is scaled to the height of its text and followed by that text. The
 * pair is centred horizontally and the drawable is centred vertically. adjustLoopPicto recomputes
 * the text size, scale and total width whenever the size or text changes, and shrinks both parts
 * together if they overflow. onDraw replaces the superclass drawing with this arrangement.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import virtual.dj.mixer.circle.R;

public class TimeLoopButton extends CrossButton {
    private int mPaddingPicto = 0;
    private int mPictoWidth, mPictoHeight;
    private int mTotalInfoSpace;
    private float mScaleFactor;

    public TimeLoopButton(Context context) {
        super(context);
        init(context);
    }

    public TimeLoopButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeLoopButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mPaddingPicto = context.getResources().getDimensionPixelSize(R.dimen.default_inset);

        // The intrinsic size is read once here, so the scale math keeps using it even if the
        // drawable is changed later.
        mPictoWidth = getDrawable().getIntrinsicWidth();
        mPictoHeight = getDrawable().getIntrinsicHeight();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(w > 0 && h > 0)
            adjustLoopPicto(w, h);
    }

    @Override
    public void setTextToDisplay(String textToDisplay) {
        super.setTextToDisplay(textToDisplay);
        int w = getWidth();
        int h = getHeight();
        if(w > 0 && h > 0)
            adjustLoopPicto(w, h);
    }

    /**
     * Empty text leaves the previous values untouched; until text is first set, mScaleFactor is 0
     * and the drawable draws at zero size.
     */
    private void adjustLoopPicto(int w, int h) {
        if (!TextUtils.isEmpty(textToDisplay)){
            float textSize = textRatio * h;
            textPainter.setTextSize(textSize);
            float textWidth = textPainter.measureText(textToDisplay);
            int paddingHorizontal = getPaddingLeft() + getPaddingRight();
            int freeWidth = (w- mPaddingPicto *2 - paddingHorizontal);

            // The scale makes the drawable as tall as the text size. E.g. width 200, no view
            // padding and inset 10 give a free width of 180. Text size 40 with a 20 by 20 picto
            // gives scale 2, a 40 px picto, 160 px of text and a total of 210. Both then shrink by
            // 180 / 210, to a scale of about 1.71 and a text size of about 34.3.
            mScaleFactor = (textSize / mPictoHeight);
            mTotalInfoSpace = (int) (mPaddingPicto + mPictoWidth * mScaleFactor + textWidth);

            if (mTotalInfoSpace > freeWidth) {
                float newFactor = ((float)freeWidth) / mTotalInfoSpace;

                mScaleFactor *= newFactor;
                textSize = textSize * newFactor;
                textPainter.setTextSize(textSize);
                mTotalInfoSpace = (int) (mPaddingPicto + mPictoWidth * mScaleFactor + textPainter.measureText(textToDisplay));
            }

            // This baseline centres the text vertically, lifted by the font's descent.
            topTextToDisplay = (h + textSize - textPainter.getFontMetricsInt().descent) / 2;
            textPainter.setTextAlign(Paint.Align.LEFT);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.save();
        int tX = (getWidth() - mTotalInfoSpace) / 2;

        canvas.translate(tX, (getHeight()>>1) - (int) ((mPictoHeight* mScaleFactor)/2));
        canvas.scale(mScaleFactor, mScaleFactor);
        getDrawable().draw(canvas);
        canvas.restore();

        canvas.drawText(textToDisplay, tX + (mPictoWidth* mScaleFactor) + mPaddingPicto, topTextToDisplay, textPainter);
    }

}
