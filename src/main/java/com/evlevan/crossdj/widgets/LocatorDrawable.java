/*
 * Draws a numbered marker: a white-filled, black-outlined shape made of a thin vertical stem and a
 * square flag that holds the number. The marker is placed horizontally at a fraction of a holder's
 * width. computeSize must run first, because it fixes the bounds height, the square size, the path
 * and the text position. setLocator and changePositionLocator then move only the bounds, keeping
 * the width and height read back from them, and draw translates the canvas to the bounds origin.
 * Nothing is drawn by draw until setLocator marks the marker as set.
 */
package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public class LocatorDrawable extends Drawable {

    /**
     * dp is the pixel size of one density unit as passed in; borderWidth takes the same value and
     * is used as the stroke width.
     */
    float dp, borderWidth;
    String number;
    boolean isSet = false;

    int sizeSquare;
    private Paint locatorPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;
    Path locatorPath = new Path();
    float textLeft, textTop;

    /**
     * -1 means no position yet; changePositionLocator ignores calls until setLocator stores a
     * value of zero or more.
     */
    double positionNormalized = -1;

    private TextPaint textPainter = new TextPaint(Paint.ANTI_ALIAS_FLAG);


    public LocatorDrawable(float dp, int number) {
        this.number = number+"";
        this.dp = dp;
        this.borderWidth = dp;

        locatorPainter.setStrokeWidth(borderWidth);
        textPainter.setColor(Color.BLACK);
    }

    public void computeSize(int height,
                            boolean isInverted) {
        // Square side is at least 9 dp, else a third of the height: dp=2, height=90 gives max(18,
        // 30) = 30.
        sizeSquare = Math.max((int) (9 * dp), height / 3);
        // Keeps the current left edge so that recomputing the size does not move the marker
        // horizontally.
        int oldPosition = getBounds().left;
        setBounds(oldPosition, 0, sizeSquare + oldPosition, height);
        // Text fits inside the square less a border and one dp on each side: 30 - (2 + 2) * 2 =
        // 22.
        textPainter.setTextSize(sizeSquare - (borderWidth + dp) * 2);
        FontMetrics ft = textPainter.getFontMetrics();

        locatorPath.setFillType(Path.FillType.EVEN_ODD);
        textPainter.setTextAlign(Paint.Align.CENTER);

        //inverted
        if (isInverted) {
            textLeft = sizeSquare / 2;
            textTop = height - sizeSquare / 2 + borderWidth + ft.descent;
            locatorPath.reset();
            locatorPath.moveTo(0, height);
            locatorPath.lineTo(0, -dp);
            locatorPath.lineTo(dp * 2, -dp);
            locatorPath.lineTo(dp * 2, height - sizeSquare);
            locatorPath.lineTo(sizeSquare, height - sizeSquare);
            locatorPath.lineTo(sizeSquare, height);
            locatorPath.lineTo(0, height);
        } else {
            //not inverted
            textLeft = sizeSquare / 2;
            // Upright: the flag sits at the top and the stem runs down to one dp past the bottom,
            // so the text baseline is measured from the top square.
            textTop = sizeSquare / 2 + ft.descent + borderWidth;
            locatorPath.reset();
            locatorPath.moveTo(0, 0);
            locatorPath.lineTo(0, height + dp);
            locatorPath.lineTo(dp * 2, height + dp);
            locatorPath.lineTo(dp * 2, sizeSquare);
            locatorPath.lineTo(sizeSquare, sizeSquare);
            locatorPath.lineTo(sizeSquare, 0);
            locatorPath.lineTo(0, 0);
        }
    }

    public void changePositionLocator(int widthLocatorHolder) {
        if (isSet && positionNormalized >= 0) {
            // Pixel left edge is the stored fraction times the holder width: 0.25 * 400 = 100,
            // shifted left by borderWidth; width and height come from the current bounds, so the
            // size is kept.
            int left = (int) (positionNormalized * widthLocatorHolder);
            setBounds((int) (left - borderWidth), 0, (int) (left + getIntrinsicWidth() - borderWidth), getIntrinsicHeight());
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (isSet) {
            canvas.save();
            // Path and text coordinates are relative to (0,0), so the canvas is moved to the
            // bounds origin and restored afterwards.
            canvas.translate(getBounds().left, getBounds().top);
            //fill
            locatorPainter.setStyle(Style.FILL);
            locatorPainter.setColor(Color.WHITE);
            // setColor also replaces the paint's alpha, so the stored alpha is applied again after
            // each colour change.
            locatorPainter.setAlpha(alpha);
            canvas.drawPath(locatorPath, locatorPainter);

            //stroke
            locatorPainter.setStyle(Style.STROKE);
            locatorPainter.setColor(Color.BLACK);
            locatorPainter.setAlpha(alpha);
            canvas.drawPath(locatorPath, locatorPainter);

            canvas.drawText(number, textLeft, textTop, textPainter);
            canvas.restore();
        }
    }

    /**
     * Draws at the given x whatever isSet holds; the alpha is not reapplied here, so the fill and
     * stroke take the colours' own full opacity.
     */
    public void drawAt(Canvas canvas, float left) {
        canvas.save();
        canvas.translate(left, getBounds().top);
        //fill
        locatorPainter.setStyle(Style.FILL);
        locatorPainter.setColor(Color.WHITE);
        canvas.drawPath(locatorPath, locatorPainter);

        //stroke
        locatorPainter.setStyle(Style.STROKE);
        locatorPainter.setColor(Color.BLACK);
        canvas.drawPath(locatorPath, locatorPainter);

        canvas.drawText(number, textLeft, textTop, textPainter);
        canvas.restore();
    }

    public void removeLocator() {
        isSet = false;
    }

    public void setLocator(double value, int elementWidth) {
        isSet = true;
        positionNormalized = value;
        double positionPixel = value * elementWidth;
        // Width is read from the bounds before setBounds replaces them, so the marker keeps the
        // size computeSize gave it.
        int width = getIntrinsicWidth();
        this.setBounds((int) (positionPixel - borderWidth),
                0,
                (int) (positionPixel - borderWidth + width), getIntrinsicHeight());
    }

    @Override
    public void setAlpha(int alpha) {
        // Stored as well because draw resets the paint's alpha through setColor and then restores
        // it from this field.
        this.alpha = alpha;
        locatorPainter.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Only the shape paint takes the filter; the number's paint is unaffected.
        locatorPainter.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        // Intrinsic size is just the current bounds, so it is zero until bounds are first set.
        return getBounds().bottom - getBounds().top;
    }

    @Override
    public int getIntrinsicWidth() {
        return getBounds().right - getBounds().left;
    }
}
