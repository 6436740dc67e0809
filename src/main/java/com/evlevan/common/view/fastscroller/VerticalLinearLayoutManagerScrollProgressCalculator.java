/*
 * Estimates how far a vertical LinearLayoutManager list is scrolled, as a fraction, from the last
 * completely visible position and a row height taken from the first attached child; a null
 * RecyclerView or layout manager yields 0.
 */
package com.evlevan.common.view.fastscroller;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VerticalLinearLayoutManagerScrollProgressCalculator extends VerticalScrollProgressCalculator {
    public VerticalLinearLayoutManagerScrollProgressCalculator(VerticalScrollBoundsProvider scrollBoundsProvider) {
        super(scrollBoundsProvider);
    }

    @Override
    public float calculateScrollProgress(RecyclerView recyclerView) {
        float scrollProgress = 0;

        if (recyclerView == null)
            return scrollProgress;

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        if (layoutManager == null)
            return scrollProgress;

        int lastFullyVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();

        View firstVisibleView = recyclerView.getChildAt(0);

        if (firstVisibleView != null) {
            // FIXME not really flexible
            // Take the fist child to get its height. Be careful, the item views height can vary
            int firstVisibleViewHeight = recyclerView.getChildViewHolder(firstVisibleView).itemView.getHeight();
            // Assumes every row is as tall as the first child, so with a 1000 px list and 100 px
            // rows this counts 10 rows per screen.
            int numVisibleViewsInVisibleWindow = recyclerView.getHeight() / firstVisibleViewHeight;

            int numItemsInList = recyclerView.getAdapter().getItemCount();

            int numScrollableSectionsInList = numItemsInList - numVisibleViewsInVisibleWindow;

            // A list that fits exactly returns 0 here, which also avoids dividing by zero below.
            if (numScrollableSectionsInList == 0)
                return scrollProgress;

            // Example: 50 items and 10 per screen give 40 sections; last fully visible position 9
            // gives 9 - 9 = 0, the top, and position 49 gives 40, so progress is 1.0.
            float lastFullyVisibleSection = (lastFullyVisiblePosition - (numItemsInList - numScrollableSectionsInList - 1));

            scrollProgress = (float)(lastFullyVisibleSection) / (float)(numScrollableSectionsInList);
        }

        return scrollProgress;
    }
}
