/*
 * Lays out a player's jog area from three children found by id: an optional pitch view, a jog
 * wheel and a key note. The arrangement is mirrored left to right by player index, 0 against any
 * other value. onMeasure sizes the pitch view first, then fits the jog wheel beside it, using the
 * wheel's own params on tablets and a computed square size on phones. onLayout puts the pitch view
 * at the top on one side, the jog wheel at the bottom next to it and the key note in the opposite
 * bottom corner. The jog wheel and key note are used without null checks, so the inflated layout
 * must contain both.
 */
package com.evlevan.crossdj.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import virtual.dj.mixer.circle.R;

public final class JogZoneLayout extends ViewGroup {

    private int mPlayerIdx;
    private int mZoneSwitchHeight;
    private View mPitchView, mJogWheel, mKeyNote;

    public JogZoneLayout(Context context) {
        super(context);
        init(context);
    }

    public JogZoneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JogZoneLayout(Context context, AttributeSet attrs, int defStyles) {
        super(context, attrs, defStyles);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public JogZoneLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context c) {
        mZoneSwitchHeight = c.getResources().getDimensionPixelSize(R.dimen.default_btn_size);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are looked up once after inflation; only the pitch view is treated as optional
        // later.
        mPitchView = findViewById(R.id.pitch_view);
        mJogWheel = findViewById(R.id.jogWheel);
        mKeyNote = findViewById(R.id.player_key_note);
    }

    /**
     * These overrides make every child carry MarginLayoutParams, which onMeasure and onLayout cast
     * to without checking; because checkLayoutParams rejects other types, ViewGroup converts them
     * through generateLayoutParams(LayoutParams) when a child is added.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the spec sizes are used, whatever their modes, as the bounds for the phone
        // calculation.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        int pitchViewWidth = 0;

        if (mPitchView != null){
            measureChildWithMargins(mPitchView, widthMeasureSpec, 0, heightMeasureSpec, 0);
            pitchViewWidth = mPitchView.getMeasuredWidth();
        }

        MarginLayoutParams mlp = (MarginLayoutParams) mJogWheel.getLayoutParams();

        // Tablet: the jog wheel follows its own width and height params, with padding, its margins
        // and the pitch view's width reserved on the horizontal axis.
        if (getResources().getBoolean(R.bool.isLayoutTablet)) {
            final int jw_width_sp = getChildMeasureSpec(widthMeasureSpec,
                    getPaddingLeft() + pitchViewWidth + getPaddingRight() + mlp.leftMargin + mlp.rightMargin,
                    mlp.width);
            final int jw_height_sp = getChildMeasureSpec(heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom() + mlp.topMargin + mlp.bottomMargin,
                    mlp.height);

            mJogWheel.measure(jw_width_sp, jw_height_sp);
        } else {
            // Phone: half the switch layout width and the whole switch layout height are
            // subtracted from the free rectangle along with the jog margins.
            int scaleSwitchSize = getResources().getDimensionPixelSize(R.dimen.btn_switch_layout_width) >> 1;


            int rectangleWidth = width - pitchViewWidth - mlp.leftMargin - mlp.rightMargin - scaleSwitchSize;
            int rectangleHeight = height - mlp.topMargin - mlp.bottomMargin - getResources().getDimensionPixelSize(R.dimen.btn_switch_layout_height);

            // Jog size derived from the free rectangle, rounded down to an even value
            int diameter = (int) ((rectangleWidth + rectangleHeight) * 2 - Math.sqrt((float) (8 * rectangleHeight * rectangleWidth)));

            // The diameter above is 2(w + h) - sqrt(8wh), twice the smaller root r = (w + h) -
            // sqrt(2wh) of a circle centred r from two edges meeting at a corner and passing
            // through the opposite corner; w 400 and h 300 give 420.2, cast to 420, while 421
            // would become 420 here, and EXACTLY on both axes keeps the wheel square.
            int measuredSpec = MeasureSpec.makeMeasureSpec(2 * (diameter / 2), MeasureSpec.EXACTLY);
            mJogWheel.measure(measuredSpec, measuredSpec);
        }

        // The key note is measured against the full parent specs with no padding or margins
        // reserved.
        mlp = (MarginLayoutParams) mKeyNote.getLayoutParams();
        mKeyNote.measure(getChildMeasureSpec(widthMeasureSpec, 0 , mlp.width),
                getChildMeasureSpec(heightMeasureSpec, 0 , mlp.height));
    }

    /**
     * Any value other than 0 selects the mirrored arrangement; requestLayout re-runs measure and
     * layout so the new side takes effect.
     */
    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int pitchViewWidth = 0;

        MarginLayoutParams mlp;

        if (mPitchView != null){
            mlp = (MarginLayoutParams)mPitchView.getLayoutParams();
            if (mPlayerIdx == 0){
                mPitchView.layout(mlp.leftMargin, mlp.topMargin, mlp.leftMargin + mPitchView.getMeasuredWidth(), mlp.topMargin + mPitchView.getMeasuredHeight());
            } else {
                mPitchView.layout(getWidth() - mlp.rightMargin - mPitchView.getMeasuredWidth(), mlp.topMargin, getWidth() - mlp.rightMargin, mlp.topMargin + mPitchView.getMeasuredHeight());
            }
            // Unlike in onMeasure, the reserved pitch width here includes both of its margins.
            pitchViewWidth = mPitchView.getMeasuredWidth() + mlp.leftMargin + mlp.rightMargin;
        }

        mlp = (MarginLayoutParams)mJogWheel.getLayoutParams();

        if (getResources().getBoolean(R.bool.isLayoutTablet)){

            // Tablet: the jog wheel is centred in the width left beside the pitch view and rests
            // on its bottom margin; for player 0 with width 800, pitch 100 and jog 500, left is
            // (800 + 100 - 500) / 2 = 200 and right 700, centred at 450.
            if (mPlayerIdx == 0) {
                mJogWheel.layout((getWidth() + pitchViewWidth - mJogWheel.getMeasuredWidth()) >> 1,
                        getHeight() - mJogWheel.getMeasuredHeight() - mlp.bottomMargin,
                        (getWidth() + pitchViewWidth + mJogWheel.getMeasuredWidth()) >> 1,
                        getHeight() - mlp.bottomMargin);
            } else {
                mJogWheel.layout((getWidth() - pitchViewWidth - mJogWheel.getMeasuredWidth()) >> 1,
                        getHeight() - mJogWheel.getMeasuredHeight() - mlp.bottomMargin,
                        (getWidth() - pitchViewWidth + mJogWheel.getMeasuredWidth()) >> 1,
                        getHeight() - mlp.bottomMargin);
            }
        } else {
            // Phone: the jog wheel sits directly against the pitch view, after the left margin for
            // player 0 or before the right margin otherwise.
            if (mPlayerIdx == 0) {
                mJogWheel.layout(mlp.leftMargin + pitchViewWidth,
                        getHeight() - mJogWheel.getMeasuredHeight() - mlp.bottomMargin,
                        mlp.leftMargin + pitchViewWidth + mJogWheel.getMeasuredWidth(),
                        getHeight() - mlp.bottomMargin);
            } else {
                mJogWheel.layout(getWidth() - mlp.rightMargin - pitchViewWidth - mJogWheel.getMeasuredWidth(),
                        getHeight() - mJogWheel.getMeasuredHeight() - mlp.bottomMargin,
                        getWidth() - mlp.rightMargin - pitchViewWidth,
                        getHeight() - mlp.bottomMargin);
            }
        }

        mlp = (MarginLayoutParams)mKeyNote.getLayoutParams();

        // The key note goes in the bottom corner opposite the pitch view and ignores its own
        // bottom margin.
        if (mPlayerIdx == 0){
            mKeyNote.layout(getWidth() - mlp.rightMargin - mKeyNote.getMeasuredWidth(),
                    getHeight() - mKeyNote.getMeasuredHeight(),
                    getWidth() - mlp.rightMargin,
                    getHeight());
        } else {
            mKeyNote.layout(mlp.leftMargin,
                    getHeight() - mKeyNote.getMeasuredHeight(),
                    mlp.leftMargin + mKeyNote.getMeasuredWidth(),
                    getHeight());
        }
    }
}
