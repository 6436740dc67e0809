/*
 * Lays out the DJ main screen by hand instead of using RelativeLayout's rule-based placement:
 * onFinishInflate caches child views once, onMeasure derives every child's size from the total
 * size, and onLayout places them from those measured sizes plus margins. A top bar sized from the
 * height holds the sync/beatmatcher strip, and a bottom bar of the same height holds the
 * crossfader. The waveforms fill the band between the two bars. A phone variant adds a centered
 * vumeter, sampler volume and sampler button, while a tablet variant reserves a mixer band above
 * the crossfader. Both passes hand zones to the activity's tutorial view, so the context must be a
 * CrossDJActivity.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evlevan.crossdj.widgets.DynamicTutoView;

import virtual.dj.mixer.circle.R;

public final class MainCrossDJLayout extends RelativeLayout {

    /**
     * Child views cached by onFinishInflate; the measure and layout passes read these fields
     * directly and never call findViewById again.
     */
    private View mPlayerFragmentContainer;
    private View mBtnSampler;
    private View mWaveformsView;
    private View mMoreViewContainer;
    private View mSyncBeatmatcherView;
    private View mBtnWaveform;

    private View mVumeterPhoneView;
    private View mVolumeSampler;
    private View mBtnSwitcherLayout;
    private View mCrossfaderView;
    private View mBtnMore;
    private View mAutomixLabel;
    private View mDynamicTutoView;

    /**
     * Only looked up on tablet layouts and stays null on phones, where the vumeter and sampler
     * button are looked up instead.
     */
    private View mMixerTabletView;

    boolean isInTutoMode = true;

    /**
     * Top bar height computed in onMeasure and reused by onLayout, by the tutorial view and as the
     * bottom bar height, so onLayout relies on onMeasure having run first.
     */
    int mMeasuredTopBarHeight;

    public MainCrossDJLayout(Context context) {
        this(context, null);
    }

    public MainCrossDJLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainCrossDJLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // This resource flag decides which phone-only or tablet-only children are looked up here,
        // while measure and layout branch on CrossDJActivity.sIsLayoutTablet and read these views,
        // so both flags are expected to match.
        final boolean isLayoutTablet = getResources().getBoolean(R.bool.isLayoutTablet);

        mPlayerFragmentContainer = findViewById(R.id.player_fragment_container);

        mSyncBeatmatcherView = findViewById(R.id.sync_beatmatcher_layout);
        mBtnSwitcherLayout = findViewById(R.id.btn_switch_layout);
        mAutomixLabel = findViewById(R.id.automix_label);
        mCrossfaderView = findViewById(R.id.crossfader_layout);
        mBtnMore = findViewById(R.id.toggle_more_view_btn);
        mMoreViewContainer = findViewById(R.id.more_view_container);

        mDynamicTutoView = findViewById(R.id.dynamic_tuto_view);
        mWaveformsView = findViewById(R.id.waveforms_layout);
        mBtnWaveform = findViewById(R.id.toggle_waveform_btn);
        mVolumeSampler = findViewById(R.id.sampler_global_vol_slider);

        if (isLayoutTablet) {
            mMixerTabletView = findViewById(R.id.mixer_layout);
        } else {
            mVumeterPhoneView = findViewById(R.id.master_vumeter);
            mBtnSampler = findViewById(R.id.switch_sampler_btn);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Only the sizes of the specs are used, not their modes, so this layout claims the full
        // size it is offered, as setMeasuredDimension at the end shows.
        final int measuredTotalWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredTotalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Height reserved for the tablet mixer band; it stays 0 on phones, so the more-view and
        // waveform heights below lose nothing to it.
        int offsetBottom = 0;
        if (CrossDJActivity.sIsLayoutTablet) {
            offsetBottom = getResources().getDimensionPixelSize(R.dimen.mixerSpace);
        }

        // The player container is given exactly the full layout size.
        measureChildWitchExactSize(mPlayerFragmentContainer, measuredTotalWidth, measuredTotalHeight);

        int maxBarHeight = getResources().getDimensionPixelSize(R.dimen.control_bar_max_height);
        // The top bar is 15% of the height, capped by control_bar_max_height: a 1000px-tall layout
        // gives 150px, and if the cap resolves to 120px the bar becomes 120px.
        mMeasuredTopBarHeight = (int) (measuredTotalHeight * .15f);
        if (mMeasuredTopBarHeight > maxBarHeight)
            mMeasuredTopBarHeight = maxBarHeight;

        // The tutorial view is handed to the activity on the first measure pass only; later passes
        // reuse the stored instance and just refresh its collection button zone with the new bar
        // height.
        if (((CrossDJActivity) getContext()).tutoView == null)
            ((CrossDJActivity) getContext()).tutoView = (DynamicTutoView) mDynamicTutoView;

        ((CrossDJActivity) getContext()).tutoView.setCollectionBtnZone(mMeasuredTopBarHeight);

        // The strip leaves one bar-height square free at each end (onLayout starts it at x =
        // mMeasuredTopBarHeight) and fits its height plus vertical margins into the bar: width
        // 1080 and bar 150 give a 780px-wide strip.
        MarginLayoutParams mlp = (MarginLayoutParams) mSyncBeatmatcherView.getLayoutParams();
        measureChildWitchExactSize(mSyncBeatmatcherView, measuredTotalWidth - mMeasuredTopBarHeight * 2,
                mMeasuredTopBarHeight - mlp.topMargin - mlp.bottomMargin);

        // The switcher height is needed below to size the phone middle zone.
        final int measuredButtonSwitchLayoutHeight = measureButtonSwitchLayoutAndGiveHeight();
        measureChild(mBtnMore, widthMeasureSpec, heightMeasureSpec);
        measureChild(mBtnWaveform, widthMeasureSpec, heightMeasureSpec);

        if (CrossDJActivity.sIsLayoutTablet) {
            final int measuredZoneMixerHeight = getResources().getDimensionPixelSize(R.dimen.mixerSpace);
            measureChildWitchExactSize(mMixerTabletView, measuredTotalWidth, measuredZoneMixerHeight);
        } else {
            final int measuredButtonSamplerViewHeight = measureButtonSamplerViewAndGiveHeight();
            // The phone middle zone is 70% of the height, and the vumeter and sampler volume
            // slider share what the switch and sampler buttons leave: 1000px tall with a 60px
            // switch and 80px sampler gives 700 - 60 - 80 = 560px.
            final int middleZoneHeight = (int) (measuredTotalHeight * 0.7f);

            measureVumeter(middleZoneHeight - measuredButtonSwitchLayoutHeight - measuredButtonSamplerViewHeight);

            // The slider is optional and is skipped when GONE; its width follows its own layout
            // params within the parent spec.
            if (mVolumeSampler != null && mVolumeSampler.getVisibility() != GONE) {
                MarginLayoutParams mlpSampler = (MarginLayoutParams) mVolumeSampler.getLayoutParams();
                mVolumeSampler.measure(getChildMeasureSpec(widthMeasureSpec, 0, mlpSampler.width),
                        MeasureSpec.makeMeasureSpec(middleZoneHeight - measuredButtonSwitchLayoutHeight
                                - measuredButtonSamplerViewHeight, MeasureSpec.EXACTLY));

            }
        }

        // The bottom bar matches the top bar height, and the crossfader takes 30% of the width
        // inside it.
        final int measuredBottomBarHeight = mMeasuredTopBarHeight;
        measureCrossfader((int) (measuredTotalWidth * 0.3f), measuredBottomBarHeight);

        // getChildMeasureSpec with MATCH_PARENT subtracts the used space from the parent height,
        // so the more-view fills what remains below the top bar and above the crossfader (and the
        // tablet mixer), minus vertical padding.
        final int heightMoreViewMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                mMeasuredTopBarHeight + mCrossfaderView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom() + offsetBottom,
                LayoutParams.MATCH_PARENT);

        mMoreViewContainer.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), LayoutParams.MATCH_PARENT), heightMoreViewMeasureSpec);

        // The tutorial view covers the whole layout exactly.
        measureChildWitchExactSize(mDynamicTutoView, measuredTotalWidth, measuredTotalHeight);

        // Waveforms fill the band between both bars and above the tablet mixer: 1000 - 150 - 150 -
        // 0 = 700px on a phone.
        final int measuredWaveformHeight = measuredTotalHeight - mMeasuredTopBarHeight - measuredBottomBarHeight
                - offsetBottom;

        mlp = (MarginLayoutParams) mWaveformsView.getLayoutParams();
        measureChildWitchExactSize(mWaveformsView, measuredTotalWidth - mlp.leftMargin - mlp.rightMargin, measuredWaveformHeight);
        setMeasuredDimension(measuredTotalWidth, measuredTotalHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final int totalWidth = getWidth();
        final int totalHeight = getHeight();

        MarginLayoutParams marginlp;
        int yOffset = 0;

        // Children 0 and 1 are taken by index as the two players, so they must stay first in the
        // inflated layout; A sits at the left edge and B starts where A's measured width ends.
        final ViewGroup playerA = (ViewGroup) getChildAt(0);
        playerA.layout(0, yOffset, playerA.getMeasuredWidth(), playerA.getMeasuredHeight());
        final View playerB = getChildAt(1);
        playerB.layout(playerA.getMeasuredWidth(), 0, getWidth(), playerB.getMeasuredHeight());

        final int buttonSwitchLayoutWidth = mBtnSwitcherLayout.getMeasuredWidth();

        int vumeterWidth;

        int toggleMoreViewWidth;

        marginlp = (MarginLayoutParams) mSyncBeatmatcherView.getLayoutParams();
        // Placed at x = bar height to match the width reduction made in onMeasure; yOffset is
        // still 0 here.
        mSyncBeatmatcherView.layout(mMeasuredTopBarHeight, yOffset + marginlp.topMargin,
                mMeasuredTopBarHeight + mSyncBeatmatcherView.getMeasuredWidth(),
                yOffset + marginlp.topMargin + mSyncBeatmatcherView.getMeasuredHeight());

        // Strip height plus its margins, which is the y where the middle content (switcher,
        // waveforms) starts.
        int measuredSyncAndBeatMatcherHeight = yOffset + mSyncBeatmatcherView.getMeasuredHeight() + marginlp.topMargin + marginlp.bottomMargin;
        yOffset += measuredSyncAndBeatMatcherHeight;

        if (!CrossDJActivity.sIsLayoutTablet) {
            yOffset += mBtnSwitcherLayout.getMeasuredHeight();
            marginlp = (MarginLayoutParams) mVumeterPhoneView.getLayoutParams();
            vumeterWidth = mVumeterPhoneView.getMeasuredWidth();
            // A right shift binds looser than subtraction, so this is (totalWidth - vumeterWidth)
            // / 2, which centers the vumeter: width 1080 and vumeter 200 give left 440 and right
            // 640, below the strip and the switch layout.
            mVumeterPhoneView.layout(totalWidth - vumeterWidth >> 1, yOffset + marginlp.topMargin,
                    totalWidth + vumeterWidth >> 1, yOffset + marginlp.topMargin + mVumeterPhoneView.getMeasuredHeight());

            if (mVolumeSampler != null && mVolumeSampler.getVisibility() != GONE) {
                marginlp = (MarginLayoutParams) mVolumeSampler.getLayoutParams();
                mVolumeSampler.layout(totalWidth - mVolumeSampler.getMeasuredWidth() >> 1, yOffset + marginlp.topMargin,
                        mVolumeSampler.getMeasuredWidth() + totalWidth >> 1, yOffset + marginlp.topMargin + mVumeterPhoneView.getMeasuredHeight());
            }

            marginlp = (MarginLayoutParams) mBtnMore.getLayoutParams();
            // On phones the more-view toggle hugs the right edge just under the strip.
            mBtnMore.layout(totalWidth - mBtnMore.getMeasuredWidth() - marginlp.rightMargin, marginlp.topMargin + mSyncBeatmatcherView.getMeasuredHeight(),
                    totalWidth - marginlp.rightMargin, marginlp.topMargin + mBtnMore.getMeasuredHeight() + mSyncBeatmatcherView.getMeasuredHeight());

            marginlp = (MarginLayoutParams) mCrossfaderView.getLayoutParams();
            // Space the crossfader takes at the bottom, so the sampler button can sit directly
            // above it.
            final int offsetBottom = mCrossfaderView.getMeasuredHeight() + marginlp.topMargin + marginlp.bottomMargin;

            marginlp = (MarginLayoutParams) mBtnSampler.getLayoutParams();
            final int halfSamplerBtnWidth = mBtnSampler.getMeasuredWidth() >> 1;
            // Centered on the middle column and stacked above the crossfader and the button's own
            // bottom margin.
            mBtnSampler.layout((totalWidth >> 1) - halfSamplerBtnWidth,
                    totalHeight - offsetBottom - marginlp.bottomMargin - mBtnSampler.getMeasuredHeight(),
                    (totalWidth >> 1) + halfSamplerBtnWidth,
                    totalHeight - offsetBottom - marginlp.bottomMargin);
        }

        marginlp = (MarginLayoutParams) mBtnWaveform.getLayoutParams();
        // The waveform toggle sits at the left margin just under the strip on both layouts.
        mBtnWaveform.layout(marginlp.leftMargin, marginlp.topMargin + mSyncBeatmatcherView.getMeasuredHeight(),
                marginlp.leftMargin + mBtnWaveform.getMeasuredWidth(), marginlp.topMargin + mBtnWaveform.getMeasuredHeight() + mSyncBeatmatcherView.getMeasuredHeight());

        // Waveforms are skipped while GONE; when shown they start right under the strip, at the
        // same y as the switcher placed next.
        if (mWaveformsView.getVisibility() != GONE) {
            marginlp = (MarginLayoutParams) mWaveformsView.getLayoutParams();
            mWaveformsView.layout(marginlp.leftMargin, measuredSyncAndBeatMatcherHeight,
                    marginlp.leftMargin + mWaveformsView.getMeasuredWidth(),
                    measuredSyncAndBeatMatcherHeight + mWaveformsView.getMeasuredHeight());
        }

        // Centered horizontally, directly below the strip.
        mBtnSwitcherLayout.layout(totalWidth - buttonSwitchLayoutWidth >> 1, measuredSyncAndBeatMatcherHeight,
                totalWidth + buttonSwitchLayoutWidth >> 1, measuredSyncAndBeatMatcherHeight + mBtnSwitcherLayout.getMeasuredHeight());

        // Accumulates the bottom space taken by the crossfader, and on tablets also by the mixer;
        // it starts at 0 and the automix label does not add to it.
        int offsetForMoreViewButton = 0;
        if (mAutomixLabel.getVisibility() != GONE) {
            int automixLabelWidth = mAutomixLabel.getMeasuredWidth();
            marginlp = (MarginLayoutParams) mAutomixLabel.getLayoutParams();
            // Bottom-centered in the same slot as the crossfader, which measureCrossfader sized it
            // to match.
            mAutomixLabel.layout(totalWidth - automixLabelWidth >> 1, totalHeight - mAutomixLabel.getMeasuredHeight() - marginlp.bottomMargin,
                    totalWidth + automixLabelWidth >> 1, totalHeight - marginlp.bottomMargin);
        }

        final int crossfaderHeight = mCrossfaderView.getMeasuredHeight();
        final int crossfaderWidth = mCrossfaderView.getMeasuredWidth();
        marginlp = (MarginLayoutParams) mCrossfaderView.getLayoutParams();
        // Bottom-centered; the same rectangle is reported to the tutorial view so it knows the
        // crossfader zone.
        mCrossfaderView.layout(totalWidth - crossfaderWidth >> 1, totalHeight - crossfaderHeight - marginlp.bottomMargin,
                totalWidth + crossfaderWidth >> 1, totalHeight - marginlp.bottomMargin);

        ((CrossDJActivity) getContext()).tutoView.setCrossfaderZone(totalWidth - crossfaderWidth >> 1, totalHeight - crossfaderHeight - marginlp.bottomMargin,
                totalWidth + crossfaderWidth >> 1, totalHeight - marginlp.bottomMargin);

        // getHeight equals the measured height here because the crossfader was laid out just
        // above.
        offsetForMoreViewButton = mCrossfaderView.getHeight() + marginlp.topMargin + marginlp.bottomMargin + offsetForMoreViewButton;

        if (CrossDJActivity.sIsLayoutTablet) {
            // The tablet mixer sits directly above the crossfader and its margins.
            mMixerTabletView.layout(0, (totalHeight - offsetForMoreViewButton - mMixerTabletView.getMeasuredHeight()),
                    totalWidth, (totalHeight - (offsetForMoreViewButton)));

            offsetForMoreViewButton = offsetForMoreViewButton + mMixerTabletView.getMeasuredHeight();
            marginlp = (MarginLayoutParams) mBtnMore.getLayoutParams();
            toggleMoreViewWidth = mBtnMore.getMeasuredWidth();
            // On tablets the more-view toggle is centered below the switch layout instead of at
            // the right edge.
            mBtnMore.layout(totalWidth - toggleMoreViewWidth >> 1,
                    mBtnSwitcherLayout.getMeasuredHeight() + measuredSyncAndBeatMatcherHeight + marginlp.topMargin,
                    totalWidth + toggleMoreViewWidth >> 1,
                    mBtnSwitcherLayout.getMeasuredHeight() + measuredSyncAndBeatMatcherHeight + marginlp.topMargin + mBtnMore.getMeasuredHeight());
        }

        marginlp = (MarginLayoutParams) mMoreViewContainer.getLayoutParams();
        // Placed below the top bar at its margins; onMeasure already cut its height so it ends
        // above the bottom bar.
        mMoreViewContainer.layout(marginlp.leftMargin, marginlp.topMargin + mMeasuredTopBarHeight,
                marginlp.leftMargin + mMoreViewContainer.getMeasuredWidth(), marginlp.topMargin + mMeasuredTopBarHeight + mMoreViewContainer.getMeasuredHeight());

        // The tutorial view spans the whole layout.
        mDynamicTutoView.layout(0, 0, totalWidth, totalHeight);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        return i;
    }

    ///////////////////////////
    // EXTERNAL MEASUREMENTS //
    ///////////////////////////

    //TODO remove use of RelativeLayoutParams

    private int measureButtonSwitchLayoutAndGiveHeight() {
        // Uses the layout params' width and height directly as exact sizes, so the switcher must
        // declare fixed dimensions rather than match_parent or wrap_content; the returned height
        // excludes margins.
        final MarginLayoutParams marginLp = (MarginLayoutParams) mBtnSwitcherLayout.getLayoutParams();
        mBtnSwitcherLayout.measure(MeasureSpec.makeMeasureSpec(marginLp.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(marginLp.height, MeasureSpec.EXACTLY));

        return mBtnSwitcherLayout.getMeasuredHeight();
    }

    private int measureButtonSamplerViewAndGiveHeight() {
        // Same fixed-size rule as the switcher, but the returned height includes the vertical
        // margins, so the middle zone subtracts the full space the button takes.
        final MarginLayoutParams marginLp = (MarginLayoutParams) mBtnSampler.getLayoutParams();
        mBtnSampler.measure(MeasureSpec.makeMeasureSpec(marginLp.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(marginLp.height, MeasureSpec.EXACTLY));
        return marginLp.height + marginLp.topMargin + marginLp.bottomMargin;
    }

    private void measureVumeter(final int supposedHeight) {
        // Width comes from the fixed layout param, and height is whatever the middle zone leaves
        // minus the vumeter's own margins; there is no null check, so this only runs on phone
        // layouts.
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mVumeterPhoneView.getLayoutParams();
        mVumeterPhoneView.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(supposedHeight - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY));
    }

    private void measureCrossfader(final int supposedWidth, final int supposedHeight) {
        final MarginLayoutParams marginlp = (MarginLayoutParams) mCrossfaderView.getLayoutParams();
        // Margins come out of the allotted box: 30% of 1080 = 324, and 12px side margins then give
        // a 300px-wide crossfader.
        final int measuredWidth = supposedWidth - marginlp.leftMargin - marginlp.rightMargin;
        final int measuredHeight = supposedHeight - marginlp.topMargin - marginlp.bottomMargin;
        mCrossfaderView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));

        // The automix label gets the crossfader's exact size, so onLayout can put it in the same
        // slot.
        measureChildWitchExactSize(mAutomixLabel, measuredWidth, measuredHeight);
    }

    /**
     * Helper for measuring of a view with EXACT size
     */
    private void measureChildWitchExactSize(final View child, final int measuredWidth, final int measuredHeight) {
        // Null children are skipped, which lets layout-variant views that were never found, like
        // the tablet mixer on phones, pass through this helper.
        if (child == null)
            return;
        child.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }
}
