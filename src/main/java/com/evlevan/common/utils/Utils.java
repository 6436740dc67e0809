package com.evlevan.common.utils;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evlevan.crossdj.utils.CollectionUtils;

/**
 * Small static helpers: API level checks, toasts, time formatting and layout mirroring.
 */
public class Utils {

    // Pairs of RelativeLayout rules that swap when a view is mirrored.
    private static final int[][] MIRRORED_RULES = {
            {RelativeLayout.LEFT_OF, RelativeLayout.RIGHT_OF},
            {RelativeLayout.ALIGN_LEFT, RelativeLayout.ALIGN_RIGHT},
            {RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_RIGHT},
            {RelativeLayout.START_OF, RelativeLayout.END_OF},
            {RelativeLayout.ALIGN_START, RelativeLayout.ALIGN_END},
            {RelativeLayout.ALIGN_PARENT_START, RelativeLayout.ALIGN_PARENT_END}};

    public static boolean hasJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean hasJellyBeanMr2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Milliseconds as [h:]mm:ss, the same format as the collection lists.
     */
    public static String convertTimeToPresentableString(long durationMs, boolean showZeroIfMinutesTooSmall) {
        return CollectionUtils.convertTimeToPresentableString(durationMs, showZeroIfMinutesTooSmall);
    }

    /**
     * Mirrors where a view sits in its parent, for the right-hand deck: left and right margins,
     * paddings, gravity and RelativeLayout rules swap. Call before the first layout pass.
     */
    public static void invertLeftToRightLayout(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            if (mlp.isMarginRelative()) {
                int start = mlp.getMarginStart();
                mlp.setMarginStart(mlp.getMarginEnd());
                mlp.setMarginEnd(start);
            }
            mlp.setMargins(mlp.rightMargin, mlp.topMargin, mlp.leftMargin, mlp.bottomMargin);
        }
        if (lp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;
            int[] rules = rlp.getRules().clone();
            for (int[] pair : MIRRORED_RULES) {
                rlp.addRule(pair[0], rules[pair[1]]);
                rlp.addRule(pair[1], rules[pair[0]]);
            }
        } else if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            flp.gravity = mirrorGravity(flp.gravity);
        } else if (lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
            llp.gravity = mirrorGravity(llp.gravity);
        }
        view.setPadding(view.getPaddingRight(), view.getPaddingTop(), view.getPaddingLeft(), view.getPaddingBottom());
        if (lp != null) {
            view.setLayoutParams(lp);
        }
    }

    // LEFT and RIGHT (and START and END, which carry the same bits) trade places.
    private static int mirrorGravity(int gravity) {
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT) {
            gravity = (gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK) | (horizontal == Gravity.LEFT ? Gravity.RIGHT : Gravity.LEFT);
        }
        return gravity;
    }
}
