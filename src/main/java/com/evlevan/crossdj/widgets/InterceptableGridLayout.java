/*
 * Lays out six children in a fixed grid of 2 columns and 3 rows, filled column by column, and
 * takes over touch handling for them. It intercepts down, move and up events and sends each to the
 * child under the finger, shifted into that child's coordinates. When a move crosses into another
 * child, the previous child gets an up and the new one a down, so sliding a finger presses one pad
 * after another. An up outside every child still reaches the child last touched.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

@SuppressLint({"WrongConstant", "ResourceType", "NewApi", "StaticFieldLeak"})
public class InterceptableGridLayout extends ViewGroup {

    // The child that last received the gesture; it is set to null when an up lands on a child.
    private View currentChildSelected = null;

    public InterceptableGridLayout(Context context) {
        super(context);
    }

    public InterceptableGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptableGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Down, move and up are taken from the children and sent to onTouchEvent, as is every
        // event while disabled. Other actions, such as cancel or actions carrying a pointer index,
        // are not intercepted.
        boolean handled = true;
        if (!isEnabled())
            return true;

        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: /*fallthrough*/
            case MotionEvent.ACTION_UP: /*fallthrough*/
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {

            // These coordinates are in this layout's space, the same space as the child hit
            // rectangles.
            int x = (int) event.getX();
            int y = (int) event.getY();

            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                Rect hitRect = new Rect();
                child.getHitRect(hitRect);
                if (hitRect.contains(x, y)) {
                    // On crossing into another child, an up ends the gesture on the old child, and
                    // the event is then relabeled as a down so the new child sees a fresh press.
                    if (event.getAction() == MotionEvent.ACTION_MOVE && child != currentChildSelected
                        && currentChildSelected != null) {
                        event.setAction(MotionEvent.ACTION_UP);
                        dispatchToChild(currentChildSelected, event);
                        event.setAction(MotionEvent.ACTION_DOWN);
                    }
                    currentChildSelected = child;
                    dispatchToChild(child, event);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // An up ends the gesture, so no child stays selected.
                        currentChildSelected = null;
                    }
                    break;
                }
            }
            // This is reached only when the up landed outside every child, since an up on a child
            // clears the selection above; the last touched child still gets its release.
            if (event.getAction() == MotionEvent.ACTION_UP && currentChildSelected != null) {
                dispatchToChild(currentChildSelected, event);
            }

        }
        // The event is always consumed, even while disabled, so touches never pass to views
        // behind.
        return true;
    }

    private static void dispatchToChild(View child, MotionEvent event) {
        // The same event object is reused, so its coordinates are shifted into the child's frame
        // for the call and shifted back afterward.
        event.offsetLocation(-child.getLeft(), -child.getTop());
        child.dispatchTouchEvent(event);
        event.offsetLocation(child.getLeft(), child.getTop());
    }

    // The grid shape is fixed, and measure and layout read children 0 to NUM_CHILDREN - 1.
    private static final int NUM_COLS = 2;
    private static final int NUM_ROWS = 3;
    private static final int NUM_CHILDREN = NUM_COLS * NUM_ROWS;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
        int selfHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Each cell is an equal share, so 600x900 gives cells 300 wide and 300 tall.
        int colWidth = selfWidth / NUM_COLS;
        int rowHeight = selfHeight / NUM_ROWS;

        final int pL = this.getPaddingLeft();
        final int pR = this.getPaddingRight();
        final int pT = this.getPaddingTop();
        final int pB = this.getPaddingBottom();


        for (int i = 0; i < NUM_CHILDREN; i++) {
            View child = getChildAt(i);

            MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();
            final int lMargin = layoutParams.leftMargin;
            final int rMargin = layoutParams.rightMargin;
            final int tMargin = layoutParams.topMargin;
            final int bMargin = layoutParams.bottomMargin;

            // A child's size is its cell less its own margins and this layout's padding on both
            // sides; with 8px margins and no padding that is 300 - 8 - 8 = 284.
            int childWidthSpec =
                    MeasureSpec.makeMeasureSpec(
                            colWidth - lMargin - rMargin - pL - pR, MeasureSpec.EXACTLY);
            int childHeightSpec =
                    MeasureSpec.makeMeasureSpec(
                            rowHeight - tMargin - bMargin - pT - pB, MeasureSpec.EXACTLY);

            child.measure(childWidthSpec, childHeightSpec);
        }

        setMeasuredDimension(selfWidth, selfHeight);
    }


    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        private LayoutParams(int w, int h, int lM, int tM, int rM, int bM) {
            super(w, h);
            setMargins(lM, tM, rM, bM);
        }

    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children need MarginLayoutParams because measure and layout cast to it to read the
        // margins.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Children fill column by column: indexes 0-2 go down the first column and 3-5 down the
        // second, with each column restarting at the top padding.
        int xOffset = getPaddingLeft();

        int indexChildren = 0;
        for (int indexColumn = 0; indexColumn < NUM_COLS; indexColumn++) {
            int yOffset = getPaddingTop();

            View child = getChildAt(indexChildren);
            MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();
            //noinspection SuspiciousNameCombination
            xOffset += layoutParams.leftMargin;
            yOffset += layoutParams.topMargin;

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            child.layout(xOffset, yOffset, xOffset + childWidth, yOffset + childHeight);

            // Rows stack with each child's top and bottom margins between them.
            yOffset += layoutParams.bottomMargin + childHeight;
            indexChildren++;
            // After a column, x advances by its last child's right margin and width, and the next
            // column's first left margin is added at the top of the loop.
            for (int indexRow = 1; indexRow < NUM_ROWS; indexRow++) {
                child = getChildAt(indexChildren);

                layoutParams = (MarginLayoutParams) child.getLayoutParams();
                yOffset += layoutParams.topMargin;

                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();
                child.layout(xOffset, yOffset, xOffset + childWidth, yOffset + childHeight);

                yOffset += layoutParams.bottomMargin + childHeight;
                indexChildren++;
            }
            //noinspection SuspiciousNameCombination
            xOffset += layoutParams.rightMargin + childWidth;
        }
    }

}
