/*
 * Lays out a panel of option buttons and fits each button's icon to the button's height. Most
 * buttons register a size listener that, on each change, recomputes the left padding and an image
 * matrix from the new height, either through sizeButton or through an inline variant that places
 * the icon differently. In portrait, onMeasure sets the automix and record buttons to two thirds
 * of the width, and the shuffle and my mixes buttons to one third, before the children are
 * measured. Outside edit mode, the settings, quantize and keylock buttons report their layout
 * changes to the activity's tutorial view while the panel is attached.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.InterstitialAd;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.DynamicTutoView;

import virtual.dj.mixer.circle.R;

public final class MoreView extends RelativeLayout {
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    private InterstitialAd interstitialAd;
    /**
     * Null when the layout has no record button; onFinishInflate then gives the my mixes button
     * the sizing listener instead.
     */
    private CrossButton mRecordBtn = null;
    private View mMyMixesBtn;
    private CrossButton mAutomixBtn = null;
    private View mAutomixShuffleBtn;
    private CrossButton mKeylockBtn;
    private CrossButton mQuantizeBtn;
    private int fbadd_id;
    private int googleadd_id;
    private CrossButton mSettingsBtn;
    private RelativeLayout monitorLayout = null;

    public MoreView(Context context) {
        this(context, null);
    }

    public MoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    private void sizeButton(CrossButton mButton, int height) {
        // The icon area is the height minus the inset at top and bottom, and the icon is scaled to
        // half of that area. With height 100, an inset of 10 and a 40 by 40 drawable, the padded
        // height is 80 and the scale is 80 / 2 / 40 = 1.0. The scaled width is then 40, and at
        // density 2 the left padding becomes 40 + 20 = 60.
        float paddedHeight = height - getResources().getDimension(R.dimen.btn_more_inset) * 2;
        // The button must have a drawable. A drawable with no intrinsic height reports -1, which
        // gives a negative scale.
        Drawable source = mButton.getDrawable();
        float scaleY = paddedHeight / 2 / source.getIntrinsicHeight();
        float translateDrawableX = scaleY * source.getIntrinsicWidth();
        // The left padding leaves room for the scaled icon plus 10 dp of gap; the top, right and
        // bottom paddings are kept.
        mButton.setPadding((int) (translateDrawableX + 10 * getResources().getDisplayMetrics().density), mButton.getPaddingTop(), mButton.getPaddingRight(), mButton.getPaddingBottom());
        Matrix rightSymbolMatrix = new Matrix();
        rightSymbolMatrix.setScale(scaleY, scaleY);
        // The icon fills half the padded height, so a quarter above it centres it: in the example
        // that is 80 / 4 = 20, leaving 20 above and 20 below the icon's 40.
        float translateVerticalY = paddedHeight / 4;
        // The scale is applied first and the translation after it, in pixels, so here the icon
        // moves left by its own scaled width (-40) and down by 20.
        rightSymbolMatrix.postTranslate(-translateDrawableX, translateVerticalY);
        mButton.setImageMatrix(rightSymbolMatrix);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Portrait only: automix and record take 2/3 of the width, shuffle and my mixes take 1/3.
        // With width 1000 that is 666 and 333, because integer division drops 1 px. This must run
        // before super.onMeasure so children are measured with the new widths. It is skipped in
        // edit mode, where the fields it uses are never assigned.
        if (!isInEditMode() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int measuredTotalWidth = MeasureSpec.getSize(widthMeasureSpec);
            int twoThirdWidth = measuredTotalWidth * 2 / 3;
            int oneThirdWidth = measuredTotalWidth / 3;

            // These fields are assigned only outside edit mode in onFinishInflate, which matches
            // the guard above. Every button here except the record button must exist in the
            // portrait layout.
            LayoutParams mBtnLayoutParams = (LayoutParams) mAutomixBtn.getLayoutParams();
            mBtnLayoutParams.width = twoThirdWidth;
            // The record button is optional, as in onFinishInflate.
            if (mRecordBtn != null) {
                mBtnLayoutParams = (LayoutParams) mRecordBtn.getLayoutParams();
                mBtnLayoutParams.width = twoThirdWidth;
            }

            mBtnLayoutParams = (LayoutParams) mAutomixShuffleBtn.getLayoutParams();
            mBtnLayoutParams.width = oneThirdWidth;
            mBtnLayoutParams = (LayoutParams) mMyMixesBtn.getLayoutParams();
            mBtnLayoutParams.width = oneThirdWidth;

        }

        // The widths set above are fixed pixel values that are recomputed on each measure pass, so
        // they follow changes in width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        monitorLayout = findViewById(R.id.monitorCueLayout);

        mSettingsBtn = findViewById(R.id.settingsButton);
        // Sizing runs in the will-change callback with the new height; the has-changed callback
        // does nothing for any of these buttons.
        mSettingsBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int width, int height, int oldWidth, int oldHeight) {
                sizeButton(mSettingsBtn, height);
            }

            @Override
            public void onButtonSizeHasChanged(int width, int height, int oldWidth, int oldHeight) {

            }
        });

        // The tutorial button is optional in the layout, and every use of it is null-checked.
        final CrossButton tutoButton = findViewById(R.id.tutoButton);
        if (tutoButton != null) {
            tutoButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                @Override
                public void onButtonSizeWillChange(int width, int height, int oldWidth, int oldHeight) {
                    // Same sums as sizeButton, but the translation is +paddingForDrawable, so the
                    // icon moves right by the full left padding instead of left by its width. With
                    // the example numbers that shift is +60 rather than -40.
                    float paddedHeight = height - getResources().getDimension(R.dimen.btn_more_inset) * 2;
                    Drawable source = tutoButton.getDrawable();
                    float scaleY = paddedHeight / 2 / source.getIntrinsicHeight();
                    float translateDrawableX = scaleY * source.getIntrinsicWidth();
                    int paddingForDrawable = (int) (translateDrawableX + 10 * getResources().getDisplayMetrics().density);
                    tutoButton.setPadding(paddingForDrawable, tutoButton.getPaddingTop(), tutoButton.getPaddingRight(), tutoButton.getPaddingBottom());
                    Matrix rightSymbolMatrix = new Matrix();
                    rightSymbolMatrix.setScale(scaleY, scaleY);
                    float translateVerticalY = paddedHeight / 4;
                    rightSymbolMatrix.postTranslate(paddingForDrawable, translateVerticalY);
                    tutoButton.setImageMatrix(rightSymbolMatrix);
                }

                @Override
                public void onButtonSizeHasChanged(int width, int height, int oldWidth, int oldHeight) {

                }
            });
        }

        mQuantizeBtn = findViewById(R.id.quantizeButton);
        mQuantizeBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int width, int height, int oldWidth, int oldHeight) {
                sizeButton(mQuantizeBtn, height);
            }

            @Override
            public void onButtonSizeHasChanged(int width, int height, int oldWidth, int oldHeight) {

            }
        });

        // The store button gets a size listener here, but outside edit mode it is hidden further
        // down this method.
        final CrossButton storeButton = findViewById(R.id.storeButton);
        storeButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int width, int height, int oldWidth, int oldHeight) {
                sizeButton(storeButton, height);
            }

            @Override
            public void onButtonSizeHasChanged(int width, int height, int oldWidth, int oldHeight) {

            }
        });


        // In the layout editor this block is skipped, which leaves the record, my mixes, automix,
        // shuffle and keylock fields null there.
        if (!isInEditMode()) {

            getContext().getResources().getString(R.string.app_name);

            mRecordBtn = findViewById(R.id.recordButton);
            mMyMixesBtn = findViewById(R.id.myMixesButton);

            // Without a record button, my mixes takes over the sizing role, and the cast requires
            // it to be a CrossButton in that layout.
            if (mRecordBtn != null) {
                mRecordBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                    @Override
                    public void onButtonSizeWillChange(int width, int height, int oldWidth, int oldHeight) {
                        sizeButton(mRecordBtn, height);
                    }

                    @Override
                    public void onButtonSizeHasChanged(int width, int height, int oldWidth, int oldHeight) {

                    }
                });
                mRecordBtn.setTextColor(Color.WHITE);
            } else {
                ((CrossButton) mMyMixesBtn).setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                    @Override
                    public void onButtonSizeWillChange(int width, int height, int oldWidth, int oldHeight) {
                        sizeButton((CrossButton) mMyMixesBtn, height);
                    }

                    @Override
                    public void onButtonSizeHasChanged(int width, int height, int oldWidth, int oldHeight) {

                    }
                });
            }

            mAutomixShuffleBtn = findViewById(R.id.autoMixShuffleButton);
            mAutomixBtn = findViewById(R.id.autoMixButton);
            mAutomixBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                @Override
                public void onButtonSizeWillChange(int width, int height, int oldWidth, int oldHeight) {
                    sizeButton(mAutomixBtn, height);
                }

                @Override
                public void onButtonSizeHasChanged(int width, int height, int oldWidth, int oldHeight) {

                }
            });

            mKeylockBtn = findViewById(R.id.keylockButton);
            mKeylockBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                @Override
                public void onButtonSizeWillChange(int width, int height, int oldWidth, int oldHeight) {
                    // Same placement as the tutorial button: shifted right by the left padding,
                    // not left by the icon width as in sizeButton.
                    float paddedHeight = height - getResources().getDimension(R.dimen.btn_more_inset) * 2;
                    Drawable source = mKeylockBtn.getDrawable();
                    float scaleY = paddedHeight / 2 / source.getIntrinsicHeight();
                    float translateDrawableX = scaleY * source.getIntrinsicWidth();
                    int paddingForDrawable = (int) (translateDrawableX + 10 * getResources().getDisplayMetrics().density);
                    mKeylockBtn.setPadding(paddingForDrawable, mKeylockBtn.getPaddingTop(), mKeylockBtn.getPaddingRight(), mKeylockBtn.getPaddingBottom());
                    Matrix rightSymbolMatrix = new Matrix();
                    rightSymbolMatrix.setScale(scaleY, scaleY);
                    float translateVerticalY = paddedHeight / 4;
                    rightSymbolMatrix.postTranslate(paddingForDrawable, translateVerticalY);
                    mKeylockBtn.setImageMatrix(rightSymbolMatrix);
                }

                @Override
                public void onButtonSizeHasChanged(int width, int height, int oldWidth, int oldHeight) {

                }
            });

            final Resources resources = getResources();
            int orientationConfiguration = resources.getConfiguration().orientation;
            // Outside edit mode the store button is always hidden, and the tutorial button, when
            // present, is always shown.
            storeButton.setVisibility(GONE);
            if (tutoButton != null) {
                tutoButton.setVisibility(VISIBLE);
            }

            if (orientationConfiguration == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape only: the keylock button is pinned to the top of this layout, because
                // the one-argument addRule sets the rule to RelativeLayout.TRUE.
                LayoutParams layoutParams = (LayoutParams) findViewById(R.id.keylockButton).getLayoutParams();
                layoutParams.addRule(ALIGN_PARENT_TOP);
            }

            // Registration happens here and again on each attach. View.addOnLayoutChangeListener
            // skips a listener that is already in its list, so the calls do not double up.
            registerViewLayoutForTuto();
        }


    }

    private void registerViewLayoutForTuto() {
        Context ctx = getContext();

        // The context must be a CrossDJActivity or the cast throws, and a null tutoView skips
        // registration entirely.
        DynamicTutoView tutoView = ((CrossDJActivity) ctx).tutoView;
        if (tutoView != null) {
            if (mSettingsBtn != null) {
                // The tutorial view itself is the listener, so it receives each of these buttons'
                // layout changes directly.
                mSettingsBtn.addOnLayoutChangeListener(tutoView);
            }
            if (mQuantizeBtn != null) {
                mQuantizeBtn.addOnLayoutChangeListener(tutoView);
            }
            if (mKeylockBtn != null) {
                mKeylockBtn.addOnLayoutChangeListener(tutoView);
            }
        }
    }

    private void unRegisterViewLayoutForTuto() {
        Context ctx = getContext();

        // Removes the same listener objects that registerViewLayoutForTuto added, so detaching
        // stops tutorial updates until the next attach.
        DynamicTutoView tutoView = ((CrossDJActivity) ctx).tutoView;
        if (tutoView != null) {
            if (mSettingsBtn != null) {
                mSettingsBtn.removeOnLayoutChangeListener(tutoView);
            }
            if (mQuantizeBtn != null) {
                mQuantizeBtn.removeOnLayoutChangeListener(tutoView);
            }
            if (mKeylockBtn != null) {
                mKeylockBtn.removeOnLayoutChangeListener(tutoView);
            }
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The guard keeps the activity cast from running in the layout editor.
        if (!isInEditMode()) {
            registerViewLayoutForTuto();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            unRegisterViewLayoutForTuto();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }


}
