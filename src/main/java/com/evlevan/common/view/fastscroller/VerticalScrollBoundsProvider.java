package com.evlevan.common.view.fastscroller;

/**
 * The vertical range, in the scroller's coordinates, that maps to scroll progress 0 to 1.
 */
public class VerticalScrollBoundsProvider {
    private final float mMinimumScrollY;
    private final float mMaximumScrollY;

    public VerticalScrollBoundsProvider(float minimumScrollY, float maximumScrollY) {
        mMinimumScrollY = minimumScrollY;
        mMaximumScrollY = maximumScrollY;
    }

    public float getMinimumScrollY() {
        return mMinimumScrollY;
    }

    public float getMaximumScrollY() {
        return mMaximumScrollY;
    }
}
