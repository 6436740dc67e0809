/*
 * A button whose DemiCircleDrawable background shows border state for player A, player B or both.
 * setPartOpened updates the drawable and records which halves are open, so isPartOpened can report
 * them. setPartActive only passes state to the drawable. The view index and owning player are
 * plain values kept for callers.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class PlayerPaneButton extends CrossButton {

    private int mViewIndex;

    boolean mPlayerAPartOpened = false;
    boolean mPlayerBPartOpened = false;
    /**
     * -1 until setPlayerBelonging is called.
     */
    private int mBelongToPlayer = -1;

    DemiCircleDrawable mBackground;

    public PlayerPaneButton(Context context) {
        this(context, null);
    }

    public PlayerPaneButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setViewIndex(int index) {
        mViewIndex = index;
    }

    public int getViewIndex() {
        return mViewIndex;
    }

    public PlayerPaneButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBackground = new DemiCircleDrawable(context.getResources());
        setBackground(mBackground);
    }

    // player index: 0 = player A, 1 = player B, 10 = both players
    public void setPartOpened(int playerIdx, boolean opened) {
        // Border colour is 1 when opened and 0 when closed; the drawable gets playerIdx as passed,
        // while only 0, 1 and 10 update the flags below.
        mBackground.setColorBorder(opened ? 1.0f : 0.f, playerIdx);
        mBackground.setBorderOpened(opened, playerIdx);
        switch (playerIdx) {
            case 0:
                mPlayerAPartOpened = opened;
                break;
            case 1:
                mPlayerBPartOpened = opened;
                break;
            case 10:
                mPlayerAPartOpened = mPlayerBPartOpened = opened;
                break;
            default:
                break;
        }
    }

    public int getPlayerBelonging() {
        return mBelongToPlayer;
    }

    public void setPlayerBelonging(int toPlayer) {
        this.mBelongToPlayer = toPlayer;
    }

    /**
     * Active state goes only to the drawable and is not recorded, so isPartOpened does not reflect
     * it.
     */
    public void setPartActive(int playerIdx, boolean active) {
        mBackground.setBorderActive(active, playerIdx);
    }

    /**
     * For 10 it answers whether either half is open: A opened and B closed gives true. Any index
     * other than 0, 1 or 10 gives false.
     */
    public boolean isPartOpened(int playerIdx) {
        boolean opened = false;
        switch (playerIdx) {
            case 0:
                opened = mPlayerAPartOpened;
                break;
            case 1:
                opened = mPlayerBPartOpened;
                break;
            case 10:
                opened = mPlayerAPartOpened || mPlayerBPartOpened;
                break;
            default:
                break;
        }

        return opened;
    }
}
