/*
 * Square ImageView that tints its image with a player's color and fades the image in or out when
 * told to blink. setPlayerIdx stores a SRC_ATOP filter from ThemeUtils, and each image change
 * reapplies it; until setPlayerIdx runs the stored filter is null, so no tint is set. doBlink and
 * finishTransition share one animator, and each call cancels the previous fade before doing its
 * own work.
 */
package com.evlevan.crossdj.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evlevan.crossdj.BlinkingCentral;
import com.evlevan.crossdj.utils.ThemeUtils;

public class TintedCollectionButton extends ImageView implements BlinkingCentral.BlinkingClient {
    private ColorFilter mColorFilter;

    private ObjectAnimator mAnimator;

    public TintedCollectionButton(Context context) {
        this(context, null);
    }

    public TintedCollectionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TintedCollectionButton(Context context,
                        AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);

    }


    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        applyColorFilter();

    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyColorFilter();
    }

    public void setPlayerIdx(int playerIdx) {
        mColorFilter = new PorterDuffColorFilter(ThemeUtils.getPlayerColor(playerIdx), PorterDuff.Mode.SRC_ATOP);
        applyColorFilter();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the spec sizes are used, whatever the mode, and the smaller one wins: a 120 by 80
        // spec yields an 80 by 80 view.
        final int intWidthSpec = MeasureSpec.getSize(widthMeasureSpec);
        final int intHeightSpec = MeasureSpec.getSize(heightMeasureSpec);
        final int feedDimen = Math.min(intWidthSpec, intHeightSpec);
        setMeasuredDimension(feedDimen, feedDimen);
    }

    public void applyColorFilter() {
        setColorFilter(mColorFilter);
    }

    @Override
    public void doBlink(boolean onState) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // With a single target value the animator starts from the current image alpha, so a
        // cancelled fade continues from where it stopped, reaching 255 or 0 in 200 ms.
        mAnimator = ObjectAnimator.ofInt(this, "imageAlpha", onState ? 255 : 0);
        mAnimator.setDuration(200);
        mAnimator.start();
    }

    @Override
    public void finishTransition() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Cancelling can leave the alpha mid-fade, so it is forced back to fully opaque.
        setImageAlpha(255);
    }
}
