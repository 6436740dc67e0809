/*
 * Base class for a jog-wheel drawable that draws, in order, a background bitmap, a bitmap rotated
 * by mRotatingMatrix, a cover drawn by the subclass, and optional bend plus and minus pictograms.
 * Subclasses supply the bitmaps, decide whether covers load, and provide the Picasso target and
 * transformation. A bounds change recomputes the radii, places the pictograms and regenerates the
 * images; setCoverUri triggers the same regeneration. Without an artwork URI, plain images are
 * generated synchronously; with one, the background is generated and the artwork is loaded
 * asynchronously into the subclass target.
 */
package com.evlevan.crossdj.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;

import virtual.dj.mixer.circle.R;

public abstract class AbstractJogDrawable extends Drawable {

    protected final Context mContext;
    protected int mPlayerIdx;
    protected float mInnerCircleRadius;
    protected Bitmap mRotatingImg;
    protected Bitmap mBackgroundImg;
    protected float mJogRadius;
    protected float mBendEffectState = 0.0f;
    protected boolean mBendMode = false;
    protected RectF mBounds = new RectF();
    protected boolean mIsInPitchMode = false;
    /**
     * Rotation about the centre of the bounds, set by rotateJog and applied only to mRotatingImg.
     */
    protected Matrix mRotatingMatrix = new Matrix();
    protected Drawable mPlusDrawable;
    protected Drawable mMinusDrawable;
    protected boolean mShowBendInfos = false;
    protected boolean mTrackIsLoaded = false;
    /**
     * Null or empty means plain images with no artwork.
     */
    protected String mArtworkUri;

    public AbstractJogDrawable(Context context) {
        mContext = context;
        mPlusDrawable = mContext.getResources().getDrawable(R.drawable.picto_bend_plus);
        mMinusDrawable = mContext.getResources().getDrawable(R.drawable.picto_bend_minus);
    }

    public abstract boolean shouldLoadCovers();

    public abstract void onDrawCover(Canvas canvas);

    public abstract Target getCoverTarget();

    public abstract Transformation getCoverTransformation();

    /**
     * Later draws sit on top, so the pictograms cover the cover and the wheel.
     */
    @Override
    public void draw(Canvas canvas) {

        if (mBackgroundImg != null) {
            canvas.drawBitmap(mBackgroundImg, 0, 0, null);
        }
        if (mRotatingImg != null) {
            canvas.drawBitmap(mRotatingImg, mRotatingMatrix, null);
        }

        onDrawCover(canvas);

        if (mShowBendInfos) {
            mMinusDrawable.draw(canvas);
            mPlusDrawable.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
    }

    /**
     * Positions are measured from the drawable's own origin rather than bounds.left, matching the
     * bitmaps drawn at 0,0.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        int windowWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int windowHeight = mContext.getResources().getDisplayMetrics().heightPixels;

        // Ignore bounds larger than the screen
        if (bounds.width() > windowWidth || bounds.height() > windowHeight) {
            // Returning here keeps the previous mBounds, radii and images.
            return;
        }

        super.onBoundsChange(bounds);
        mBounds.set(bounds);
        computeRadius();

        // Each pictogram is an eighth of the width, centred vertically. For a width of 800 it is
        // 100 px square, with the plus at the right edge minus padding and the minus at the left
        // edge plus padding.
        int sizeInfosBend = (int) (mBounds.width() / 8);
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.inset_small);
        int centerY = (bounds.bottom - bounds.top) / 2;
        mPlusDrawable.setBounds(bounds.width() - padding - sizeInfosBend, centerY - sizeInfosBend / 2,
                bounds.width() - padding, centerY + sizeInfosBend / 2);
        mMinusDrawable.setBounds(padding, centerY - sizeInfosBend / 2,
                padding + sizeInfosBend, centerY + sizeInfosBend / 2);

        generateCoverAsyncRequest();
    }

    public void showHideBendInfos(boolean shouldShow) {
        mShowBendInfos = shouldShow;
        invalidateSelf();
    }

    public void showHideBendArrows(boolean shouldShow) {

    }

    public void showHidePitchArrow(boolean shouldShow) {

    }

    public void setPitchMode(boolean isInPitchMode) {
        mIsInPitchMode = isInPitchMode;
        invalidateSelf();
    }

    /**
     * Jog radius is half the width less the border; inner radius is 36% of that. For a width of
     * 400 and a border of 8, this gives 192 and 69.12.
     */
    protected void computeRadius() {
        mJogRadius = (mBounds.right - mBounds.left) * 0.5f;
        mJogRadius -= mContext.getResources().getDimension(R.dimen.jog_border_width);
        mInnerCircleRadius = mJogRadius * 0.36f;
        invalidateSelf();
    }

    public void setBendArrowAlpha(int alpha) {

    }

    public void setBendEffect(float bendState) {
        mBendEffectState = bendState;
    }

    /**
     * Replaces any earlier rotation rather than adding to it, and does not invalidate the
     * drawable.
     */
    public void rotateJog(float degrees) {
        mRotatingMatrix.setRotate(degrees, (mBounds.right - mBounds.left) * 0.5f,
                (mBounds.bottom - mBounds.top) * 0.5f);
    }

    public void setPitchPosition(PointF positionPitch) {
    }

    public void setCoverUri(String coverUri) {
        // The track counts as loaded even when the URI is empty.
        mTrackIsLoaded = true;
        mArtworkUri = coverUri;
        generateCoverAsyncRequest();
        invalidateSelf();
    }

    protected void generateCoverAsyncRequest() {
        // Empty bounds skip the work, so a cover set before layout is loaded on the first
        // onBoundsChange.
        if (shouldLoadCovers() && !mBounds.isEmpty()) {
            if (TextUtils.isEmpty(mArtworkUri)) {
                mBackgroundImg = generateBackgroundImage(false);
                mRotatingImg = generateRotatingImage(false);
            } else {
                // Content and http(s) URLs are loaded as URIs; any other string is treated as a
                // file path.
                if (URLUtil.isContentUrl(mArtworkUri) || URLUtil.isNetworkUrl(mArtworkUri)) {
                    mBackgroundImg = generateBackgroundImage(true);
                    Picasso.with(mContext)
                            .load(mArtworkUri)
                            .centerCrop()
                            .resize(getCoverRequestedSize(), getCoverRequestedSize())
                            .transform(getCoverTransformation())
                            .into(getCoverTarget());
                } else {
                    mBackgroundImg = generateBackgroundImage(true);
                    Picasso.with(mContext)
                            .load(new File(mArtworkUri))
                            .centerCrop()
                            .resize(getCoverRequestedSize(), getCoverRequestedSize())
                            .transform(getCoverTransformation())
                            .into(getCoverTarget());
                }
            }
        }
    }

    /**
     * The cover is requested as a square as wide as the bounds.
     */
    protected int getCoverRequestedSize() {
        return (int) mBounds.width();
    }

    protected abstract Bitmap generateBackgroundImage(boolean withArtwork);

    protected abstract Bitmap generateRotatingImage(boolean withArtwork);
}
