/*
 * Draws a DJ jog wheel whose center can show track artwork. A Picasso Transformation crops the
 * loaded cover to a centered square, paints it as a disc of the jog radius and adds groove rings.
 * The Target then keeps that bitmap as the rotating image and turns the inner overlay from a full
 * bar into a separate cursor rectangle; on failure it rebuilds plain images instead.
 * onBoundsChange lays out the arrows, clip circle, bend gradients and inner path from the new
 * bounds, and onDrawCover draws the rotated overlay, pitch marker, arrows and a clipped gradient
 * on the bent side. Arrow fades run through ObjectAnimator, which finds the alpha setters by their
 * property names.
 */
package com.evlevan.crossdj.drawable;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import virtual.dj.mixer.circle.R;

public final class FullCoverJogDrawable extends AbstractJogDrawable {

    /**
     * Rotation applied to the inner overlay in onDrawCover; rotateJog stores its argument here
     * unchanged, so the value is used directly as degrees.
     */
    private float mDegrees;

    /**
     * Circle of radius mJogRadius around the bounds center, rebuilt on each bounds change; the
     * bend gradients are clipped to it so they never paint outside the wheel.
     */
    private Path mClipCirclePath = new Path();

    private Transformation mCoverTransformation = new Transformation() {
        @Override
        public String key() {
            return "FullCoverTransform";
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // Takes the largest centered square. For a 300x200 cover squareSize is 200, originX is
            // 50 and originY is 0, so the shader is shifted 50 px left and samples columns 50 to
            // 249.
            int squareSize = Math.min(source.getWidth(), source.getHeight());
            int originX = (source.getWidth() - squareSize) / 2;
            int originY = (source.getHeight() - squareSize) / 2;

            Bitmap result = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            if (originX != 0 || originY != 0) {
                Matrix matrix = new Matrix();
                matrix.setTranslate(-originX, -originY);
                shader.setLocalMatrix(matrix);
            }
            paint.setShader(shader);
            paint.setAntiAlias(true);

            // The disc is centered on the drawable's bounds, not on the square bitmap, and has
            // radius mJogRadius.
            float x = 0.5f * (mBounds.right - mBounds.left);
            float y = 0.5f * (mBounds.bottom - mBounds.top);

            //draw jog image
            canvas.drawCircle(x, y, mJogRadius, paint);
            // Clears the shader so the groove strokes below use the flat translucent color instead
            // of the image.
            paint.setShader(null);

            Paint grooves = new Paint();
            grooves.setColor(0x25000000);
            grooves.setAntiAlias(true);
            grooves.setStyle(Paint.Style.STROKE);
            // No stroke width is set yet, so this ring at the inner radius is drawn as a hairline.
            canvas.drawCircle(x, y, mInnerCircleRadius, grooves);

            int i = 1;
            float bigGroove = mContext.getResources().getDimension(R.dimen.big_groove_size);
            float minorGroove = mContext.getResources().getDimension(R.dimen.minor_groove_size);
            float spaceGroor = mContext.getResources().getDimension(R.dimen.space_between_groove);
            // Rings start at the inner radius and step outward while they stay inside the jog
            // radius; each fourth ring (i = 4, 8, ...) uses the big groove width and the others
            // use the minor one.
            for (float currentRadius = mInnerCircleRadius; currentRadius < mJogRadius; currentRadius += spaceGroor) {
                if (i % 4 == 0) {
                    grooves.setStrokeWidth(bigGroove);
                } else {
                    grooves.setStrokeWidth(minorGroove);
                }
                canvas.drawCircle(x, y, currentRadius, grooves);
                i++;
            }
            // Picasso requires the source to be recycled when a transformation returns a new
            // bitmap.
            source.recycle();
            return result;
        }
    };

    private RectF mCursorRect = new RectF();
    /**
     * Chooses the inner overlay shape: true gives a separate cursor rectangle drawn in
     * onDrawCover, false gives a bar merged into mInnerCirclePath.
     */
    private boolean mHasArtwork = false;
    private Paint mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mInnerCirclePath = new Path();
    /**
     * Both bend arrows start with alpha 0 (set in the constructor) and only become visible through
     * showHideBendArrows.
     */
    private ArrowDrawable mLeftBendDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.left);
    private float mlittleCircleRadius;
    private Paint mLittleCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrowDrawable mRightBendDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.right);
    private Drawable mGradientDrawableMinus;
    private Drawable mGradientDrawablePlus;
    private float mInnerCircleBorderWidth;
    private boolean mShowBendArrows = false;
    private boolean mShowPitchArrow = false;
    /**
     * Picasso delivers the transformed cover here.
     */
    private Target mTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Recomputing with true removes the bar from mInnerCirclePath and fills mCursorRect
            // instead, matching the new artwork state.
            mHasArtwork = true;
            mRotatingImg = bitmap;
            computeInnerCirclePath(true);
            invalidateSelf();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            mHasArtwork = false;
            // On failure both images are rebuilt without artwork: the background gets a filled
            // disc in the player color.
            mRotatingImg = generateRotatingImage(false);
            mBackgroundImg = generateBackgroundImage(false);
            invalidateSelf();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    private ArrowDrawable mTopPitchDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.top);
    private float mPitchCircleRadius;
    private PointF mPositionPitch;
    /**
     * Used as the rotation for the pitch marker; nothing in this class assigns it, so it stays 0.
     */
    private float mPitchRotationDegrees;

    public FullCoverJogDrawable(Context context) {
        super(context);
        mLeftBendDrawable.setAlpha(0);
        mRightBendDrawable.setAlpha(0);
        mTopPitchDrawable.setAlpha(0);
        mGradientDrawablePlus = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{Color.WHITE, Color.TRANSPARENT});
        mGradientDrawableMinus = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.WHITE, Color.TRANSPARENT});
        // The constructor has no bounds yet, so only paint and resource values are set here;
        // geometry waits for onBoundsChange.
        mInnerCircleBorderWidth = mContext.getResources().getDimension(R.dimen.jog_inner_border_width);
        mLittleCirclePaint.setStyle(Paint.Style.FILL);
        mLittleCirclePaint.setColor(0xBF008080);
    }

    @Override
    public void rotateJog(float ratio) {
        super.rotateJog(ratio);
        mDegrees = ratio;
    }

    @Override
    public void setPitchPosition(PointF pos) {
        mPositionPitch = pos;
    }

    @Override
    public void onDrawCover(Canvas canvas) {
        // Everything inside this block turns with the jog, because the canvas is rotated by
        // mDegrees about the bounds center before drawing.
        if (mTrackIsLoaded) {
            canvas.save();
            float x = (mBounds.right - mBounds.left) / 2.0f;
            float y = (mBounds.bottom - mBounds.top) / 2.0f;
            canvas.rotate(mDegrees, x, y);
            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            mInnerCirclePaint.setColor(0xBE9E1E1E);
            canvas.drawPath(mInnerCirclePath, mInnerCirclePaint);
            // With artwork the path holds only the circle, so the colored border and the cursor
            // rectangle are drawn on top here; the cursor is hidden in pitch mode.
            if (mHasArtwork) {
                mInnerCirclePaint.setStyle(Paint.Style.STROKE);
                mInnerCirclePaint.setStrokeWidth(mInnerCircleBorderWidth);
                mInnerCirclePaint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
                canvas.drawCircle(x, y, mInnerCircleRadius, mInnerCirclePaint);
                if (!mIsInPitchMode) {
                    mInnerCirclePaint.setStyle(Paint.Style.FILL);
                    // 255 * 0.75 truncates to 191; alpha is reset to 255 afterwards because the
                    // same paint is reused for the next shapes.
                    mInnerCirclePaint.setAlpha((int) (255 * 0.75f));
                    canvas.drawRect(mCursorRect, mInnerCirclePaint);
                    mInnerCirclePaint.setAlpha(255);
                }
            }
            canvas.drawCircle(x, y, mlittleCircleRadius, mLittleCirclePaint);
            canvas.restore();
        }


        // setPitchPosition must have supplied a point before pitch mode is drawn, since
        // mPositionPitch is read here without a check.
        if (mIsInPitchMode) {
            canvas.save();
            canvas.rotate(mPitchRotationDegrees, (mBounds.right - mBounds.left) / 2.0f, (mBounds.bottom - mBounds.top) / 2.0f);
            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            mInnerCirclePaint.setColor(0xBE9E1E1E);
            mInnerCirclePaint.setAlpha((int) (255 * 0.75f));
            canvas.drawCircle(mPositionPitch.x, mPositionPitch.y, mPitchCircleRadius, mInnerCirclePaint);
            mInnerCirclePaint.setAlpha(255);
            canvas.restore();
        }

        if (mLeftBendDrawable != null) {
            mLeftBendDrawable.draw(canvas);
        }

        if (mRightBendDrawable != null) {
            mRightBendDrawable.draw(canvas);
        }

        if (mTopPitchDrawable != null) {
            mTopPitchDrawable.draw(canvas);
        }

        // Only one gradient shows: the plus gradient covers the right half when mBendEffectState
        // is positive, the minus gradient the left half when negative, and none at zero.
        canvas.save();
        canvas.clipPath(mClipCirclePath);
        if (mBendEffectState > 0) {
            mGradientDrawablePlus.draw(canvas);
        } else if (mBendEffectState < 0) {
            mGradientDrawableMinus.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // The base class is called first, and the layout below reads mInnerCircleRadius and
        // mJogRadius as they stand after that call.
        super.onBoundsChange(bounds);

        int w = bounds.right - bounds.left;
        int h = bounds.bottom - bounds.top;

        // Bend arrows sit at half the inner radius left and right of center, and the pitch arrow
        // sits the same distance above. For w = h = 400 and an inner radius of 80: xr = 240, xl =
        // 160, yt = 160.
        int xr = (int) (w / 2 + mInnerCircleRadius / 2.0f);
        int xl = (int) (w / 2 - mInnerCircleRadius / 2.0f);
        int yt = (int) (h / 2 - mInnerCircleRadius / 2.0f);

        // Shifting right by one halves the sizes. With an arrow 20 px high and 30 px wide, hBend =
        // 10 and widthBend = 15, giving the right arrow the rectangle (225, 190, 255, 210).
        int hBend = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_height) >> 1;
        int widthBend = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_width) >> 1;

        Rect rightBendBounds = new Rect(xr - widthBend, h / 2 - hBend, xr + widthBend, h / 2 + hBend);
        Rect leftBendBounds = new Rect(xl - widthBend, h / 2 - hBend, xl + widthBend, h / 2 + hBend);
        // Width and height are swapped for the upward arrow so it has the same shape turned
        // vertically.
        Rect topPitchBounds = new Rect(w / 2 - hBend, yt - widthBend, w / 2 + hBend, yt + widthBend);


        mLeftBendDrawable.clearBoundsAndPath();
        mLeftBendDrawable.setBounds(leftBendBounds);
        mRightBendDrawable.clearBoundsAndPath();
        mRightBendDrawable.setBounds(rightBendBounds);
        mTopPitchDrawable.clearBoundsAndPath();
        mTopPitchDrawable.setBounds(topPitchBounds);

        mClipCirclePath.reset();
        mClipCirclePath.moveTo(w / 2, h / 2);
        mClipCirclePath.addCircle(w / 2, h / 2, mJogRadius, Path.Direction.CW);

        // The plus gradient covers the right half and the minus gradient the left; w / 2 * 2 uses
        // integer division, so for an odd width such as 401 the right edge is 400.
        Rect bendGradientPlusBounds = new Rect(w / 2, 0, w / 2 * 2, bounds.height());
        Rect bendGradientMinusBounds = new Rect(0, 0, w / 2, bounds.height());
        mGradientDrawablePlus.setBounds(bendGradientPlusBounds);
        mGradientDrawableMinus.setBounds(bendGradientMinusBounds);

        // The inner path depends on the size, so it is rebuilt here for the current artwork state.
        computeInnerCirclePath(mHasArtwork);

        // The center dot is 2% of the height, e.g. 8 px for a 400 px tall jog; the pitch marker is
        // half the inner radius.
        mlittleCircleRadius = mBounds.height() * 0.02f;

        mPitchCircleRadius = mInnerCircleRadius / 2.0f;
    }

    /**
     * Called by ObjectAnimator through the property name "bendArrowAlpha", so the name and public
     * access must stay as they are; both bend arrows always share one alpha.
     */
    @Override
    public void setBendArrowAlpha(int alpha) {
        mLeftBendDrawable.setAlpha(alpha);
        mRightBendDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    /**
     * Animated through the property name "pitchArrowAlpha" in showHidePitchArrow, so it must keep
     * this name.
     */
    public void setPitchArrowAlpha(int alpha) {
        mTopPitchDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setBendEffect(float bendPosRatio) {
        super.setBendEffect(bendPosRatio);
        // Only the gradient on the side being bent is retinted; a ratio of exactly 0 keeps both
        // filters as they were.
        if (bendPosRatio < 0) {
            mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        } else if (bendPosRatio > 0) {
            mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        }
        invalidateSelf();
    }

    @Override
    public void showHideBendArrows(boolean showArrow) {
        // Returning early when the state is unchanged stops a repeated call from restarting the
        // fade from the fully shown or fully hidden value.
        if (showArrow == mShowBendArrows)
            return;
        mShowBendArrows = showArrow;
        ObjectAnimator.ofInt(this, "bendArrowAlpha", showArrow ? 0 : 255, showArrow ? 255 : 0).start();
    }

    @Override
    public void showHidePitchArrow(boolean showArrow) {
        // The base class is told on every call, even when the arrow state is unchanged and no fade
        // starts.
        super.showHidePitchArrow(showArrow);
        if (showArrow == mShowPitchArrow)
            return;
        mShowPitchArrow = showArrow;
        ObjectAnimator.ofInt(this, "pitchArrowAlpha", showArrow ? 0 : 255, showArrow ? 255 : 0).start();
    }

    @Override
    public void setPitchMode(boolean b) {
        super.setPitchMode(b);
    }

    @Override
    public void setPlayerIdx(int playerIndex) {
        super.setPlayerIdx(playerIndex);
        // Both gradients get the player color darkened by 0.5, combined with MULTIPLY, so the
        // white end of each gradient takes that color and the transparent end stays transparent.
        mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIndex, 0.5f), PorterDuff.Mode.MULTIPLY);
        mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIndex, 0.5f), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected Bitmap generateBackgroundImage(boolean needArtwork) {
        // The previous background is recycled before a new one is built, so a caller must not keep
        // using the old bitmap.
        if (mBackgroundImg != null) {
            mBackgroundImg.recycle();
            mBackgroundImg = null;
        }

        Bitmap result = Bitmap.createBitmap((int) mBounds.width(), (int) mBounds.height(), Bitmap.Config.ARGB_8888);
        //create drawing canvas
        Canvas canvas = new Canvas(result);

        //create paint with anti-aliasing flag
        Paint painter = new Paint(Paint.ANTI_ALIAS_FLAG);

        float x = 0.5f * (mBounds.right - mBounds.left);
        float y = 0.5f * (mBounds.bottom - mBounds.top);

        //draw background
        if (!needArtwork) {
            int color = ThemeUtils.getPlayerColor(mPlayerIdx);
            painter.setColor(color);
            painter.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, mJogRadius, painter);
        }

        painter.setColor(Color.BLACK);
        painter.setStyle(Paint.Style.STROKE);
        float size = mContext.getResources().getDimension(R.dimen.jog_border_width);
        painter.setStrokeWidth(size);
        // A stroke is centered on its circle, so a radius of mJogRadius plus half the width puts
        // the ring just outside the wheel: with a 4 px border and R = 100 the stroke covers 100 to
        // 104.
        canvas.drawCircle(x, y, mJogRadius + 0.5f * size, painter);

        return result;
    }

    @Override
    protected Bitmap generateRotatingImage(boolean needArtwork) {
        Bitmap result = Bitmap.createBitmap((int) mBounds.width(), (int) mBounds.height(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);

        // A loaded track gets grooves and a refreshed overlay path; with no track only the plain
        // inner circle is painted into the bitmap.
        if (mTrackIsLoaded) {
            createGrooves(canvas);
            computeInnerCirclePath(needArtwork);
        } else {
            createInnerCircleWithoutCursor(canvas);
        }

        return result;
    }

    @Override
    public Transformation getCoverTransformation() {
        return mCoverTransformation;
    }

    @Override
    public Target getCoverTarget() {
        return mTarget;
    }

    @Override
    public boolean shouldLoadCovers() {
        return true;
    }

    private void createGrooves(Canvas canvas) {
        float x = 0.5f * (mBounds.right - mBounds.left);
        float y = 0.5f * (mBounds.bottom - mBounds.top);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 0x25 alpha makes the grooves faint over whatever is beneath them.
        paint.setColor(0x251E1E1E);
        paint.setStyle(Paint.Style.STROKE);

        int i = 1;
        float bigGroove = mContext.getResources().getDimension(R.dimen.big_groove_size);
        float minorGroove = mContext.getResources().getDimension(R.dimen.minor_groove_size);
        float spaceG = mContext.getResources().getDimension(R.dimen.space_between_groove);
        float firstGroove = mContext.getResources().getDimension(R.dimen.first_groove_size);
        // The first ring at the inner radius uses the first groove width, and the others start one
        // such width further out. With inner 80, first 4, spacing 6 and jog 100 the rings are at
        // 84, 90 and 96, all minor, since i only reaches 3.
        float begin = mInnerCircleRadius + firstGroove;
        paint.setStrokeWidth(firstGroove);
        canvas.drawCircle(x, y, mInnerCircleRadius, paint);
        for (float currentRadius = begin; currentRadius < mJogRadius; currentRadius += spaceG) {
            if (i % 4 == 0) {
                paint.setStrokeWidth(bigGroove);
            } else {
                paint.setStrokeWidth(minorGroove);
            }
            canvas.drawCircle(x, y, currentRadius, paint);
            i++;
        }
    }

    /**
     * Paints a filled inner circle directly into the rotating image, used when no track is loaded.
     */
    private void createInnerCircleWithoutCursor(Canvas canvas) {
        Path innerCirclePath = new Path();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(0xBE9E1E1E);
        float centerX = 0.5f * (mBounds.right - mBounds.left);
        float centerY = 0.5f * (mBounds.bottom - mBounds.top);

        //draw inner circle
        innerCirclePath.moveTo(centerX, centerY);
        innerCirclePath.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);
        innerCirclePath.close();
        canvas.drawPath(innerCirclePath, paint);

        //prepare coloring for artwork loading
        if (TextUtils.isEmpty(mArtworkUri)) {
            paint.setColor(0xBE9E1E1E);
        } else {
            paint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
        }
    }

    private void computeInnerCirclePath(boolean needArtwork) {
        float centerX = 0.5f * (mBounds.right - mBounds.left);
        float centerY = 0.5f * (mBounds.bottom - mBounds.top);

        // Reset first, because this runs on each bounds change and artwork change and would
        // otherwise add shapes on top of the old ones.
        mInnerCirclePath.reset();

        mInnerCirclePath.moveTo(centerX, centerY);
        mInnerCirclePath.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);

        // The bar and the cursor are both twice this value thick: 24 px for a 400 px tall jog.
        float jogLineRadius = mBounds.height() * 0.03f;
        float jogBorderRadius = mContext.getResources().getDimension(R.dimen.jog_border_width);
        // With artwork the cursor runs from the inner circle edge to the right edge minus a full
        // border width and stays outside the path. Without artwork a bar from the center to the
        // right edge minus half the border is added to the path, so it fills and turns together
        // with the circle.
        if (needArtwork) {
            //cursor
            mCursorRect.set(centerX + mInnerCircleRadius, centerY - jogLineRadius, mBounds.width() - jogBorderRadius, centerY + jogLineRadius);
        } else {
            //line
            mInnerCirclePath.addRect(new RectF(centerX, centerY - jogLineRadius, mBounds.width() - (0.5f * jogBorderRadius), centerY + jogLineRadius), Path.Direction.CW);
        }
        mInnerCirclePath.close();
    }
}
