/*
 * Lays out four deck control buttons in one row, each given the same width as a share of the row,
 * capped by a dimension resource. onFinishInflate looks the buttons up by id, and both onMeasure
 * and onLayout need all four to be found. onLayout spaces cue, play and one trailing slot with
 * equal gaps; sync and master downbeat share that slot, and each is placed only when visible.
 * Player 0 gets the row from the left edge, and any other index gets it mirrored from the right
 * edge, so setPlayerIdx should be called before layout.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import virtual.dj.mixer.circle.R;

public final class BottomBarLayout extends ViewGroup {

    private View mCueBtn;
    private View mPlayBtn;
    private View mSyncBtn;
    private View mMasterDownBeatBtn;

    /**
     * Defaults to 0, which selects the left-to-right order in onLayout.
     */
    private int mPlayerIdx;

    public BottomBarLayout(Context context) {
        super(context);
    }

    public BottomBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BottomBarLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setPlayerIdx(int idx) {
        mPlayerIdx = idx;
    }

    /**
     * At this point we make all the necessary findViewById, since we are sure the final template View for this ViewGroup has been inflated.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCueBtn = findViewById(R.id.cueBtn);
        mPlayBtn = findViewById(R.id.playBtn);
        mSyncBtn = findViewById(R.id.syncBtn);
        mMasterDownBeatBtn = findViewById(R.id.masterDownBeatBtn);

    }

    /**
     * Since we want the layout to take all it's available space, we could have size MeasureSpec mode equal to EXACTLY (or maybe also UNSPECIFIED).WRAP_CONTENT would not be then relevant.
     * At this point, we need to compute sizes in the best way we can to let all the buttons fit in the space available.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Resources res = getResources();

        int	measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int	measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Passing MATCH_PARENT gives each child the parent's height minus top and bottom padding.
        int heightMeasureSpecForChild = getChildMeasureSpec(heightMeasureSpec,getPaddingTop() + getPaddingBottom(),LayoutParams.MATCH_PARENT);
        this.setMeasuredDimension(measuredWidth, measuredHeight);

        int cueWidthMeasureSpec, playWidthMeasureSpec, syncWidthMeasureSpec, masterBeatBtnWidthMeasureSpec;

        int cueWidth,playWidth,syncWidth,masterBeatBtnWidth;
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape each button gets 23% of the width, for example 460 px of a 2000 px row.
            cueWidth = (int) (measuredWidth * 0.23f);
            playWidth = (int) (measuredWidth * 0.23f);
            syncWidth = (int) (measuredWidth * 0.23f);
             masterBeatBtnWidth = (int) (measuredWidth * 0.23f);

        }
        else {
            // In portrait each button gets 30%, for example 300 px of a 1000 px row.
            cueWidth = (int) (measuredWidth * 0.3f);
            playWidth = (int) (measuredWidth * 0.3f);
            syncWidth = (int) (measuredWidth * 0.3f);
            masterBeatBtnWidth = (int) (measuredWidth * 0.3f);        }

        int maxChildWidth = res.getDimensionPixelSize(R.dimen.control_btn_max_width);
        // All four widths are equal at this point, so comparing only cueWidth decides the cap for
        // every button.
        if (cueWidth > maxChildWidth) {
            cueWidth = maxChildWidth;
            playWidth = maxChildWidth;
            syncWidth = maxChildWidth;
            masterBeatBtnWidth = maxChildWidth;
        }
        // EXACTLY forces each child to the computed width, whatever its own layout params say.
        cueWidthMeasureSpec = MeasureSpec.makeMeasureSpec(cueWidth, MeasureSpec.EXACTLY);
        playWidthMeasureSpec = MeasureSpec.makeMeasureSpec(playWidth, MeasureSpec.EXACTLY);
        syncWidthMeasureSpec = MeasureSpec.makeMeasureSpec(syncWidth, MeasureSpec.EXACTLY);
        masterBeatBtnWidthMeasureSpec = MeasureSpec.makeMeasureSpec(masterBeatBtnWidth, MeasureSpec.EXACTLY);


        mCueBtn.measure(cueWidthMeasureSpec, heightMeasureSpecForChild);
        mPlayBtn.measure(playWidthMeasureSpec, heightMeasureSpecForChild);
        mSyncBtn.measure(syncWidthMeasureSpec, heightMeasureSpecForChild);
        mMasterDownBeatBtn.measure(masterBeatBtnWidthMeasureSpec, heightMeasureSpecForChild);

    }

    /**
     * Given the child sizes, we want to layout each of the buttons with a reasonable white space.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int viewWidth = getWidth();
        float portionResize = 1f;
        // In landscape the gaps are computed as if the row were 70% as wide, which pulls the
        // buttons closer together.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            portionResize = 0.7f;

        // Four gaps surround three button widths. For example, a 1000 px portrait row with 300 px
        // buttons gives (1000 - 900) / 4 = 25 px; a 2000 px landscape row with 460 px buttons
        // gives (1400 - 1380) / 4 = 5 px. If the buttons are wider than the share, the value goes
        // negative.
        int horizontalPadding = (int) (((viewWidth * portionResize) - mCueBtn.getMeasuredWidth() - mPlayBtn.getMeasuredWidth() - mSyncBtn.getMeasuredWidth()) / 4.f);

        int viewLeftpoint = horizontalPadding;
        if (mPlayerIdx == 0) {
            // Children are placed at the top padding but start from horizontalPadding, not from
            // the left padding.
            mCueBtn.layout(viewLeftpoint, getPaddingTop(), viewLeftpoint + mCueBtn.getMeasuredWidth(), getPaddingTop() + mCueBtn.getMeasuredHeight());
            viewLeftpoint += mCueBtn.getMeasuredWidth() + horizontalPadding;

            mPlayBtn.layout(viewLeftpoint, getPaddingTop(), viewLeftpoint + mPlayBtn.getMeasuredWidth(), getPaddingTop() + mPlayBtn.getMeasuredHeight());
            viewLeftpoint += mPlayBtn.getMeasuredWidth() + horizontalPadding;

            // Sync and master downbeat get the same left edge, so at most one is expected to be
            // visible. With the 1000 px example, cue spans 25..325, play 350..650, and the shared
            // slot 675..975.
            if (mSyncBtn.getVisibility() == VISIBLE) {
                mSyncBtn.layout(viewLeftpoint, getPaddingTop(), viewLeftpoint + mSyncBtn.getMeasuredWidth(), getPaddingTop() + mSyncBtn.getMeasuredHeight());
            }
            if (mMasterDownBeatBtn.getVisibility() == VISIBLE) {
                mMasterDownBeatBtn.layout(viewLeftpoint, getPaddingTop(), viewLeftpoint + mMasterDownBeatBtn.getMeasuredWidth(), getPaddingTop() + mMasterDownBeatBtn.getMeasuredHeight());
            }
        }
        else {// other players get the buttons in mirrored order, laid out from the right edge
            // Offsets are measured inward from the right edge. With the 1000 px example, play
            // spans 675..975 and cue spans 350..650.
            int viewRightOffset = horizontalPadding;
            mPlayBtn.layout(viewWidth - viewRightOffset - mPlayBtn.getMeasuredWidth(), getPaddingTop(), viewWidth - viewRightOffset, getPaddingTop() + mPlayBtn.getMeasuredHeight());
            viewRightOffset += mPlayBtn.getMeasuredWidth() + horizontalPadding;
            mCueBtn.layout(viewWidth - viewRightOffset - mCueBtn.getMeasuredWidth(), getPaddingTop(), viewWidth - viewRightOffset, getPaddingTop() + mCueBtn.getMeasuredHeight());
            viewRightOffset += mPlayBtn.getMeasuredWidth() + horizontalPadding;
            // The shared slot ends up leftmost here, at 25..325 in the 1000 px example.
            if (mSyncBtn.getVisibility() == VISIBLE) {
                mSyncBtn.layout(viewWidth - viewRightOffset - mSyncBtn.getMeasuredWidth(), getPaddingTop(), viewWidth - viewRightOffset, getPaddingTop() + mSyncBtn.getMeasuredHeight());
            }
            if (mMasterDownBeatBtn.getVisibility() == VISIBLE) {
                mMasterDownBeatBtn.layout(viewWidth - viewRightOffset - mMasterDownBeatBtn.getMeasuredWidth(), getPaddingTop(), viewWidth - viewRightOffset, getPaddingTop() + mMasterDownBeatBtn.getMeasuredHeight());
            }
        }

    }
}
