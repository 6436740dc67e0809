/*
 * Draws a DJ jog wheel as three layers. The first is a background bitmap: a player-coloured disc
 * with a black rim. The second is a rotating bitmap holding the grooves, and optionally the cover
 * art cropped to a circle. The third is a set of overlays drawn each frame in onDrawCover: the
 * rotated cursor and inner ring, the pitch circle, the arrows and the bend gradients.
 * onBoundsChange lays out the arrows, the clip path, the gradient halves and the inner circle path
 * from the bounds and the inherited radii. When a cover loads through the Picasso Target, the
 * transformed bitmap replaces the rotating image and sets mHasArtwork, which switches how the
 * cursor is drawn. Arrow visibility is animated through the bendArrowAlpha and pitchArrowAlpha
 * properties, which resolve to the public alpha setters.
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

public final class SmallCoverJogDrawable extends AbstractJogDrawable {

    /**
     * Created lazily in getCoverTarget and kept in a field, so every cover request receives the
     * same instance.
     */
    private Target mTarget;
    /**
     * White-to-transparent fades that tint the jog during bend. The plus gradient covers the right
     * half and the minus gradient the left half, both tinted through a multiply colour filter.
     */
    private Drawable mGradientDrawablePlus;
    private Drawable mGradientDrawableMinus;
    /**
     * Radius of the centre dot, set to 2% of the bounds height in onBoundsChange.
     */
    private float mlittleCircleRadius;
    /**
     * Stays null until setPitchPosition is called, and onDrawCover reads it whenever pitch mode is
     * on.
     */
    private PointF mPositionPitch;
    private float mInnerCircleBorderWidth;
    private float mPitchRotationDegrees;
    /**
     * Half of the inner circle radius, recomputed on every bounds change.
     */
    private float mPitchCircleRadius;
    /**
     * Last angle passed to rotateJog; it rotates the cursor, the inner ring and the centre dot so
     * they turn with the platter.
     */
    private float mDegrees;

    /**
     * Arrows start with an empty Rect and get their real bounds in onBoundsChange.
     */
    private ArrowDrawable mLeftBendDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.left);
    private ArrowDrawable mRightBendDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.right);
    private ArrowDrawable mTopPitchDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.top);
    private Paint mLittleCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SmallCoverJogDrawable(Context context) {
        super(context);
        // All three arrows start fully transparent and become visible only through the show/hide
        // animations.
        mLeftBendDrawable.setAlpha(0);
        mRightBendDrawable.setAlpha(0);
        mTopPitchDrawable.setAlpha(0);
        // With RIGHT_LEFT, white sits at the right edge, so on the right-half bounds the fade runs
        // from the outer rim to transparent at the centre; LEFT_RIGHT mirrors this for the left
        // half.
        mGradientDrawablePlus = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{Color.WHITE, 0x00000000});
        mGradientDrawableMinus = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.WHITE, 0x00000000});
        mInnerCircleBorderWidth = mContext.getResources().getDimension(R.dimen.jog_inner_border_width);
        mLittleCirclePaint.setStyle(Paint.Style.FILL);
        mLittleCirclePaint.setColor(0xdf807f80);
    }

    @Override
    public void rotateJog(float degrees) {
        super.rotateJog(degrees);
        // Stored after the superclass call, for use by the overlays in onDrawCover.
        mDegrees = degrees;
    }

    @Override
    public void setPitchPosition(PointF positionPitch) {
        mPositionPitch = positionPitch;
    }

    @Override
    public void onDrawCover(Canvas canvas) {
        // Cover overlays are drawn only for a loaded track, and they rotate with the jog around
        // the bounds centre. With artwork, the dark cursor bar is drawn except in pitch mode,
        // followed by a brighter player-coloured ring around the art. Without artwork, a single
        // filled path draws the circle and the bar together.
        if (mTrackIsLoaded) {
            canvas.save();
            // The centre is half the width and height measured from the canvas origin, matching
            // the bitmaps, which are generated at bounds size.
            float centerX = (mBounds.right - mBounds.left) / 2f;
            float centerY = (mBounds.bottom - mBounds.top) / 2f;
            canvas.rotate(mDegrees, centerX, centerY);
            if (mHasArtwork) {
                if (!mIsInPitchMode) {
                    mInnerCirclePaint.setColor(0xbf1e1e1e);
                    mInnerCirclePaint.setStyle(Paint.Style.FILL);
                    mInnerCirclePaint.setAlpha(191);
                    canvas.drawRect(mCursorRect, mInnerCirclePaint);
                    // Alpha goes back to 255 because the same paint is reused right after for the
                    // ring stroke.
                    mInnerCirclePaint.setAlpha(255);
                }
                mInnerCirclePaint.setStyle(Paint.Style.STROKE);
                mInnerCirclePaint.setStrokeWidth(mInnerCircleBorderWidth * 1.5f);
                mInnerCirclePaint.setColor(ThemeUtils.getBrighterPlayerColor(mPlayerIdx, 0.4f));
                canvas.drawCircle(centerX, centerY, mInnerCircleRadius, mInnerCirclePaint);
            } else {
                mInnerCirclePaint.setStyle(Paint.Style.FILL);
                mInnerCirclePaint.setColor(0xbf1e1e1e);
                canvas.drawPath(mInnerCirclePath, mInnerCirclePaint);
            }
            canvas.drawCircle(centerX, centerY, mlittleCircleRadius, mLittleCirclePaint);
            canvas.restore();
        }
        // In pitch mode a translucent circle is drawn at mPositionPitch, so setPitchPosition must
        // have been called before the first draw in this mode.
        if (mIsInPitchMode) {
            canvas.save();
            canvas.rotate(mPitchRotationDegrees, (mBounds.right - mBounds.left) / 2f, (mBounds.bottom - mBounds.top) / 2f);
            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            mInnerCirclePaint.setColor(0xbf1e1e1e);
            mInnerCirclePaint.setAlpha(191);
            canvas.drawCircle(mPositionPitch.x, mPositionPitch.y, mPitchCircleRadius, mInnerCirclePaint);
            mInnerCirclePaint.setAlpha(255);
            canvas.restore();
        }

        // Arrows are drawn after the rotation is restored, so they stay fixed while the platter
        // turns.
        if (mLeftBendDrawable != null) {
            mLeftBendDrawable.draw(canvas);
        }
        if (mRightBendDrawable != null) {
            mRightBendDrawable.draw(canvas);
        }
        if (mTopPitchDrawable != null) {
            mTopPitchDrawable.draw(canvas);
        }

        // The gradient is clipped to the jog disc. The sign of the bend state picks the half, and
        // a state of exactly zero draws neither half.
        canvas.save();
        canvas.clipPath(mClipCirclePath);
        if (mBendEffectState > 0f) {
            mGradientDrawablePlus.draw(canvas);
        } else if (mBendEffectState < 0f) {
            mGradientDrawableMinus.draw(canvas);
        }
        canvas.restore();
    }

    private Path mClipCirclePath = new Path();

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // The left and right bend arrows sit half an inner radius either side of the centre, and
        // the pitch arrow sits half an inner radius above it. For example, with 400x400 bounds,
        // radius 80, arrow height 20 and width 10, arrowRight is (235,190,245,210) and arrowTop is
        // (190,155,210,165).
        int centerX = (bounds.right - bounds.left) / 2;
        int centerY = (bounds.bottom - bounds.top) / 2;
        int marginXRight = (int) (centerX + mInnerCircleRadius / 2f);
        int marginXLeft = (int) (centerX - mInnerCircleRadius / 2f);
        int marginYTop = (int) (centerY - mInnerCircleRadius / 2f);

        // Half the arrow height and half the arrow width. The top arrow swaps the axes because it
        // points up rather than sideways.
        int centerBase = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_height) >> 1;
        int centerSummit = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_width) >> 1;

        Rect arrowRight = new Rect(marginXRight - centerSummit, centerY - centerBase,
                marginXRight + centerSummit, centerY + centerBase);
        Rect arrowLeft = new Rect(marginXLeft - centerSummit, centerY - centerBase,
                marginXLeft + centerSummit, centerY + centerBase);

        Rect arrowTop = new Rect(centerX - centerBase, marginYTop - centerSummit,
                centerX + centerBase, marginYTop + centerSummit);

        mLeftBendDrawable.clearBoundsAndPath();
        mLeftBendDrawable.setBounds(arrowLeft);
        mRightBendDrawable.clearBoundsAndPath();
        mRightBendDrawable.setBounds(arrowRight);
        mTopPitchDrawable.clearBoundsAndPath();
        mTopPitchDrawable.setBounds(arrowTop);


        // Circle of the full jog radius, used only to clip the bend gradients.
        mClipCirclePath.reset();
        mClipCirclePath.moveTo(centerX, centerY);
        mClipCirclePath.addCircle(centerX, centerY, mJogRadius, Path.Direction.CW);

        // The plus gradient takes the right half and the minus gradient the left half, each
        // spanning the full bounds height.
        Rect gradientBoundsPlus = new Rect(centerX, 0, centerX * 2, bounds.height());
        Rect gradientBoundsMinus = new Rect(0, 0, centerX, bounds.height());

        mGradientDrawablePlus.setBounds(gradientBoundsPlus);
        mGradientDrawableMinus.setBounds(gradientBoundsMinus);
        // Rebuilt here because the inner circle path and the cursor rect depend on the bounds. The
        // dot radius is then 2% of the height, for example 8 for a 400 high jog.
        computeInnerCirclePath(mHasArtwork);
        mlittleCircleRadius = mBounds.height() * .02f;
        mPitchCircleRadius = mInnerCircleRadius / 2;

    }

    /**
     * Target of the "bendArrowAlpha" ObjectAnimator, which finds it by name. Renaming it or making
     * it non-public stops the fade, and invalidateSelf redraws each animation frame.
     */
    @Override
    public void setBendArrowAlpha(int alpha) {
        mLeftBendDrawable.setAlpha(alpha);
        mRightBendDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    /**
     * Target of the "pitchArrowAlpha" animator. Its name and public visibility must stay as they
     * are.
     */
    public void setPitchArrowAlpha(int alpha) {
        mTopPitchDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    /**
     * Retints only the gradient half matching the sign of the bend state; at zero both colour
     * filters are left unchanged.
     */
    @Override
    public void setBendEffect(float bendState) {
        super.setBendEffect(bendState);

        if (bendState < 0f) {
            mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        } else if (bendState > 0f) {
            mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        }

        invalidateSelf();
    }

    /**
     * Remembers the last requested state, so repeated calls with the same value do not restart the
     * fade.
     */
    private boolean mShowBendArrows = false;

    @Override
    public void showHideBendArrows(boolean shouldShow) {
        if (shouldShow != mShowBendArrows) {
            mShowBendArrows = shouldShow;
            // The fade always starts from the fully opposite alpha, 0 or 255, rather than from the
            // current alpha.
            ObjectAnimator.ofInt(this, "bendArrowAlpha", shouldShow ? 0 : 255, shouldShow ? 255 : 0).start();
        }
    }

    private boolean mShowPitchArrow = false;

    @Override
    public void showHidePitchArrow(boolean shouldShow) {
        super.showHidePitchArrow(shouldShow);
        if (shouldShow != mShowPitchArrow) {
            mShowPitchArrow = shouldShow;
            ObjectAnimator.ofInt(this, "pitchArrowAlpha", shouldShow ? 0 : 255, shouldShow ? 255 : 0).start();
        }
    }

    @Override
    public void setPitchMode(boolean isInPitchMode) {
        super.setPitchMode(isInPitchMode);
    }

    @Override
    public void setPlayerIdx(int playerIdx) {
        // Both gradients are retinted with a darker player colour here, so a player change takes
        // effect before any bend occurs.
        super.setPlayerIdx(playerIdx);
        mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected Bitmap generateBackgroundImage(boolean withCover) {
        // The previous background bitmap is recycled first, so nothing may keep drawing the old
        // instance after this call.
        if (mBackgroundImg != null) {
            mBackgroundImg.recycle();
            mBackgroundImg = null;
        }

        Bitmap bgBmp = Bitmap.createBitmap((int) mBounds.width(), (int) mBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas jogCanvas = new Canvas(bgBmp);
        Paint bgPainter = new Paint(Paint.ANTI_ALIAS_FLAG);

        float centerX = (mBounds.right - mBounds.left) * 0.5f;
        float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

        bgPainter.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
        bgPainter.setStyle(Paint.Style.FILL);
        jogCanvas.drawCircle(centerX, centerY, mJogRadius, bgPainter);

        bgPainter.setColor(Color.BLACK);
        bgPainter.setStyle(Paint.Style.STROKE);
        float jogBorderWidth = mContext.getResources().getDimension(R.dimen.jog_border_width);
        bgPainter.setStrokeWidth(jogBorderWidth);
        // The black stroke is centred at jogRadius + border/2, so it lies just outside the
        // coloured disc. For example, radius 180 with border 4 strokes from 180 to 184.
        jogCanvas.drawCircle(centerX, centerY, mJogRadius + jogBorderWidth * 0.5f, bgPainter);

        return bgBmp;
    }

    @Override
    protected Bitmap generateRotatingImage(boolean withCover) {
        Bitmap rotatingBmp = Bitmap.createBitmap((int) mBounds.width(), (int) mBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas rotatingCanvas = new Canvas(rotatingBmp);
        // With a loaded track the bitmap gets grooves and the cursor geometry is refreshed.
        // Otherwise it holds only a dark inner circle with no cursor.
        if (mTrackIsLoaded) {
            createGrooves(rotatingCanvas);
            computeInnerCirclePath(withCover);
        } else {
            createInnerCircleWithoutCursor(rotatingCanvas);
        }
        return rotatingBmp;
    }

    private Paint mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mInnerCirclePath = new Path();
    private RectF mCursorRect = new RectF();
    private boolean mHasArtwork = false;

    @Override
    public Transformation getCoverTransformation() {
        return mCoverTransformation;
    }

    @Override
    public Target getCoverTarget() {
        if (mTarget == null) {
            mTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    // The transformed cover already contains the grooves, so it replaces the
                    // rotating image directly.
                    mHasArtwork = true;
                    mRotatingImg = bitmap;
                    computeInnerCirclePath(true);
                    invalidateSelf();
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    mHasArtwork = false;
                    // On failure both bitmaps are regenerated without a cover, and the cursor
                    // falls back to the path drawn in onDrawCover.
                    mRotatingImg = generateRotatingImage(false);
                    mBackgroundImg = generateBackgroundImage(false);
                    invalidateSelf();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
        }
        return mTarget;
    }

    @Override
    public boolean shouldLoadCovers() {
        return true;
    }

    @Override
    protected int getCoverRequestedSize() {
        // Diameter of the inner circle, for example 160 for a radius of 80.
        return (int) (mInnerCircleRadius * 2);
    }

    /**
     * Turns a loaded cover into the whole rotating image. The output is a square with the smaller
     * bounds side, the cover is painted through a shader into a circle of the inner radius at the
     * bounds centre, and a faint border and the grooves are added. The source is recycled because
     * a new bitmap is returned.
     */
    private Transformation mCoverTransformation = new Transformation() {
        @Override
        public Bitmap transform(Bitmap bitmap) {
            final int newSize = (int) Math.min(mBounds.width(), mBounds.height());

            // Offsets that centre-crop the source to a square of the smaller bounds side, e.g. a
            // 300x200 bitmap with newSize 200 gives cropX 50 and cropY 0. A source
            // smaller than newSize gives negative offsets and is shifted the other way.
            final int cropX = (bitmap.getWidth() - newSize) / 2;
            final int cropY = (bitmap.getHeight() - newSize) / 2;

            Bitmap result = Bitmap.createBitmap(newSize, newSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            final float centerX = (mBounds.right - mBounds.left) * 0.5f;
            final float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // CLAMP repeats the edge pixels wherever the shifted source does not reach the circle.
            if (cropX != 0 || cropY != 0) {
                Matrix matrix = new Matrix();
                matrix.setTranslate(-cropX, -cropY);
                shader.setLocalMatrix(matrix);
            }
            paint.setShader(shader);
            paint.setAntiAlias(true);
            canvas.drawCircle(centerX, centerY, mInnerCircleRadius, paint);
            paint.setShader(null);

            Paint blackBorderPaint = new Paint();
            blackBorderPaint.setColor(0x25000000);
            blackBorderPaint.setAntiAlias(true);
            blackBorderPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerX, centerY, mInnerCircleRadius, blackBorderPaint);

            createGrooves(canvas);

            bitmap.recycle();

            return result;
        }

        @Override
        public String key() {
            // Picasso includes this key in the cache key of transformed results.
            return "SmallCoverTransform";
        }
    };

    /**
     * Draws concentric groove rings from the edge of the inner circle out to the jog radius, onto
     * either the rotating bitmap or the transformed cover.
     */
    private void createGrooves(Canvas canvas) {
        float centerX = (mBounds.right - mBounds.left) * 0.5f;
        float centerY = (mBounds.bottom - mBounds.top) * 0.5f;
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(0x251e1e1e);
        linePaint.setStyle(Paint.Style.STROKE);

        int radiusType = 1;

        float bigGrooveSize = mContext.getResources().getDimension(R.dimen.big_groove_size);
        float minorGrooveSize = mContext.getResources().getDimension(R.dimen.minor_groove_size);
        float spaceBetweenGrooves = mContext.getResources().getDimension(R.dimen.space_between_groove);
        float firstGrooveSize = mContext.getResources().getDimension(R.dimen.first_groove_size);

        float pointToBegin = mInnerCircleRadius + firstGrooveSize;

        linePaint.setStrokeWidth(firstGrooveSize);
        // The first band's stroke is centred half its width out, so it covers exactly from the
        // inner radius to the inner radius plus firstGrooveSize.
        canvas.drawCircle(centerX, centerY, mInnerCircleRadius + firstGrooveSize / 2f, linePaint);

        // Every fourth groove is drawn thicker
        for (float i = pointToBegin; i < mJogRadius; i += spaceBetweenGrooves) {
            // radiusType starts at 1, so the first thick ring is the fourth, at pointToBegin + 3 *
            // spaceBetweenGrooves. The loop relies on spaceBetweenGrooves being positive to
            // terminate.
            if (radiusType % 4 == 0) {
                linePaint.setStrokeWidth(bigGrooveSize);
            } else {
                linePaint.setStrokeWidth(minorGrooveSize);
            }
            canvas.drawCircle(centerX, centerY, i, linePaint);
            radiusType++;

        }
    }

    /**
     * Fills only the inner circle at the bounds centre in translucent dark grey, with no cursor
     * bar; this is the rotating image used when no track is loaded.
     */
    private void createInnerCircleWithoutCursor(Canvas rotatingCanvas) {

        final Path circlePath = new Path();
        final Paint innerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerCirclePaint.setStyle(Paint.Style.FILL);
        innerCirclePaint.setColor(0xbf1e1e1e);

        final float centerX = (mBounds.right - mBounds.left) * 0.5f;
        final float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

        circlePath.moveTo(centerX, centerY);
        circlePath.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);
        circlePath.close();

        rotatingCanvas.drawPath(circlePath, innerCirclePaint);

        if (TextUtils.isEmpty(mArtworkUri)) {
            innerCirclePaint.setColor(0xbf1e1e1e);
        } else {
            innerCirclePaint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
        }
    }

    /**
     * Builds the shared inner circle path and the cursor bar. The bar is 6% of the bounds height
     * tall, for example 24 for a height of 400, and runs right to the border.
     */
    private void computeInnerCirclePath(boolean hasArtwork) {
        final float centerX = (mBounds.right - mBounds.left) * 0.5f;
        final float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

        /*
          Inner circle path
         */
        mInnerCirclePath.reset();
        mInnerCirclePath.moveTo(centerX, centerY);
        mInnerCirclePath.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);

        /*
          Cursor rect: separate rect with artwork, part of the path otherwise
         */
        float jogLineRadius = mBounds.height() * .03f;

        float borderWidth = mContext.getResources().getDimension(R.dimen.jog_border_width);
        // With artwork, the bar is a separate rect from the circle's edge to the width minus a
        // full border. It is drawn on its own only outside pitch mode.
        if (hasArtwork) {
            mCursorRect.set(mInnerCircleRadius + centerX, centerY - jogLineRadius,
                    mBounds.width() - borderWidth, centerY + jogLineRadius);
        } else {
            // Without artwork, the bar starts at the centre and joins the circle path, so one fill
            // draws both; it ends half a border short of the right edge.
            mInnerCirclePath.addRect(new RectF(centerX, centerY - jogLineRadius,
                    mBounds.width() - borderWidth * 0.5f, centerY + jogLineRadius), Path.Direction.CW);

        }
        mInnerCirclePath.close();
    }
}
