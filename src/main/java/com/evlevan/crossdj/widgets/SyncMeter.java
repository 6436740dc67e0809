/*
 * Draws a circular phase meter for two players. The outer arc is player A and the inner arc is
 * player B, and each sweeps from the top by how far that player's position lies past its master
 * downbeat within a cycle of mNumBeatsRepresented beats. Native player callbacks feed bpm,
 * position and downbeat values into the listener methods, which recompute one angle through
 * computeSyncMeterProgress and the synchronized setters. onSizeChanged derives the circle bounds
 * and picto matrix from the height. The native listeners are registered only after the mix session
 * reports a mode change, and are dropped before the next one.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.utils.ThemeUtils;

import virtual.dj.mixer.circle.R;

public class SyncMeter extends View implements MixSession.ModeListener {

    public interface onSyncMeterSizeChangeListener {
        void onSyncMeterSizeChanged(int newSize);
    }

    /**
     * The circle that shows the player link Player A
     */
    private Paint mProgressPainter = new Paint();

    /**
     * The circle that shows the player link Player B
     */
    private Paint mSecondaryProgressPainter = new Paint();


    /**
     * The Circle to define the background
     */
    private Paint mBackgroundPainter = new Paint();

    /**
     * The first progress to show in degrees, between 0 and 360.
     */
    private float mProgress = 0;

    /**
     * The second progress to show in degrees, between 0 and 360 (we have to compare mProgress and mSecondaryProgress for the color behaviours)
     */
    private float mSecondaryProgress = 0;

    /**
     * Indicates whether the progress bar is in indeterminate mode.
     */
    private boolean mIndeterminate = false;

    /* BpmSyncMeter needed vars */
    private double mMasterDownBeatA = 0.0;
    /**
     * These are the per-player inputs to computeSyncMeterProgress, written by the listener
     * methods; bpm is per minute, and the 60 * 1000 divisor treats positions and downbeats as
     * milliseconds.
     */
    private double mMasterDownBeatB = 0.0;
    private double mCurrentBpmA = 0.0;
    private double mCurrentBpmB = 0.0;
    private double mCurrentPositionA = 0.0;
    private double mCurrentPositionB = 0.0;
    /**
     * This is how many beats one full turn of an arc stands for; it is also sent to the engine as
     * the sync mode.
     */
    private int mNumBeatsRepresented = 4;

    /**
     * These are the oval bounds for the outer and inner arcs, recomputed by calculateCircleBounds
     * when the size or mode changes.
     */
    private RectF circleBounds = new RectF();
    private RectF secondCircleBounds = new RectF();

    private boolean isBeatmatcherMode = false;
    private boolean mDemoMode = false;

    /**
     * This is the fill colour of the inner disc, reset to black on every draw and lightened while
     * the view is pressed or selected.
     */
    private int colorBtn = Color.BLACK;
    private Drawable pictoWave;
    /**
     * These hold the stroke width of each ring and the gap around the rings; both are reloaded
     * when the mode changes.
     */
    private int mCircleSize;
    private int mMarginBetweenCircle;
    /**
     * These are cached in onSizeChanged: halfHeight is the centre of the full-size meter and
     * quarterHeight is the radius of the top-half meter.
     */
    private int halfHeight;
    private int quarterHeight;

    /**
     * The matrix that keeps the scaling information to center the beatmatcher picto
     */
    private Matrix pictoWaveMatrix;


    /**
     * Create a new SyncMeter with the specified context.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public SyncMeter(Context context) {
        this(context, null);
    }

    /**
     * Create a new SyncMeter with the specified context
     * and the attributes specified in the AttributeSet.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   specific attributes
     */
    public SyncMeter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    /**
     * Create a new SyncMeter with the specified context
     * the desired default style, style resource (defining default values for the view)
     * and the attributes specified in the AttributeSet.
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    specific attributes
     * @param defStyle The default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme). This may
     *                 either be an attribute resource, whose value will be retrieved
     *                 from the current theme, or an explicit style resource.
     */
    public SyncMeter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        // Dimensions must be loaded before setupPainters, which uses mCircleSize as the stroke
        // width.
        fetchBitmap();
        fetchDimensions();
        setupPainters();
    }

    private void fetchBitmap() {
        pictoWave = getResources().getDrawable(R.drawable.picto_beatmatcher);
    }

    private void fetchDimensions() {
        mCircleSize = getResources().getDimensionPixelSize(R.dimen.syncCircleSize);
        mMarginBetweenCircle = getResources().getDimensionPixelSize(R.dimen.syncMarginBetweenCircle);
    }

    private void setupPainters() {
        // The arcs are stroked rather than filled, so each one draws a ring mCircleSize wide,
        // centred on its oval's outline.
        mProgressPainter.setColor(ThemeUtils.getPlayerColor(0));
        mProgressPainter.setStyle(Paint.Style.STROKE);
        mProgressPainter.setAntiAlias(true);

        mSecondaryProgressPainter.setColor(ThemeUtils.getPlayerColor(1));
        mSecondaryProgressPainter.setStyle(Paint.Style.STROKE);
        mSecondaryProgressPainter.setAntiAlias(true);

        mProgressPainter.setStrokeWidth(mCircleSize);
        mSecondaryProgressPainter.setStrokeWidth(mCircleSize);


        mBackgroundPainter.setColor(Color.BLACK);
        mBackgroundPainter.setStyle(Paint.Style.FILL);
        mBackgroundPainter.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, h, oldh, oldh);

        // All geometry uses only the padded height, which is treated as the width too, because the
        // enclosing layout measures the meter square.
        int heightWithoutPadding = h - getPaddingTop() - getPaddingBottom();

        halfHeight = heightWithoutPadding >> 1;
        quarterHeight = halfHeight >> 1;

        calculateCircleBounds(heightWithoutPadding);

        //Calculate the matrix for the Waves
        float sizeAvailable = heightWithoutPadding - mMarginBetweenCircle * 6 - mCircleSize * 4;
        // The picto fits in the space left inside both rings, capped at 30% of the height; e.g.
        // height 200, margin 10 and circle 8 give 200 - 60 - 32 = 108, which is capped to 60.
        if (sizeAvailable >= heightWithoutPadding * 0.3f)
            sizeAvailable = heightWithoutPadding * 0.3f;

        pictoWaveMatrix = generatePictoMatrix(heightWithoutPadding, sizeAvailable, pictoWave);
    }

    /**
     * In demo mode onDraw ignores the progress values and draws both rings as fixed white
     * half-turns.
     */
    public void setDemoMode(boolean demoMode) {
        if (demoMode == mDemoMode) return;
        mDemoMode = demoMode;
        invalidate();
    }

    /**
     * Converts one player's offset from its downbeat into an angle. The bpm is divided by the
     * beats per cycle times 60000 to get turns per millisecond, and only the fractional turn is
     * kept. E.g. 120 bpm over 4 beats is 0.0005 turns per ms, so 3000 ms gives 1.5 turns, leaving
     * 0.5, which is 180 degrees. Nothing is updated while the meter is indeterminate.
     */
    private void computeSyncMeterProgress(int playerNum) {
        double playerPositionToUse = playerNum == 0 ? mCurrentPositionA : mCurrentPositionB;
        double masterBeatPositionToUse = playerNum == 0 ? mMasterDownBeatA : mMasterDownBeatB;
        double playerBpmToUse = playerNum == 0 ? mCurrentBpmA : mCurrentBpmB;
        float degreeCircle = 360.f;
        float bpmMeterCircleByMs = (float) playerBpmToUse / (float) (mNumBeatsRepresented * 60 * 1000);
        float newProgressValue;
        if (!isIndeterminate()) {
            double progressRate = (playerPositionToUse - masterBeatPositionToUse) * bpmMeterCircleByMs;
            // The int cast truncates toward zero, so an offset before the downbeat gives a
            // negative fraction: -500 ms at the same rate gives -0.25, which is -90 degrees.
            double pointValue = progressRate - ((int) progressRate);
            newProgressValue = (float) pointValue * degreeCircle;
            if (playerNum == 0)
                setProgress(newProgressValue);
            else setSecondaryProgress(newProgressValue);
        }
    }

    /**
     * Scales the drawable uniformly to fit a sizeAvailable square and centres it in a canvasSize
     * square, rounding the offsets to whole pixels. E.g. canvas 200, space 60 and a 40 by 20 picto
     * give scale min(1.5, 3) = 1.5, dx = (200 - 60) / 2 = 70 and dy = (200 - 30) / 2 rounded = 85.
     */
    private Matrix generatePictoMatrix(int canvasSize, float sizeAvailable, Drawable drawableToScale) {


        int pictoHeight = drawableToScale.getIntrinsicHeight();
        int pictoWidth = drawableToScale.getIntrinsicWidth();

        Rect r = new Rect(0, 0, pictoWidth, pictoHeight);

        // The drawable is bounded at its intrinsic size from the origin, and the matrix then does
        // all the scaling and placement.
        drawableToScale.setBounds(r);

        Matrix matrix = new Matrix();
        float scaleW = sizeAvailable / (float) pictoWidth;
        float scaleH = sizeAvailable / (float) pictoHeight;
        float scale = Math.min(scaleW, scaleH);
        int dx = (int) (((canvasSize - pictoWidth * scale) * 0.5f) + 0.5f);
        int dy = (int) (((canvasSize - pictoHeight * scale) * 0.5f) + 0.5f);

        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);

        return matrix;
    }

    /**
     * In beat matcher mode both ovals sit in a halfHeight square centred across the top half; e.g.
     * height 200 and margin 10 give an outer oval of (60, 10, 140, 90). Otherwise they fill the
     * canvasSize square. The inner oval is inset by one more margin plus one stroke width.
     * halfHeight and quarterHeight must already be set.
     */
    private void calculateCircleBounds(int canvasSize) {

        if (isBeatmatcherMode) {
            circleBounds.set(
                    mMarginBetweenCircle + quarterHeight,
                    mMarginBetweenCircle,
                    quarterHeight * 3 - mMarginBetweenCircle,
                    halfHeight - mMarginBetweenCircle
            );

            secondCircleBounds.set(
                    mMarginBetweenCircle * 2 + mCircleSize + quarterHeight,
                    mMarginBetweenCircle * 2 + mCircleSize,
                    quarterHeight * 3 - (mMarginBetweenCircle * 2 + mCircleSize),
                    halfHeight - (mMarginBetweenCircle * 2 + mCircleSize));
        } else {
            circleBounds.set(
                    mMarginBetweenCircle,
                    mMarginBetweenCircle,
                    canvasSize - mMarginBetweenCircle,
                    canvasSize - mMarginBetweenCircle

            );

            secondCircleBounds.set(
                    mMarginBetweenCircle * 2 + mCircleSize,
                    mMarginBetweenCircle * 2 + mCircleSize,
                    canvasSize - (mMarginBetweenCircle * 2 + mCircleSize),
                    canvasSize - (mMarginBetweenCircle * 2 + mCircleSize)
            );
        }
    }

    /**
     * Both branches load the same stroke width; only the margin differs between the two modes.
     */
    public void setSyncMeterForBeatMatcher(boolean isBeatMatcher) {
        if (isBeatmatcherMode == isBeatMatcher) return;
        isBeatmatcherMode = isBeatMatcher;

        if (isBeatmatcherMode) {
            mMarginBetweenCircle = getResources().getDimensionPixelSize(R.dimen.syncSmallMarginBetweenCircle);
            mCircleSize = getResources().getDimensionPixelSize(R.dimen.syncCircleSize);
        } else {
            mMarginBetweenCircle = getResources().getDimensionPixelSize(R.dimen.syncMarginBetweenCircle);
            mCircleSize = getResources().getDimensionPixelSize(R.dimen.syncCircleSize);
        }

        mProgressPainter.setStrokeWidth(mCircleSize);
        mSecondaryProgressPainter.setStrokeWidth(mCircleSize);

        // Before the first layout the height is zero, so the bounds are left for onSizeChanged to
        // compute.
        int currentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (currentHeight > 0) {
            calculateCircleBounds(currentHeight);
        }
        invalidate();
    }

    /**
     * This is synchronized with onDraw so a value written from a listener thread is not read
     * mid-draw; an equal value or indeterminate mode causes no redraw.
     */
    public synchronized void setProgress(float progress) {
        if (!mIndeterminate && mProgress != progress) {
            if (mProgress >= 360.f)
                mProgress = 0;

            mProgress = progress;
            invalidateOnUIThread();
        }
    }

    public synchronized void setSecondaryProgress(float secondaryProgress) {
        if (!mIndeterminate && mSecondaryProgress != secondaryProgress) {
            if (mSecondaryProgress >= 360.f)
                mSecondaryProgress = 0;
            mSecondaryProgress = secondaryProgress;
            invalidateOnUIThread();

        }
    }

    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
    }

    public boolean isIndeterminate() {
        return mIndeterminate;
    }

    /**
     * invalidate may only be called on the UI thread, while postInvalidate queues a redraw from
     * any thread, so the progress setters can be called from either.
     */
    private void invalidateOnUIThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        invalidateOnUIThread();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        /*
         * Draw the background, sweep and progress based on the model's
		 * configuration
		 */
        synchronized (this) {


            // This is reset every frame so that a released press or a cleared selection goes back
            // to black.
            colorBtn = Color.BLACK;

            // Density scales the small start-angle offset, the background inset and the alignment
            // tolerance.
            final float density = getContext().getResources().getDisplayMetrics().density;


            canvas.save();
            // This shifts the origin past the padding, to match the padded coordinates the bounds
            // were computed in.
            canvas.translate(getPaddingLeft(), getPaddingTop());

            if (isPressed())
                colorBtn = 0xff666666;
            else if (isSelected()) {
                colorBtn = 0xff333333;
            }

            if (mDemoMode) {

                mProgressPainter.setColor(Color.WHITE);
                mSecondaryProgressPainter.setColor(Color.WHITE);
                mBackgroundPainter.setColor(Color.BLACK);

                canvas.drawCircle(
                        halfHeight,
                        halfHeight,
                        halfHeight,
                        mBackgroundPainter);

                mBackgroundPainter.setColor(colorBtn);

                canvas.drawCircle(
                        halfHeight,
                        halfHeight,
                        halfHeight - secondCircleBounds.left,
                        mBackgroundPainter);

                // A start angle of -90 begins each arc at the top, because Canvas angles run
                // clockwise from the 3 o'clock position.
                canvas.drawArc(circleBounds, -90 - density, 180, false, mProgressPainter);
                canvas.drawArc(secondCircleBounds, -90 - density, 180, false, mSecondaryProgressPainter);

            } else {

                // Both arcs turn white when the two angles are within 5 * density degrees of each
                // other, wrapping around 360: 358 and 2 give a gap of 356, whose complement of 4
                // is under 5 at density 1.
                float phaseGap = Math.abs(mProgress - mSecondaryProgress) % 360.f;
                if (Math.min(phaseGap, 360.f - phaseGap) < 5 * density) {
                    mProgressPainter.setColor(Color.WHITE);
                    mSecondaryProgressPainter.setColor(Color.WHITE);
                } else {
                    mProgressPainter.setColor(ThemeUtils.getPlayerColor(0));
                    mSecondaryProgressPainter.setColor(ThemeUtils.getPlayerColor(1));
                }


                // In beat matcher mode only a black disc of radius quarterHeight, centred in the
                // top half, is drawn under the arcs, with no inner disc and no picto.
                if (isBeatmatcherMode) {

                    mBackgroundPainter.setColor(Color.BLACK);
                    canvas.drawCircle(
                            halfHeight,
                            quarterHeight,
                            quarterHeight - density,
                            mBackgroundPainter);

                    canvas.drawArc(
                            circleBounds,
                            -90 - density, mProgress, false, mProgressPainter);

                    canvas.drawArc(
                            secondCircleBounds,
                            -90 - density, mSecondaryProgress, false, mSecondaryProgressPainter);
                } else {
                    mBackgroundPainter.setColor(Color.BLACK);

                    // The black disc covers the whole square. The colorBtn disc has radius
                    // halfHeight minus the inner oval's left edge, so it reaches the centre line
                    // of the inner ring.
                    canvas.drawCircle(
                            halfHeight,
                            halfHeight,
                            halfHeight,
                            mBackgroundPainter);

                    mBackgroundPainter.setColor(colorBtn);

                    canvas.drawCircle(
                            halfHeight,
                            halfHeight,
                            halfHeight - secondCircleBounds.left,
                            mBackgroundPainter);

                    canvas.drawArc(circleBounds, -90 - density, mProgress, false, mProgressPainter);
                    canvas.drawArc(secondCircleBounds, -90 - density, mSecondaryProgress, false, mSecondaryProgressPainter);
                    drawPicto(canvas, pictoWaveMatrix, pictoWave);
                }
            }
            canvas.restore();
        }
    }


    /**
     * Saving and restoring around the concat keeps the matrix from affecting later drawing; with a
     * null matrix the drawable draws at its intrinsic bounds.
     */
    private void drawPicto(Canvas canvas, Matrix matrixToUse, Drawable drawableToUse) {
        canvas.save();
        if (matrixToUse != null)
            canvas.concat(matrixToUse);
        drawableToUse.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the mode listener is attached here; the native player listeners are attached later,
        // in modeHasChanged.
        MixSession.registerModeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        MixSession.unRegisterModeListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Each of these listener methods stores one value and recomputes only that player's angle.
     */
    public void bpmListenerA(double bpmA) {
        mCurrentBpmA = bpmA;
        computeSyncMeterProgress(0);
    }

    public void bpmListenerB(double bpmB) {
        mCurrentBpmB = bpmB;
        computeSyncMeterProgress(1);
    }

    public void positionListenerA(double positionA) {
        mCurrentPositionA = positionA;
        computeSyncMeterProgress(0);
    }

    public void positionListenerB(double positionB) {
        mCurrentPositionB = positionB;
        computeSyncMeterProgress(1);
    }

    public void masterBeatListenerA(double masterA) {
        mMasterDownBeatA = masterA;
        computeSyncMeterProgress(0);
    }

    public void masterBeatListenerB(double masterB) {
        mMasterDownBeatB = masterB;
        computeSyncMeterProgress(1);
    }

    /**
     * This recomputes both angles; the engine only receives the new count on the next
     * modeHasChanged.
     */
    public void setNumBeats(int numBeats) {
        mNumBeatsRepresented = numBeats;
        computeSyncMeterProgress(0);
        computeSyncMeterProgress(1);
    }

    //==============================================================================================
    // Native listeners registering / unregistering
    //==============================================================================================
    private void registerNativeListeners() {
        // The string arguments spell the names of the listener methods above, so renaming one of
        // those methods means changing its string here as well.
        MixSession.getDjMixInstance().player()
                .registerListener(IMixPlayer.PLAYER_A, IMixPlayer.ListenableParam.MASTERDOWNBEAT, "masterBeatListenerA", this);
        MixSession.getDjMixInstance().player()
                .registerListener(IMixPlayer.PLAYER_B, IMixPlayer.ListenableParam.MASTERDOWNBEAT, "masterBeatListenerB", this);

        MixSession.getDjMixInstance().player()
                .registerListener(IMixPlayer.PLAYER_A, IMixPlayer.ListenableParam.POSITION, "positionListenerA", this);
        MixSession.getDjMixInstance().player()
                .registerListener(IMixPlayer.PLAYER_B, IMixPlayer.ListenableParam.POSITION, "positionListenerB", this);

        MixSession.getDjMixInstance().player()
                .registerListener(IMixPlayer.PLAYER_A, IMixPlayer.ListenableParam.BEATGRID_BPM, "bpmListenerA", this);
        MixSession.getDjMixInstance().player()
                .registerListener(IMixPlayer.PLAYER_B, IMixPlayer.ListenableParam.BEATGRID_BPM, "bpmListenerB", this);
    }

    private void unregisterNativeListeners() {
        MixSession.getDjMixInstance().player().unRegisterListener(IMixPlayer.PLAYER_A, this);
        MixSession.getDjMixInstance().player().unRegisterListener(IMixPlayer.PLAYER_B, this);
    }

    @Override
    public void modeWillChange() {
        // Listeners are dropped before the mode switches and re-registered afterwards on whatever
        // getDjMixInstance returns at that point.
        unregisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        registerNativeListeners();
        // Sends the meter's beat count to the engine each time a mode is entered.
        MixSession.getDjMixInstance().engine().setSyncMode(mNumBeatsRepresented);
    }
}
