/*
 * Builds a grid of square pad buttons whose column and row counts come from styled attributes.
 * Each pad's click, touch and drag events go to one listener together with the pad's id. onMeasure
 * picks the largest square cell that fits in both directions and works out the offsets that center
 * the grid. onLayout places the pads row by row from those offsets, so it relies on onMeasure
 * having run first.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import virtual.dj.mixer.circle.R;

@SuppressLint({"WrongConstant", "ResourceType", "NewApi", "StaticFieldLeak"})
public class GridPadLayout extends ViewGroup implements View.OnClickListener, View.OnDragListener,
                                                        View.OnTouchListener {

    // Read from styled attributes; both default to 2 and are forced to 2 when not positive.
    private int mColumns, mRows;
    private int verticalSpacingPx, horizontalSpacingPx;
    // Offsets that center the grid, computed in onMeasure and used as the starting corner in
    // onLayout.
    private int mVerticalPadding, mHorizontalPadding;

    private OnPadEventListener mPadEventListener = null;

    public GridPadLayout(Context context) {
        this(context, null);

    }

    public GridPadLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public GridPadLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLongClickable(false);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridPadLayout);
        try {
            // Attribute indexes 1 and 2 supply the columns and rows, falling back to 2 when
            // absent.
            mColumns = a.getInt(1, 2);
            mRows = a.getInt(2, 2);
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }

        // Keeps the divisions in onMeasure away from zero and the child count positive.
        if (mColumns <= 0) mColumns = 2;
        if (mRows <= 0) mRows = 2;

        try {
            // Both spacings default to R.dimen.default_margin.
            verticalSpacingPx = a.getDimensionPixelSize(4,
                                                        getResources().getDimensionPixelSize(
                                                                R.dimen.default_margin));
            horizontalSpacingPx = a.getDimensionPixelSize(
                    0,
                    getResources().getDimensionPixelSize(
                            R.dimen.default_margin));
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }

        // Recycled only after every attribute has been read.
        a.recycle();

        // Ids run from 0 to n-1 in the order onLayout places the pads, row by row, so id = row *
        // columns + column; listeners receive this id.
        final int childCount = mColumns * mRows;
        for (int i = 0; i < childCount; i++) {
            PadButton button = new PadButton(context, null, R.attr.padStyle);
            button.setId(i);
            button.setLayerType(LAYER_TYPE_SOFTWARE, null);
            addView(button);
            button.setBackground(new SamplerPadDrawable(getResources()));
            button.setOnClickListener(this);
            button.setOnTouchListener(this);
            button.setOnDragListener(this);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The given sizes are used whatever the measure mode and become this view's size.
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        int pL = getPaddingLeft();
        int pT = getPaddingTop();
        int pR = getPaddingRight();
        int pB = getPaddingBottom();
        // Cells are square, sized by the smaller of the per-column width and the per-row height.
        // For 1000x600 with 4 columns, 2 rows, 10px spacing and no padding, w = 242 and h = 295,
        // so size = 242.
        int w = (maxWidth - (horizontalSpacingPx * (mColumns - 1)) - (pL + pR)) / mColumns;
        int h = (maxHeight - (verticalSpacingPx * (mRows - 1)) - (pT + pB)) / mRows;

        int size;
        if (w > h) {
            size = h;
        } else {
            size = w;
        }

        final int childCount = getChildCount();
        // Leftover space is split evenly on both sides, with >> 1 halving it. In that example the
        // vertical offset is (600 - 484 - 10) >> 1 = 53 and the horizontal one is (1000 - 968 -
        // 30) >> 1 = 1.
        mVerticalPadding = (maxHeight - (size * mRows) - (verticalSpacingPx * (mRows - 1))) >> 1;
        mHorizontalPadding =
                (maxWidth - (size * mColumns) - (horizontalSpacingPx * (mColumns - 1))) >> 1;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            child.measure(
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(maxWidth, maxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Pads are placed row by row from the centering offsets, each step adding the cell size
        // plus the spacing.
        int yOffset = mVerticalPadding;
        final int indexRowEnd = mRows;
        final int indexColumnEnd = mColumns;
        int indexChildren = 0;
        for (int indexRow = 0; indexRow < indexRowEnd; indexRow++) {
            int xOffset = mHorizontalPadding;
            View child = getChildAt(indexChildren);
            int measuredWidth = child.getMeasuredWidth();
            int measuredHeight = child.getMeasuredHeight();

            child.layout(xOffset, yOffset, xOffset + measuredWidth, yOffset + measuredHeight);

            xOffset += measuredWidth + horizontalSpacingPx;
            indexChildren++;
            for (int indexColumn = 1; indexColumn < indexColumnEnd; indexColumn++) {
                child = getChildAt(indexChildren);
                measuredWidth = child.getMeasuredWidth();
                measuredHeight = child.getMeasuredHeight();

                child.layout(xOffset, yOffset, xOffset + measuredWidth, yOffset + measuredHeight);

                xOffset += measuredWidth + horizontalSpacingPx;
                indexChildren++;
            }
            // All cells share one size, so the last pad's height serves for the whole row.
            yOffset += measuredHeight + verticalSpacingPx;
        }
    }

    @Override
    public void onClick(View v) {
        if (mPadEventListener != null)
            mPadEventListener.onPadClick(v, v.getId());
    }

    public void setOnPadEventListener(OnPadEventListener padListener) {
        this.mPadEventListener = padListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With no listener, touch and drag return false, so the pad keeps its own handling.
        return mPadEventListener != null && mPadEventListener.onPadTouch(v, v.getId(), event);
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        return mPadEventListener != null && mPadEventListener.onPadDragEvent(v, v.getId(), event);
    }

    // Receives pad events with the pad's id; its boolean results are returned from the matching
    // touch and drag callbacks.
    public interface OnPadEventListener {
        void onPadClick(View v, int id);

        boolean onPadTouch(View v, int id, MotionEvent event);

        boolean onPadDragEvent(View v, int id, DragEvent event);
    }
}
