/*
 * Stacks a square sync meter and a beat matcher view in one container, and arranges them according
 * to screen orientation. onMeasure sizes the meter as a square from the available height and gives
 * the beat matcher half of the padded height. onLayout centres the meter at the top in landscape
 * or pins it to the bottom-right corner in portrait, and places the beat matcher below the
 * vertical midpoint. setBeatmatcherShown changes the beat matcher's visibility, switches the
 * meter's drawing mode, replays the fades and requests a new layout pass.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import virtual.dj.mixer.circle.R;

/**
 * Lays out exactly two children: child 0 must be a SyncMeter (it is cast in setBeatmatcherShown)
 * and child 1 is the beat matcher. Both need MarginLayoutParams, which generateLayoutParams
 * supplies for XML children.
 */
public final class SyncAndBeatMatcherLayout extends ViewGroup {



    /**
     * Each child has its own fade-in animation, so cancelling or restarting one leaves the other
     * alone; both are loaded once and reused on every toggle.
     */
    Animation transitionAnimationBeatMatcher = null;
    Animation transitionAnimationSync = null;
    boolean shouldShowBeatMatcher = false;

    public SyncAndBeatMatcherLayout(Context context) {
        this(context, null);
    }

    public SyncAndBeatMatcherLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SyncAndBeatMatcherLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        // The animations must exist before setBeatmatcherShown runs, because it cancels them
        // unconditionally.
        transitionAnimationSync = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        transitionAnimationBeatMatcher = AnimationUtils.loadAnimation(context, R.anim.fade_in);

    }


    /**
     * Both size variables hold the raw spec sizes with padding included. The container reports
     * them unchanged as its own size, whatever the spec mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int heightWithoutPadding = MeasureSpec.getSize(heightMeasureSpec);
        int widthWithoutPadding = MeasureSpec.getSize(widthMeasureSpec);

        View syncMeterLayout = getChildAt(0);
        ViewGroup.MarginLayoutParams syncLayoutParams = (ViewGroup.MarginLayoutParams)syncMeterLayout.getLayoutParams();

        // This is the height left after vertical padding, which both children are sized from.
        int totalHeightPaddedMarginWithoutSelf = (heightWithoutPadding - paddingTop - paddingBottom);
        int calculatedHeightMarginChildSelf;

        // In landscape the meter's side is the padded height minus its own vertical margins:
        // height 400, padding 10+10 and margins 20+20 give a 340 square. In portrait the side is
        // half the raw height, 200 here, and padding and margins are ignored.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            calculatedHeightMarginChildSelf = totalHeightPaddedMarginWithoutSelf - syncLayoutParams.bottomMargin - syncLayoutParams.topMargin;
        }else{
            calculatedHeightMarginChildSelf = heightWithoutPadding/2;
        }

        // The same figure is used for width and height, so the meter is always measured square,
        // and its drawing treats height as both dimensions.
        syncMeterLayout.measure(MeasureSpec.makeMeasureSpec(calculatedHeightMarginChildSelf, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(calculatedHeightMarginChildSelf, MeasureSpec.EXACTLY));

        View beatMatcherLayout = getChildAt(1);
        ViewGroup.MarginLayoutParams beatLayoutParams = (ViewGroup.MarginLayoutParams)beatMatcherLayout.getLayoutParams();

        // The beat matcher gets half the padded height minus its vertical margins: with the
        // numbers above, 380 >> 1 = 190, minus 40 gives 150. Its width follows the parent's width
        // spec and its own layout width, less its horizontal margins.
        int totalHeightMarginWithoutSelf = totalHeightPaddedMarginWithoutSelf >> 1;
        int calculatedHeightWithoutMargin = (totalHeightMarginWithoutSelf - beatLayoutParams.bottomMargin - beatLayoutParams.topMargin);

        beatMatcherLayout.measure(getChildMeasureSpec(widthMeasureSpec,
                beatLayoutParams.leftMargin + beatLayoutParams.rightMargin,
                beatLayoutParams.width),
                MeasureSpec.makeMeasureSpec(calculatedHeightWithoutMargin, MeasureSpec.EXACTLY));

        setMeasuredDimension(widthWithoutPadding, heightWithoutPadding);
    }

    /**
     * Calling this repeatedly is fine, because each call cancels any fade that is still running
     * before starting it again.
     */
    public void setBeatmatcherShown(boolean shouldBeatMatcherAppear){

        shouldShowBeatMatcher = shouldBeatMatcherAppear;

        SyncMeter syncMeterLayout = (SyncMeter)getChildAt(0);
        View beatMatcherLayout =  getChildAt(1);

        // Cancelling first lets the fade restart from its beginning if a previous toggle is still
        // animating.
        transitionAnimationBeatMatcher.cancel();
        if(shouldBeatMatcherAppear){
            beatMatcherLayout.setVisibility(View.VISIBLE);
            beatMatcherLayout.startAnimation(transitionAnimationBeatMatcher);
        }else{
            // Hiding uses GONE with no fade-out, so the view disappears at once; onMeasure still
            // measures it either way.
            beatMatcherLayout.setVisibility(View.GONE);
        }

        // The meter switches drawing mode and fades in on every toggle, whether the beat matcher
        // is being shown or hidden.
        syncMeterLayout.setSyncMeterForBeatMatcher(shouldBeatMatcherAppear);
        transitionAnimationSync.cancel();

        syncMeterLayout.startAnimation(transitionAnimationSync);

        //trigger a layout
        requestLayout();
    }

    /**
     * This is required because onMeasure and onLayout cast each child's params to
     * MarginLayoutParams; children inflated from XML get their margin attributes parsed here.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View syncMeterLayout = getChildAt(0);
        ViewGroup.MarginLayoutParams syncMeterParams = (ViewGroup.MarginLayoutParams)syncMeterLayout.getLayoutParams();
        int syncMeasuredHeight = syncMeterLayout.getMeasuredHeight();

        int widthWithoutPadding = getWidth();
        int heightWithoutPadding = getHeight();

        // In landscape the meter is centred horizontally, e.g. width 800 and side 340 give left
        // 230 and right 570, with its top at its top margin. In portrait it is pinned to the
        // bottom-right corner, inset by its right and bottom margins.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            syncMeterLayout.layout((widthWithoutPadding - syncMeasuredHeight) >> 1,
                    syncMeterParams.topMargin,
                    (widthWithoutPadding + syncMeasuredHeight) >> 1,
                    syncMeterParams.topMargin + syncMeasuredHeight);
        }else{
            syncMeterLayout.layout(widthWithoutPadding - syncMeterParams.rightMargin - syncMeasuredHeight,
                    heightWithoutPadding - syncMeterParams.bottomMargin - syncMeasuredHeight,
                    widthWithoutPadding - syncMeterParams.rightMargin,
                    heightWithoutPadding - syncMeterParams.bottomMargin);
        }


        View beatMatcherLayout = getChildAt(1);
        ViewGroup.MarginLayoutParams beatMatcherParams = (ViewGroup.MarginLayoutParams)beatMatcherLayout.getLayoutParams();
        int measuredHeight = beatMatcherLayout.getMeasuredHeight();

        // The beat matcher's top is its top margin plus half the padded height, and its left edge
        // is its left margin; e.g. height 400 with padding 10+10 puts its top at topMargin + 190.
        int heightChunk = b - t - getPaddingTop() - getPaddingBottom();

        heightChunk >>=1;

        beatMatcherLayout.layout(beatMatcherParams.leftMargin,
                beatMatcherParams.topMargin + heightChunk,
                beatMatcherParams.leftMargin + beatMatcherLayout.getMeasuredWidth(),
                beatMatcherParams.topMargin + heightChunk + measuredHeight);
    }
}
