/*
 * A RelativeLayout for one player's deck: two groups of locator pads, a loop pad with shorter and
 * longer arrow buttons, and a slip loop panel that can replace them. setPlayerIdx must be called
 * once the children exist; it wires every child, registers tutorial tracking and, for player index
 * 1, mirrors the layout rules. Touches become calls on MixSession.getDjMixInstance().player().
 * Native updates come back through stateListener and loopListener, which are registered by
 * modeHasChanged, and those updates are posted to the UI thread. The remove mode, slip mode, loop
 * active flag and current loop length are shared between the touch handlers and the native
 * callbacks.
 */
package com.evlevan.crossdj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixPlayer;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.LocatorButton;

import virtual.dj.mixer.circle.R;

/**
 * Class helping to display different locator pads and loop tools.
 */
@SuppressLint("WrongViewCast")
public final class LocatorLoopView extends RelativeLayout implements View.OnClickListener, MixSession.ModeListener, DynamicTutoView.TutoForLocLoopListener {

    /**
     * Value sent as the LOOP parameter both to start a loop when none is active and to stop a
     * running one, so callers check isLoopActive first wherever the direction matters.
     */
    static final int TRIG_LOOP = -1;


    //layouts containing the locator buttons
    ViewGroup firstLocatorButtonsLayout = null, secondLocatorButtonsLayout = null;

    //Button controlling the time loop
    CrossButton timeLoopButton = null;
    /**
     * Arrow buttons that step the loop length down or up; assigned in initLoopView and used by the
     * tutorial registration, which must therefore run after initLoopView.
     */
    private CrossButton mTimeLessBtn;
    private CrossButton mTimeMoreBtn;

    //Animation used to move the locator layouts.
    TranslateAnimation switchingAnimation = null;
    /**
     * The locator group that onClick slides in; it swaps with currentView when each animation
     * ends, and onClick needs both fields non-null.
     */
    ViewGroup oldView;
    /**
     * The locator group being covered; it is removed from the layout when the slide ends.
     */
    ViewGroup currentView;

    //States

    boolean isInRemoveLocatorMode = false;
    /**
     * Mirrors index 3 of the last loop info received in loopListener; the slip pads and slip
     * button read it to decide whether a TRIG_LOOP would start or stop a loop.
     */
    boolean isLoopActive = false;
    /**
     * Set by the slip button; while true, loopListener leaves currentLoopId and the loop label
     * untouched, so length changes made by the slip pads do not overwrite the remembered classic
     * length.
     */
    boolean isInSlipLoopMode = false;
    /**
     * Loop length shown on the loop pad and restored when slip mode ends; the arrow buttons step
     * from its ordinal, and the default beat4 shows " 4 " before the first native update.
     */
    DjMixPlayer.AutoLoopLengthId currentLoopId = DjMixPlayer.AutoLoopLengthId.beat4;
    /**
     * Panel of slip loop pads that is visible only in slip mode; assigned in initLoopView and
     * needed by the player 2 mirroring in setPlayerIdx.
     */
    private ViewGroup slipLoopLayout;
    /**
     * Is player 1 slip loop included ?
     *
     */
    final static boolean IS_SLIP_LOOP_IN_APP_PURCHASE = false;

    /**
     * Player index used in every native call, for theme colours and for layout choices: 0
     * registers tutorial tracking, 1 gets the mirrored layout.
     */
    int playerIdx;


    public LocatorLoopView(Context context) {
        this(context, null, 0);
    }

    public LocatorLoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only forwards to RelativeLayout; the children are wired later by setPlayerIdx, after
     * inflation.
     */
    public LocatorLoopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Maps a loop length to the label shown on the loop pad, padded with one space on each side,
     * with fractions for lengths below one beat; for example beat16 gives " 16 ".
     */
    public static String getStringDescFromAutoloopId(DjMixPlayer.AutoLoopLengthId autoLoopId) {
        String stringToReturn;
        switch (autoLoopId) {
            case thirtySecondthBeat:
                stringToReturn = " 1/32 ";
                break;
            case sixteenthBeat:
                stringToReturn = " 1/16 ";
                break;
            case eighthBeat:
                stringToReturn = " 1/8 ";
                break;
            case quarterBeat:
                stringToReturn = " 1/4 ";
                break;
            case halfBeat:
                stringToReturn = " 1/2 ";
                break;
            case singleBeat:
                stringToReturn = " 1 ";
                break;
            case beat2:
                stringToReturn = " 2 ";
                break;
            case beat4:
                stringToReturn = " 4 ";
                break;
            case beat8:
                stringToReturn = " 8 ";
                break;
            case beat16:
                stringToReturn = " 16 ";
                break;
            case beat32:
                stringToReturn = " 32 ";
                break;
            // Any constant not listed above gets an empty label rather than an error.
            default:
                stringToReturn = "";
                break;
        }

        return stringToReturn;
    }


    /**
     * The order matters: initLocatorView and initLoopView assign the group layouts, arrow buttons
     * and slipLoopLayout that registerViewLayoutForTuto and the mirroring below dereference.
     */
    public void setPlayerIdx(int playerIdx) {
        //set player index
        this.playerIdx = playerIdx;
        initLocatorView();
        initLoopView();
        registerViewLayoutForTuto();
        // Player 2 is laid out as a mirror image: rules anchored to one parent edge move to the
        // other edge and left and right margins are swapped.
        if (1 == playerIdx) {
            //Layout for player 2
            if (CrossDJActivity.sIsLayoutTablet) {
                //tablet layout for player 2
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.loopLayout)
                        .getLayoutParams();
                // On tablets the loop layout sits between the kill button and the slip button,
                // which trade sides below.
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.killButton);
                lp.addRule(RelativeLayout.LEFT_OF, R.id.slipButton);
                lp = (RelativeLayout.LayoutParams) findViewById(R.id.slipButton).getLayoutParams();
                // addRule with 0 clears a RelativeLayout rule, so the left anchor is dropped
                // before the right one is set.
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // Swapping the margins keeps the gap on the inner side; for example left 12 and
                // right 0 become left 0 and right 12.
                int oldLeftMargin = lp.leftMargin;
                lp.leftMargin = lp.rightMargin;
                lp.rightMargin = oldLeftMargin;
                lp = (RelativeLayout.LayoutParams) findViewById(R.id.killButton).getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // Unlike the other views, the kill button takes its right margin as its left
                // margin and drops the right one instead of swapping them.
                lp.leftMargin = lp.rightMargin;
                lp.rightMargin = 0;
                lp = (RelativeLayout.LayoutParams) findViewById(R.id.locatorsGroupLayout).getLayoutParams();
                oldLeftMargin = lp.leftMargin;
                lp.leftMargin = lp.rightMargin;
                lp.rightMargin = oldLeftMargin;
                lp = (RelativeLayout.LayoutParams) slipLoopLayout.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // The slip panel is anchored to the left edge and ends at the slip button, which
                // now sits on the right.
                lp.addRule(RelativeLayout.LEFT_OF, R.id.slipButton);
                oldLeftMargin = lp.leftMargin;
                lp.leftMargin = lp.rightMargin;
                lp.rightMargin = oldLeftMargin;
            } else {
                //phone layout for player 2
                View loopLayout = findViewById(R.id.loopLayout);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loopLayout
                        .getLayoutParams();
                // On phones player 2's loop layout gets the player side spacing on the left and
                // the normal zone spacing on the right, and it is reassigned to request a new
                // layout.
                lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.zone_space_player);
                lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.zone_space);
                loopLayout.setLayoutParams(lp);
                lp = (RelativeLayout.LayoutParams) findViewById(R.id.slipButton).getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp = (RelativeLayout.LayoutParams) findViewById(R.id.killButton).getLayoutParams();
                lp.addRule(RelativeLayout.RIGHT_OF);
                lp.addRule(RelativeLayout.LEFT_OF, R.id.slipButton);
                lp = (RelativeLayout.LayoutParams) slipLoopLayout.getLayoutParams();
                // The ALIGN_LEFT and ALIGN_PARENT_RIGHT rules are cleared before the panel is
                // anchored to the left edge and its right edge is aligned with the slip button.
                lp.addRule(RelativeLayout.ALIGN_LEFT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                int oldLeftMargin = lp.leftMargin;
                lp.leftMargin = lp.rightMargin;
                lp.rightMargin = oldLeftMargin;
                lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.slipButton);
                // The spacer exists only in some layouts, hence the null check before it is moved
                // to the left edge.
                View switchAvoiderSpacer = findViewById(R.id.buttonSwitchAvoider);
                if (switchAvoiderSpacer != null) {
                    lp = (LayoutParams) switchAvoiderSpacer.getLayoutParams();
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }
            }
        } else {
            //Layout for player 1
            if (((CrossDJActivity) getContext()).tutoView != null) ((CrossDJActivity) getContext()).tutoView.setTutoForLocLoopListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //Unregistering listeners
        MixSession.unRegisterModeListener(this);
        unRegisterViewLayoutForTuto();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        //Registering listeners
        MixSession.registerModeListener(this);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // On tablets the locator group is capped: past the maximum width it is centred at that
        // width and the loop pad changes from a weighted width to a fixed width; past the maximum
        // height it gets a fixed height and loses its ABOVE anchor.
        if (CrossDJActivity.sIsLayoutTablet) {
            int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
            int totalHeight = MeasureSpec.getSize(heightMeasureSpec);
            int layLoopMaxWidth = getResources().getDimensionPixelSize(R.dimen.layoutLoopWidthMax);
            int layoutLoopMaxHeight = getResources().getDimensionPixelSize(R.dimen.layoutLoopHeightMax);
            int groupLocatorHeight = getResources().getDimensionPixelSize(R.dimen.groupLocatorHeight);
            RelativeLayout.LayoutParams lp = (LayoutParams) findViewById(R.id.locatorsGroupLayout).getLayoutParams();
            if (totalWidth > layLoopMaxWidth) {
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.width = layLoopMaxWidth;

                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) findViewById(R.id.timeLoopButton).getLayoutParams();
                llp.weight = 0.0f;
                llp.width = getResources().getDimensionPixelSize(R.dimen.loopButtonMaxWidth);
            }

            if (totalHeight > layoutLoopMaxHeight) {
                lp.height = groupLocatorHeight;
                lp.addRule(RelativeLayout.ABOVE, 0);
            }
        } else {
            // On phones the loop layout takes a third of what is left after the loop pad and two
            // margins; for example a height of 900 px, a pad of 150 and margins of 15 give (900 -
            // 180) / 3 = 240.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.loopLayout)
                    .getLayoutParams();
            //(SIZE_OF_WINDOW - (SIZE_OF_LOOP_PAD + 2 * DEFAULT_MARGIN)) / 3
            lp.height = (MeasureSpec.getSize(heightMeasureSpec)
                    - (getResources()
                    .getDimensionPixelSize(R.dimen.btn_loop_view) + getResources()
                    .getDimensionPixelSize(R.dimen.default_margin) * 2)) / 3;

        }
        // The layout params are changed before super.onMeasure so that this same measure pass uses
        // them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Initialize locators view and their pads
     */
    public void initLocatorView() {
        // The kill button toggles remove mode; every pad in both groups is told the new state so a
        // later release deletes the locator instead of playing it.
        CrossButton locatorKillButton = findViewById(R.id.killButton);
        locatorKillButton.setPlayerIdx(playerIdx);
        locatorKillButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //Switching mode (removing locators or not)
                isInRemoveLocatorMode = !isInRemoveLocatorMode;
                v.setSelected(isInRemoveLocatorMode);
                // Indexes the second group with the same i as the first, so both groups must hold
                // the same number of LocatorButton children.
                for (int i = 0; i < firstLocatorButtonsLayout.getChildCount(); i++) {

                    ((LocatorButton) firstLocatorButtonsLayout.getChildAt(i)).setRemoveState(isInRemoveLocatorMode);
                    ((LocatorButton) secondLocatorButtonsLayout.getChildAt(i)).setRemoveState(isInRemoveLocatorMode);
                }
            }
        });
        // The click listener reads these fields only when a click happens, so assigning them after
        // installing the listener is fine.
        firstLocatorButtonsLayout = findViewById(R.id.firstLocatorsLayout);
        initLocatorPads(firstLocatorButtonsLayout);
        secondLocatorButtonsLayout = findViewById(R.id.secondLocatorsLayout);
        initLocatorPads(secondLocatorButtonsLayout);
    }

    /**
     * Only player 0 feeds the tutorial, and only when the activity has a tutorial view; it is then
     * told whenever these views move or resize. The context must be a CrossDJActivity.
     */
    private void registerViewLayoutForTuto() {
        DynamicTutoView tutoView = ((CrossDJActivity) getContext()).tutoView;
        if (playerIdx == 0 && tutoView != null) {
            firstLocatorButtonsLayout.addOnLayoutChangeListener(tutoView);
            secondLocatorButtonsLayout.addOnLayoutChangeListener(tutoView);
            mTimeLessBtn.addOnLayoutChangeListener(tutoView);
            mTimeMoreBtn.addOnLayoutChangeListener(tutoView);
        }
    }

    private void unRegisterViewLayoutForTuto() {
        DynamicTutoView tutoView = ((CrossDJActivity) getContext()).tutoView;
        if (playerIdx == 0 && tutoView != null) {
            firstLocatorButtonsLayout.removeOnLayoutChangeListener(tutoView);
            secondLocatorButtonsLayout.removeOnLayoutChangeListener(tutoView);
            mTimeLessBtn.removeOnLayoutChangeListener(tutoView);
            mTimeMoreBtn.removeOnLayoutChangeListener(tutoView);
        }
    }

    /**
     * ListenableParam register request to various data needed to display the pads correctly
     */

    protected void registerNativeListeners() {

        // The names passed are those of the public callback methods loopListener and stateListener
        // below, so renaming a method means updating its string.
        MixSession.getDjMixInstance().player().registerListener(playerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", this);
        MixSession.getDjMixInstance().player().registerListener(playerIdx, IMixPlayer.ListenableParam.LOCATORSTATE, "stateListener", this);
    }

    protected void unRegisterNativeListeners() {
        //unregister every listener
        MixSession.getDjMixInstance().player().unRegisterListener(playerIdx, this);
    }

    /**
     * Sets the appearance and click listener of the locator pads
     *
     * @param locatorPadLayout Parent of the locator pads
     */
    private void initLocatorPads(ViewGroup locatorPadLayout) {

        //specific listeners for keyDown keyUp state

        for (int i = 0; i < locatorPadLayout.getChildCount(); i++) {
            // Every child must be a LocatorButton. Down and up are forwarded with the pad's
            // locator number, and returning false lets the button handle its own pressed state
            // too.
            final LocatorButton button = (LocatorButton) locatorPadLayout.getChildAt(i);
            button.setPlayerIdx(playerIdx);
            button.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            locatorPadTouchedOn(button.getLocatorNum());
                            break;
                        case MotionEvent.ACTION_UP:
                            locatorPadTouchedOff(button.getLocatorNum());
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Sets the appearance and click listener of the loop pads
     */
    public void initLoopView() {
        // Builds the slip button, slip pads, loop pad and arrow buttons, and stores
        // slipLoopLayout, timeLoopButton and the arrow buttons in fields that later code depends
        // on.
        final View loopLayout = findViewById(R.id.loopLayout);
        slipLoopLayout = findViewById(R.id.slipLoopLayout);
        final CrossButton locatorKillButton = findViewById(R.id.killButton);
        final float dp = getResources().getDisplayMetrics().density;
        final CrossButton slipButton = findViewById(R.id.slipButton);
        slipButton.setPlayerIdx(playerIdx);
        slipButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The mode is read from the loop layout's visibility: visible means the classic
                // layout is shown, so this click enters slip mode.
                boolean shouldBeInSlipMode = loopLayout.getVisibility() == View.VISIBLE;

                //Switching layout for slip loop
                if (shouldBeInSlipMode) {
                    loopLayout.setVisibility(View.GONE);
                    firstLocatorButtonsLayout.setVisibility(View.GONE);
                    secondLocatorButtonsLayout.setVisibility(View.GONE);
                    locatorKillButton.setVisibility(View.GONE);
                    slipLoopLayout.setVisibility(View.VISIBLE);
                    slipLoopLayout.invalidate();
                    //Stopping the running loop before entering slip mode
                    if (isLoopActive)
                        MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP, TRIG_LOOP);

                    timeLoopButton.setSelected(false);
                } else {
                    //Classic locator and loop layout
                    loopLayout.setVisibility(View.VISIBLE);
                    firstLocatorButtonsLayout.setVisibility(View.VISIBLE);
                    secondLocatorButtonsLayout.setVisibility(View.VISIBLE);
                    locatorKillButton.setVisibility(View.VISIBLE);
                    slipLoopLayout.setVisibility(View.GONE);
                    // Leaving slip mode sends the remembered length back, because the slip pads
                    // changed the native length while loopListener ignored it.
                    MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_LENGTH, currentLoopId.ordinal());
                }
                v.setSelected(shouldBeInSlipMode);
                //natively switching slip loop mode
                MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_MODE, shouldBeInSlipMode ? 1.0 : 0.0);
                isInSlipLoopMode = shouldBeInSlipMode;
            }
        });

        // Rebuilds the slip button background for the new size: selected or pressed shows a player
        // coloured radial gradient in a rectangle with 5 dp corners, and any other state keeps the
        // background the button had before.
        slipButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int newWidth, int newHeight, int oldWidth, int oldHeigth) {
                Drawable inactiveSlipButton = slipButton.getBackground();
                StateListDrawable backgroundDrawable = new StateListDrawable();
                // The gradient is centred in the button with a radius of half its width; a 200 by
                // 80 px button gives a centre of (100, 40) and a radius of 100.
                RadialGradient gradientOn = new RadialGradient(newWidth / 2, newHeight / 2, newWidth / 2,
                        ThemeUtils.getPadBrightGradientColor(playerIdx), ThemeUtils.getPadDarkGradientColor(playerIdx), Shader.TileMode.CLAMP);
                Path path = new Path();
                path.addRoundRect(new RectF(0, 0, newWidth, newHeight), 5 * dp, 5 * dp, Path.Direction.CCW);
                Paint painter = new Paint(Paint.ANTI_ALIAS_FLAG);
                painter.setShader(gradientOn);
                CrossButton.DefaultButtonDrawable slipOn = new CrossButton.DefaultButtonDrawable(path, null, painter, null);
                backgroundDrawable.addState(new int[]{android.R.attr.state_selected}, slipOn);
                backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, slipOn);
                backgroundDrawable.addState(new int[]{}, inactiveSlipButton);
                slipButton.setBackground(backgroundDrawable);
            }

            @Override
            public void onButtonSizeHasChanged(int newWidth, int newHeight, int oldWidth, int oldHeigth) {
            }
        });

        // When an up or cancel event reaches the panel itself, any running loop is stopped and
        // every slip pad is deselected.
        slipLoopLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (isLoopActive)
                            MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP, TRIG_LOOP);
                        for (int i = 0; i < slipLoopLayout.getChildCount(); i++)
                            slipLoopLayout.getChildAt(i).setSelected(false);
                        break;
                }
                return false;
            }
        });

        for (int i = 0; i < slipLoopLayout.getChildCount(); i++) {
            CrossButton button = (CrossButton) slipLoopLayout.getChildAt(i);
            //set correct ordinal
            final int loopIndex = i < 3 ? i : 8 - i;
            button.setPlayerIdx(playerIdx);
            button.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            //the loop isn't active, let's trigger it
                            if (!isLoopActive)
                                MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP, TRIG_LOOP);
                            // The length is sent as an ordinal; for the fourth child (offset 5) it
                            // is sixteenthBeat.ordinal() + 5.
                            MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_LENGTH, DjMixPlayer.AutoLoopLengthId.sixteenthBeat.ordinal() + loopIndex);
                            v.setSelected(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            // Release only clears the highlight; the loop keeps running. Returning
                            // true consumes every event, so the selected state is the only
                            // feedback the pad shows.
                            v.setSelected(false);
                            break;
                    }
                    return true;
                }
            });
        }

        timeLoopButton = findViewById(R.id.timeLoopButton);
        // Shows the initial length before any native loop info arrives.
        timeLoopButton.setTextToDisplay(getStringDescFromAutoloopId(currentLoopId));
        timeLoopButton.setPlayerIdx(playerIdx);
        timeLoopButton.setIsPad(true);
        timeLoopButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The loop is toggled on touch down for an immediate response. Returning false
                // keeps the button's own pressed handling, while the selected state comes from
                // loopListener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    loopButtonTouched();
                }
                return false;
            }
        });
        mTimeLessBtn = findViewById(R.id.lessTimeLoopButton);
        mTimeLessBtn.setPlayerIdx(playerIdx);
        mTimeLessBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only sends the request; currentLoopId and the label change when loopListener
                // reports the new length.
                decreaseLoopLength();
            }
        });
        mTimeLessBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int newWidth, int newHeight, int oldWidth, int oldHeigth) {
                // The arrow is inset by half the border width so its stroke stays inside the
                // button; a border of 4 px on a 100 px wide button gives a rectangle from 2 to 98.
                final float dp = getResources().getDisplayMetrics().density;
                float borderWidth = getResources().getDimension(R.dimen.buttonBorder);
                float paddingBorder = borderWidth / 2f;
                Rect arrowRect = new Rect((int) paddingBorder, (int) paddingBorder, (int) (newWidth - paddingBorder), (int) (newHeight - paddingBorder));
                int arrowOffColor = 0xFF595F69;
                ArrowDrawable arrowOff = new ArrowDrawable(arrowRect, arrowOffColor, 0xFF6A6D73, ArrowDrawable.Orientation.left, borderWidth, 8 * dp);
                // For the left arrow the gradient is centred at two thirds of the width with a
                // radius of one third of the width.
                RadialGradient gradientOn = new RadialGradient(newWidth * 2 / 3, newHeight / 2, newWidth / 3,
                        ThemeUtils.getPadBrightGradientColor(playerIdx), ThemeUtils.getPadDarkGradientColor(playerIdx), Shader.TileMode.CLAMP);
                ArrowDrawable arrowOn = new ArrowDrawable(arrowRect, Color.BLACK, ThemeUtils.getDarkerPlayerColor(playerIdx, 0.4f),
                        ArrowDrawable.Orientation.left, borderWidth, 8 * dp);
                arrowOn.setPaintShader(gradientOn);
                StateListDrawable arrows = new StateListDrawable();
                arrows.addState(new int[]{android.R.attr.state_pressed}, arrowOn);
                arrows.addState(new int[]{android.R.attr.state_selected}, arrowOn);
                // The fixed grey arrow is used for every state other than pressed and selected.
                arrows.addState(new int[]{}, arrowOff);
                mTimeLessBtn.setBackground(arrows);
            }

            @Override
            public void onButtonSizeHasChanged(int newWidth, int newHeight, int oldWidth, int oldHeigth) {
            }
        });
        mTimeMoreBtn = findViewById(R.id.moreTimeLoopButton);
        mTimeMoreBtn.setPlayerIdx(playerIdx);
        mTimeMoreBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                increaseLoopLength();
            }
        });
        mTimeMoreBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int newWidth, int newHeight, int oldWidth, int oldHeigth) {
                final float dp = getResources().getDisplayMetrics().density;
                float borderWidth = getResources().getDimension(R.dimen.buttonBorder);
                float paddingBorder = borderWidth / 2f;
                Rect arrowRect = new Rect((int) paddingBorder, (int) paddingBorder, (int) (newWidth - paddingBorder), (int) (newHeight - paddingBorder));
                int arrowOffColor = 0xFF595F69;
                ArrowDrawable arrowOff = new ArrowDrawable(arrowRect, arrowOffColor, 0xFF6A6D73, ArrowDrawable.Orientation.right, borderWidth, 8 * dp);
                // Mirror of the shorter button: the gradient is centred at one third of the width,
                // and the arrow points right.
                RadialGradient gradientOn = new RadialGradient(newWidth / 3, newHeight / 2, newWidth / 3,
                        ThemeUtils.getPadBrightGradientColor(playerIdx), ThemeUtils.getPadDarkGradientColor(playerIdx), Shader.TileMode.CLAMP);
                ArrowDrawable arrowOn = new ArrowDrawable(arrowRect, Color.BLACK, ThemeUtils.getDarkerPlayerColor(playerIdx, 0.4f),
                        ArrowDrawable.Orientation.right, borderWidth, 8 * dp);
                arrowOn.setPaintShader(gradientOn);
                StateListDrawable arrows = new StateListDrawable();
                arrows.addState(new int[]{android.R.attr.state_pressed}, arrowOn);
                arrows.addState(new int[]{android.R.attr.state_selected}, arrowOn);
                arrows.addState(new int[]{}, arrowOff);
                mTimeMoreBtn.setBackground(arrows);
            }

            @Override
            public void onButtonSizeHasChanged(int newWidth, int newHeight, int oldWidth, int oldHeigth) {
            }
        });
        // Only player 0 reports these zones. Each listener turns the view's position in the window
        // plus its laid out size into a rectangle for the tutorial view.
        if (playerIdx == 0) {
            slipLoopLayout.addOnLayoutChangeListener(new OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The window position gives the top left corner, and right - left and bottom -
                    // top give the size.
                    int[] point = new int[2];
                    v.getLocationInWindow(point);
                    ((CrossDJActivity) getContext()).tutoView.setSlipLoopZone(point[0], point[1], point[0] + right - left, point[1] + bottom - top);
                }
            });
            locatorKillButton.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    ((CrossDJActivity) getContext()).tutoView.setKillLocatorBtnZone(points[0], points[1], points[0] + right - left, points[1] + bottom - top);
                }
            });
            slipButton.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    ((CrossDJActivity) getContext()).tutoView.setSlipBtnZone(points[0], points[1], points[0] + right - left, points[1] + bottom - top);
                }
            });
        }
    }

    /**
     * performs the animation between two groups of pads
     *
     */
    @Override
    public synchronized void onClick(View srcView) {
        synchronized (this) {
            boolean goRight = playerIdx == 0;
            // For example, with currentView 300 px wide, this view 800 px wide and a right edge at
            // 1000, player 1 starts at 1000 and ends at 500.
            float translateOffsetStartX = goRight ? -currentView.getWidth() : getRight();
            float translateOffsetEndX = goRight ? 0f : getWidth() - currentView.getWidth();
            if (switchingAnimation == null) {
                switchingAnimation = new TranslateAnimation(translateOffsetStartX, translateOffsetEndX, 0, 0);
                switchingAnimation.setDuration(300);
                switchingAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // At the end the covered group is removed and the references are swapped,
                        // so the next click slides in the other group.
                        removeView(currentView);
                        ViewGroup tmpView = oldView;
                        oldView = currentView;
                        currentView = tmpView;
                    }
                });
            } else if (switchingAnimation.hasStarted()) {
                //The animation already started, it is simply restarted below
            }

            // The group removed by the previous slide is added back before it animates.
            if (oldView.getParent() == null) {
                addView(oldView);
            }
            // Brought to the front so the sliding group is drawn above the one it covers.
            bringChildToFront(oldView);
            oldView.startAnimation(switchingAnimation);
        }
    }

    /**
     * Called whenever a locator state changes natively.
     *
     * @param possiblelocatorParam index 0 : locator number, index 1 : negative if the locator is not set
     * @param sizeOfParam          number of values in possiblelocatorParam
     */
    public void stateListener(final float[] possiblelocatorParam, int sizeOfParam) {

        // Updates that arrive before initLocatorView has run, or that hold fewer than two values,
        // are ignored.
        if (firstLocatorButtonsLayout == null || sizeOfParam < 2) return;

        // The float is truncated to a locator number; a number that matches no pad gives null and
        // the update is dropped.
        LocatorButton buttonToChange = getLocatorButton((int) possiblelocatorParam[0]);
        if (buttonToChange == null || !(getContext() instanceof Activity)) {
            return;
        }
        final LocatorButton finalLocator = buttonToChange;

        // A negative second value means the locator is unset, and zero or more means it is set;
        // the result is applied on the UI thread.
        final boolean finalButtonState = !(possiblelocatorParam[1] < 0);
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finalLocator.setState(finalButtonState);
            }
        });
    }

    /**
     * Method called to update the current loop information
     *
     * @param loopInfo       array full of loop related information
     *                       ordinal of current auto loop :  index 2
     *                       if the loop is active : index 3
     * @param loopInfoLength contains the actual loop info length
     */
    public void loopListener(float[] loopInfo, int loopInfoLength) {
        // Needs at least four values. isLoopActive is updated at once because the touch handlers
        // read it, while the pad's selection and label are posted to the UI thread.
        if (loopInfoLength < 4 || timeLoopButton == null)
            return;
        boolean loopActiveChanged = isLoopActive != loopInfo[3] > 0f;
        isLoopActive = loopInfo[3] > 0f;
        if (!isInSlipLoopMode) {
            // Index 2 is cast to an enum ordinal; for example 7.0 selects values()[7].
            currentLoopId = DjMixPlayer.AutoLoopLengthId.values()[(int) loopInfo[2]];
            final String loopValue = getStringDescFromAutoloopId(currentLoopId);
            final boolean needToChangeLoopState = loopActiveChanged;
            ((Activity) getContext()).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The selection is touched only when the active flag changes, so a selection
                    // set by the tutorial stays until the loop actually starts or stops.
                    if (needToChangeLoopState)
                        timeLoopButton.setSelected(isLoopActive);
                    timeLoopButton.setTextToDisplay(loopValue);
                }
            });
        }
    }

    /**
     * Switching the normal layout to the tutorial ui
     *
     * @param slipLoop     whether the slip button should be on
     * @param removeLocBtn whether the remove locator button should be on
     * @param loopBtn      whether the loop button should be selected
     * @param selectFirstLocatorPad whether the first locator pad should be selected
     */
    @Override
    public void applyTutorialStep(boolean slipLoop, boolean removeLocBtn, boolean loopBtn, boolean selectFirstLocatorPad) {
        // Uses performClick, and only when the current state differs, so each tutorial step runs
        // the real toggles once and stays consistent when repeated. The loop pad and first locator
        // pad are only highlighted, with no native call.
        View slipBtn = findViewById(R.id.slipButton);
        View killLocBtn = findViewById(R.id.killButton);
        if (slipBtn.isSelected() != slipLoop) {
            slipBtn.performClick();
        }
        if (killLocBtn.isSelected() != removeLocBtn) {
            killLocBtn.performClick();
        }
        timeLoopButton.setSelected(loopBtn);
        firstLocatorButtonsLayout.getChildAt(0).setSelected(selectFirstLocatorPad);
    }

    /**
     * Assumes each group's pads carry consecutive locator numbers in child order. A number within
     * the first group's range indexes from its first number; any other number indexes the second
     * group from its first number. With the first group holding 0 to 3 and the second starting at
     * 4, locator 5 gives the second group's child 1.
     */
    private LocatorButton getLocatorButton(int locNb) {
        int endLocator = ((LocatorButton) firstLocatorButtonsLayout
                .getChildAt(firstLocatorButtonsLayout.getChildCount() - 1)).getLocatorNum();
        int startLocator = ((LocatorButton) firstLocatorButtonsLayout.getChildAt(0)).getLocatorNum();

        //Small little trick to switch between the two locator layouts
        if (!(locNb < startLocator || locNb > endLocator)) {
            return (LocatorButton) firstLocatorButtonsLayout.getChildAt(locNb - startLocator);
        } else {
            // A number outside both groups gives an out of range index, for which getChildAt
            // returns null, and stateListener handles that.
            return  (LocatorButton) secondLocatorButtonsLayout.getChildAt(locNb - ((LocatorButton) secondLocatorButtonsLayout.getChildAt(0)).getLocatorNum());
        }
    }

    /**
     * Touch down action on a locator button pad
     *
     * @param locatorNumber number of the locator associated with the pad
     */
    void locatorPadTouchedOn(int locatorNumber) {
        // In remove mode the down event is ignored; the deletion happens on release.
        if (!isInRemoveLocatorMode) {
            MixSession.getDjMixInstance().player().locatorAction(playerIdx, locatorNumber, IMixPlayer.LocatorAction.TOUCHED_DOWN);
        }
    }

    /**
     * Touch up action on a locator button pad
     *
     * @param locatorNumber number of the locator associated with the pad
     */
    void locatorPadTouchedOff(int locatorNumber) {
        // The release either deletes the locator or lets the native player set or play it,
        // depending on the kill button's mode.
        if (isInRemoveLocatorMode) {
            //Deleting locator
            MixSession.getDjMixInstance().player().locatorAction(playerIdx, locatorNumber, IMixPlayer.LocatorAction.REMOVE);
        } else {
            //Setting / or playing locator
            MixSession.getDjMixInstance().player().locatorAction(playerIdx, locatorNumber, IMixPlayer.LocatorAction.TOUCHED_UP);
        }
    }

    /**
     * TIme loop has been touched
     */
    void loopButtonTouched() {
        // Toggles the loop at the current length; the selected state follows once loopListener
        // reports the change.
        MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP, TRIG_LOOP);
    }

    /**
     * Time loop touch action
     */
    void decreaseLoopLength() {
        // Stops at ordinal 0, so nothing is sent at the shortest length; otherwise the request
        // goes out and currentLoopId changes only when loopListener reports back.
        int newCurrentIndex = currentLoopId.ordinal() - 1;
        if (newCurrentIndex >= 0)
            MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_LENGTH, newCurrentIndex);

    }

    /**
     * Time loop touch action
     */
    void increaseLoopLength() {
        // Stops at the last enum constant, so nothing is sent at the longest length.
        int newCurrentIndex = currentLoopId.ordinal() + 1;
        if (newCurrentIndex < DjMixPlayer.AutoLoopLengthId.values().length)
            MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_LENGTH, newCurrentIndex);
    }

    @Override
    public void modeWillChange() {
        // Native listeners are dropped before the mix mode changes and added again afterwards
        // through modeHasChanged.
        unRegisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        registerNativeListeners();
    }
}
