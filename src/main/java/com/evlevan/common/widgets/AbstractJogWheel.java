/*
 * An abstract square ImageView that draws a DJ deck's jog wheel and turns touches on it into
 * scratch moves, pitch changes or pitch bend, while playback position updates rotate the drawn
 * disc. All touches go through one OnTouchListener that switches on currentJogMode: ACTION_DOWN
 * picks Edit or Scratch, the first ACTION_MOVE in Edit picks Pitch or Bend, and ACTION_UP resets
 * the mode to None. Decks 0 and 1 talk to the MixSession player and media loader, and higher deck
 * indices talk to MediaQueue.currentMedia. Player listeners are dropped in modeWillChange and
 * added again in modeHasChanged. In Pitch mode a 33 ms timer turns the rotation gathered under
 * accelerationLock into a speed-up coefficient.
 */
package com.evlevan.common.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"WrongConstant", "ResourceType", "NewApi", "StaticFieldLeak"})
public abstract class AbstractJogWheel extends ImageView implements SharedPreferences.OnSharedPreferenceChangeListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, MixMediaLoader.Listener
        , MixSession.ModeListener, CurrentMedia.Listener {

    // Each degree of pitch rotation moves lastProgress by this ratio times accelerationCoeff; 10
    // degrees with a coefficient of 1 moves it by 4E-5.
    private static final double ANGLE_TO_PITCH_RATIO = 4E-6;

    // milliseconds of audio covered by one degree of rotation
    private static double JOG_WHEEL_MS_PER_DEGREE = 1000 / 125.;
    // With the default of 1000/125 = 8 ms per degree, one full turn covers 360 * 8 = 2880 ms of
    // audio; positionListener uses this to map a position to an angle.
    private static double JOG_WHEEL_MS_PER_FULL_REVOLUTION = 360 * JOG_WHEEL_MS_PER_DEGREE;

    //Setup jog wheel rotation speed
    public static void setRotationSpeed(double jogWheelMsPerDegree) {
        // Static, so it changes every jog wheel at once; both values are reassigned together so
        // the revolution length stays 360 times the per-degree value.
        JOG_WHEEL_MS_PER_DEGREE = jogWheelMsPerDegree;
        JOG_WHEEL_MS_PER_FULL_REVOLUTION = 360 * JOG_WHEEL_MS_PER_DEGREE;
    }


    /**
     * Jog Scratch Listener
     */
    public interface JogScratchListener {
        /**
         * hasStartedScratch is true when a touch inside the disc starts a scratch and false when
         * the release ends it.
         */
        void onJogScratchEvent(boolean hasStartedScratch, int playerIdx);

        /**
         * Fired on ACTION_DOWN inside radiusCircle, but only when notifyTouchOnEmptyDeck is set
         * and isDeckEmpty is true.
         */
        void onJogScratchEmptyDeck(int playerIdx);
    }

    /**
     * Register here to be notified of jog scratch events,
     * and of touches on the jog wheel of an empty deck
     *
     * @param jogScratchListener Jog Scratch {@linkplain JogScratchListener}
     */
    public void addJogScratchListener(JogScratchListener jogScratchListener) {
        // Listeners sit in a HashSet, so adding the same one twice has no effect; the set is
        // emptied on detach, so listeners must be added again after reattaching.
        jogScratchListeners.add(jogScratchListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        jogScratchListeners.clear();
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        MixSession.unRegisterModeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // manageBend must be set before the view is attached; the pitch_bend preference is a
        // percent, so the default 4 gives a bend maximum of 0.04.
        if (manageBend) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
            bendMaxValue = (sharedPrefs.getInt("pitch_bend", 4)) / 100d;
        }
        // Only the mode listener is added here; player and media listeners are added later, in
        // modeHasChanged.
        MixSession.registerModeListener(this);
    }

    /**
     * CALLED jog wheel will change with next mode
     */
    @Override
    public void modeWillChange() {
        // Decks 0 and 1 leave the native player, any higher index leaves the current media, and a
        // negative index does nothing.
        if (mPlayerIdx >= 0 && MixSession.getInstance() != null) {
            if (mPlayerIdx <= 1) {
                unRegisterNativeListeners();
            } else {
                MediaQueue.currentMedia.unRegisterListener(this);
            }
        }
    }

    /**
     * CALLED once the mode has changed
     */
    @Override
    public void modeHasChanged() {
        // This only logs; registration below goes on as normal.
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL && mPlayerIdx > 1) {
            Log.e("AbstractJogWheel", "PlayerIdx == 2 in Manual Mode !! Should never be!");
        }

        if (mPlayerIdx >= 0 && MixSession.getInstance() != null) {
            if (mPlayerIdx <= 1) {
                registerNativeListeners();

                if (managePitch) {
                    // Whenever the mode changes, a pitch-managing wheel sets the deck's pitch
                    // range to 1.
                    MixSession.getInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.PITCH_RANGE, 1d);
                }

            } else {
                MediaQueue.currentMedia.registerListener(this);
            }
        }
    }

    /**
     * Allows to unRegister all native listener as position pitch and position
     */
    protected void unRegisterNativeListeners() {
        // Guards against a missing session; registerNativeListeners has no such guard, so its
        // callers check MixSession.getInstance first, as modeHasChanged does.
        if (MixSession.getInstance() != null) {
            MixSession.getInstance().player().unRegisterListener(mPlayerIdx, this);
            MixSession.getInstance().mediaLoader().unRegisterListener(this);
        }
    }

    /**
     * Allows to register all native listener as position pitch and position
     */
    protected void registerNativeListeners() {
        // The string names passed here match the public methods positionListener, pitchListener
        // and pitchBendListener declared below.
        MixSession.getInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.POSITION, "positionListener", this);

        MixSession.getInstance().mediaLoader().registerListener(this);
        if (displayTempo) {
            MixSession.getInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.PITCH, "pitchListener", this);
        }
        if (manageBend) {
            MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.PITCHBEND, "pitchBendListener", this);
        }
    }

    /**
     * Periodically turns the accumulated pitch rotation into an acceleration coefficient
     */
    private class AccelerationPitchTimerTask extends TimerTask {

        /**
         * Runs every 33 ms on the Timer thread while Pitch mode is active; the lock is needed
         * because the touch handler adds to accelerationAccu on the UI thread.
         */
        @Override
        public void run() {
            synchronized (accelerationLock) {
                // Tiers by the degrees turned in the last window: under 10 gives 1.2, under 20
                // gives 1.4, under 40 gives 1.6, otherwise 2. For 15 degrees the coefficient is 1
                // + 15 * 1.4 = 22, so each later degree moves pitch by 4E-6 * 22 = 8.8E-5.
                float coeff = 2;
                if (accelerationAccu < 10)
                    coeff = 1.2f;
                else if (accelerationAccu < 20) {
                    coeff = 1.4f;
                } else if (accelerationAccu < 40) {
                    coeff = 1.6f;
                }
                accelerationCoeff = 1 + accelerationAccu * coeff;
                // Clearing the sum makes each window measure only its own rotation, so a still
                // finger brings the coefficient back to 1.
                accelerationAccu = 0;
            }
        }
    }

    /**
     * Private timer
     */
    private Timer accelerationTimer;

    /**
     * calls each Jog Scratch Listeners
     *
     * @param hasStartedScratch boolean define kind of event
     */
    private void callJogScratchListeners(boolean hasStartedScratch) {
        for (JogScratchListener jogScratchListener : jogScratchListeners) {
            jogScratchListener.onJogScratchEvent(hasStartedScratch, mPlayerIdx);
        }
    }

    /**
     * return true if deck is empty false otherwise
     *
     * @return true if deck is empty false otherwise
     */
    private boolean isDeckEmpty() {
        // Starts as true, so a negative player index always counts as an empty deck.
        boolean retVal = true;
        if (mPlayerIdx >= 0) {
            if (mPlayerIdx <= 1) {
                // Assumes a MixSession instance exists for decks 0 and 1.
                if (MixSession.getInstance().mediaLoader().getMedia(mPlayerIdx) != null)
                    retVal = false;
            } else {
                if (MediaQueue.currentMedia.getCurrentMedia() != null)
                    retVal = false;
            }

        }
        return retVal;
    }

    /**
     * sends a scratch event to the mix session player for deck A or B,
     * or to the current media otherwise
     *
     * @param playerIdx      the player idx
     * @param parameter      the parameter to set
     * @param deltaPositionMs a double value meaning movement
     * @param eventTime      the sync event time
     */
    private void doScratch(int playerIdx, IMixPlayer.Parameters parameter, double deltaPositionMs, double eventTime) {
        // Routing depends on mPlayerIdx, not on the playerIdx argument; a negative index sends
        // nothing.
        if (mPlayerIdx >= 0) {
            if (mPlayerIdx <= 1) {
                MixSession.getInstance().player().scratchEvent(mPlayerIdx, parameter, deltaPositionMs, eventTime);
            } else
                MediaQueue.currentMedia.scratchEvent(parameter, deltaPositionMs, eventTime);
        }
    }

    // Side length in pixels, used for the pitch handle radius (size >> 1) and the vinyl zone.
    protected int size;
    protected boolean managePitch = false;
    protected boolean displayTempo = false;
    protected boolean manageBend = false;
    protected boolean notifyTouchOnEmptyDeck = false;
    public boolean disableTouch = false;
    // -1 means no deck yet; 0 and 1 are mix-session decks, and higher values use the current media
    // queue.
    protected int mPlayerIdx = -1;

    // One Rect is reused, so each call to calculateVinylZoneForTuto overwrites the Rect returned
    // by the last call.
    Rect vinylZone = new Rect();
    protected String pitchValueStr = "0.0%";

    // In view coordinates; adding xOffset and yOffset gives the center in touch coordinates, which
    // is how every hit test here uses it.
    protected final PointF wheelCenter = new PointF();

    // Angle in degrees the disc is drawn at; it is set from the play position, or moved by the
    // finger while scratching.
    protected float absoluteDiscRotation = 0;

    /**
     * toggles the muting of the positionlistener
     */
    private boolean mutePositionListener = false;

    // Shift between the drawn wheel and the touch coordinates; also added to the window location
    // in calculateVinylZoneForTuto.
    protected int xOffset = 0;
    protected int yOffset = 0;


    // Updated at the start of every touch event, before the gesture detector runs, so
    // onDoubleTapEvent tests the current finger position.
    private PointF touchPosition = new PointF();
    protected PointF pitchCirclePosition = new PointF();
    // The inside circle borders decide, in Edit mode, whether a move becomes Bend (outside left or
    // right) or Pitch.
    protected float insideCircleBorderLeft = 0;
    protected float insideCircleBorderRight = 0;
    protected float insideCircleBorderUp = 0;
    // Inner circle radius (the edit zone) and outer disc radius; Bend scales between the two.
    protected float radiusCircleWithin = 1;
    protected float radiusCircle = 1;

    // Normalised pitch in 0..1, clamped after every Pitch move; 0.5 is the value a double tap
    // sets.
    private double lastProgress = 0.5d;

    // Called on entering Pitch mode and again on release after a pitch edit, so the subclass can
    // switch its artwork.
    abstract protected void editPitchImageChange();

    // Largest bend value, reached when the finger is at radiusCircle; read from the pitch_bend
    // preference.
    private double bendMaxValue = 0d;

    // Degrees turned since the last timer tick, and the multiplier from that tick; both are used
    // only under accelerationLock.
    private float accelerationAccu = 0;
    private float accelerationCoeff = 1;
    private final Object accelerationLock = new Object();

    /**
     * last rotation angle in degrees
     */
    private double lastRotation;

    public static enum JOG_MODE {
        None,
        Scratch,
        Edit,
        Pitch,
        Bend
    }

    // Set only through onJogModeChanged, which subclasses may override to react to mode changes.
    protected JOG_MODE currentJogMode = JOG_MODE.None;

    protected Set<JogScratchListener> jogScratchListeners = new HashSet<JogScratchListener>();
    // Left null in edit mode, since no detector is created there.
    private GestureDetectorCompat mDetector;


    private View.OnTouchListener touchListenner = new OnTouchListener() {
        // Set when Pitch mode starts so that ACTION_UP calls editPitchImageChange a second time.
        private boolean needToRecreateImage = false;

        /** get current angle
         *
         * @param lastX x position
         * @param lastY y position
         * @return new rotation
         */
        private double getCurrentAngle(float lastX, float lastY) {

            // Returns the counterclockwise angle from the positive x axis in 0..360, with dy
            // flipped because screen y grows downward. A touch to the right gives 0, straight
            // above gives 90, to the left atan(0) + 180 = 180, and below-right at -45 gives 315;
            // the center itself gives 0.
            double newAngle = 0;
            double dy = wheelCenter.y + yOffset - lastY;
            double dx = (lastX) - (wheelCenter.x + xOffset);

            if (dx != 0) {
                newAngle = Math.toDegrees(Math.atan(dy / dx));
            } else {
                if (dy < 0)
                    newAngle = 270;
                else if (dy > 0)
                    newAngle = 90;
            }

            // atan only covers -90..90, so left-half points get 180 added and lower-right points
            // get 360 added.
            if (dx < 0) {
                newAngle += 180;
            } else {
                if (dy < 0 && dx > 0)
                    newAngle = 360 + newAngle;
            }
            return newAngle;
        }

        public boolean onTouch(View myView, MotionEvent event) {
            // With touch disabled, every event is still consumed but ignored.
            if (!disableTouch) {
                int action = event.getAction();

                touchPosition.x = event.getX();
                touchPosition.y = event.getY();
                // On an empty deck the gesture detector and all jog modes are skipped; only the
                // empty-deck notice can fire.
                if (notifyTouchOnEmptyDeck && isDeckEmpty()) {
                    float xSide = touchPosition.x - wheelCenter.x - xOffset;
                    float ySide = touchPosition.y - wheelCenter.y - yOffset;
                    if (event.getAction() == MotionEvent.ACTION_DOWN && (xSide * xSide + ySide * ySide <= radiusCircle * radiusCircle)) {
                        for (JogScratchListener jogScratchListener : jogScratchListeners) {
                            jogScratchListener.onJogScratchEmptyDeck(mPlayerIdx);
                        }
                    }
                } else {
                    // Only onDoubleTapEvent can return true, so an event is consumed here only
                    // when a double tap inside the inner circle resets pitch.
                    if (mDetector.onTouchEvent(event))
                        return true;

                    // MOVE, UP and DOWN are each tested in turn against the same event; only one
                    // of them can match.
                    if (action == MotionEvent.ACTION_MOVE) {
                        double newRotation;
                        switch (currentJogMode) {
                            case None:
                                break;
                            case Bend:
                                // Bend uses only the horizontal offset from the center. With an
                                // inner radius of 50, an outer radius of 150 and a maximum of
                                // 0.04, an offset of +100 gives 0.04 * 50 / 100 = 0.02, and -200
                                // is clamped to 150, giving -0.04.
                                double relativePosValue = touchPosition.x - xOffset - wheelCenter.x;
                                double absRelativePosValue = Math.min(Math.abs(relativePosValue), radiusCircle);

                                if (absRelativePosValue > radiusCircleWithin) {
                                    MixSession.getInstance().player().setPlayerParameter(mPlayerIdx,
                                            IMixPlayer.Parameters.BEND,
                                            Math.signum(relativePosValue) *
                                                    (bendMaxValue * (absRelativePosValue - radiusCircleWithin) / (radiusCircle - radiusCircleWithin)));
                                } else {
                                    MixSession.getInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEND, 0);
                                }
                                break;
                            case Scratch:
                                newRotation = (getCurrentAngle(touchPosition.x, touchPosition.y));

                                // manage double cycle (cycle change)
                                if (Math.abs(newRotation - lastRotation) > 200) {
                                    // Crossing the 0/360 seam: last 355 and new 5 turns new into
                                    // 365, a +10 delta; last 5 and new 355 turns last into 365, a
                                    // -10 delta.
                                    if (newRotation < lastRotation)
                                        newRotation += 360;
                                    else
                                        lastRotation += 360;
                                }

                                double rotationDelta = newRotation - lastRotation;

                                lastRotation = newRotation;


                                // Keeps the stored angle in range for the next move; 365 becomes
                                // 5.
                                while ((lastRotation) > 360) {
                                    lastRotation = lastRotation - 360;
                                }

                                // While the finger holds the disc, position updates are muted, so
                                // the drawn rotation follows the finger instead.
                                if (mutePositionListener) {
                                    absoluteDiscRotation -= rotationDelta;
                                    invalidate();
                                }
                                // The sign is flipped, so a clockwise turn moves playback forward;
                                // 10 degrees clockwise is a delta of -10, sending +80 ms at the
                                // default rate.
                                doScratch(mPlayerIdx, IMixPlayer.Parameters.SCRATCH_MOVE, -rotationDelta * JOG_WHEEL_MS_PER_DEGREE, event.getEventTime());


                                break;

                            // The first move after touching the inner circle decides the mode: at
                            // or below the line radiusCircleWithin above the center and outside
                            // the side borders means Bend, anything else means Pitch.
                            case Edit:
                                if (touchPosition.y >= wheelCenter.y - radiusCircleWithin
                                        && ((touchPosition.x < insideCircleBorderLeft)
                                        || (touchPosition.x > insideCircleBorderRight)))
                                    onJogModeChanged(JOG_MODE.Bend, currentJogMode);
                                else {
                                    onJogModeChanged(JOG_MODE.Pitch, currentJogMode);
                                    editPitchImageChange();

                                    needToRecreateImage = true;
                                    // A new 33 ms timer is started each time Pitch is entered;
                                    // ACTION_UP in Pitch mode cancels it.
                                    accelerationTimer = new Timer();
                                    accelerationTimer.schedule(new AccelerationPitchTimerTask(), 33, 33);
                                    invalidate();
                                }
                                break;

                            case Pitch:
                                newRotation = (getCurrentAngle(touchPosition.x, touchPosition.y));
                                float radiusMaxCircle = size >> 1;
                                float radiusMinCircle = radiusCircleWithin;

                                // The pitch handle sits halfway between the inner and outer
                                // radius; with size 400 and an inner radius of 80 that is 200 - 60
                                // = 140 px from the center.
                                pitchCirclePosition.x = (float) ((radiusMaxCircle - (radiusMaxCircle - radiusMinCircle) / 2f) * Math.cos(Math.toRadians(newRotation)) + wheelCenter.x);
                                pitchCirclePosition.y = (float) (-(radiusMaxCircle - (radiusMaxCircle - radiusMinCircle) / 2f) * Math.sin(Math.toRadians(newRotation)) + wheelCenter.y);

                                boolean isDecreased;
                                if (newRotation < lastRotation)
                                    isDecreased = true;
                                else
                                    isDecreased = false;
                                // Takes the shorter arc. Going from 350 to 10 gives 340, which
                                // becomes 20, and the direction flips from decrease to increase.
                                double incDecAngleValue = Math.abs(newRotation - lastRotation);
                                if (incDecAngleValue > 180) {
                                    incDecAngleValue = 360 - incDecAngleValue;
                                    isDecreased = !isDecreased;
                                }

                                // limit possible value to 90 to
                                // avoid big jumps between 0 and 360
                                if (incDecAngleValue > 90)
                                    incDecAngleValue = 0;

                                lastRotation = newRotation;

                                double deltaPitch;
                                // The same lock as the timer, so the accumulator and the
                                // coefficient are read and written together.
                                synchronized (accelerationLock) {
                                    accelerationAccu += incDecAngleValue;
                                    deltaPitch = ANGLE_TO_PITCH_RATIO * incDecAngleValue * accelerationCoeff;
                                }

                                if (isDecreased)
                                    lastProgress -= deltaPitch;
                                else
                                    lastProgress += deltaPitch;

                                if (lastProgress < 0)
                                    lastProgress = 0;
                                else if (lastProgress > 1)
                                    lastProgress = 1;

                                // The clamped progress is sent straight to the player after every
                                // move.
                                MixSession.getInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.PITCH_VALUE, lastProgress);

                                invalidate();
                                break;

                        }

                    }

                    if (action == MotionEvent.ACTION_UP) {
                        switch (currentJogMode) {
                            case Bend:
                                MixSession.getInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEND, 0);
                                break;

                            case Pitch:
                                // Only Pitch mode started a timer, so only that case cancels one.
                                accelerationTimer.cancel();
                                break;
                            case Scratch:
                                doScratch(mPlayerIdx, IMixPlayer.Parameters.SCRATCH_END, 0, 0);
                                callJogScratchListeners(false);
                                break;


                        }
                        // Releasing in any mode lets playback position drive the disc again.
                        mutePositionListener = false;

                        onJogModeChanged(JOG_MODE.None, currentJogMode);

                        if (needToRecreateImage) {
                            editPitchImageChange();
                            needToRecreateImage = false;
                        }
                        invalidate();
                    }


                    // The inner circle is tested first and returns early, so a touch there never
                    // starts a scratch; a touch outside radiusCircle leaves the mode at None.
                    if (action == MotionEvent.ACTION_DOWN) {
                        float xSide = touchPosition.x - wheelCenter.x - xOffset;
                        float ySide = touchPosition.y - wheelCenter.y - yOffset;
                        if (managePitch || manageBend) {
                            if (xSide * xSide + ySide * ySide <= radiusCircleWithin * radiusCircleWithin) {

                                onJogModeChanged(JOG_MODE.Edit, currentJogMode);
                                invalidate();
                                return true;
                            }
                        }

                        if (xSide * xSide + ySide * ySide <= radiusCircle * radiusCircle) {
                            onJogModeChanged(JOG_MODE.Scratch, currentJogMode);
                            mutePositionListener = true;
                            // Seeding the angle here makes the first MOVE measure its delta from
                            // the touch-down point.
                            lastRotation = (getCurrentAngle(touchPosition.x, touchPosition.y));
                            doScratch(mPlayerIdx, IMixPlayer.Parameters.SCRATCH_START, 0, event.getEventTime());
                            callJogScratchListeners(true);
                        }
                    }
                }
            }

            return true;
        }

    };

    /**
     * Called when the jog mode changes; stores the new mode
     */
    protected void onJogModeChanged(JOG_MODE newMode, JOG_MODE oldMode) {
        // Subclasses overriding this must still store newMode, because the touch handler reads
        // currentJogMode.
        currentJogMode = newMode;
    }

    public AbstractJogWheel(final Context context) {
        this(context, null);

    }

    public AbstractJogWheel(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Registers the listener even in edit mode, where mDetector stays null.
        this.setOnTouchListener(touchListenner);

        if (!isInEditMode()) {
            mDetector = new GestureDetectorCompat(context, this);
            // Set the gesture detector as the double tap
            // listener.
            mDetector.setOnDoubleTapListener(this);
            // Long press is off; the detector here only handles double taps.
            mDetector.setIsLongpressEnabled(false);
        }
    }

    public int getPlayerIdx() {
        return mPlayerIdx;
    }

    public void setPlayerIdx(final int playerIdx) {
        mPlayerIdx = playerIdx;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Get the width measurement
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Takes the smaller side whatever the spec mode is, so 600 by 400 measures as 400 by 400.
        int sz = Math.min(width, height);

        //MUST call this
        setMeasuredDimension(sz, sz);

    }

    /**
     * Calculates and return vinyl zone fot tuto highlight
     *
     * @return the vinylZone
     */
    public Rect calculateVinylZoneForTuto() {
        int[] point = new int[2];
        getLocationInWindow(point);
        // Returns the wheel's square in window coordinates, shifted by the touch offsets.
        vinylZone.set(point[0] + xOffset, point[1] + yOffset, size + point[0] + xOffset, size + point[1] + yOffset);
        return vinylZone;
    }

    /**
     * listens for position changes and rotates the disc accordingly
     *
     * @param positionMs the playback position in ms
     */
    public void positionListener(final double positionMs) {
        if (!mutePositionListener) {
            // At 2880 ms per turn, position 4320 leaves 1440, which is 1440 * 360 / 2880 = 180
            // degrees.
            absoluteDiscRotation = (float) ((positionMs % JOG_WHEEL_MS_PER_FULL_REVOLUTION) * 360 / JOG_WHEEL_MS_PER_FULL_REVOLUTION);
            // May be called off the main thread, so invalidate is used only on the main looper and
            // postInvalidate otherwise.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                invalidate();
            } else {
                this.postInvalidate();
            }
        }
    }

    public void pitchBendListener(final float pitchBendValue) {
    }


    public void pitchListener(final double pitchValue) {
        // Pitch 1 gives 0.5 and 1.1 gives 0.45. The context must be an Activity, because of the
        // cast used to run on the UI thread.
        final float relativePitchRatio = (float) ((2 - pitchValue) / 2);
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lastProgress = relativePitchRatio;
                // 1.1 gives 10.0, shown as "10.0 %"; English symbols keep the decimal point a dot
                // in every locale.
                final double pitchPercent = (pitchValue - 1) * 100;
                DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
                decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
                decimalFormat.applyPattern("#0.0");

                pitchValueStr = decimalFormat.format(pitchPercent) + " %";
                invalidate();
            }
        });


    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pitch_bend".equals(key)) {
            // Keeps the bend maximum in step with the preference while the view is attached.
            bendMaxValue = ((int) sharedPreferences.getInt(key, 4)) / 100d;
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // A double tap inside the inner circle resets pitch to 0.5; the position comes from
        // touchPosition, which onTouch set before feeding the detector.
        if (managePitch) {

            float xSide = touchPosition.x - wheelCenter.x - xOffset;
            float ySide = touchPosition.y - wheelCenter.y - yOffset;
            if (xSide * xSide + ySide * ySide <= radiusCircleWithin * radiusCircleWithin) {
                MixSession.getInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.PITCH_VALUE, 0.5);
                return true;
            }
        }
        return false;
    }

    // Returning false here and in the other gesture callbacks leaves those touches to the jog
    // logic in onTouch.
    @Override
    public boolean onDown(MotionEvent e) {

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        return false;
    }

    @Override
    public void onCurrentMediaChanged(MediaInfo newMedia, int deckIdx) {

    }

    @Override
    public void onCurrentMediaIsPreparing(MediaInfo newMedia, int deckIdx) {

    }

    @Override
    public void onCurrentMediaPositionChanged(double msPosition) {

        // Decks above 1 get their position through this callback, so their disc rotates the same
        // way as decks 0 and 1.
        positionListener(msPosition);
    }

    @Override
    public void onCurrentMediaPlayStateChanged(boolean isPlaying) {

    }
}
