/*
 * Lays out four children found by id for a portrait screen: a top player area, a bottom bar, a
 * label sitting on the bar's top edge, and a container filling the space between a top-bar height
 * and the bar. onFinishInflate must run before onMeasure and onLayout, because both use the cached
 * child references directly. onMeasure gives the bottom bar 15% of the offered height, capped by a
 * dimension, and gives the player area the rest. onLayout then places each child from those
 * measured sizes and its margins.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import virtual.dj.mixer.circle.R;

public class CrossPortraitLayout extends ViewGroup {

    private View mPlayerFragmentContainer;
    private View mAutomixLabel;
    private View mCrossfaderView;
    private View mMoreViewContainer;

    public CrossPortraitLayout(Context context) {
        super(context);
    }

    public CrossPortraitLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrossPortraitLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CrossPortraitLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each of these ids must exist among the inflated children, because onMeasure and onLayout
        // call the cached views without null checks.
        mPlayerFragmentContainer = findViewById(R.id.player_fragment_container);
        mAutomixLabel = findViewById(R.id.automix_label);
        mCrossfaderView = findViewById(R.id.bottom_layout);
        mMoreViewContainer = findViewById(R.id.more_view_container);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children without explicit params fill the parent. MarginLayoutParams is required because
        // onLayout casts the player, bar and more-view params to it.
        return new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Rejecting other types makes the framework convert them through
        // generateLayoutParams(LayoutParams), which keeps the casts in onLayout valid.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes are read whatever the spec mode is, so this view always reports exactly the size
        // its parent offers.
        int measuredTotalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredTotalHeight = MeasureSpec.getSize(heightMeasureSpec);

        int maxBarHeight = getResources().getDimensionPixelOffset(R.dimen.control_bar_max_height);
        // Example: a 1200 px height gives a 180 px bar, unless control_bar_max_height is smaller,
        // in which case the cap is used.
        int measuredBarHeight = (int) (measuredTotalHeight * .15f);
        if (measuredBarHeight > maxBarHeight) measuredBarHeight = maxBarHeight;

        // Full width minus horizontal padding, exact when the parent's width is exact; the player
        // area and the bar both use this spec.
        int widthMeasureSpecMatchParent = getChildMeasureSpec(widthMeasureSpec,
                getPaddingLeft() + getPaddingRight(), LayoutParams.MATCH_PARENT);

        // measuring top container
        mPlayerFragmentContainer.measure(widthMeasureSpecMatchParent,
                MeasureSpec.makeMeasureSpec(measuredTotalHeight - measuredBarHeight, MeasureSpec.EXACTLY));
        // measuring "AUTOMIX"
        measureChild(mAutomixLabel, widthMeasureSpec, heightMeasureSpec);

        // measuring crossfader
        mCrossfaderView.measure(widthMeasureSpecMatchParent,
                MeasureSpec.makeMeasureSpec(measuredBarHeight, MeasureSpec.EXACTLY));

        // The more-view container may use the height left after the bar, the top bar and vertical
        // padding; e.g. 1200 px with a 180 px bar, a 100 px top bar and no padding allows 920 px.
        int heightMoreViewMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                mCrossfaderView.getMeasuredHeight() +
                        getResources().getDimensionPixelSize(R.dimen.top_bar_height) +
                        getPaddingTop() +
                        getPaddingBottom(),
                LayoutParams.MATCH_PARENT);
        mMoreViewContainer.measure(getChildMeasureSpec(widthMeasureSpec,
                getPaddingLeft() + getPaddingRight(),
                LayoutParams.MATCH_PARENT),
                heightMoreViewMeasureSpec);
        setMeasuredDimension(measuredTotalWidth, measuredTotalHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int totalHeight = this.getHeight();
        int totalWidth = this.getWidth();

        MarginLayoutParams mlp = (MarginLayoutParams) mPlayerFragmentContainer.getLayoutParams();
        // Placed at its left and top margins with its measured size; this view's own padding is
        // not applied here.
        mPlayerFragmentContainer.layout(mlp.leftMargin, mlp.topMargin,
                mlp.leftMargin + mPlayerFragmentContainer.getMeasuredWidth(),
                mlp.topMargin + mPlayerFragmentContainer.getMeasuredHeight());

        mlp = (MarginLayoutParams) mCrossfaderView.getLayoutParams();
        int halfAutomixLabel = mAutomixLabel.getMeasuredWidth() >> 1;
        // The bar's top is counted up from the bottom edge by its height and bottom margin; e.g.
        // height 1200, bar 180 and margin 0 give 1020.
        int crossfaderTopPosition = totalHeight - mCrossfaderView.getMeasuredHeight() - mlp.bottomMargin;
        // Centred horizontally by halving both widths with >> 1, with its top on the same edge as
        // the bar's top.
        mAutomixLabel.layout((totalWidth >> 1) - halfAutomixLabel,
                crossfaderTopPosition,
                (totalWidth >> 1) + halfAutomixLabel,
                crossfaderTopPosition + mAutomixLabel.getMeasuredHeight());
        mCrossfaderView.layout(mlp.leftMargin, crossfaderTopPosition,
                mlp.leftMargin + mCrossfaderView.getMeasuredWidth(),
                totalHeight - mlp.bottomMargin);

        mlp = (MarginLayoutParams) mMoreViewContainer.getLayoutParams();
        // Runs from the top bar height plus its top margin down to the bar's top, so its laid-out
        // height can differ from the height it was measured at.
        mMoreViewContainer.layout(mlp.leftMargin, mlp.topMargin +
                getResources().getDimensionPixelSize(R.dimen.top_bar_height),
                mlp.leftMargin + mMoreViewContainer.getMeasuredWidth(), crossfaderTopPosition);
    }
}
