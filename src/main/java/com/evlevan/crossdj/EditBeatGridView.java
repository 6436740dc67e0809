/*
 * Edits one player's beat grid from a set of buttons: setPlayerIdx binds them to a player, one
 * click sets the master downbeat, and the rest work as press-and-hold controls through onTouch. A
 * press sends one immediate move, stretch or BPM-factor change to the mix player. For move and
 * stretch it also starts an IncreaseRatioRunnable, which repeats the change on mainHandler with a
 * growing step and a shrinking delay. Releasing or cancelling the same button drops pending
 * repeats and sends BEATGRID_END_EDITING, and only one button can be held at a time.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.widgets.CrossButton;

import virtual.dj.mixer.circle.R;

public class EditBeatGridView extends RelativeLayout implements View.OnTouchListener {

    private int mPlayerIdx;
    /**
     * Tied to the looper of the constructing thread; every repeat is posted here, so removing its
     * callbacks on release stops all of them.
     */
    Handler mainHandler = new Handler();

    public EditBeatGridView(Context context) {
        this(context, null);
    }

    public EditBeatGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditBeatGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Must be called once the child buttons exist, because it looks them up by id; it also passes
     * the index on to each button.
     */
    public void setPlayerIdx(int idx) {
        mPlayerIdx = idx;

        CrossButton down = findViewById(R.id.setDownBeatBtn);
        // The downbeat button uses a click listener, so it is outside the press tracking in
        // onTouch.
        down.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MixSession.getDjMixInstance().player().setMasterDownBeat(mPlayerIdx);
            }
        });

        down.setPlayerIdx(mPlayerIdx);

        down = findViewById(R.id.shiftRightBeatgridBtn);
        down.setOnTouchListener(this);
        down.setPlayerIdx(mPlayerIdx);

        down = findViewById(R.id.shiftLeftBeatgridBtn);
        down.setOnTouchListener(this);
        down.setPlayerIdx(mPlayerIdx);

        down = findViewById(R.id.narrowBeatgridBtn);
        down.setOnTouchListener(this);
        down.setPlayerIdx(mPlayerIdx);

        down = findViewById(R.id.enlargeBeatgridBtn);
        down.setOnTouchListener(this);
        down.setPlayerIdx(mPlayerIdx);

        down = findViewById(R.id.doubleBpmBtn);
        down.setOnTouchListener(this);
        down.setPlayerIdx(mPlayerIdx);

        down = findViewById(R.id.halfBpmBtn);
        down.setOnTouchListener(this);
        down.setPlayerIdx(mPlayerIdx);
    }

    /**
     * True while any touch-wired button is held; a second button pressed meanwhile is ignored, and
     * the runnable stops repeating once this turns false.
     */
    private boolean isButtonPressed = false;
    /**
     * The held button; only its UP or CANCEL ends the press, so lifting a finger from another
     * button does nothing.
     */
    private View mPressedView;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (!isButtonPressed) {
                isButtonPressed = true;
                mPressedView = v;
                v.setSelected(true);
                switch (v.getId()) {
                    case R.id.shiftLeftBeatgridBtn:
                        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_MOVE, -5.0);
                        //ratio 1 keeps the step at 5, no acceleration
                        new IncreaseRatioRunnable(-5, 1, -5, 150, false);
                        break;
                    case R.id.shiftRightBeatgridBtn:
                        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_MOVE, 5.0);
                        //ratio 1 keeps the step at 5, no acceleration
                        new IncreaseRatioRunnable(5, 1, 5, 150, false);
                        break;

                    case R.id.narrowBeatgridBtn:
                        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH, 0.02);
                        new IncreaseRatioRunnable(0.02, 1.1, 0.5, 300, true);
                        break;

                    case R.id.enlargeBeatgridBtn:
                        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH, -0.02);
                        //step of 0.02 growing by 1.1, capped at 0.5
                        new IncreaseRatioRunnable(-0.02, 1.1, -0.5, 300, true);
                        break;

                    case R.id.doubleBpmBtn:
                        // BPM factor changes fire once per press, with no runnable started.
                        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH_BY_FACTOR, 2.0);
                        break;

                    case R.id.halfBpmBtn:
                        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH_BY_FACTOR, 0.5);
                        break;
                }
            }
        } else if ((event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) && v == mPressedView) {
            isButtonPressed = false;
            mPressedView = null;
            // Clears every pending post on this handler, not only the runnable for this button.
            mainHandler.removeCallbacksAndMessages(null);
            v.setSelected(false);
            // Sent on every release of a held button, including the one-shot BPM buttons.
            MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_END_EDITING, -1.0);
        }

        // Always consumes the event, so the button keeps receiving events after DOWN.
        return true;
    }

    /**
     * Posts itself on construction, so no reference is kept. Its pending post is removed on
     * release, so a tap shorter than the first delay sends only the immediate step.
     */
    private class IncreaseRatioRunnable implements Runnable {

        /**
         * Chooses BEATGRID_STRETCH or BEATGRID_MOVE for each repeat.
         */
        private final boolean msStretch;
        private final double mRatio, mMaxMsIncrement;
        private double mMsIncrement = 0;
        /**
         * Delay before the next repeat, reduced on each run.
         */
        private long mDelayMs;

        /**
         * Repeats the beat grid change while the button stays pressed.
         *
         * @param msIncrement      initial increment
         * @param ratio            factor applied to the increment on each repetition
         * @param maxMsIncrement   increment used once its absolute value is reached
         * @param durationMillisec delay before the first repetition
         * @param msStretch        stretch the beat grid if true, move it otherwise
         */
        public IncreaseRatioRunnable(double msIncrement, double ratio, double maxMsIncrement, long durationMillisec, boolean msStretch) {
            mMsIncrement = msIncrement;
            mRatio = ratio;
            mMaxMsIncrement = maxMsIncrement;
            mDelayMs = durationMillisec;
            this.msStretch = msStretch;

            // The first repeat is scheduled here, so creating the object is enough to start it.
            mainHandler.postDelayed(this, mDelayMs);
        }

        @Override
        public void run() {
            // After release the runnable sends nothing and does not post itself again.
            if (isButtonPressed) {
                // Worked case for enlarge: -0.02 becomes -0.022, then -0.0242, and reaches the
                // -0.5 cap on the 34th repeat; the sign is kept because the cap is compared by
                // absolute value.
                mMsIncrement *= mRatio;//we calculate the increment we will use

                //to limit the increment
                if (Math.abs(mMsIncrement) >= Math.abs(mMaxMsIncrement))
                    mMsIncrement = mMaxMsIncrement;

                MixSession.getDjMixInstance().player()
                        .setPlayerParameter(mPlayerIdx, msStretch ? IMixPlayer.Parameters.BEATGRID_STRETCH : IMixPlayer.Parameters.BEATGRID_MOVE, mMsIncrement);

                //shorten the delay on each repetition, down to about 50 ms
                if (mDelayMs > 50)
                    mDelayMs = mDelayMs * 8 / 10;

                // The delay uses long integer math: a 150 ms start gives 120, 96, 76, 60 and 48,
                // then stays at 48 because 48 is not above 50.
                mainHandler.postDelayed(this, mDelayMs);
            }
        }
    }

}
