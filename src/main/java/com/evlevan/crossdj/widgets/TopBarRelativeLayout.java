/*
 * Top bar that measures and places its first three children by index. Child 0 is sized from the
 * bar's height, child 1 takes the remaining width, and child 2 shares child 1's width and left
 * edge at half the bar height, centered vertically. For player 0, child 0 is on the left followed
 * by child 1; for any other player, child 1 comes first and child 0 ends the row. setPlayerIdx
 * only stores the index, so it must be set before the next measure and layout pass. Each child's
 * params are cast to RelativeLayout.LayoutParams.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class TopBarRelativeLayout extends RelativeLayout {

    private int playerIdx;

    public TopBarRelativeLayout(Context context) {
        super(context);
    }


    public TopBarRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public TopBarRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        final View collectionBtn = getChildAt(0);
        final RelativeLayout.LayoutParams collectionBtnlp = (LayoutParams) collectionBtn.getLayoutParams();
        // Child 0's width comes from the bar height, not its width: height 60 with 4 px margins
        // all round measures it 52 by 52.
        final int measureWHMinusMargins = heightSpecSize - collectionBtnlp.leftMargin - collectionBtnlp.rightMargin;
        collectionBtn.measure(MeasureSpec.makeMeasureSpec(measureWHMinusMargins, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSpecSize - collectionBtnlp.topMargin - collectionBtnlp.bottomMargin, MeasureSpec.EXACTLY));

        final View layoutInfoAndStripSearch = getChildAt(1);
        final RelativeLayout.LayoutParams lp = (LayoutParams) layoutInfoAndStripSearch.getLayoutParams();
        // On every measure, a half-height gap is written into child 1's margin on the side away
        // from child 0, replacing whatever margins the layout gave it.
        if (playerIdx == 0) {
            lp.rightMargin = heightSpecSize/2;
            lp.leftMargin = 0;
        } else {
            lp.leftMargin = heightSpecSize/2;
            lp.rightMargin = 0;
        }
        // Remaining width after child 0 and all horizontal margins: width 400, height 60, child 0
        // taking 52 + 8 and the 30 px gap leave 310.
        layoutInfoAndStripSearch.measure(MeasureSpec.makeMeasureSpec(widthSpecSize - measureWHMinusMargins - collectionBtnlp.leftMargin - collectionBtnlp.rightMargin - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSpecSize - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY));

        // Child 2 gets child 1's width, and its height is half the bar height less child 1's
        // vertical margins, not its own.
        getChildAt(2).measure(MeasureSpec.makeMeasureSpec(widthSpecSize - measureWHMinusMargins - collectionBtnlp.leftMargin - collectionBtnlp.rightMargin - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSpecSize / 2 - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY));
        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int height = getHeight();

        if (playerIdx == 0) {

            final View collectionBtn = getChildAt(0);
            final LayoutParams lp = (LayoutParams) collectionBtn.getLayoutParams();

            collectionBtn.layout(lp.leftMargin, lp.topMargin, lp.leftMargin + collectionBtn.getMeasuredWidth(), lp.topMargin + collectionBtn.getMeasuredHeight());

            // Full horizontal extent of child 0 including margins; with the numbers above, child 1
            // spans 60 to 370 and its 30 px right gap fills the bar to 400.
            final int additionalMarginOffset = lp.leftMargin + collectionBtn.getMeasuredWidth() + lp.rightMargin;
            final View infoLayout = getChildAt(1);
            if(infoLayout.getVisibility() != GONE) {
                final LayoutParams infoParams = (LayoutParams) infoLayout.getLayoutParams();

                final int rightInfoLayout = infoParams.leftMargin + additionalMarginOffset;
                infoLayout.layout(rightInfoLayout, infoParams.topMargin, rightInfoLayout + infoLayout.getMeasuredWidth(), infoParams.topMargin + infoLayout.getMeasuredHeight());
            }

            final View evlevanFlag = getChildAt(2);
            if(evlevanFlag.getVisibility() != GONE) {
                final LayoutParams flagParams = (LayoutParams) evlevanFlag.getLayoutParams();
                // Shift binds looser than subtraction, so this is (height - childHeight) / 2:
                // height 60 and child height 30 give top 15.
                final int top = height - evlevanFlag.getMeasuredHeight() >> 1;
                final int bottom = top + evlevanFlag.getMeasuredHeight();
                final int left = flagParams.leftMargin + additionalMarginOffset;
                evlevanFlag.layout(left, top, left + evlevanFlag.getMeasuredWidth(), bottom);
            }

        } else {
            final View infoLayout = getChildAt(1);
            final LayoutParams infoParams = (LayoutParams) infoLayout.getLayoutParams();
            if(infoLayout.getVisibility() != GONE) {
                final int left = infoParams.leftMargin;
                infoLayout.layout(left, infoParams.topMargin, left + infoLayout.getMeasuredWidth(), infoParams.topMargin + infoLayout.getMeasuredHeight());
            }
            // This uses the measured width even when child 1 is GONE, so child 0 is still pushed
            // right: 30 + 310 + 0, plus child 0's 4 px margin, places it at 344 to 396.
            final int additionalMarginOffset = infoParams.leftMargin + infoLayout.getMeasuredWidth() + infoParams.rightMargin;

            final View evlevanFlag = getChildAt(2);
            if(evlevanFlag.getVisibility() != GONE) {
                final int top = height - evlevanFlag.getMeasuredHeight() >> 1;
                final int bottom = top + evlevanFlag.getMeasuredHeight();
                // aligned with the info layout's margin
                final int left = infoParams.leftMargin;

                evlevanFlag.layout(left, top, left + evlevanFlag.getMeasuredWidth(), bottom);
            }

            final View collectionBtn = getChildAt(0);
            final LayoutParams lp = (LayoutParams) collectionBtn.getLayoutParams();

            final int left = lp.leftMargin + additionalMarginOffset;
            collectionBtn.layout(left, lp.topMargin, left + collectionBtn.getMeasuredWidth(), lp.topMargin + collectionBtn.getMeasuredHeight());
        }
    }

    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
    }
}
