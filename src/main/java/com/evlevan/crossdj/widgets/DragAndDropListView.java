/*
 * A list that lets a row be dragged from its move button and scrolls itself while the drag shadow
 * nears its top or bottom edge. The list must be set as the button's touch listener for onTouch to
 * run. onTouch starts a platform drag that carries the row's adapter position in an Intent extra
 * named "position". onDragEvent uses the shadow offset stored while the shadow is built to decide
 * when to scroll.
 */
package com.evlevan.crossdj.widgets;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import virtual.dj.mixer.circle.R;

public class DragAndDropListView extends ListView implements View.OnTouchListener {

    boolean isInDragMode = false;

    public DragAndDropListView(Context context) {
        super(context);
    }

    public DragAndDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragAndDropListView (Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    // swallow touch events while a drag is in progress
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(isInDragMode){
            return true;
        }
        else
            return super.onTouchEvent(ev);
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && (v.getId() == R.id.moveSongsButton)) {
            // getChildAt is indexed from the first visible row, so the adapter position is shifted
            // to find the row view that holds the button.
            final View row = getChildAt(getPositionForView(v) - getFirstVisiblePosition());
            Intent dataPosition = new Intent();
            dataPosition.putExtra("position", getPositionForView(v));
            // The row is passed as local state, and flags 0 keep the drag inside this window.
            row.startDrag(ClipData.newIntent("", dataPosition), new View.DragShadowBuilder(row) {
                @Override
                public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
                    super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
                    // The touch point sits at mid-height on the shadow's left edge; half the
                    // shadow height is kept so onDragEvent can test the shadow's edges instead of
                    // the finger.
                    shadowTouchPoint.set(0, shadowSize.y / 2);
                    mOffsetDragCompY = shadowSize.y / 2;
                }

                @Override
                public void onDrawShadow(Canvas canvas) {
                    canvas.save();
                    canvas.translate(row.getLeft(), 0);
                    row.draw(canvas);
                    canvas.restore();
                }
            }, row, 0);

            return true;
        }
        return false;
    }

    /**
     * Half the shadow height, set in onProvideShadowMetrics; it is 0 until the first drag starts.
     */
    private int mOffsetDragCompY;
    @Override
    public boolean onDragEvent(DragEvent event) {

        if(event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
            // The estimated top and bottom of the shadow in list coordinates; e.g. y = 30 with 20
            // px padding and a 40 px offset gives -30, which scrolls by -3.
            float dragYTop = event.getY() - getListPaddingTop() - mOffsetDragCompY;
            float dragYBottom = event.getY() - getListPaddingBottom() + mOffsetDragCompY;

            // Scrolls by a tenth of how far the shadow passes the top or bottom edge, in pixels,
            // negative going up. Overshoots under 10 px truncate to 0 and do not scroll.
            if(dragYTop <= 0)
                scrollListBy((int) (dragYTop * 0.1f));
            else if(dragYBottom >= getHeight())
                scrollListBy((int) ((dragYBottom - getHeight()) * 0.1f));
        }
        // The event is passed on after scrolling so the list's normal drag handling still runs.
        return super.onDragEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
