/*
 * An ImageButton that draws its own centred text label sized from its height, can persist its
 * selected state in the default shared preferences, and builds a gradient state-list background
 * when none was supplied. The constructor turns styled attributes (radii, insets, text ratio,
 * colours, typeface, size binding, preference key) into fields. onMeasure may force a square
 * shape. onSizeChanged then sizes the text, notifies the size listener before and after, and,
 * while makeDefaultButton holds, builds the default background and a black/white text colour list.
 * The selected and pressed states pick both the player-coloured background and the text colour,
 * and the blink callbacks change selection on the UI thread.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.evlevan.crossdj.BlinkingCentral;
import com.evlevan.crossdj.utils.ThemeUtils;

import virtual.dj.mixer.circle.R;

@SuppressLint({"WrongConstant", "ResourceType", "NewApi", "StaticFieldLeak"})
public class CrossButton extends ImageButton implements BlinkingCentral.BlinkingClient {
    // Notified by onSizeChanged once before and once after the text is resized, and only for
    // positive sizes.
    OnButtonSizeChangedListener buttonSizeListener;
    Paint borderPaint = new Paint();
    // Fill paints for the non-pad default background; their shaders are rebuilt from the current
    // size on each build.
    Paint backgroundOffPainter = new Paint();
    Paint backgroundOnPainter = new Paint();
    // Per-state text colours. When the default background is built, this is replaced by a
    // black-on-selected-or-pressed, white-otherwise list.
    ColorStateList stateTextColors;
    // Last colour applied to textPainter, so updateTextColors invalidates only on a real change;
    // it starts at 0.
    int currentTextColor;
    TextPaint textPainter = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    // Baseline y passed to drawText, computed in computeTextSize.
    protected float topTextToDisplay;
    // Fraction of the height used as text size; a negative value (the default -1) selects the
    // quarter-height or half-height defaults in computeTextSize.
    protected float textRatio;
    protected String textToDisplay;
    float mInsetTop;
    float mInsetBottom;
    float mInsetLeft;
    float mInsetRight;

    // When false, the pad gradients and pad border use colour index 10 instead of playerIdx.
    protected boolean mDrawColoredPlayerBackground = true;

    Handler guiHandler = new Handler();

    // Fill outline shared with the DefaultButtonDrawables; it is reset and refilled on each build,
    // not copied.
    protected Path mPath = new Path();

    // Gates the background build in onSizeChanged; any non-null background set through
    // setBackground clears it.
    boolean makeDefaultButton = true;
    private boolean mWithShadow = true;

    float mRadiusTopLeft;
    float mRadiusTopRight;
    float mRadiusBottomLeft;
    float mRadiusBottomRight;

    // The default of 10 is the same index used when coloured player backgrounds are off.
    int playerIdx = 10;
    protected boolean isPad = false;
    // Preference key for the selected state; null turns off loading, saving and the toggle click
    // listener.
    private String keySetting = null;
    private android.content.SharedPreferences sharedPrefs = null;
    private int styleIndex;
    // One of the SIZE_BIND_* values, read from buttonSizeBind and applied in onMeasure.
    private int sizeBound;
    private static final int SIZE_BIND_NONE = 0;
    private static final int SIZE_BIND_WIDTH = 1;
    private static final int SIZE_BIND_HEIGHT = 2;
    private static final int SIZE_BIND_MINSIZE = 3;
    // Eight values as x/y radius pairs in the order top-left, top-right, bottom-right,
    // bottom-left, the layout that Path.addRoundRect and GradientDrawable.setCornerRadii both
    // take.
    float[] roundedCorner;

    // Padding captured once in the constructor; computeTextSize uses these for the height but
    // reads live padding for the width.
    int paddingTop ;
    int paddingBottom;
    int paddingLeft;
    int paddingRight;


    public CrossButton(Context context) {
        this(context, null);
    }

    public CrossButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrossButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute, so themed defaults for CrossButton
        // attributes can apply.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CrossButton, defStyle, 0);

        keySetting = a.getString(R.styleable.CrossButton_buttonKeyPrefSave);
        // With a key, the saved state is restored at once and clicks toggle and save it. A later
        // setOnClickListener call would replace this toggle-and-save listener.
        if (keySetting != null) {
            boolean defautState = a.getBoolean(R.styleable.CrossButton_buttonStateSelectedByDefault, false);
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            loadState(defautState);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelected(!isSelected());
                    saveState();
                }
            });
        }

        setClickable(true);
        backgroundOnPainter.setStyle(Paint.Style.FILL);

        textPainter.density = context.getResources().getDisplayMetrics().density;

        textToDisplay = a.getString(R.styleable.CrossButton_buttonText);
        // If textStyle cannot be read as an int, styleIndex keeps its default 0, which is
        // Typeface.NORMAL.
        try {
            styleIndex = a.getInt(R.styleable.CrossButton_android_textStyle, Typeface.NORMAL);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        String font = a.getString(R.styleable.CrossButton_android_fontFamily);
        Typeface tf;
        if (font != null) {
            tf = Typeface.create(font, styleIndex);
        } else {
            tf = Typeface.defaultFromStyle(styleIndex);
        }
        textPainter.setTypeface(tf);

        mRadiusTopLeft = a.getDimension(R.styleable.CrossButton_buttonRadiusTopLeft, 0);
        mRadiusTopRight = a.getDimension(R.styleable.CrossButton_buttonRadiusTopRight, 0);
        mRadiusBottomLeft = a.getDimension(R.styleable.CrossButton_buttonRadiusBottomLeft, 0);
        mRadiusBottomRight = a.getDimension(R.styleable.CrossButton_buttonRadiusBottomRight, 0);

        // A positive uniform radius overrides all four corner radii; the -1 default means the
        // attribute is absent.
        final float radius = a.getDimension(R.styleable.CrossButton_buttonRadius, -1);
        if (radius > 0) {
            mRadiusTopLeft = radius;
            mRadiusTopRight = radius;
            mRadiusBottomLeft = radius;
            mRadiusBottomRight = radius;
        }

        mInsetLeft = a.getDimension(R.styleable.CrossButton_buttonInsetLeft, 0);
        mInsetRight = a.getDimension(R.styleable.CrossButton_buttonInsetRight, 0);
        mInsetTop = a.getDimension(R.styleable.CrossButton_buttonInsetTop, 0);
        mInsetBottom = a.getDimension(R.styleable.CrossButton_buttonInsetBottom, 0);

        mWithShadow = a.getBoolean(R.styleable.CrossButton_buttonDrawShadow, true);

        // onDraw draws from the centre of the padded width, so the text is centred whatever its
        // style.
        textPainter.setTextAlign(Paint.Align.CENTER);

        // textSize is read as a plain float ratio, not as a dimension.
        textRatio = a.getFloat(R.styleable.CrossButton_android_textSize, -1);

        // stateTextColors may stay null here; updateTextColors then does nothing.
        try {
            stateTextColors = a.getColorStateList(R.styleable.CrossButton_android_textColor);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        updateTextColors();

        isPad = a.getBoolean(R.styleable.CrossButton_isPad, false);

        sizeBound = a.getInt(R.styleable.CrossButton_buttonSizeBind, SIZE_BIND_NONE);

        a.recycle();

        // Built only after the uniform radius has been applied, so it holds the final corner
        // values.
        roundedCorner = new float[]{
                mRadiusTopLeft, mRadiusTopLeft,
                mRadiusTopRight, mRadiusTopRight,
                mRadiusBottomRight, mRadiusBottomRight,
                mRadiusBottomLeft, mRadiusBottomLeft
        };

        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();

        // check if background is set
        if (getBackground() != null) {
            // if so, don't build the default one
            makeDefaultButton = false;
        }
    }

    @Override
    public void setBackground(Drawable background) {
        // Any non-null background, including the one built in onSizeChanged, clears
        // makeDefaultButton. Later size changes therefore skip the rebuild and the text colour
        // reset unless setIsDefaultButton(true) is called.
        super.setBackground(background);
        if (background != null) {
            makeDefaultButton = false;
        }
    }

    private void saveState() {
        // In the layout editor preview, preferences are neither read nor written.
        if (isInEditMode()) {
            return;
        }

        if (keySetting != null) {
            android.content.SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(keySetting, isSelected());
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }

    private void loadState(boolean defaultState) {
        if (isInEditMode()) {
            return;
        }
        if (keySetting != null) {
            // The attribute default applies only when the key has never been saved.
            setSelected(sharedPrefs.getBoolean(keySetting, defaultState));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
    }

    public void setOnButtonSizeChangedListener(OnButtonSizeChangedListener onButtonSizeChangedListener) {
        this.buttonSizeListener = onButtonSizeChangedListener;
    }

    public void setIsPad(boolean isPad) {
        this.isPad = isPad;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch (sizeBound) {
            case SIZE_BIND_NONE:
                // do nothing, just call super
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                break;
            // Both specs come from the width, so the height takes the width's size and mode.
            case SIZE_BIND_WIDTH:
                // bind height to width
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                break;
            case SIZE_BIND_HEIGHT:
                // bind width to height
                super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY), heightMeasureSpec);
                break;
            case SIZE_BIND_MINSIZE:
                // find the smaller measure and use it as width and height
                int heightMeasured = MeasureSpec.getSize(heightMeasureSpec);
                int widthMeasured = MeasureSpec.getSize(widthMeasureSpec);

                // Sizes are taken regardless of spec mode. For example, 300 wide by 200 high gives
                // EXACTLY 200 for both.
                int minSize = heightMeasured > widthMeasured ? widthMeasured : heightMeasured;
                int bindSize = MeasureSpec.makeMeasureSpec(minSize, MeasureSpec.EXACTLY);

                super.onMeasure(bindSize, bindSize);
                break;
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Zero-sized layouts are ignored entirely, including the super call, so text size and
        // background keep their previous values.
        if (w > 0 && h > 0) {
            super.onSizeChanged(w, h, oldw, oldh);

            // The "will change" callback fires before computeTextSize, so the listener still sees
            // the old text size; the "has changed" callback sees the new one.
            if (buttonSizeListener != null)
                buttonSizeListener.onButtonSizeWillChange(w, h, oldw, oldh);
            computeTextSize(h);
            if (buttonSizeListener != null)
                buttonSizeListener.onButtonSizeHasChanged(w, h, oldw, oldh);

            if (makeDefaultButton) {
                if (isPad) {
                    constructDefaultPad(w, h);
                } else {
                    constructDefaultButton(w, h);
                }
                // ColorStateList picks the first matching entry, so the empty state set must stay
                // last as the fallback.
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_pressed}, // pressed
                        new int[]{android.R.attr.state_selected}, // selected
                        new int[]{} // default
                };
                int[] colors = new int[]{
                        Color.BLACK,
                        Color.BLACK,
                        Color.WHITE
                };
                stateTextColors = new ColorStateList(states, colors);
                // Applies the new list to the current state straight away, rather than waiting for
                // the next drawableStateChanged.
                currentTextColor = stateTextColors.getColorForState(getDrawableState(), Color.WHITE);
                textPainter.setColor(currentTextColor);
            }
        }
    }

    private void constructDefaultButton(int w, int h) {
        mPath.reset();

        // w >> 1 is half the width, so the off fill is a vertical gradient from the top edge to
        // the bottom edge.
        backgroundOffPainter.setShader(new LinearGradient(w >> 1, 0, w >> 1, h, 0xFF595F69, 0xFF4C5159, Shader.TileMode.CLAMP));

        // The on fill is radial from the centre with radius h, so the dark colour is reached only
        // at a full height's distance from the centre.
        backgroundOnPainter.setShader(new RadialGradient(
                w >> 1,
                h >> 1,
                h,
                ThemeUtils.getPadBrightGradientColor((mDrawColoredPlayerBackground ? playerIdx : 10)),
                ThemeUtils.getPadDarkGradientColor((mDrawColoredPlayerBackground ? playerIdx : 10)), Shader.TileMode.CLAMP));

        // init painter(s)
        float borderSize = getResources().getDimension(R.dimen.buttonBorder);
        // The rectangle is pulled in by half the border width on every side. With a 2px border, w
        // = 100 and no insets, it spans 1 to 99.
        float borderOffset = borderSize / 2f;

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderSize);

        Paint borderPaintOn = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaintOn.setStyle(Paint.Style.STROKE);
        borderPaintOn.setStrokeWidth(borderSize);

        mPath.addRoundRect(
                new RectF(
                        mInsetLeft + borderOffset,
                        mInsetTop + borderOffset,
                        w - borderOffset - mInsetRight,
                        h - borderOffset - mInsetBottom),
                roundedCorner,
                Path.Direction.CCW);
        mPath.close();

        Path borderPath = new Path();
        borderPath.addRoundRect(new RectF(
                mInsetLeft + borderOffset,
                mInsetTop + borderOffset,
                w - borderOffset - mInsetRight,
                h - borderOffset - mInsetBottom), roundedCorner, Path.Direction.CCW);
        borderPath.close();

        StateListDrawable defaultBackground = new StateListDrawable();
        // Both drawables get a null border paint, so only the fill path is drawn.
        Drawable onButtonDrawable = new DefaultButtonDrawable(mPath, borderPath, backgroundOnPainter, null);

        Drawable offButtonDrawable = new DefaultButtonDrawable(mPath, borderPath, backgroundOffPainter, null);

        // StateListDrawable takes the first matching state set, so selected and pressed come
        // before the empty catch-all.
        defaultBackground.addState(new int[]{android.R.attr.state_selected}, onButtonDrawable);
        defaultBackground.addState(new int[]{android.R.attr.state_pressed}, onButtonDrawable);

        defaultBackground.addState(new int[]{}, offButtonDrawable);
        setBackground(defaultBackground);
    }

    private void constructDefaultPad(int w, int h) {
        mPath.reset();

        GradientDrawable padOffDrawable = new GradientDrawable();
        padOffDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // The radius is half the width, centred, so the bright colour sits in the middle and fades
        // to the dark colour towards the sides.
        padOffDrawable.setGradientRadius(w * 0.5F);
        padOffDrawable.setDither(true);
        padOffDrawable.setCornerRadii(roundedCorner);
        padOffDrawable.setGradientCenter(0.5F, 0.5F);

        padOffDrawable.setColors(new int[]{
                0xFF595F69,
                0xFF4C5159
        });

        GradientDrawable padOnDrawable = new GradientDrawable();
        padOnDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        padOnDrawable.setGradientRadius(w * 0.5F);
        padOnDrawable.setDither(true);
        padOnDrawable.setCornerRadii(roundedCorner);
        padOnDrawable.setGradientCenter(0.5F, 0.5F);

        padOnDrawable.setColors(new int[]{
                ThemeUtils.getPadBrightGradientColor((mDrawColoredPlayerBackground ? playerIdx : 10)),
                ThemeUtils.getPadDarkGradientColor((mDrawColoredPlayerBackground ? playerIdx : 10))
        });

        StateListDrawable defaultBackground = new StateListDrawable();
        // With a shadow, the one shadow drawable instance lies under both the on and off layers,
        // and the insets are not applied. Without a shadow, the pads get a stroke border and are
        // inset instead.
        if (mWithShadow) {
            Drawable shadowDrawable = getResources().getDrawable(R.drawable.bg_shadow_btns);
            LayerDrawable offLayerDrawable = new LayerDrawable(new Drawable[]{shadowDrawable, padOffDrawable});
            LayerDrawable onLayerDrawable = new LayerDrawable(new Drawable[]{shadowDrawable, padOnDrawable});

            defaultBackground.addState(new int[]{android.R.attr.state_selected}, onLayerDrawable);
            defaultBackground.addState(new int[]{android.R.attr.state_pressed}, onLayerDrawable);
            defaultBackground.addState(new int[]{}, offLayerDrawable);
        } else {
            final int borderSize = getResources().getDimensionPixelSize(R.dimen.buttonBorder);

            borderPaint.setColor(0xFF6A6D73);
            borderPaint.setStrokeWidth(borderSize);
            borderPaint.setStyle(Paint.Style.STROKE);
            padOffDrawable.setStroke(borderSize, 0xFF6A6D73);
            // the on pad gets a darker border in the player color
            padOnDrawable.setStroke(borderSize,
                    ThemeUtils.getDarkerPlayerColor(mDrawColoredPlayerBackground ? playerIdx : 10, 0.4F));

            // Insets are cast to int, so fractional dimension values are truncated.
            InsetDrawable insetedPadOnDrawable = new InsetDrawable(padOnDrawable, (int) mInsetLeft, (int) mInsetTop, (int) mInsetRight, (int) mInsetBottom);
            InsetDrawable insetedPadOffDrawable = new InsetDrawable(padOffDrawable, (int) mInsetLeft, (int) mInsetTop, (int) mInsetRight, (int) mInsetBottom);

            defaultBackground.addState(new int[]{android.R.attr.state_selected}, insetedPadOnDrawable);
            defaultBackground.addState(new int[]{android.R.attr.state_pressed}, insetedPadOnDrawable);
            defaultBackground.addState(new int[]{}, insetedPadOffDrawable);
        }

        setBackground(defaultBackground);
    }

    public void setIsDefaultButton(boolean isDefaultButton) {
        this.makeDefaultButton = isDefaultButton;
    }

    public float getInsetTop() {
        return mInsetTop;
    }

    public float getInsetBottom() {
        return mInsetBottom;
    }

    public float getInsetLeft() {
        return mInsetLeft;
    }

    public float getInsetRight() {
        return mInsetRight;
    }

    public void setTextToDisplay(String textToDisplay) {
        this.textToDisplay = textToDisplay;
        // Resizes against the current height. Before the first layout that height is 0, and
        // onSizeChanged recomputes the size later.
        computeTextSize(getHeight());
        // postInvalidate schedules the redraw through the view's event loop instead of drawing
        // immediately.
        postInvalidate();
    }

    public String getTextToDisplay() {
        return this.textToDisplay;
    }

    public void setTextColor(int textColor) {
        // Bypasses currentTextColor, so a later state change that yields a different colour from
        // stateTextColors overwrites this colour.
        this.textPainter.setColor(textColor);
    }

    public int getPlayerIdx() {
        return playerIdx;
    }

    public void setTextColors(ColorStateList colors) {
        stateTextColors = colors;
        updateTextColors();
    }

    private void updateTextColors() {
        if (stateTextColors != null) {
            // Falls back to 0 (fully transparent) when no entry matches the current state.
            int color = stateTextColors.getColorForState(getDrawableState(), 0);
            if (color != currentTextColor) {
                currentTextColor = color;
                textPainter.setColor(currentTextColor);
                invalidate();
            }
        }
    }

    // With an image drawable and a non-MATRIX scale type, the text takes a quarter of the height
    // by default and sits below the image. Otherwise it takes half the padded height. For example,
    // altitude 120 with 10px top and bottom padding gives (120 - 20) >> 1 = 50.
    protected void computeTextSize(int altitude) {
        float textHeight;
        int descent = 0;
        if (getDrawable() != null && getScaleType() != ScaleType.MATRIX) {
            if (textRatio < 0) {
                textHeight = altitude >> 2;
            } else {
                textHeight = altitude * textRatio;
            }
            // Midpoint between the drawable's bottom bound and the view height; it pushes the
            // baseline below the image.
            descent = (getDrawable().getBounds().bottom + altitude) / 2;
        } else {
            if (textRatio < 0) {
                textHeight = (altitude - paddingTop - paddingBottom) >> 1;
            } else {
                textHeight = (altitude - paddingTop - paddingBottom) * textRatio;
            }
        }

        textPainter.setTextSize(textHeight);

        if (textToDisplay != null) {
            float textWidth = textPainter.measureText(textToDisplay);
            float maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            // Shrinks the size so the text fits the padded width. For example, text 200 wide in
            // 100px gives ratio 0.5, so a size of 50 becomes 25. A negative width (before layout)
            // skips this.
            if (textWidth > maxWidth && maxWidth >= 0) {
                float ratioW = maxWidth / textWidth;
                textHeight = textPainter.getTextSize() * ratioW;
            }
            textPainter.setTextSize(textHeight);
        }
        // Centres the text block vertically. For altitude 120, size 25, no drawable and a font
        // descent of 6, the baseline is (120 + 25 + 0 - 6) / 2 = 69.5.
        topTextToDisplay = (altitude + textHeight + descent - textPainter.getFontMetricsInt().descent) / 2;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        try {
            // Only a stateful list can change colour with state, so others skip the lookup.
            if (stateTextColors != null && stateTextColors.isStateful()) {
                updateTextColors();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (textToDisplay != null) {
            // The x position is the centre of the padded width, matching the CENTER alignment set
            // on textPainter.
            canvas.drawText(textToDisplay, getPaddingLeft() + ((getWidth() - getPaddingLeft() - getPaddingRight()) >> 1), topTextToDisplay, this.textPainter);
        }
    }

    // Draws a fill path, then a border path on top, using the paths and paints it was given by
    // reference. Changes to the view's mPath or painters therefore show up in every instance built
    // from them.
    public static class DefaultButtonDrawable extends android.graphics.drawable.Drawable {
        Path mPath;
        Path mBorderPath;
        Paint mFillPaint;
        Paint mBorderPaint;
        private boolean mMutated;

        public DefaultButtonDrawable(Path filledPath, Path borderPath, Paint filledPaint, Paint borderPaint) {
            mPath = filledPath;
            mBorderPath = borderPath;
            mFillPaint = filledPaint;
            mBorderPaint = borderPaint;
        }

        @Override
        public void draw(Canvas canvas) {
            if (mFillPaint != null && mPath != null) {
                canvas.drawPath(mPath, mFillPaint);
            }
            if (mBorderPaint != null && mBorderPath != null) {
                canvas.drawPath(mBorderPath, mBorderPaint);
            }
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // Because the paints are shared, the filter also changes the view's own fill and
            // border painters.
            if (mFillPaint != null) {
                mFillPaint.setColorFilter(colorFilter);
            }
            if (mBorderPaint != null) {
                mBorderPaint.setColorFilter(colorFilter);
            }
        }

        @Override
        public int getOpacity() {
            // Opacity is UNKNOWN since the fill's shader and corners decide which pixels are
            // covered.
            return android.graphics.PixelFormat.UNKNOWN;
        }
    }

    public TextPaint getTextPainter() {
        return textPainter;
    }

    @Override
    public void doBlink(boolean state) {
        // Selection changes go through the UI thread, because this callback may be called from
        // another thread.
        postSelected(state);
    }

    @Override
    public void finishTransition() {
        // Ending a transition always leaves the button deselected, whatever its state before.
        postSelected(false);
    }

    public void postSelected(final boolean isSelected) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSelected(isSelected);
            }
        });

    }

    public void setTypeface(Typeface typeface) {
        // Changes only the label's typeface and does not invalidate the view, so the new face
        // shows on the next draw.
        textPainter.setTypeface(typeface);
    }

    // Both callbacks receive the new and previous sizes and fire only when both new dimensions are
    // positive.
    public interface OnButtonSizeChangedListener {
        void onButtonSizeWillChange(int w, int h, int oldw, int oldh);

        void onButtonSizeHasChanged(int w, int h, int oldw, int oldh);
    }
}
