package com.evlevan.common.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that a hardware controller can move one page at a time.
 */
public class CrossViewPager extends ViewPager {

    public CrossViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return false, without moving, on the last page
     */
    public boolean pageRight() {
        if (getAdapter() == null || getCurrentItem() + 1 >= getAdapter().getCount()) {
            return false;
        }
        setCurrentItem(getCurrentItem() + 1, true);
        return true;
    }

    /**
     * @return false, without moving, on the first page
     */
    public boolean pageLeft() {
        if (getCurrentItem() <= 0) {
            return false;
        }
        setCurrentItem(getCurrentItem() - 1, true);
        return true;
    }
}
