/*
 * Stacks one player's views top to bottom: top bar, optional switch button, main view, optional
 * mixer spacer (tablet layouts only) and bottom bar. onMeasure takes the full offered size and
 * subtracts the spacer and the switch button. It gives both control bars 15% of the total height,
 * capped by a dimension, and hands what is left to the main view. onLayout then chains a y offset
 * through layoutPlayerViews to place each child below the previous one. setPlayerIndex should run
 * before layout, and the top, main and bottom views must exist after inflation because their
 * params are cast without null checks.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import virtual.dj.mixer.circle.R;

public class PlayerViewGroup extends ViewGroup {

    private View mTopBar;
    private View mMixerSpace;
    private View mMainView;
    private View mSwitchPaneLayout;
    private View mBottomBar;
    /**
     * 0 means the left player; any other value is handled as the right player when landscape
     * margins are set. It defaults to 0.
     */
    private int mPlayerIdx;

    public PlayerViewGroup(Context context) {
        super(context);
        initOptionnalViews();
    }


    public PlayerViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOptionnalViews();
    }


    public PlayerViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initOptionnalViews();
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlayerViewGroup(Context context, AttributeSet attrs, int defStyleAttr,
                           int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initOptionnalViews();
    }

    /**
     * must be call before layout to function properly
     * position 0 to left player 1 to right
     * @param playerIdx index of the player
     */
    public void setPlayerIndex(int playerIdx){
        mPlayerIdx = playerIdx;
    }

    /**
     * Runs from every constructor, so on tablet layouts the spacer is added before any inflated
     * children. It is full width and has the fixed height of the mixerSpace dimension.
     */
    private void initOptionnalViews() {
        if (getResources().getBoolean(R.bool.isLayoutTablet)) {
            mMixerSpace = new View(getContext());
            mMixerSpace.setId(R.id.mixer_space_player);
            addView(mMixerSpace, new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.mixerSpace)));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTopBar = findViewById(R.id.player_top_bar);
        mMainView = findViewById(R.id.player_main_view);
        mBottomBar = findViewById(R.id.player_bottom_bar);
        // The switch button is optional: if the id is absent this stays null, and both measure and
        // layout skip it.
        mSwitchPaneLayout = findViewById(R.id.btn_switch_layout);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /**
     * Rejecting other params makes addView convert them through
     * generateLayoutParams(LayoutParams). Every cast to MarginLayoutParams in measure and layout
     * depends on this.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used whatever the mode, so the group always claims the full offered
        // size.
        int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int totalHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(totalWidth, totalHeight);

        int remainingHeight = totalHeight;

        // measure optionnaly measure mixerspace
        if (mMixerSpace != null) {
            measureChild(mMixerSpace, widthMeasureSpec, heightMeasureSpec);
            remainingHeight -= mMixerSpace.getMeasuredHeight();
        }

        // optionnaly measure switch layout button
        if( mSwitchPaneLayout != null ){
            measureChildWithMargins(mSwitchPaneLayout, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams marginlp = (MarginLayoutParams) mSwitchPaneLayout.getLayoutParams();
            // The button's vertical margins are taken from the main view's share as well as its
            // height.
            remainingHeight -= mSwitchPaneLayout.getMeasuredHeight() + marginlp.topMargin + marginlp.bottomMargin;
        }

        int orientation = getResources().getConfiguration().orientation;

        // we calculate the size of both control bars, capped to a maximum height
        int sizeControlBars = (int) (totalHeight * 0.15f);
        int maxSizeBar = getResources().getDimensionPixelSize(R.dimen.control_bar_max_height);
        if (sizeControlBars > maxSizeBar) sizeControlBars = maxSizeBar;

        int topControlBar = sizeControlBars;
        MarginLayoutParams topBarlp = (MarginLayoutParams) mTopBar.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait only the top bar uses this fixed height; the bottom bar keeps
            // sizeControlBars.
            topControlBar = getResources().getDimensionPixelSize(R.dimen.top_bar_height);
        } else {
            // if landscape we add an inset to the top bar on the side facing the other player
            if( mPlayerIdx ==  0){
                // The margin is written into the bar's params during measure, so
                // measurePlayerViews below narrows the bar by it.
                topBarlp.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_end_top_bar);
            } else {
                topBarlp.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_end_top_bar);
            }
        }

        // measure top control bar and bottom control bar
        measurePlayerViews(mTopBar, topControlBar, widthMeasureSpec);

        measurePlayerViews(mBottomBar, sizeControlBars, widthMeasureSpec);

        // only take into account the bottom margin of the top bar
        remainingHeight = remainingHeight - (topControlBar + sizeControlBars) - topBarlp.bottomMargin;

        // measure main view with the remaining height
        measurePlayerViews(mMainView, remainingHeight, widthMeasureSpec);
    }

    /**
     * The child gets the parent width minus horizontal padding and its own horizontal margins,
     * and an exact height.
     */
    private void measurePlayerViews(View playerView, int heightBar, int widthMeasureSpec) {
        // With an exact parent width of 1080, no padding and a 24 px margin, MATCH_PARENT resolves
        // to exactly 1056. The height is always forced exact.
        MarginLayoutParams lp = (MarginLayoutParams) playerView.getLayoutParams();
        playerView.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, LayoutParams.MATCH_PARENT),
                MeasureSpec.makeMeasureSpec(heightBar, MeasureSpec.EXACTLY));
    }


    /**
     * Each child is placed at its left margin, with its top at yOffset plus its top margin. The
     * return value is the y just past its bottom margin, which becomes the next child's offset.
     * Padding is not added here.
     */
    private int layoutPlayerViews(View playerView, int yOffset) {
        MarginLayoutParams lp = (MarginLayoutParams) playerView.getLayoutParams();
        int bottomView = lp.topMargin + yOffset + playerView.getMeasuredHeight();
        playerView.layout(lp.leftMargin, lp.topMargin + yOffset, lp.leftMargin + playerView.getMeasuredWidth(), bottomView);

        return lp.bottomMargin + bottomView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int yOffset;
        // The layout order differs from the measure order: the spacer sits between the main view
        // and the bottom bar.
        yOffset = layoutPlayerViews(mTopBar, 0);

        if( mSwitchPaneLayout != null ){
            yOffset = layoutPlayerViews(mSwitchPaneLayout, yOffset);
        }

        yOffset = layoutPlayerViews(mMainView, yOffset);

        if (mMixerSpace != null) {
            yOffset = layoutPlayerViews(mMixerSpace, yOffset);
        }

        layoutPlayerViews(mBottomBar, yOffset);
    }
}
