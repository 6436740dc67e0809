package com.evlevan.common.view.fastscroller;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * Scroll progress, from 0 at the top to 1 at the bottom, of a list or of a touch on the scroller.
 */
public abstract class VerticalScrollProgressCalculator {

    private final VerticalScrollBoundsProvider mScrollBoundsProvider;

    public VerticalScrollProgressCalculator(VerticalScrollBoundsProvider scrollBoundsProvider) {
        mScrollBoundsProvider = scrollBoundsProvider;
    }

    public abstract float calculateScrollProgress(RecyclerView recyclerView);

    /**
     * A touch above the bounds gives 0 and one below them gives 1.
     */
    public float calculateScrollProgress(MotionEvent event) {
        final float min = mScrollBoundsProvider.getMinimumScrollY();
        final float max = mScrollBoundsProvider.getMaximumScrollY();
        if (event.getY() <= min) {
            return 0;
        }
        return event.getY() >= max ? 1 : (event.getY() - min) / (max - min);
    }
}
