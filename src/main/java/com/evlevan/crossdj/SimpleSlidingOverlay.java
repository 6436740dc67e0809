/*
 * Keeps one sliding pane per deck, with deck 0 on the left and any other index on the right. Each
 * deck's CrossAnimator holds locator/loop, mixer, fx and sampler views next to the player view, at
 * child positions read from resources in init. Switch buttons registered through findSwitchButtons
 * route clicks into toggleExclusiveView. That method records the shown child per deck in
 * mCurrentIndexLeft/mCurrentIndexRight, and choosing the pane already shown goes back to
 * mPlayerIndex. setSlidingContainer must run for a deck before any toggle for it, because the
 * toggles dereference that deck's container.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnTouchListener;

import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.PlayerPaneButton;
import com.evlevan.crossdj.widgets.SamplerView;

import java.util.ArrayList;
import java.util.List;

import virtual.dj.mixer.circle.R;

public class SimpleSlidingOverlay {

	/**
	 * Child positions inside each deck's container, loaded from integer resources by init;
	 * mPlayerIndex also marks a deck whose pane is closed.
	 */
	protected int mLocatorLoopIndex;
	protected int mEqIndex;
	protected int mFxIndex;
	protected int mPlayerIndex;
	protected int mSamplerIndex;

	protected CrossAnimator mContainerViewLeft;
	protected CrossAnimator mContainerViewRight;
	/**
	 * Index of the child each deck is showing; both start at mPlayerIndex and are changed only by
	 * the toggle methods.
	 */
	protected int mCurrentIndexLeft;
	protected int mCurrentIndexRight;

	protected Context mContext;
	/**
	 * Every registered switch button across both decks; each button knows its view index and, when
	 * one was given, its deck.
	 */
	protected List<PlayerPaneButton> mAdditionalViewsButtons = new ArrayList<>();

	protected boolean mIsTabletLayout;

	protected OnClickListener mSimpleOnSwitchClickListener = new OnClickListener() {
		// Buttons with a negative deck index are ignored. Otherwise every button of that deck is
		// cleared first, so at most the clicked one ends up marked opened. If the clicked view is
		// not the one shown, the deck switches to it. If it is already shown, toggling to
		// mPlayerIndex returns the deck to the player view.
		public void onClick(View v) {
            PlayerPaneButton playerPaneBtn = (PlayerPaneButton) v;
			int playerIdx = playerPaneBtn.getPlayerBelonging();
			if (playerIdx >= 0) {
				int numChildren = mAdditionalViewsButtons.size();
				for (int i = 0; i < numChildren; i++) {
                    PlayerPaneButton playerBtn = mAdditionalViewsButtons.get(i);
					if (playerBtn.getPlayerBelonging() == playerIdx) {
						playerBtn.setPartOpened(10, false);
					}
				}
				if (playerPaneBtn.getViewIndex() != (playerIdx == 0 ? mCurrentIndexLeft : mCurrentIndexRight)) {
					toggleExclusiveView(playerPaneBtn.getViewIndex(), playerIdx);
					playerPaneBtn.setPartOpened(10, true);
				} else {
					toggleExclusiveView(mPlayerIndex, playerIdx);
				}
			}
		}
	};

	public SimpleSlidingOverlay(Context context) {
		init(context);
	}

	/**
	 * With a deck index of zero or more, only that deck's old buttons are dropped, so calling
	 * again for the same deck does not duplicate entries while the other deck's buttons stay. A
	 * negative index drops all buttons. Then up to four buttons are registered; any not found in
	 * the layout is null and skipped.
	 */
	public void findSwitchButtons(Context context, View switchPaneLayout, final OnLayoutChangeListener layoutChangeListener, int optionalPlayerIdx) {
		if (optionalPlayerIdx >= 0) {
			int viewButtonSize = mAdditionalViewsButtons.size();
			List<PlayerPaneButton> tempList = new ArrayList<>();
			for (int i = 0; i < viewButtonSize; i++) {
                PlayerPaneButton btn = mAdditionalViewsButtons.get(i);
				if (mAdditionalViewsButtons.get(i).getPlayerBelonging() != optionalPlayerIdx) {
					tempList.add(btn);
				}
			}
			mAdditionalViewsButtons = tempList;
		} else {
			mAdditionalViewsButtons.clear();
		}

        PlayerPaneButton eqBtn = switchPaneLayout.findViewById(R.id.switch_eq_btn);
        PlayerPaneButton locBtn = switchPaneLayout.findViewById(R.id.switch_loc_loop_btn);
        PlayerPaneButton fxBtn = switchPaneLayout.findViewById(R.id.switch_fx_btn);
        PlayerPaneButton samplerBtn = switchPaneLayout.findViewById(R.id.switch_sampler_btn);
		computeAdditionnalSwitchBtn(eqBtn, mEqIndex, layoutChangeListener, optionalPlayerIdx);
		computeAdditionnalSwitchBtn(locBtn, mLocatorLoopIndex, layoutChangeListener, optionalPlayerIdx);
		computeAdditionnalSwitchBtn(fxBtn, mFxIndex, layoutChangeListener, optionalPlayerIdx);
		computeAdditionnalSwitchBtn(samplerBtn, mSamplerIndex, layoutChangeListener, optionalPlayerIdx);

		if (fxBtn != null && ThemeUtils.sRobotoBoldItalicTf != null) {
			fxBtn.setTypeface(ThemeUtils.sRobotoBoldItalicTf);
		}
	}


	/**
	 * Activate corresponding switch button according to active effect position
	 */
	public void setActiveEffectOnPane(int playerIdx, int eventTypeIndex, boolean isActive) {
		// Marks the effect as active or inactive for playerIdx on every button whose view index
		// equals eventTypeIndex, whatever deck the button belongs to.
		int additionalbtnsSize = mAdditionalViewsButtons.size();
		for (int i = 0; i < additionalbtnsSize; i++) {
            PlayerPaneButton playerPaneButton = mAdditionalViewsButtons.get(i);
            if (playerPaneButton.getViewIndex() == eventTypeIndex) {
				playerPaneButton.setPartActive(playerIdx, isActive);
			}
		}
	}

	/**
	 * Adds the button to the shared list and tags it with its pane index. It then wires either the
	 * default click handler or the subclass touch listener, never both.
	 */
	protected void computeAdditionnalSwitchBtn(PlayerPaneButton switchBtn, int viewIndex, OnLayoutChangeListener layoutChangeListener, int optionalPlayerIdx) {
		if (switchBtn != null) {
			if (layoutChangeListener != null) {
				switchBtn.addOnLayoutChangeListener(layoutChangeListener);
			}
			mAdditionalViewsButtons.add(switchBtn);
			switchBtn.setViewIndex(viewIndex);
			if (optionalPlayerIdx >= 0) {
				switchBtn.setPlayerBelonging(optionalPlayerIdx);
			}

			OnTouchListener switchTouchListener = getSwitchTouchListener();
			if (switchTouchListener == null) {
				switchBtn.setOnClickListener(mSimpleOnSwitchClickListener);
			} else {
				switchBtn.setOnTouchListener(switchTouchListener);
			}

		}
	}


	/**
	 * Default hook returning null, which makes every switch button use
	 * mSimpleOnSwitchClickListener; a subclass returning a listener takes over touch handling
	 * instead.
	 */
	protected OnTouchListener getSwitchTouchListener() {
		return null;
	}

	/**
	 * Stores the container for the deck and tags it with the deck index. Each pane view is then
	 * inflated with the deck index and inserted at its configured child position. The container is
	 * flagged uninitialized while children are added and initialized afterwards. It finishes on
	 * the player view without animation.
	 */
	public void setSlidingContainer(int playerIdx, CrossAnimator container, LayoutInflater inflater) {
		if (playerIdx == 0) {
			mContainerViewLeft = container;
		} else {
			mContainerViewRight = container;
		}
		container.setPlayerIdx(playerIdx);
		container.setIsInitialized(false);
		container.setVinylViewIndex(mPlayerIndex);
		// set views
		LocatorLoopView locatorLoopView = (LocatorLoopView) inflater.inflate(R.layout.locator_loop_view, container, false);
		locatorLoopView.setPlayerIdx(playerIdx);
		container.addView(locatorLoopView, mLocatorLoopIndex);
		MixerView mixerView = (MixerView) inflater.inflate(R.layout.mixer_view, container, false);
		mixerView.setPlayerIdx(playerIdx);
		container.addView(mixerView, mEqIndex);
		SamplerView samplerView = (SamplerView) inflater.inflate(R.layout.sampler_view, container, false);
		samplerView.setPlayerIdx(playerIdx);
		FxView fxView = (FxView) inflater.inflate(R.layout.fx_view, container, false);
		fxView.setPlayerIdx(playerIdx);
		container.addView(fxView, mFxIndex);
		// The sampler view is inflated before the fx view but inserted after it, so the fx child
		// is placed first.
		container.addView(samplerView, mSamplerIndex);

		container.setIsInitialized(true);
		container.setDisplayedChildWithoutAnimation(mPlayerIndex);
	}

	/**
	 * Reads the tablet flag and all pane indices from resources; both decks begin on the player
	 * view.
	 */
	protected void init(Context context) {
		mContext = context;
		mIsTabletLayout = mContext.getResources().getBoolean(R.bool.isLayoutTablet);

		mPlayerIndex = mContext.getResources().getInteger(R.integer.player_index);
		mEqIndex = mContext.getResources().getInteger(R.integer.eq_index);
		mFxIndex = mContext.getResources().getInteger(R.integer.fx_index);
		mLocatorLoopIndex = mContext.getResources().getInteger(R.integer.locator_loop_index);
		mSamplerIndex = mContext.getResources().getInteger(R.integer.sampler_index);

		mCurrentIndexLeft = mPlayerIndex;
		mCurrentIndexRight = mPlayerIndex;
	}


	/**
	 * Any playerIdx other than 0 addresses the right deck. An index outside the container's
	 * children returns false and changes nothing. Otherwise the deck moves to index, or back to
	 * mPlayerIndex if index is already shown; for example, showing eq and toggling eq returns to
	 * the player view.
	 */
	public boolean toggleExclusiveView(int index, int playerIdx) {
		boolean result = false;
		if (playerIdx == 0) {
			if (index < 0 || index >= mContainerViewLeft.getChildCount()) {
				return result;
			}
			if (mCurrentIndexLeft == index) {
				mCurrentIndexLeft = mPlayerIndex;
			} else {
				mCurrentIndexLeft = index;
			}
			mContainerViewLeft.setDisplayedChild(mCurrentIndexLeft);
		} else {
			if (index < 0 || index >= mContainerViewRight.getChildCount()) {
				return result;
			}
			if (mCurrentIndexRight == index) {
				mCurrentIndexRight = mPlayerIndex;
			} else {
				mCurrentIndexRight = index;
			}
			mContainerViewRight.setDisplayedChild(mCurrentIndexRight);
		}
		return true;
	}

	/**
	 * Toggle and go to a certain view but without waiting for the animation to finish
	 */
	public boolean toggleExclusiveViewWithNoAnimation(int index, int playerIdx) {
		// Here playerIdx 10 addresses both decks, and values other than 0, 1 and 10 change nothing
		// and return true.
		boolean result = true;
		//left
		if ((playerIdx == 0) || (playerIdx == 10)) {
			if (index < 0 || index >= mContainerViewLeft.getChildCount()) {
				// An out-of-range index on the left returns at once, so with 10 the right deck is
				// not toggled either.
				return false;
			}
			if (mCurrentIndexLeft == index) {
				mCurrentIndexLeft = mPlayerIndex;
			} else {
				mCurrentIndexLeft = index;
			}
			mContainerViewLeft.setDisplayedChildWithoutAnimation(mCurrentIndexLeft);
		}

		//right
		if ((playerIdx == 1) || (playerIdx == 10)) {
			if (index < 0 || index >= mContainerViewRight.getChildCount()) {
				// An out-of-range index on the right only clears the result, since the left deck
				// may already have switched.
				result = false;
			} else {
				if (mCurrentIndexRight == index) {
					mCurrentIndexRight = mPlayerIndex;
				} else {
					mCurrentIndexRight = index;
				}
				mContainerViewRight.setDisplayedChildWithoutAnimation(mCurrentIndexRight);
			}
		}

		return result;
	}

	/**
	 * Returns false when the deck already shows the player view. Otherwise it clears that deck's
	 * opened buttons, goes back to the player view and returns true.
	 */
	public boolean closePaneIfNeeded(int playerIdx) {
		boolean result;
		if ((playerIdx == 0 ? mCurrentIndexLeft : mCurrentIndexRight) == mPlayerIndex) {
			result = false;
		} else {
			int numChildren = mAdditionalViewsButtons.size();
			for (int i = 0; i < numChildren; i++) {
				PlayerPaneButton playerBtn = mAdditionalViewsButtons.get(i);
				if (playerBtn.getPlayerBelonging() == playerIdx) {
					playerBtn.setPartOpened(10, false);
				}
			}
			toggleExclusiveView(mPlayerIndex, playerIdx);
			result = true;
		}
		return result;
	}

	public MixerView getMixer(int playerIdx) {
		CrossAnimator containerView = playerIdx == 0 ? mContainerViewLeft : mContainerViewRight;
		// Returns null until setSlidingContainer has supplied this deck's container; otherwise the
		// child at the eq position is cast to MixerView.
		return containerView == null ? null : (MixerView) containerView.getChildAt(mEqIndex);
	}

	/**
	 * Updates the opened state for playerIdx on all registered buttons, not only those belonging
	 * to that deck, then shows viewIndex without animation.
	 */
	public void callSpecificViewWithNoAnimation(int viewIndex, int playerIdx) {
		// mark only the matching button as opened
        for (PlayerPaneButton btn : mAdditionalViewsButtons) {
			if (btn.getViewIndex() == viewIndex) {
				btn.setPartOpened(playerIdx, true);
			} else {
				btn.setPartOpened(playerIdx, false);
			}
        }
		// Skipped when the view is already displayed, because toggling to the current index would
		// go back to the player view. For both decks (10) each deck is checked on its own index,
		// since DoubleViewSlidingOverlay's hasAllCurrentView always looks at both decks.
		if (playerIdx == 10) {
			if (mCurrentIndexLeft != viewIndex) {
				toggleExclusiveViewWithNoAnimation(viewIndex, 0);
			}
			if (mCurrentIndexRight != viewIndex) {
				toggleExclusiveViewWithNoAnimation(viewIndex, 1);
			}
		} else if (!hasAllCurrentView(viewIndex, playerIdx)) {
			toggleExclusiveViewWithNoAnimation(viewIndex, playerIdx);
		}
	}

	/**
	 * For a single deck, this is true when that deck shows viewIndex; with 10, it is true only
	 * when both decks show it.
	 */
	public boolean hasAllCurrentView(int viewIndex, int playerIdx) {
		boolean result = false;
		if (10 != playerIdx) {
			if (viewIndex == (playerIdx == 0 ? mCurrentIndexLeft : mCurrentIndexRight)) {
				result = true;
			}
		} else {
			if (viewIndex == mCurrentIndexLeft && viewIndex == mCurrentIndexRight) {
				result = true;
			}
		}
		return result;
	}


}
