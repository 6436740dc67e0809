package com.evlevan.common.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import virtual.dj.mixer.circle.R;

/**
 * A row is dragged by its moveSongsButton handle. The listener hears where the drag starts, each
 * row the finger moves over and where it ends. The list scrolls while the finger is near its top or
 * bottom edge.
 */
public class DragAndDropRecyclerView extends ContextMenuReyclerView {

    public interface OnMoveElementListener {
        void startMove(int startPosition);

        void onElementMoved(int startPosition, int fingerPosition);

        void endMove(int from, int to);
    }

    private OnMoveElementListener mOnMoveListener;
    // -1 while no row is dragged.
    private int mStartPosition = -1;
    private int mFingerPosition = -1;

    public DragAndDropRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMoveListener(OnMoveElementListener onMoveListener) {
        mOnMoveListener = onMoveListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mOnMoveListener != null) {
            View row = findChildViewUnder(event.getX(), event.getY());
            View handle = row == null ? null : row.findViewById(R.id.moveSongsButton);
            if (handle != null) {
                Rect handleRect = new Rect();
                handle.getDrawingRect(handleRect);
                offsetDescendantRectToMyCoords(handle, handleRect);
                if (handleRect.contains((int) event.getX(), (int) event.getY())) {
                    mStartPosition = mFingerPosition = getChildAdapterPosition(row);
                    mOnMoveListener.startMove(mStartPosition);
                    return true;
                }
            }
        }
        return mStartPosition >= 0 || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mStartPosition < 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                View row = findChildViewUnder(event.getX(), event.getY());
                int position = row == null ? NO_POSITION : getChildAdapterPosition(row);
                if (position != NO_POSITION && position != mFingerPosition) {
                    mFingerPosition = position;
                    mOnMoveListener.onElementMoved(mStartPosition, mFingerPosition);
                }
                // Within an eighth of the height from an edge, scroll by a tenth of the distance
                // into that band.
                final float edge = getHeight() / 8f;
                if (event.getY() < edge) {
                    scrollBy(0, (int) ((event.getY() - edge) * 0.1f));
                } else if (event.getY() > getHeight() - edge) {
                    scrollBy(0, (int) ((event.getY() - getHeight() + edge) * 0.1f));
                }
                break;
            case MotionEvent.ACTION_UP:
                mOnMoveListener.endMove(mStartPosition, mFingerPosition);
                mStartPosition = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                // The row goes back where it was.
                mOnMoveListener.endMove(mStartPosition, mStartPosition);
                mStartPosition = -1;
                break;
        }
        return true;
    }
}
