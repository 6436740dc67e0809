/*
 * Measures itself using only the width spec: a square for the first child, plus the stacked
 * measured heights of all later children.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout whose first child is measured as a square of the available width,
 * with the height of the other children added below it.
 */

public class SquareLinearLayout extends LinearLayout {

    public SquareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int pickerContainerHeight = 0;

        for (int i = 1; i < getChildCount(); i++) {
            final View child = getChildAt(i);

            // Each later child is measured with the width spec also as its height spec, and no
            // space counted as used.
            measureChildWithMargins(child, widthMeasureSpec, 0, widthMeasureSpec, 0);
            final int childHeight = child.getMeasuredHeight();
            pickerContainerHeight += childHeight;
        }

        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // E.g. width 300 with later children of 40 and 60 gives height 400; heightMeasureSpec is
        // ignored.
        final int height = (int) (View.MeasureSpec.getSize(widthMeasureSpec) + pickerContainerHeight);
        // Needs at least one child, since getChildAt(0) returns null otherwise.
        getChildAt(0).measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY));

        setMeasuredDimension(width, height);

    }
}
