/*
 * Skins a jog wheel view by handing all wheel drawing to one of three jog drawables, chosen from
 * the "jog_covers_mode" preference when the player index is set and again whenever that preference
 * changes. The view keeps itself square, works out the wheel geometry in onSizeChanged, sizes the
 * drawable in onLayout, and in onDraw passes the current rotation and pitch position to the
 * drawable before drawing it. Playback state, jog mode, bend speed and loaded artwork are passed
 * on to the drawable, and calls that arrive off the main thread are posted to a handler.
 * mJogDrawable is only assigned through manageJogCoversMode, so layout, drawing and the forwarding
 * methods need setPlayerIdx or a preference change to have run first.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.widgets.AbstractJogWheel;
import com.evlevan.crossdj.drawable.AbstractJogDrawable;
import com.evlevan.crossdj.drawable.FullCoverJogDrawable;
import com.evlevan.crossdj.drawable.MonoChromaticJogDrawable;
import com.evlevan.crossdj.drawable.SmallCoverJogDrawable;

import virtual.dj.mixer.circle.R;

/**
 * This Class extends {@link AbstractJogWheel} and add all stuff need to bring skin to it.<br>
 */
public final class JogWheel extends AbstractJogWheel {

    /**
     * Values of the integer parsed from the "jog_covers_mode" preference string.
     */
    private static final int FULL_COVER_MODE = 0;
    private static final int SMALL_COVER_MODE = 1;
    private static final int MONOCHROMATIC_COVER_MODE = 2;

    /**
     * The current skin; a mode change replaces it with a new instance rather than changing the
     * existing one.
     */
    private AbstractJogDrawable mJogDrawable;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the view, and posted
     * runnables run there.
     */
    private Handler mGuiHandler = new Handler();
    /**
     * Read by manageBendArrows and onJogModeChanged, which show bend arrows in Pitch and the
     * default modes only while playing.
     */
    private boolean mIsPlaying = false;

    /**
     * Last artwork path loaded for this deck, kept so that a newly created skin drawable can be
     * given the same cover.
     */
    private String mArtworkPath;

    private BitmapDrawable dotsDrawable;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering the preference listener stops later cover-mode changes from rebuilding the
        // drawable of a detached view.
        jogScratchListeners.clear();

        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);

        unRegisterNativeListeners();
    }

    public JogWheel(Context context) {
        this(context, null);
    }

    public JogWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        dotsDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.dots_evlevan);


        notifyTouchOnEmptyDeck = true;
        managePitch = true;
        manageBend = true;
        displayTempo = false;

    }


    @Override
    public void setPlayerIdx(int playerIdx) {
        super.setPlayerIdx(playerIdx);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The preference is stored as a string. The default "0" selects full cover. It is read
        // here because the drawable needs mPlayerIdx.
        final String coverModePref = sharedPreferences.getString("jog_covers_mode", "0");
        // Integer.parseInt throws NumberFormatException if the stored string is not an integer.
        manageJogCoversMode(Integer.parseInt(coverModePref));
    }


    @Override
    protected boolean verifyDrawable(Drawable dr) {
        // The view registers itself as mJogDrawable's callback, so this lets that drawable's
        // invalidation and scheduling requests be accepted.
        return mJogDrawable == dr || super.verifyDrawable(dr);
    }

    @Override
    protected void onJogModeChanged(JOG_MODE newMode, JOG_MODE oldMode) {
        super.onJogModeChanged(newMode, oldMode);
        // Edit shows both arrow kinds and the bend infos; Bend is the same without the pitch
        // arrow; Pitch turns on pitch mode and shows bend arrows only while playing; any other
        // mode shows only bend arrows, and only while playing.
        if (newMode == JOG_MODE.Edit) {
            mJogDrawable.showHideBendArrows(true);
            mJogDrawable.showHidePitchArrow(true);
            mJogDrawable.setPitchMode(false);
            mJogDrawable.showHideBendInfos(true);
        } else if (newMode == JOG_MODE.Bend) {
            mJogDrawable.showHideBendArrows(true);
            mJogDrawable.showHidePitchArrow(false);
            mJogDrawable.setPitchMode(false);
            mJogDrawable.showHideBendInfos(true);
        } else if (newMode == JOG_MODE.Pitch) {
            mJogDrawable.showHidePitchArrow(true);
            mJogDrawable.showHideBendArrows(mIsPlaying);
            mJogDrawable.setPitchMode(true);
            mJogDrawable.showHideBendInfos(false);
        } else {
            mJogDrawable.showHideBendArrows(mIsPlaying);
            mJogDrawable.showHidePitchArrow(false);
            mJogDrawable.setPitchMode(false);
            mJogDrawable.showHideBendInfos(false);
        }

    }

    @Override
    protected void editPitchImageChange() {
    }

    public void setPlaying(boolean isPlaying) {
        // The runnable reads mIsPlaying when it runs, so two quick calls from a background thread
        // both apply the latest value.
        mIsPlaying = isPlaying;
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper == Looper.myLooper()) {
            manageBendArrows();
        } else {
            mGuiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            manageBendArrows();
                        }
                    }
            );
        }
    }

    /**
     * Each case returns early if the drawable is already of the requested type, so repeated
     * notifications with the same value keep the existing drawable. The old drawable's callback is
     * cleared so it can no longer invalidate this view, and its bounds are carried over so the new
     * one draws at the same size before the next layout. With no old drawable, the bounds stay an
     * empty Rect.
     */
    private void manageJogCoversMode(int jogCoversMode) {
        Rect previousBounds = new Rect();
        switch (jogCoversMode) {
            case FULL_COVER_MODE:
                if (mJogDrawable instanceof FullCoverJogDrawable) {
                    return;
                }
                if (mJogDrawable != null) {
                    mJogDrawable.setCallback(null);
                    previousBounds = mJogDrawable.getBounds();
                }
                mJogDrawable = new FullCoverJogDrawable(getContext());
                break;
            case SMALL_COVER_MODE:
                if (mJogDrawable instanceof SmallCoverJogDrawable) {
                    return;
                }
                if (mJogDrawable != null) {
                    mJogDrawable.setCallback(null);
                    previousBounds = mJogDrawable.getBounds();
                }
                mJogDrawable = new SmallCoverJogDrawable(getContext());
                break;
            case MONOCHROMATIC_COVER_MODE:
                if (mJogDrawable instanceof MonoChromaticJogDrawable) {
                    return;
                }
                if (mJogDrawable != null) {
                    mJogDrawable.setCallback(null);
                    previousBounds = mJogDrawable.getBounds();
                }
                mJogDrawable = new MonoChromaticJogDrawable(getContext());
                break;
        }
        mJogDrawable.setCallback(this);
        mJogDrawable.setPlayerIdx(mPlayerIdx);
        mJogDrawable.setBounds(previousBounds);


        // The cover is only set when a mix session exists and the deck holds media, so an empty
        // deck gets no stale artwork.
        if (MixSession.getDjMixInstance() != null && !MixSession.getDjMixInstance().mediaLoader().isEmpty(mPlayerIdx)) {
            mJogDrawable.setCoverUri(mArtworkPath);
        }
    }

    /**
     * Bend arrows show whenever the deck is playing; when it is stopped they show only in Bend or
     * Edit mode.
     */
    private void manageBendArrows() {
        if (mIsPlaying) {
            mJogDrawable.showHideBendArrows(true);
        } else {
            if (currentJogMode == JOG_MODE.Bend
                    || currentJogMode == JOG_MODE.Edit) {
                mJogDrawable.showHideBendArrows(true);
            } else {
                mJogDrawable.showHideBendArrows(false);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // keep the jog square, using the smallest available dimension
        final int wSize = MeasureSpec.getSize(widthMeasureSpec);
        final int hSize = MeasureSpec.getSize(heightMeasureSpec);
        int minimalMeasuredSize = Math.min(wSize, hSize);
        // Example: an 800x480 spec measures as 480x480.
        setMeasuredDimension(minimalMeasuredSize, minimalMeasuredSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero width or height leaves the previous geometry in place.
        if (w > 0 && h > 0) {
            size = Math.min(w, h);

            // Integer halving: a size of 481 gives a halfSize of 240.
            final float halfSize = size >> 1;
            // set center of the wheel used to zoom, scroll, scratch and pitch
            wheelCenter.set(halfSize, halfSize);
            // set radius of the circle of the wheel, used to scroll on the físical limits
            radiusCircle = halfSize - getResources().getDimension(R.dimen.jog_border_width);
            // radius of the small circle used to discriminate between the upper circle and the rest of the jog for pitch change
            radiusCircleWithin = halfSize * 0.360f;

            /* offsets centering the square jog inside the view */
            xOffset = (w - size) / 2;
            yOffset = (h - size) / 2;
            // The inner-circle borders are in view coordinates, because the offsets are added.
            // Example: w=800, h=480 gives size 480, xOffset 160, yOffset 0, radiusCircleWithin
            // 86.4, left 313.6, right 486.4 and up 153.6.
            insideCircleBorderLeft = xOffset + wheelCenter.x - radiusCircleWithin;
            insideCircleBorderRight = xOffset + wheelCenter.x + radiusCircleWithin;
            insideCircleBorderUp = yOffset + wheelCenter.y - radiusCircleWithin;

        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int deltaX = 0;
        int deltaY = 0;
        // Both deltas are zero, so the drawable spans size pixels on each side, starting at the
        // layout's left and top.
        mJogDrawable.setBounds(left + deltaX, top + deltaY, size + left + deltaX, size + top + deltaY);

        // The dots box is 0.8 radiusCircleWithin wide and radiusCircleWithin tall around the
        // center. With a center of 240 and a radius of 86.4, it is x 205..274 and y 196..283.
        int paddingY = (int)(wheelCenter.y - radiusCircleWithin / 2f);
        dotsDrawable.setBounds((int)(wheelCenter.x - radiusCircleWithin / 2.5f), paddingY, (int)(wheelCenter.x + radiusCircleWithin / 2.5f), (int)(wheelCenter.y + radiusCircleWithin / 2f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The translation centers the square jog inside a non-square view; restore undoes it for
        // the rest of the view's drawing.
        canvas.translate(xOffset, yOffset);
        // Rotation and pitch position are pushed to the drawable on every frame instead of when
        // they change.
        mJogDrawable.rotateJog(absoluteDiscRotation);
        mJogDrawable.setPitchPosition(pitchCirclePosition);
        mJogDrawable.draw(canvas);

        // The dots are drawn over the wheel only while the deck has no media loaded.
        if (MixSession.getDjMixInstance().mediaLoader().isEmpty(mPlayerIdx)) {
            dotsDrawable.draw(canvas);
        }
        canvas.restore();
    }


    @Override
    public void onMediaLoading(int forDeck, MediaInfo mediaInfo) {
    }

    @Override
    public void onMediaLoaded(int forDeck, MediaInfo mediaInfo, boolean isSuccess) {
        // Events for other decks are ignored. A null mediaInfo clears the path, and
        // TextUtils.equals treats two nulls as equal, so the cover is only reset when the path
        // actually changes.
        if (forDeck == mPlayerIdx) {
            String path = null;
            if (mediaInfo != null) {
                path = mediaInfo.artworkPath;
            }
            if (!TextUtils.equals(path, mArtworkPath)) {
                mArtworkPath = path;
                mJogDrawable.setCoverUri(mArtworkPath);
            }
        }
    }

    @Override
    public void onAnalyisFinished(int forDeck) {
    }

    @Override
    public void pitchBendListener(final float bendSpeed) {
        super.pitchBendListener(bendSpeed);
        // The bend effect touches the drawable, so it is applied on the main thread, and bendSpeed
        // is captured as final for the posted runnable.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            pitchBendChanged(bendSpeed);
        } else {
            mGuiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            pitchBendChanged(bendSpeed);
                        }
                    }
            );
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Only the cover-mode key rebuilds the drawable, and setting the same value again returns
        // early in manageJogCoversMode.
        if (TextUtils.equals(key, "jog_covers_mode")) {
            String coverModePref = sharedPreferences.getString(key, "0");
            manageJogCoversMode(Integer.parseInt(coverModePref));
        }
    }

    private void pitchBendChanged(float bendSpeed) {
        // Only the sign of the speed is kept: 0.3 gives 1, -2 gives -1, and 0 gives 0.
        if (bendSpeed > 0) {
            mJogDrawable.setBendEffect(1f);
        } else if (bendSpeed < 0) {
            mJogDrawable.setBendEffect(-1f);
        } else {
            mJogDrawable.setBendEffect(0f);
        }
    }

    @Override
    public void invalidateDrawable(Drawable dr) {
        // The jog drawable is drawn from onDraw under a translation, so its invalidation redraws
        // the whole view; any other drawable goes to the default handling.
        if (dr == mJogDrawable) {
            invalidate();
        } else {
            super.invalidateDrawable(dr);
        }
    }
}
