/*
 * Manages two side-by-side containers, left (side 0) and right (side 1), that each hold a player
 * view plus inflated locator-loop, FX and sampler panels, and a mixer outside tablet layout. Each
 * side shows one panel at a time or falls back to the player view at mPlayerIndex.
 * mCurrentIndexLeft and mCurrentIndexRight record what each side shows, and the toggle methods
 * update them, tell the activity about button visibility and switch the container child. A touch
 * listener on pane buttons turns horizontal drags past a button's edges into live sliding through
 * movePane, then opens the pane or lets it slide back on release. One listener keeps the record
 * and edit modes of both samplers in step.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.TextView;

import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.PlayerPaneButton;
import com.evlevan.crossdj.widgets.SamplerView;

import virtual.dj.mixer.circle.R;

public final class DoubleViewSlidingOverlay extends SimpleSlidingOverlay {

    /**
     * Sampler of each side, set by setSlidingContainer; the record/edit listener and the pane-mode
     * code in toggleExclusiveView act on both.
     */
    private SamplerView mSamplerLeft, mSamplerRight;

    /**
     * Events arrive in the button's coordinates, so x below 0 means past its left edge (side 0)
     * and x beyond its width means past its right edge (side 1). Part flags 0 and 1 on each button
     * mark a side it has opened, and flag 10 marks that its view is shown on both sides.
     */
    private View.OnTouchListener mAdditionnalViewSlideTouchListener = new View.OnTouchListener() {
        // Obtained on the first event and recycled on ACTION_UP, so each gesture starts with fresh
        // samples.
        VelocityTracker velocity = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            PlayerPaneButton paneButton = (PlayerPaneButton) v;
            boolean toReturn = false;


            CrossAnimator container = null;
            int containerWidth;
            // The threshold comes from the left container even for right-side drags, and nothing
            // happens until that container is set.
            container = mContainerViewLeft;
            if (container == null) return toReturn;

            // Distance a slow release must pass to open a pane; for example, an 800 px container
            // gives 200 px.
            containerWidth = container.getWidth() / 4; // one quarter
            if (velocity == null) {
                velocity = VelocityTracker.obtain();
            }

            float pos = 0;
            // ACTION_DOWN and any other action skip both cases and return false.
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    pos = event.getX();
                    velocity.addMovement(event);

                    // Only a side whose part is not already open follows the finger; pos is
                    // negative here and movePane clamps it to the view's width.
                    if (pos < 0 && !paneButton.isPartOpened(0)) {
                        movePane(paneButton.getViewIndex(), pos, 0);
                    } else if (pos > v.getWidth() && !paneButton.isPartOpened(1)) {
                        // Passes only the distance beyond the right edge, so the right pane moves
                        // by how far the finger went past the button.
                        movePane(paneButton.getViewIndex(), pos - v.getWidth(), 1);
                    }
                    toReturn = true;
                    break;
                case MotionEvent.ACTION_UP:
                    pos = event.getX();
                    // A unit of 1 makes getXVelocity return pixels per millisecond, the scale of
                    // the 1.5 thresholds below.
                    velocity.computeCurrentVelocity(1);
                    float vel = Math.abs(velocity.getXVelocity());
                    velocity.clear();
                    velocity.recycle();
                    velocity = null;

                    int opened = 0;


                    // A release back inside the button counts as a tap and toggles the both-sides
                    // mode kept in flag 10.
                    if (pos >= 0 && pos <= v.getWidth()) {
                        if (!paneButton.isPartOpened(10)) {
                            // Undoes any partial slide before both sides switch to this button's
                            // view, and leaves this button the only one with flag 10.
                            resetViewPosition();
                            for (int x = 0, limit = mAdditionalViewsButtons.size(); x < limit; ++x)
                                mAdditionalViewsButtons.get(x).setPartOpened(10, false);
                            changeTabViewForEachSide(paneButton.getViewIndex());
                            paneButton.setPartOpened(10, true);
                        } else {
                            // Leaving both-sides mode toggles again each side that this button has
                            // marked open; toggling the index a side already shows sends it back
                            // to the player view.
                            if (paneButton.isPartOpened(0))
                                toggleExclusiveView(paneButton.getViewIndex(), 0, true);
                            if (paneButton.isPartOpened(1))
                                toggleExclusiveView(paneButton.getViewIndex(), 1, true);
                            paneButton.setPartOpened(10, false);
                        }
                    } else {
                        // Released past an edge: a release left of the button picks side 0, and a
                        // release right of it picks side 1.
                        opened = pos < 0 ? 0 : 1;

                        // Releasing over a side that this button has already opened changes
                        // nothing.
                        boolean wasOpened = paneButton.isPartOpened(opened);

                        //if this part is not opened yet
                        if (!wasOpened) {

                            //not moved far enough to the left and too slow: the left pane slides back
                            if (pos > -containerWidth && vel < 1.5 && opened == 0) {
                                // Worked case: with an 800 px container, a release at x = -150 at
                                // 0.8 px/ms gives -150 > -200 and 0.8 < 1.5, so the pane closes;
                                // at x = -250, or with a faster fling, it opens.
                                closePane(opened);
                            //not moved far enough to the right and too slow: the right pane slides back
                            } else if (pos - v.getWidth() < containerWidth && vel < 1.5 && opened == 1) {
                                closePane(opened);
                            } else {
                                //if we are opening a pane, we need to close others
                                for (int x = 0, limit = mAdditionalViewsButtons.size(); x < limit; ++x)
                                    mAdditionalViewsButtons.get(x).setPartOpened(opened, false);
                                //we toggle our pane
                                paneButton.setPartOpened(opened, !wasOpened);
                                toggleExclusiveView(paneButton.getViewIndex(), opened, true);
                            }
                        }
                    }
                    break;
            }


            return toReturn;
        }
    };

    /**
     * Keeps record and edit identical on both samplers and never on together: choosing one mode
     * first turns the other off on each sampler. Other control types are ignored.
     */
    private SamplerView.OnControlButtonSelectedListener mOnControlButtonSelectedListener = new SamplerView.OnControlButtonSelectedListener() {
        @Override
        public void onControlButtonSelected(SamplerView view, TextView v, SamplerView.Control_Type type) {

            // The new state is the opposite of the tapped control's selection; for example, an
            // unselected record control turns recording on for both sides.
            boolean turnOn = !v.isSelected();
            switch (type) {
                case record:
                    if (mSamplerLeft != null) {
                        mSamplerLeft.setEditMode(false);
                        mSamplerLeft.setRecordMode(turnOn);
                    }
                    if (mSamplerRight != null) {
                        mSamplerRight.setEditMode(false);
                        mSamplerRight.setRecordMode(turnOn);
                    }
                    break;
                case edit:
                    if (mSamplerLeft != null) {
                        mSamplerLeft.setRecordMode(false);
                        mSamplerLeft.setEditMode(turnOn);
                    }
                    if (mSamplerRight != null) {
                        mSamplerRight.setRecordMode(false);
                        mSamplerRight.setEditMode(turnOn);
                    }
                    break;
            }
        }
    };


    public DoubleViewSlidingOverlay(Context context) {
        super(context);
    }


    /**
     * Fills side 0 and then side 1; the touch listener and movePane need the left container set
     * before they can act.
     */
    public DoubleViewSlidingOverlay(Context context, CrossAnimator containerLayoutL, CrossAnimator containerLayoutR, LayoutInflater inflater) {
        super(context);
        setSlidingContainer(0, containerLayoutL, inflater);
        setSlidingContainer(1, containerLayoutR, inflater);
    }


    /**
     * Null in tablet layout, where no mixer is inflated; getMixer returns these.
     */
    private MixerView mixerLeft = null, mixerRight = null;

    /**
     * Sends each side not showing the player view back to it and clears that side's flag on every
     * pane button, returning true if at least one side changed. Toggling with mPlayerIndex always
     * reverts a side, because the first branch of toggleExclusiveView excludes that index.
     */
    @Override
    public boolean closePaneIfNeeded(int fromAnyPlayerIdx) {
        resetViewPosition();
        boolean toReturn = false;

        if (mCurrentIndexLeft != mPlayerIndex) {
            toReturn = true;
            for (int x = 0, limit = mAdditionalViewsButtons.size(); x < limit; ++x) {
                mAdditionalViewsButtons.get(x).setPartOpened(0, false);
            }
            toggleExclusiveView(mPlayerIndex, 0, true);
        }
        if (mCurrentIndexRight != mPlayerIndex) {
            toReturn = true;
            for (int x = 0, limit = mAdditionalViewsButtons.size(); x < limit; ++x) {
                mAdditionalViewsButtons.get(x).setPartOpened(1, false);
            }
            toggleExclusiveView(mPlayerIndex, 1, true);
        }
        return toReturn;
    }

    /**
     * Returns the same listener instance on each call, so every button given it shares its single
     * velocity tracker.
     */
    protected View.OnTouchListener getSwitchTouchListener() {
        return mAdditionnalViewSlideTouchListener;
    }

    /**
     * Both sides start on the player view, which the toggle methods use as the fallback.
     */
    protected void init(Context context) {
        super.init(context);
        int player = mPlayerIndex;
        mCurrentIndexRight = player;
        mCurrentIndexLeft = player;
    }


    /**
     * playerIdx picks the side: 0 is left, and any other value is right.
     */
    public void setSlidingContainer(int playerIdx, final CrossAnimator container, final LayoutInflater inflater) {
        container.setPlayerIdx(playerIdx);
        // Marked uninitialized while the panels are inserted, then set back to initialized once
        // all of them are in place.
        container.setIsInitialized(false);
        container.setVinylViewIndex(mPlayerIndex);
        MixerView mixer = null;

        if (!mIsTabletLayout) {
            // Inflated with attachToRoot false so it can be inserted at its own index below.
            mixer = (MixerView) inflater.inflate(R.layout.mixer_view, container, false);
            mixer.setPlayerIdx(playerIdx);
        }

        LocatorLoopView ll = (LocatorLoopView) inflater.inflate(R.layout.locator_loop_view, container, false);
        ll.setPlayerIdx(playerIdx);
        // An insert at a lower index shifts children added before it, so the order of these
        // addView calls decides where each panel finally sits relative to mLocatorLoopIndex,
        // mEqIndex, mFxIndex and mSamplerIndex.
        container.addView(ll, mLocatorLoopIndex);

        SamplerView samplerView = (SamplerView) inflater.inflate(R.layout.sampler_view, container, false);
        samplerView.setPlayerIdx(playerIdx);
        samplerView.setOnControlButtonListener(mOnControlButtonSelectedListener);

        if (playerIdx == 0) {
            mContainerViewLeft = container;
            mixerLeft = mixer;
            mSamplerLeft = samplerView;

            if (!mIsTabletLayout)
                mContainerViewLeft.addView(mixerLeft, mEqIndex);
        } else {
            mContainerViewRight = container;
            mixerRight = mixer;
            mSamplerRight = samplerView;

            if (!mIsTabletLayout)
                mContainerViewRight.addView(mixerRight, mEqIndex);
        }
        final FxView fx = (FxView) inflater.inflate(R.layout.fx_view, container, false);
        fx.setPlayerIdx(playerIdx);
        container.addView(fx, mFxIndex);
        container.addView(samplerView, mSamplerIndex);

        container.setIsInitialized(true);
        // Each container starts on the player view without animation, matching init.
        container.setDisplayedChildWithoutAnimation(mPlayerIndex);
    }


    @Override
    public MixerView getMixer(int playerIdx) {
        if (playerIdx == 0)
            return mixerLeft;
        else
            return mixerRight;
    }


    /**
     * Width of the player view in the left container, or -1 when there is no child at
     * mPlayerIndex.
     */
    private int getViewWidth() {
        CrossAnimator container = mContainerViewLeft;
        View view = container.getChildAt(mPlayerIndex);

        return view != null ? view.getWidth() : -1;
    }

    /**
     * I will convert X movements to absolute position moves
     *
     * @param index
     * @param value
     * @param playerIdx
     */

    public void movePane(int index, float value, int playerIdx) {
        // vLeft is the view the chosen side currently shows and is the one translated; vRight is
        // the target view, which is made visible.
        View vLeft, vRight;
        CrossAnimator containerLeft = mContainerViewLeft;
        CrossAnimator containerRight = mContainerViewRight;

        // index is checked against the left container's child count for both sides.
        if (index < 0 || index >= containerLeft.getChildCount())
            return;

        if (playerIdx == 0) { //left side
            vLeft = containerLeft.getChildAt(mCurrentIndexLeft);
            vRight = containerLeft.getChildAt(index);
            vRight.setVisibility(View.VISIBLE);
            // The left side clamps to [-width, 0]: with a 400 px view, -500 becomes -400 and 30
            // becomes 0.
            if (value < -vLeft.getWidth()) {
                vLeft.setTranslationX(-vLeft.getWidth());
            } else if (value >= 0) {
                vLeft.setTranslationX(0);
            } else {
                vLeft.setTranslationX(value);

            }
        } else {
            vLeft = containerRight.getChildAt(mCurrentIndexRight);
            vRight = containerRight.getChildAt(index);
            vRight.setVisibility(View.VISIBLE);
            // The right side mirrors this within [0, width], so 500 becomes 400 and -30 becomes 0.
            if (value > vLeft.getWidth()) {
                vLeft.setTranslationX(vLeft.getWidth());
            } else if (value < 0) {
                vLeft.setTranslationX(0);
            } else {
                vLeft.setTranslationX(value);
            }
        }
    }


    public boolean toggleExclusiveView(int index) {
        // The right side is toggled only if the left succeeded, and both use the same range check,
        // so the result is true exactly when index is in range.
        boolean leftToggled, rightToggled = false;
        leftToggled = toggleExclusiveView(index, 0, false);
        if (leftToggled)
            rightToggled = toggleExclusiveView(index, 1, false);

        return leftToggled && rightToggled;
    }


    /**
     * Same as the three-argument form with keepDrawerOpen false.
     */
    @Override
    public boolean toggleExclusiveView(int index, int playerIdx) {
        return toggleExclusiveView(index, playerIdx, false);
    }

    /**
     * Brings both sides to index; a side already showing it is skipped, because toggling it would
     * send it back to the player view.
     */
    public void changeTabViewForEachSide(int index) {
        if (mCurrentIndexLeft != index)
            toggleExclusiveView(index, 0, false);
        if (mCurrentIndexRight != index)
            toggleExclusiveView(index, 1, false);
    }


    /**
     * Shows index on one side, or the player view when that side already shows index or index is
     * the player view itself, then switches the container child with the given keepDrawerOpen.
     * Returns false only for an index outside the left container's children.
     */
    public boolean toggleExclusiveView(int index, int playerIdx, boolean keepDrawerOpen) {
        CrossAnimator container;

        if (index < 0 || index >= mContainerViewLeft.getChildCount())
            return false;
        /*
         *  We make sure the ''Playerview'' is always on the stack
		 * Depending of the playerIdx, we store in what variable the
		 * requested index is
		 */
        if (playerIdx == 0) {
            // The activity is told which side changed; its second argument is true only when that
            // side falls back to the player view.
            if (mCurrentIndexLeft != index && index != mPlayerIndex) {
                mCurrentIndexLeft = index;
                ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(true, false);
            } else {
                mCurrentIndexLeft = mPlayerIndex;
                ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(true, true);
            }
            container = mContainerViewLeft;
            container.setDisplayedChild(mCurrentIndexLeft, keepDrawerOpen);
        } else {
            if (mCurrentIndexRight != index && index != mPlayerIndex) {
                mCurrentIndexRight = index;
                ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(false, false);
            } else {
                mCurrentIndexRight = mPlayerIndex;
                ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(false, true);
            }
            container = mContainerViewRight;
            container.setDisplayedChild(mCurrentIndexRight, keepDrawerOpen);
        }

        // Tablet layout stops here and leaves the sampler pane modes and the global sampler volume
        // untouched.
        if (mIsTabletLayout)
            return true;

        // When both sides show the sampler, each sampler gets DOUBLE_PANE and the global sampler
        // volume is shown. A single sampler side gets ONE_PANE and the volume is hidden.
        boolean globalSamplerVolVisible = false;
        if (mCurrentIndexLeft == mSamplerIndex && mCurrentIndexRight == mSamplerIndex) {
            mSamplerLeft.managePaneView(SamplerView.DOUBLE_PANE);
            mSamplerRight.managePaneView(SamplerView.DOUBLE_PANE);
            globalSamplerVolVisible = true;
        } else {
            // With no sampler on either side, no pane mode is set, but the global volume is still
            // hidden.
            if (mCurrentIndexLeft == mSamplerIndex)
                mSamplerLeft.managePaneView(SamplerView.ONE_PANE);
            else if (mCurrentIndexRight == mSamplerIndex)
                mSamplerRight.managePaneView(SamplerView.ONE_PANE);
        }

        ((CrossDJActivity) mContext).manageGlobalSamplerVolumeVisibility(globalSamplerVolVisible);
        return true;
    }

    /**
     * Ignores playerIdx and is true only when both sides show viewToBeActive.
     */
    @Override
    public boolean hasAllCurrentView(int viewToBeActive, int playerIdx) {
        return mCurrentIndexLeft == viewToBeActive && mCurrentIndexRight == viewToBeActive;
    }

    /**
     * Unlike toggleExclusiveView, playerIdx 10 changes both sides, only a side already on index
     * reverts to the player view, and neither the sampler pane modes nor the global sampler volume
     * are updated.
     */
    @Override
    public boolean toggleExclusiveViewWithNoAnimation(int index, int playerIdx) {
        if (index < 0 || index >= mContainerViewLeft.getChildCount())
            return false;

        // We make sure the ''Playerview'' is always on the stack
        if (playerIdx == 0 || playerIdx == 10) {
            if (mCurrentIndexLeft == index) {
                mCurrentIndexLeft = mPlayerIndex;
                ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(true, true);
            } else {
                mCurrentIndexLeft = index;
                ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(true, false);
            }
            mContainerViewLeft.setDisplayedChildWithoutAnimation(mCurrentIndexLeft);
        }
        if (playerIdx == 1 || playerIdx == 10) {
            if (mCurrentIndexRight == index) {
                mCurrentIndexRight = mPlayerIndex;
                ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(false, true);
            } else {
                mCurrentIndexRight = index;
                ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(false, false);
            }
            mContainerViewRight.setDisplayedChildWithoutAnimation(mCurrentIndexRight);
        }

        return true;
    }

    /**
     * Puts every child of both containers back at x = 0 and full opacity, undoing offsets from
     * movePane before a side changes.
     */
    public void resetViewPosition() {
        View v;
        for (int x = 0, limit = mContainerViewLeft.getChildCount(); x < limit; ++x) {
            v = mContainerViewLeft.getChildAt(x);
            v.setX(0);
            v.setAlpha(1);
        }
        for (int x = 0, limit = mContainerViewRight.getChildCount(); x < limit; ++x) {
            v = mContainerViewRight.getChildAt(x);
            v.setX(0);
            v.setAlpha(1);
        }
    }

    /**
     * Passes the side's current view index to that container's closePane; the touch listener calls
     * this for a release that is too short and too slow to open.
     */
    public void closePane(int playerIdx) {
        if (playerIdx == 0)
            mContainerViewLeft.closePane(mCurrentIndexLeft);
        else
            mContainerViewRight.closePane(mCurrentIndexRight);
    }

    /**
     * Uses the same left-then-right order as toggleExclusiveView(int), so the right side is
     * skipped when the index is out of range.
     */
    public boolean toggleExclusiveViewWithNoAnimation(int index) {
        boolean bothToggled = toggleExclusiveViewWithNoAnimation(index, 0);
        if (bothToggled)
            bothToggled = toggleExclusiveViewWithNoAnimation(index, 1);
        return bothToggled;
    }


}
