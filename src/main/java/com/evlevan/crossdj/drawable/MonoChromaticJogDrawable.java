/*
 * Draws a turntable jog for one player in three layers: a rotating image, a static background
 * ring, and overlays drawn each frame in onDrawCover. Picasso loads the cover through
 * mCoverTransformation, which crops it to a square, tints it in the player colour and cuts in
 * grooves. mTarget then either uses that bitmap as mRotatingImg or, if loading fails, rebuilds
 * both images without artwork. onBoundsChange lays out the arrows, gradients, clip circle, inner
 * circle path and radii that onDrawCover reads. Bend and pitch arrows fade in and out through
 * ObjectAnimator, which calls the alpha setters by property name.
 */
package com.evlevan.crossdj.drawable;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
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

/**
 * Turntable jog drawable that shows the track cover tinted in the player colour
 */
public final class MonoChromaticJogDrawable extends AbstractJogDrawable {

    /**
     * Angle around the centre by which onDrawCover rotates the pitch circle.
     */
    private float mPitchRotationDegrees;
    /**
     * Last angle passed to rotateJog, so the inner disc overlay turns together with the jog.
     */
    private float mDegrees;
    /**
     * Set by mTarget; it decides whether the cursor is a separate rectangle with a coloured border
     * or is merged into mInnerCirclePath.
     */
    private boolean mHasArtwork;
    private Paint mInnerCirclePaint;
    /**
     * Inner disc, plus the cursor bar when there is no artwork; rebuilt by computeInnerCirclePath.
     */
    private Path mInnerCirclePath;
    /**
     * Circle of jog radius that confines the bend gradients to the disc.
     */
    private Path mClipCirclePath;
    /**
     * Cursor bar drawn on its own, only when artwork is shown.
     */
    private RectF mCursorRect;
    private float mInnerCircleBorderWidth;

    /**
     * The arrows start fully transparent and become visible only through the alpha animators.
     */
    private ArrowDrawable mLeftBendDrawable;
    private ArrowDrawable mRightBendDrawable;
    private ArrowDrawable mTopPitchDrawable;
    /**
     * White fades to transparent toward the centre: at the right edge for plus and at the left
     * edge for minus. A MULTIPLY filter tints the white to the player colour.
     */
    private Drawable mGradientDrawablePlus;
    private Drawable mGradientDrawableMinus;
    /**
     * Last requested visibility, so an animation starts only when the state actually changes.
     */
    private boolean mShowBendArrows;
    private boolean mShowPitchArrow;
    /**
     * Centre of the pitch circle in drawable coordinates, supplied by the caller.
     */
    private PointF mPositionPitch;
    private float mPitchCircleRadius;

    /**
     * Radius of the hub dot, set to 2% of the bounds height in onBoundsChange.
     */
    private float mlittleCircleRadius;
    private Paint mLittleCirclePaint;

    private Transformation mCoverTransformation = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            // Crops the centre square, e.g. a 400x300 cover gives size 300, x 50 and y 0, and the
            // shader is shifted 50 px left.
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(squaredBitmap);
            Paint coverPaint = new Paint();
            Shader coverShader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            if (x != 0 || y != 0) {
                Matrix matrix = new Matrix();
                matrix.setTranslate(-x, -y);
                coverShader.setLocalMatrix(matrix);
            }
            coverPaint.setShader(coverShader);
            coverPaint.setAntiAlias(true);

            // Draw a circle in the middle of the dimension
            float centerX = (mBounds.right - mBounds.left) * 0.5f;
            // Circle centre and radius come from the drawable bounds and jog radius, not from
            // size.
            float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

            int lighterColor = ThemeUtils.getBrighterPlayerColor(mPlayerIdx, .75f);

            // Channel fractions of the brightened player colour, later used as per-channel
            // multipliers.
            float redPlayer = Color.red(lighterColor) / 255f;
            float greenPlayer = Color.green(lighterColor) / 255f;
            float bluePlayer = Color.blue(lighterColor) / 255f;

            // Black and white conversion
            ColorMatrix monoChromeMatrix = new ColorMatrix();
            monoChromeMatrix.setSaturation(0);

            ColorMatrix scaleMatrix = new ColorMatrix();
            // Applied after desaturation by postConcat. With a lighter colour of (255,128,0), a
            // grey pixel of 200 becomes about (200,100,0), and alpha is cut to 75%.
            scaleMatrix.setScale(redPlayer, greenPlayer, bluePlayer, 0.75f);

            monoChromeMatrix.postConcat(scaleMatrix);

            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(monoChromeMatrix);
            coverPaint.setColorFilter(colorFilter);

            canvas.drawCircle(centerX, centerY, mJogRadius, coverPaint);

            // Paint inner circle
            coverPaint.setShader(null);

            Paint innerCirclePaint = new Paint();
            // Translucent black stroke; its width is set per groove in the loop below.
            innerCirclePaint.setColor(0x25000000);
            innerCirclePaint.setAntiAlias(true);
            innerCirclePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerX, centerY, mInnerCircleRadius, innerCirclePaint);

            // Create grooves on cover
            int numberOfGroove = 1; // Inner circle is already drawn so 1 groove is done
            float bigGrooveWidth = mContext.getResources().getDimension(R.dimen.big_groove_size);
            float grooveWidth = mContext.getResources().getDimension(R.dimen.minor_groove_size);
            float spaceBetweenGrooves = mContext.getResources().getDimension(R.dimen.space_between_groove);

            // The first pass redraws the inner circle radius, and every fourth ring is thick. With
            // the counter starting at 1, passes 1 to 3 are thin and pass 4, at inner radius plus
            // three spacings, is thick.
            for (float i = mInnerCircleRadius; i < mJogRadius; i = i + spaceBetweenGrooves) {
                if (numberOfGroove % 4 == 0) {
                    innerCirclePaint.setStrokeWidth(bigGrooveWidth);
                } else {
                    innerCirclePaint.setStrokeWidth(grooveWidth);
                }
                canvas.drawCircle(centerX, centerY, i, innerCirclePaint);
                numberOfGroove++;
            }

            // Picasso's Transformation contract requires the source to be recycled when a new
            // bitmap is returned.
            source.recycle();

            return squaredBitmap;
        }

        @Override
        public String key() {
            // Picasso caches by this key, so including the player colour keeps a cover tinted for
            // one colour from being reused for another.
            return "MonoChromaticCoverTransform" + String.valueOf(ThemeUtils.getPlayerColor(mPlayerIdx));
        }
    };

    private Target mTarget = new Target() {
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // Without artwork, both images are regenerated in the untinted, groove-only style.
            mHasArtwork = false;
            mRotatingImg = generateRotatingImage(mHasArtwork);
            mBackgroundImg = generateBackgroundImage(mHasArtwork);
            invalidateSelf();
        }

        @Override
        public void onBitmapLoaded(Bitmap imageLoaded, Picasso.LoadedFrom from) {
            // The transformed cover is used directly as the rotating layer. The path is recomputed
            // so the cursor becomes the separate rectangle.
            mHasArtwork = true;
            mRotatingImg = imageLoaded;
            computeInnerCirclePath(mHasArtwork);
            invalidateSelf();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * Paints, paths and arrows are created once and reused. The arrows get empty bounds until
     * onBoundsChange places them.
     */
    public MonoChromaticJogDrawable(Context context) {
        super(context);
        mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInnerCirclePath = new Path();
        mClipCirclePath = new Path();
        mCursorRect = new RectF();

        mLeftBendDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.left);
        mLeftBendDrawable.setAlpha(0);

        mRightBendDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.right);
        mRightBendDrawable.setAlpha(0);

        mTopPitchDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.top);
        mTopPitchDrawable.setAlpha(0);

        mGradientDrawablePlus = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{Color.WHITE, 0x00000000});
        mGradientDrawableMinus = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.WHITE, 0x00000000});

        mInnerCircleBorderWidth = mContext.getResources().getDimension(R.dimen.jog_inner_border_width);

        mLittleCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLittleCirclePaint.setStyle(Paint.Style.FILL);
        // Grey at 75% opacity for the hub dot.
        mLittleCirclePaint.setColor(0xBF808080);

    }

    @Override
    public void rotateJog(float degrees) {
        super.rotateJog(degrees);
        // Kept alongside the base behaviour so onDrawCover can rotate the inner disc overlay.
        mDegrees = degrees;
    }

    @Override
    public void setPitchPosition(PointF position) {
        mPositionPitch = position;
    }

    @Override
    public void onDrawCover(Canvas canvas) {
        // The disc, cursor and hub are drawn only for a loaded track, all rotated by the current
        // jog angle.
        if (mTrackIsLoaded) {
            canvas.save();

            float centerX = (mBounds.right - mBounds.left) / 2f;
            float centerY = (mBounds.bottom - mBounds.top) / 2f;
            canvas.rotate(mDegrees, centerX, centerY);
            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            mInnerCirclePaint.setColor(0xBF1E1E1E);
            // Fills the inner disc; without artwork this also fills the merged cursor bar.
            canvas.drawPath(mInnerCirclePath, mInnerCirclePaint);

            // rect indicator
            if (mHasArtwork) {
                mInnerCirclePaint.setStyle(Paint.Style.STROKE);
                mInnerCirclePaint.setStrokeWidth(mInnerCircleBorderWidth);
                // setColor resets alpha to opaque, so the border is fully opaque even after an
                // earlier alpha change.
                mInnerCirclePaint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
                canvas.drawCircle(centerX, centerY, mInnerCircleRadius, mInnerCirclePaint);
                // The cursor is hidden in pitch mode. Its alpha is lowered to 191 and then
                // restored so later draws start opaque.
                if (!mIsInPitchMode) {
                    mInnerCirclePaint.setStyle(Paint.Style.FILL);
                    mInnerCirclePaint.setAlpha(191);
                    canvas.drawRect(mCursorRect, mInnerCirclePaint);
                    mInnerCirclePaint.setAlpha(255);
                }
            }

            canvas.drawCircle(centerX, centerY, mlittleCircleRadius, mLittleCirclePaint);

            canvas.restore();
        }

        // Pitch circle, half the inner radius, drawn at mPositionPitch and rotated by
        // mPitchRotationDegrees.
        if (mIsInPitchMode) {
            canvas.save();

            float centerX = (mBounds.right - mBounds.left) / 2f;
            float centerY = (mBounds.bottom - mBounds.top) / 2f;
            canvas.rotate(mPitchRotationDegrees, centerX, centerY);

            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            mInnerCirclePaint.setColor(0xBF1E1E1E);
            mInnerCirclePaint.setAlpha(191);
            canvas.drawCircle(mPositionPitch.x, mPositionPitch.y, mPitchCircleRadius, mInnerCirclePaint);
            mInnerCirclePaint.setAlpha(255);

            canvas.restore();
        }

        // Arrows are drawn unrotated, on top of the disc; at alpha 0 they are invisible.
        if (mLeftBendDrawable != null) {
            mLeftBendDrawable.draw(canvas);
        }
        if (mRightBendDrawable != null) {
            mRightBendDrawable.draw(canvas);
        }

        if (mTopPitchDrawable != null) {
            mTopPitchDrawable.draw(canvas);
        }

        // A positive bend state lights the right half and a negative one the left half, clipped to
        // the jog circle; zero draws neither.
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
        super.onBoundsChange(bounds);

        // Centre in local coordinates, from width and height only, matching the other centre
        // calculations here.
        int centerX = (bounds.right - bounds.left) / 2;
        int centerY = (bounds.bottom - bounds.top) / 2;

        // Side arrows sit half the inner radius left and right of the centre, and the pitch arrow
        // the same distance above it.
        int rightX = (int) (centerX + (mInnerCircleRadius / 2f));
        int leftX = (int) (centerX - (mInnerCircleRadius / 2f));

        int topY = (int) (centerY - (mInnerCircleRadius / 2f));

        int height = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_height);
        int width = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_width);
        // Half sizes. The top arrow swaps width and height because it points upward: a 20x30 arrow
        // gives 20x30 side boxes and a 30x20 top box.
        int half_height = height >> 1;
        int half_width = width >> 1;


        Rect rightBounds = new Rect(rightX - half_width,
                (centerY - half_height),
                rightX + half_width,
                (centerY + half_height));

        Rect leftBounds = new Rect(leftX - half_width,
                (centerY - half_height),
                leftX + half_width,
                (centerY + half_height));

        Rect topBounds = new Rect(centerX - half_height,
                (topY - half_width),
                centerX + half_height,
                (topY + half_width));

        // Old arrow paths are cleared before new bounds are set, so each arrow is rebuilt for the
        // new size.
        mLeftBendDrawable.clearBoundsAndPath();
        mLeftBendDrawable.setBounds(leftBounds);
        mRightBendDrawable.clearBoundsAndPath();
        mRightBendDrawable.setBounds(rightBounds);

        mTopPitchDrawable.clearBoundsAndPath();
        mTopPitchDrawable.setBounds(topBounds);

        mClipCirclePath.reset();
        mClipCirclePath.moveTo(centerX, centerY);
        mClipCirclePath.addCircle(centerX, centerY, mJogRadius, Path.Direction.CW);

        //create Rect for left and right gradient drawable
        Rect rectGradientPlus = new Rect(centerX, 0, centerX * 2, bounds.height());
        Rect rectGradientMinus = new Rect(0, 0, centerX, bounds.height());
        mGradientDrawablePlus.setBounds(rectGradientPlus);
        mGradientDrawableMinus.setBounds(rectGradientMinus);

        // Depends on the radii already updated by super.onBoundsChange, so it runs after it.
        computeInnerCirclePath(mHasArtwork);
        mlittleCircleRadius = mBounds.height() * 0.02f;

        // The pitch circle is half the inner disc radius.
        mPitchCircleRadius = mInnerCircleRadius / 2f;
    }

    /**
     * Target of the "bendArrowAlpha" animator, which finds this setter by name; renaming it breaks
     * the fade.
     */
    @Override
    public void setBendArrowAlpha(int alpha) {
        mLeftBendDrawable.setAlpha(alpha);
        mRightBendDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    /**
     * Target of the "pitchArrowAlpha" animator, found by name like setBendArrowAlpha.
     */
    public void setPitchArrowAlpha(int alpha) {
        mTopPitchDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setBendEffect(float intensity) {
        super.setBendEffect(intensity);
        // Only the gradient on the side given by the sign is recoloured; zero intensity changes no
        // filter but still redraws.
        if (intensity < 0) {
            mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);

        } else if (intensity > 0) {
            mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        }

        invalidateSelf();
    }

    @Override
    public void showHideBendArrows(boolean show) {
        if (show != mShowBendArrows) {
            mShowBendArrows = show;
            // Animates alpha from 0 to 255 when showing and 255 to 0 when hiding, using the
            // default duration.
            int valueIn = show ? 0 : 255;
            int valueOut = show ? 255 : 0;
            ObjectAnimator.ofInt(this, "bendArrowAlpha", valueIn, valueOut).start();
        }
    }

    @Override
    public void showHidePitchArrow(boolean show) {
        super.showHidePitchArrow(show);
        // Same fade as the bend arrows, run after the base class has updated its own state.
        if (show != mShowPitchArrow) {
            mShowPitchArrow = show;
            int valueIn = show ? 0 : 255;
            int valueOut = show ? 255 : 0;
            ObjectAnimator.ofInt(this, "pitchArrowAlpha", valueIn, valueOut).start();
        }
    }

    @Override
    public void setPitchMode(boolean isInPitchMode) {
        super.setPitchMode(isInPitchMode);
    }

    @Override
    public void setPlayerIdx(int playerIdx) {
        super.setPlayerIdx(playerIdx);
        // Multiplying the white gradient by half-dark player colour gives a fade in that colour.
        mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected Bitmap generateBackgroundImage(boolean hasArtwork) {
        // The previous background is recycled first, so only one background bitmap is held.
        if (mBackgroundImg != null) {
            mBackgroundImg.recycle();
            mBackgroundImg = null;
        }
        Bitmap backgroundImg = Bitmap.createBitmap((int) mBounds.width(), (int) mBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(backgroundImg);
        Paint coloredBgPainter = new Paint(Paint.ANTI_ALIAS_FLAG);

        float centerX = (mBounds.right - mBounds.left) * 0.5f;
        float centerY = (mBounds.bottom - mBounds.top) * 0.5f;
        float jogRadius = mJogRadius;

        // Generate background jog bitmap
        if (!hasArtwork) {
            coloredBgPainter.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
            coloredBgPainter.setStyle(Paint.Style.FILL);
            maskCanvas.drawCircle(centerX, centerY, jogRadius, coloredBgPainter);
        }

        coloredBgPainter.setColor(Color.BLACK);
        coloredBgPainter.setStyle(Paint.Style.STROKE);
        float borderWidth = mContext.getResources().getDimension(R.dimen.jog_border_width);
        coloredBgPainter.setStrokeWidth(borderWidth);
        // The stroke is centred half a width outside the jog radius. With radius 100 and width 8
        // it spans 100 to 108 and hugs the disc edge.
        maskCanvas.drawCircle(centerX, centerY, jogRadius + borderWidth * .5f, coloredBgPainter);
        return backgroundImg;
    }

    @Override
    protected Bitmap generateRotatingImage(boolean hasArtwork) {
        // A fresh full-size bitmap on each call; an unloaded track gets only the plain inner disc.
        Bitmap rotatingImg = Bitmap.createBitmap((int) mBounds.width(), (int) mBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas rotationCanvas = new Canvas(rotatingImg);
        if (mTrackIsLoaded) {
            createGrooves(rotationCanvas);
            computeInnerCirclePath(hasArtwork);
        } else {
            createInnerCircleWithoutCursor(rotationCanvas);
        }
        return rotatingImg;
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
        // Always reports that cover art should be loaded for this jog.
        return true;
    }


    private void createGrooves(Canvas mCanvas) {


        float centerX = (mBounds.right - mBounds.left) * 0.5f;
        float centerY = (mBounds.bottom - mBounds.top) * 0.5f;
        /* First inner pictured circle */
        Paint innerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerCirclePaint.setColor(0x251E1E1E);
        innerCirclePaint.setStyle(Paint.Style.STROKE);

        // Create grooves on cover
        int numberOfGroove = 1; // Inner circle is already drawn so 1 groove is done
        float bigGrooveWidth = mContext.getResources().getDimension(R.dimen.big_groove_size);
        float grooveWidth = mContext.getResources().getDimension(R.dimen.minor_groove_size);
        float spaceBetweenGrooves = mContext.getResources().getDimension(R.dimen.space_between_groove);
        // The first ring uses its own width and the loop starts one such width further out. With
        // inner radius 50, first width 4 and spacing 6, rings fall at 54, 60 and 66, and the thick
        // fourth ring at 72.
        float firsGrooveWidth = mContext.getResources().getDimension(R.dimen.first_groove_size);

        float innerCircleRadius = mInnerCircleRadius + firsGrooveWidth;

        innerCirclePaint.setStrokeWidth(firsGrooveWidth);
        // The first ring is drawn at the inner radius before the loop, which is why the counter
        // starts at 1.
        mCanvas.drawCircle(centerX, centerY, mInnerCircleRadius, innerCirclePaint);

        for (float i = innerCircleRadius; i < mJogRadius; i = i + spaceBetweenGrooves) {
            if (numberOfGroove % 4 == 0) {
                innerCirclePaint.setStrokeWidth(bigGrooveWidth);
            } else {
                innerCirclePaint.setStrokeWidth(grooveWidth);
            }
            mCanvas.drawCircle(centerX, centerY, i, innerCirclePaint);
            numberOfGroove++;
        }
    }

    private void createInnerCircleWithoutCursor(Canvas rotatingCanvas) {
        Path tempPath = new Path();
        Paint innerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerCirclePaint.setStyle(Paint.Style.FILL);
        innerCirclePaint.setColor(0xBF1E1E1E);

        // Draw a circle in the middle of the dimension
        float centerX = (mBounds.right - mBounds.left) * 0.5f;
        float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

        // The disc is filled with the same translucent dark grey used by onDrawCover.
        tempPath.moveTo(centerX, centerY);
        tempPath.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);
        tempPath.close();
        rotatingCanvas.drawPath(tempPath, innerCirclePaint);

        if (TextUtils.isEmpty(mArtworkUri)) {
            innerCirclePaint.setColor(0xBF1E1E1E);
        } else {
            innerCirclePaint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
        }
    }


    private void computeInnerCirclePath(boolean hasArtwork) {
        float cursorLenght;
        float centerX = (mBounds.right - mBounds.left) * 0.5f;
        float centerY = (mBounds.bottom - mBounds.top) * 0.5f;
        // Reset first, because this runs from onBoundsChange, mTarget and generateRotatingImage.
        mInnerCirclePath.reset();
        mInnerCirclePath.moveTo(centerX, centerY);
        mInnerCirclePath.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);

        // rect indicator
        cursorLenght = mBounds.height() * 0.03f;
        float borderWidth = mContext.getResources().getDimension(R.dimen.jog_border_width);
        if (hasArtwork) {
            // With artwork the bar runs from the inner circle edge to the right bound minus the
            // border, outside the disc.
            mCursorRect.set(mInnerCircleRadius + centerX, centerY - cursorLenght, mBounds.width() - borderWidth, centerY + cursorLenght);
        } else {
            // Without artwork the bar starts at the centre and is added to the clockwise disc
            // path, so the union is filled together in the disc colour.
            RectF mTempRect = new RectF(centerX, centerY - cursorLenght, mBounds.width() - borderWidth * 0.5f, centerY + cursorLenght);
            mInnerCirclePath.addRect(mTempRect, Path.Direction.CW);
        }
        mInnerCirclePath.close();


    }
}
