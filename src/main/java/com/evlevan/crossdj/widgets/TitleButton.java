/*
 * Button that paints a title string, horizontally centered, over whatever CrossButton.onDraw
 * draws. The constructor reads the title's text, size, style, font and color from the TitleButton
 * styled attributes into titlePainter. onSizeChanged then sizes the painters and works out the
 * title and text baselines, and onDraw picks one of two title baselines depending on whether there
 * is text to display.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.evlevan.crossdj.utils.ThemeUtils;

import virtual.dj.mixer.circle.R;

/**
 * Button that draws a title above its text
 */

public class TitleButton extends CrossButton {
    String title;
    TextPaint titlePainter = new TextPaint();
    int colorIndex;
    private String font;
    private int styleIndex;
    private float titleSize;
    float paddingTitleTop;
    float paddingTitleTopWithoutText;

    public TitleButton(Context context) {
        this(context, null);
    }

    public TitleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("ResourceType")
    public TitleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mDrawColoredPlayerBackground = false;

        float density = context.getResources().getDisplayMetrics().density;
        titlePainter.density = density;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleButton, defStyle, 0);
        title = a.getString(4);
        try {
            // When absent, the title size defaults to 15 px and the style to 0; font stays null,
            // which selects the default typeface with that style below.
            titleSize = a.getDimensionPixelSize(3, 15);
            styleIndex = a.getInt(1, 0);
            font = a.getString(0);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        titlePainter.setTextSize(titleSize);
        Typeface tf = font != null ? Typeface.create(font, styleIndex) : Typeface.defaultFromStyle(styleIndex);
        titlePainter.setTypeface(tf);

        int textTitleColorId = a.getColor(2, Color.WHITE);
        titlePainter.setColor(textTitleColorId);
        titlePainter.setTextAlign(Paint.Align.CENTER);
        titlePainter.setAntiAlias(true);
        // Ascent is negative, so the title baseline sits one ascent below the top padding:
        // paddingTop 4 and ascent -12 give a baseline at 16.
        paddingTitleTop = paddingTop - titlePainter.getFontMetricsInt().ascent;

        a.recycle();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int[][] states = {
                {android.R.attr.state_pressed},
                {android.R.attr.state_selected},
                {}//default
        };
        // All three states map to the same player color, so pressed or selected never changes the
        // text color. The colorIndex stored by setPlayerIdx only reaches textPainter here, on the
        // next size change.
        stateTextColors = new ColorStateList(states, new int[]{
                colorIndex, colorIndex, colorIndex
        });

        currentTextColor = stateTextColors.getColorForState(getDrawableState(), colorIndex);
        textPainter.setColor(currentTextColor);
        int halfheight = h >> 1;
        if (textRatio < 0) {
            Paint.FontMetricsInt metricsTitle = titlePainter.getFontMetricsInt();
            // The main text fills what is left under the title: h 100, title baseline 16, title
            // descent 4 and paddingBottom 4 give a text size of 76.
            textPainter.setTextSize(h - (paddingTitleTop + metricsTitle.descent) - paddingBottom);
            topTextToDisplay = paddingTitleTop - textPainter.getFontMetricsInt().ascent;
            // Baseline for when there is no text: half the height minus half the negative ascent
            // centers the title vertically, for example 50 + 6 = 56 for ascent -12.
            paddingTitleTopWithoutText = halfheight - (metricsTitle.ascent / 2);
        } else {
            // Both strings share one size here, replacing the attribute size. The title baseline
            // sits half the sync margin above the middle and the text half the margin below.
            float textSize = h * textRatio;
            float marginBetweenTexts = getResources().getDimension(R.dimen.marginTextSync);
            titlePainter.setTextSize(textSize);
            textPainter.setTextSize(textSize);
            Paint.FontMetricsInt metricsTitle = titlePainter.getFontMetricsInt();
            topTextToDisplay = halfheight - textPainter.getFontMetricsInt().ascent + marginBetweenTexts / 2;
            paddingTitleTop = halfheight - marginBetweenTexts / 2;
            paddingTitleTopWithoutText = halfheight - (metricsTitle.ascent / 2);
        }
    }

    @Override
    protected void computeTextSize(int h) {

    }

    @Override
    public void setPlayerIdx(int playerIdx) {
        super.setPlayerIdx(playerIdx);
        colorIndex = ThemeUtils.getPlayerColor(playerIdx);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            if (getTextToDisplay() == null || getTextToDisplay().isEmpty())
                canvas.drawText(title, getWidth() / 2, paddingTitleTopWithoutText, titlePainter);
            else
                canvas.drawText(title, getWidth() / 2, paddingTitleTop, titlePainter);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
