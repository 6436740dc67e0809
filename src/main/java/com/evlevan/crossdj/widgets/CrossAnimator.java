package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Deck container that shows one child (the vinyl view or a pane) at a time. The shown child is
 * drawn on top; to show another one, it slides out toward its deck's side (left for deck 0, right
 * for deck 1) and uncovers it.
 */
public class CrossAnimator extends FrameLayout {

    private int mPlayerIdx;
    private int mShown;
    private boolean mIsInitialized;

    public CrossAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
    }

    /**
     * Until initialized, changes of the shown child are not animated.
     */
    public void setIsInitialized(boolean isInitialized) {
        mIsInitialized = isInitialized;
    }

    /**
     * The vinyl view is the child shown first.
     */
    public void setVinylViewIndex(int index) {
        mShown = index;
    }

    public void setDisplayedChildWithoutAnimation(int index) {
        mShown = index;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            child.animate().cancel();
            child.setTranslationX(0);
            child.setVisibility(i == index ? VISIBLE : GONE);
        }
        invalidate();
    }

    public void setDisplayedChild(int index) {
        setDisplayedChild(index, false);
    }

    /**
     * The shown child slides out from where it is, so a child already dragged aside by the
     * overlay (keepDrawerOpen) goes on from its position.
     */
    public void setDisplayedChild(final int index, boolean keepDrawerOpen) {
        final View shown = getChildAt(mShown);
        if (index == mShown || !mIsInitialized || shown == null) {
            setDisplayedChildWithoutAnimation(index);
            return;
        }
        getChildAt(index).setVisibility(VISIBLE);
        shown.animate().translationX(mPlayerIdx == 0 ? -getWidth() : getWidth()).setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        setDisplayedChildWithoutAnimation(index);
                    }
                });
    }

    /**
     * Brings a partly dragged child back in place and hides the one it uncovered.
     */
    public void closePane(final int index) {
        getChildAt(index).animate().translationX(0).setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        setDisplayedChildWithoutAnimation(index);
                    }
                });
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        if (mShown >= childCount)
            return i;
        // The shown child goes last; the others keep their order.
        return i == childCount - 1 ? mShown : (i < mShown ? i : i + 1);
    }
}
