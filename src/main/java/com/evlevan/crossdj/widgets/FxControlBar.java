/*
 * Holds two buttons found by id, a list toggle and a hold toggle, side by side at three quarters
 * and one quarter of the width, with a divider line between them. Player 0 puts the list toggle on
 * the left, and every other index reverses the order. After each layout, createPaths rebuilds
 * outlines with rounded outer corners and installs selected and unselected backgrounds in the
 * player colour from ThemeUtils. setPlayerIdx tints the list toggle's text and compound drawables.
 * It should run before layout, because onLayout and createPaths read the index.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.crossdj.utils.ThemeUtils;

import virtual.dj.mixer.circle.R;

public class FxControlBar extends RelativeLayout {

    private static final int inactiveFxButtonColor = -10920087;
    private static final int inactiveFxButtonBackgroundColor = -10920087;

    private TextView toggleFxListView;
    private View toggleHoldView;
    private int playerIdx;

    /**
     * The stroke paint is shared by both outlines and the divider line; the fill paint is used for
     * the selected list toggle.
     */
    private Paint mBackgroundOffPainter = new Paint();
    private Paint mBackgroundOnPainter = new Paint();
    private Path fxListViewPath = new Path();
    private Path holdViewPath = new Path();
    /**
     * The divider's x, equal to the left button's measured width, set in onLayout.
     */
    private int coordXIntersectLine;
    private int marginYIntersectLine;
    int colorButtonSelected;
    float borderSize;
    int borderColorSelected;
    int borderColorNonSelected;

    public FxControlBar(Context context) {
        this(context, null);
    }

    public FxControlBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FxControlBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        toggleFxListView = findViewById(R.id.toggleFxList);
        toggleHoldView = findViewById(R.id.toggleHoldOn);
    }

    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
        toggleFxListView.setTextColor(ThemeUtils.getPlayerColor(playerIdx));
        Drawable[] drawables = toggleFxListView.getCompoundDrawables();
        int drawableLength = drawables.length;
        for (int i = 0; i < drawableLength; i++) {
            Drawable drawable = drawables[i];
            if (drawable != null) {
                // mutate keeps the tint from reaching other users of the same drawable state, and
                // MULTIPLY scales each drawable's colours by the player colour.
                drawable = drawable.mutate();
                drawable.setColorFilter(ThemeUtils.getPlayerColor(playerIdx), PorterDuff.Mode.MULTIPLY);
                drawables[i] = drawable;
            }
        }
        // The indices are left, top, right and bottom, and setCompoundDrawables reuses the bounds
        // each drawable already has.
        toggleFxListView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    private void createPaths() {
        float radiusBorder;
        fxListViewPath.reset();
        holdViewPath.reset();
        float mDensity = getContext().getResources().getDisplayMetrics().density;
        borderSize = getResources().getDimension(R.dimen.buttonBorder);
        // The divider is inset vertically by the border plus 5 dp; e.g. a 3 px border at density 2
        // gives 13 px.
        marginYIntersectLine = (int) (borderSize + (5 * mDensity));
        if (this.playerIdx == 0) {
            radiusBorder = 5 * mDensity;
            // Inset by the border at top and bottom, shifted right by the border, and extending
            // past the right edge where it meets the other button, so that side's stroke falls
            // outside the view. The radius pairs are top-left, top-right, bottom-right and
            // bottom-left.
            fxListViewPath.addRoundRect(new RectF(borderSize, borderSize, toggleFxListView.getWidth() + borderSize,
                            toggleFxListView.getHeight() - borderSize),
                    new float[]{radiusBorder, radiusBorder, 0, 0, 0, 0, radiusBorder, radiusBorder},
                    Path.Direction.CW);
            fxListViewPath.close();

            // The mirror of the list outline: it starts left of the view so its inner side falls
            // outside, and the divider drawn in onDraw marks the boundary instead.
            holdViewPath.addRoundRect(new RectF(-borderSize, borderSize, toggleHoldView.getWidth() - borderSize,
                            toggleHoldView.getHeight() - borderSize),
                    new float[]{0, 0,
                            radiusBorder, radiusBorder,
                            radiusBorder, radiusBorder,
                            0, 0},
                    Path.Direction.CW);
            holdViewPath.close();
        } else {
            // Any index other than 0 uses the mirrored arrangement, with the hold toggle on the
            // left.
            radiusBorder = 5 * mDensity;

            holdViewPath.addRoundRect(new RectF(borderSize, borderSize, toggleHoldView.getWidth() + borderSize,
                            toggleHoldView.getHeight() - borderSize),
                    new float[]{radiusBorder, radiusBorder,
                            0, 0,
                            0, 0,
                            radiusBorder, radiusBorder},
                    Path.Direction.CW);
            holdViewPath.close();

            fxListViewPath.addRoundRect(new RectF(-borderSize, borderSize, toggleFxListView.getWidth() - borderSize,
                            toggleFxListView.getHeight() - borderSize),
                    new float[]{0, 0,
                            radiusBorder, radiusBorder,
                            radiusBorder, radiusBorder,
                            0, 0},
                    Path.Direction.CW);
            fxListViewPath.close();
        }

        colorButtonSelected = ThemeUtils.getPlayerColor(playerIdx);
        borderColorSelected = ThemeUtils.getPlayerColor(playerIdx);
        borderColorNonSelected = inactiveFxButtonColor;

        mBackgroundOffPainter.setColor(borderColorNonSelected);
        mBackgroundOffPainter.setStrokeWidth(borderSize);
        mBackgroundOffPainter.setStyle(Paint.Style.STROKE);

        // The selected list toggle fills with the inactive colour, while the selected hold toggle
        // below fills with the player colour.
        mBackgroundOnPainter.setColor(inactiveFxButtonBackgroundColor);
        mBackgroundOnPainter.setStyle(Paint.Style.FILL);

        FxControlDrawable fxListOffDrawable;
        FxControlDrawable fxListOnDrawable;
        FxControlDrawable holdOnDrawable;
        FxControlDrawable holdOffDrawable;
        StateListDrawable selectorFxListDrawable = new StateListDrawable();
        StateListDrawable selectorHoldDrawable = new StateListDrawable();

        //Set background drawable for fxListButton
        fxListOffDrawable = new FxControlDrawable(fxListViewPath, null, mBackgroundOffPainter);
        fxListOnDrawable = new FxControlDrawable(fxListViewPath, mBackgroundOnPainter, mBackgroundOffPainter);
        // The selected state picks the filled drawable; the negative attribute matches the
        // unselected state.
        selectorFxListDrawable.addState(new int[]{android.R.attr.state_selected}, fxListOnDrawable);
        selectorFxListDrawable.addState(new int[]{-android.R.attr.state_selected}, fxListOffDrawable);
        toggleFxListView.setBackground(selectorFxListDrawable);

        //Set background drawable for fxHoldOnButton
        holdOffDrawable = new FxControlDrawable(holdViewPath, null, mBackgroundOffPainter);
        // A separate paint lets the hold fill use the player colour without changing the list
        // toggle's fill.
        Paint mBackgroundHoldOnPainter = new Paint();
        mBackgroundHoldOnPainter.setColor(ThemeUtils.getPlayerColor(playerIdx));
        mBackgroundHoldOnPainter.setStyle(Paint.Style.FILL);
        holdOnDrawable = new FxControlDrawable(holdViewPath, mBackgroundHoldOnPainter, mBackgroundOffPainter);
        selectorHoldDrawable.addState(new int[]{android.R.attr.state_selected}, holdOnDrawable);
        selectorHoldDrawable.addState(new int[]{-android.R.attr.state_selected}, holdOffDrawable);

        ((ImageButton) toggleHoldView).setBackground(selectorHoldDrawable);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both buttons take the hold button's height, and positions ignore padding and the l, t,
        // r, b arguments.
        int widthHoldView = toggleHoldView.getMeasuredWidth();
        int widthFxView = toggleFxListView.getMeasuredWidth();
        int height = toggleHoldView.getMeasuredHeight();
        if (this.playerIdx == 0) {
            toggleFxListView.layout(0, 0, widthFxView, height);
            toggleHoldView.layout(widthFxView, 0, widthHoldView + widthFxView, height);
            this.coordXIntersectLine = toggleFxListView.getMeasuredWidth();
        } else {
            toggleHoldView.layout(0, 0, widthHoldView, height);
            toggleFxListView.layout(widthHoldView, 0, widthHoldView + widthFxView, height);
            this.coordXIntersectLine = toggleHoldView.getMeasuredWidth();
        }

        // The paths depend on the widths just laid out, so every layout pass rebuilds them and
        // replaces both backgrounds.
        createPaths();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSelf = MeasureSpec.getSize(widthMeasureSpec);
        int heightSelf = MeasureSpec.getSize(heightMeasureSpec);

        // Reports exactly what the parent offers, whatever the spec mode.
        setMeasuredDimension(widthSelf, heightSelf);
        // The children are null until inflation finishes, and then nothing is measured.
        if (toggleHoldView != null && toggleFxListView != null) {

            // The height comes from the hold button's own layout height, resolved against this
            // view's spec with no padding.
            int childheightSelfSpec = ViewGroup.getChildMeasureSpec(heightMeasureSpec, 0,
                    ((LayoutParams) toggleHoldView.getLayoutParams()).height);

            // Example: 400 px wide gives 100 px to the hold toggle and 300 px to the list toggle,
            // truncated.
            toggleHoldView.measure(MeasureSpec.makeMeasureSpec((int) (widthSelf * 0.25), MeasureSpec.EXACTLY),
                    childheightSelfSpec);
            toggleFxListView.measure(MeasureSpec.makeMeasureSpec((int) (widthSelf * 0.75), MeasureSpec.EXACTLY),
                    childheightSelfSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // A vertical line in the border paint at the boundary between the buttons, inset top and
        // bottom by marginYIntersectLine.
        canvas.drawLine(coordXIntersectLine, marginYIntersectLine,
                coordXIntersectLine, getHeight() - marginYIntersectLine, mBackgroundOffPainter);
    }

    /**
     * Paints one path with an optional fill and then an optional stroke. The Path is held by
     * reference, so when createPaths resets and rebuilds it, every drawable made from it changes
     * shape.
     */
    private class FxControlDrawable extends Drawable {

        Paint mFillPaint;
        Paint mStrokePaint;
        Path mPath;

        public FxControlDrawable(Path path, Paint fillPainter, Paint strokePaint) {
            this.mPath = path;
            mFillPaint = fillPainter;
            mStrokePaint = strokePaint;

        }

        @Override
        public void draw(Canvas canvas) {
            // The fill is drawn first so the stroke stays on top; the unselected drawables pass a
            // null fill and show only the outline.
            if (mFillPaint != null) {
                canvas.drawPath(mPath, mFillPaint);
            }
            if (mStrokePaint != null) {
                canvas.drawPath(mPath, mStrokePaint);
            }
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return 0;
        }
    }
}
