package com.evlevan.common.view.fastscroller;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A handle beside a RecyclerView. The handle follows the list's scroll, and dragging along the
 * scroller scrolls the list to the same share of its length.
 */
public class VerticalRecyclerViewFastScroller extends FrameLayout {

    private final View mHandle;
    private RecyclerView mRecyclerView;
    private VerticalScrollProgressCalculator mScrollProgressCalculator;

    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (mScrollProgressCalculator != null) {
                moveHandleTo(mScrollProgressCalculator.calculateScrollProgress(recyclerView));
            }
        }
    };

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = getResources().getDisplayMetrics().density;
        mHandle = new View(context);
        mHandle.setBackgroundColor(0xFFF77811);
        addView(mHandle, new LayoutParams((int) (6 * density), (int) (48 * density), Gravity.END));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return mOnScrollListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A touch puts the middle of the handle under the finger.
        final int handleHeight = mHandle.getLayoutParams().height;
        mScrollProgressCalculator = new VerticalLinearLayoutManagerScrollProgressCalculator(
                new VerticalScrollBoundsProvider(handleHeight / 2f, h - handleHeight / 2f));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRecyclerView == null || mRecyclerView.getAdapter() == null || mScrollProgressCalculator == null) {
            return super.onTouchEvent(event);
        }
        final float progress = mScrollProgressCalculator.calculateScrollProgress(event);
        mRecyclerView.scrollToPosition((int) (progress * (mRecyclerView.getAdapter().getItemCount() - 1)));
        moveHandleTo(progress);
        return true;
    }

    private void moveHandleTo(float progress) {
        // A list that fits on screen gives no usable progress: the handle stays at the top.
        final float clamped = progress > 1 ? 1 : (progress > 0 ? progress : 0);
        mHandle.setTranslationY(clamped * (getHeight() - mHandle.getHeight()));
    }
}
