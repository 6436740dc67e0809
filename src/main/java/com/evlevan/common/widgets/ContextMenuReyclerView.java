package com.evlevan.common.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView whose focused row a hardware controller moves up and down the list.
 */
public class ContextMenuReyclerView extends RecyclerView {

    public ContextMenuReyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Focuses the row after (or before) the focused one, or the first visible row when none has
     * focus. Rows that take no focus, like ads, are skipped.
     */
    public void moveControlledSelection(boolean forward) {
        if (getLayoutManager() == null || getAdapter() == null) {
            return;
        }
        final View focusedRow = getLayoutManager().getFocusedChild();
        if (focusedRow != null) {
            focusPosition(getChildAdapterPosition(focusedRow) + (forward ? 1 : -1), forward);
        } else if (getChildCount() > 0) {
            focusPosition(getChildAdapterPosition(getChildAt(0)), forward);
        }
    }

    private void focusPosition(final int position, final boolean forward) {
        if (position < 0 || position >= getAdapter().getItemCount()) {
            return;
        }
        scrollToPosition(position);
        // The row is laid out by the scroll, on the next frame. Focusing it from touch leaves
        // touch mode, so rows that are not focusable in touch mode take the focus too.
        post(new Runnable() {
            @Override
            public void run() {
                ViewHolder holder = findViewHolderForAdapterPosition(position);
                if (holder != null && !holder.itemView.requestFocusFromTouch()) {
                    focusPosition(position + (forward ? 1 : -1), forward);
                }
            }
        });
    }
}
