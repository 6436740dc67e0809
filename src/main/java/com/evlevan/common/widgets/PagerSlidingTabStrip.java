/*
 * Builds one TextView tab per page from the pager adapter's titles inside a LinearLayout that
 * scrolls horizontally. Tapping a tab sets the pager's page; a page change listener then calls
 * selectTab, which dims the other tabs and centres the chosen one.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab per page of a ViewPager, showing the page titles. A tap on a tab opens its page, and the
 * tab of the current page is highlighted and scrolled into view.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout mTabsContainer;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mTabsContainer = new LinearLayout(context);
        addView(mTabsContainer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(final ViewPager pager) {
        // Calling this again rebuilds the tabs from scratch; the pager must already have its
        // adapter.
        mTabsContainer.removeAllViews();
        // 16dp on each side of every title.
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moving the pager fires onPageSelected, which highlights this tab.
                    pager.setCurrentItem(position);
                }
            });
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Marks the page shown now, as no page change has fired yet.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            // The current tab is opaque and the rest half transparent; a position with no tab dims
            // them all.
            mTabsContainer.getChildAt(i).setAlpha(i == position ? 1f : 0.5f);
        }
        final View tab = mTabsContainer.getChildAt(position);
        if (tab != null) {
            // Centres the tab: a strip 400 wide with a tab at left 500, width 100, scrolls to 350.
            // Targets before the start or past the end are clamped by the scroll view.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }
}
