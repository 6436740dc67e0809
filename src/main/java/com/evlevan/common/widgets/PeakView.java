/*
 * Draws an audio peak waveform as a filled shape above a baseline and, when mirrored, a matching
 * shape below it. Callers pass either a byte array of raw levels or a float array of scaled
 * levels. A background AsyncTask turns that input into Path objects, and onPostExecute swaps them
 * into the fields that onDraw paints. The byte array is kept so that onSizeChanged can rebuild the
 * paths for the new size. resetPeak, detaching, resizing and final loads cancel the running task
 * with cancel(false), so its result is routed to onCancelled and never reaches the view.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import virtual.dj.mixer.circle.R;

public final class PeakView extends View {

    private LoadPeakPointsTask mLoadPeakPointsTask;
    /**
     * Last byte array given to preLoadPeakPoints; a non-null value makes onSizeChanged start a
     * rebuild.
     */
    private byte[] mPeakBytesArray;
    private float[] currentFloatArray;
    private Paint mPainter = new Paint();
    /**
     * Read by onDraw and replaced by onPostExecute; both start empty, so nothing is drawn until a
     * task completes.
     */
    Path mPathUp = new Path(), mPathDown = new Path();
    private boolean mMirroredPeak, mSmoothPeak;
    /**
     * Number of horizontal points the byte data is averaged into; it is set only in onSizeChanged,
     * so it stays 0 until the first layout.
     */
    private int mNumPointsOnWidth;

    public PeakView(Context context) {
        this(context, null);
    }

    public PeakView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PeakView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mNumPointsOnWidth = 0;
        mMirroredPeak = true;
        mSmoothPeak = false;
        mPeakBytesArray = null;
        currentFloatArray = null;
        // Theme attributes can override the defaults set above: mirrored, not smooth.
        final TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.PeakView, defStyle, 0);

        mMirroredPeak = array.getBoolean(R.styleable.PeakView_mirrored_peak, mMirroredPeak);
        mSmoothPeak = array.getBoolean(R.styleable.PeakView_smooth_peak, mSmoothPeak);

        array.recycle();

        // Smooth mode spaces points 4dp apart, so round joins and a 2dp corner effect soften the
        // polyline.
        if (mSmoothPeak){
            mPainter.setStrokeJoin(Paint.Join.ROUND);
            mPainter.setStrokeCap(Paint.Cap.ROUND);
            mPainter.setPathEffect(new CornerPathEffect(2 * getResources().getDisplayMetrics().density));
        }
    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float densityFactor = getContext().getResources().getDisplayMetrics().density;
        mPainter.setStrokeWidth(densityFactor);
        float xSmoothPointSize = densityFactor;
        if (mSmoothPeak) {
            // Example: w = 1080 at density 3 gives 90 points 12 px apart in smooth mode, or 360
            // points 3 px apart otherwise.
            mNumPointsOnWidth = (int) (w / (densityFactor * 4));
            xSmoothPointSize *= 4.0f;
        } else {
            mNumPointsOnWidth = (int) (w / densityFactor);
        }

        // The old task is cancelled so that its paths, built for the previous size, are discarded.
        if (mPeakBytesArray != null) {
            if (mLoadPeakPointsTask != null)
                mLoadPeakPointsTask.cancel(false);
            mLoadPeakPointsTask = new LoadPeakPointsTask(mPeakBytesArray, mNumPointsOnWidth, xSmoothPointSize, h);
            mLoadPeakPointsTask.execute();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Paths are built from x = 0 and y = 0, so the canvas is shifted to the padded content
        // area.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.drawPath(mPathUp, mPainter);
        if (mMirroredPeak)
            canvas.drawPath(mPathDown, mPainter);
        canvas.restore();
    }

    /**
     * Fill style paints the closed area between the baseline and the outline.
     */
    public void setPeakColor(int color) {
        mPainter.setColor(color);
        mPainter.setStrokeWidth(0f);
        mPainter.setAntiAlias(true);
        mPainter.setStyle(Paint.Style.FILL);
        invalidate();
    }

    /**
     * mPeakBytesArray is not cleared, so a later resize rebuilds the old waveform.
     */
    public void resetPeak() {
        if (mLoadPeakPointsTask != null)
            mLoadPeakPointsTask.cancel(false);
        mPathUp.reset();
        if (mMirroredPeak)
            mPathDown.reset();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling keeps onPostExecute from setting paths on a view that has left the window.
        if (mLoadPeakPointsTask != null)
            mLoadPeakPointsTask.cancel(false);
    }

    /**
     * Before layout, only the array is stored and onSizeChanged builds it later. A non-final call
     * leaves the earlier task running, and that task may still deliver its paths. Only the newest
     * task stays reachable through the field.
     */
    public synchronized void preLoadPeakPoints(final byte[] peaksArray, boolean isFinalPeaks) {
        this.mPeakBytesArray = peaksArray;
        if (getWidth() > 0 && getHeight() > 0) {
            if (mLoadPeakPointsTask != null) {
                if (isFinalPeaks)
                    mLoadPeakPointsTask.cancel(false);
            }
            // Point spacing matches onSizeChanged: 1dp, or 4dp in smooth mode.
            float densityFactor = getResources().getDisplayMetrics().density;
            if (mSmoothPeak) {
                densityFactor *= 4.0f;
            }
            mLoadPeakPointsTask = new LoadPeakPointsTask(mPeakBytesArray, mNumPointsOnWidth, densityFactor, getHeight());
            mLoadPeakPointsTask.execute();
        }
    }

    /**
     * The float array is not stored, so a resize does not rebuild it; each element becomes one
     * point, so the drawn width depends on the array length.
     */
    public synchronized void preLoadPeakPoints(final float[] peaksArray, boolean isFinalPeaks) {
        if (getWidth() > 0 && getHeight() > 0) {
            if (mLoadPeakPointsTask != null) {
                if (isFinalPeaks)
                    mLoadPeakPointsTask.cancel(false);
            }
            float densityFactor = getResources().getDisplayMetrics().density;
            if (mSmoothPeak) {
                densityFactor *= 4.0f;
            }
            mLoadPeakPointsTask = new LoadPeakPointsTask(peaksArray, densityFactor, getHeight());
            mLoadPeakPointsTask.execute();
        }
    }

    private final class LoadPeakPointsTask extends AsyncTask<Void, Void, Path[]> {

        private byte[] mBytesPeakArray;
        private float[] floatPeakArray;
        private boolean mHasFinished = false;
        private float mDensity;
        private int mNumPointsOnWidth;
        private int yOriginPath;
        private int currentHeight;


        public LoadPeakPointsTask(byte[] peakArray, int numPointsOnWidth, float density, int currentHeight) {
            mBytesPeakArray = peakArray;
            mNumPointsOnWidth = numPointsOnWidth;
            mDensity = density;
            // Baseline: the vertical middle when mirrored, otherwise the bottom. This constructor
            // uses the full view height, and currentHeight stays 0.
            yOriginPath = mMirroredPeak ? currentHeight >> 1 : currentHeight;
        }

        public LoadPeakPointsTask(float[] peakArray, float density, int currentHeight) {
            floatPeakArray = peakArray;
            mNumPointsOnWidth = peakArray.length;
            mDensity = density;
            // Padding is taken off here, so the float path fits the content area.
            this.currentHeight = currentHeight - getPaddingTop() - getPaddingBottom();
            yOriginPath = mMirroredPeak ? this.currentHeight >> 1 : this.currentHeight;
        }

        public boolean hasFinished() {
            return mHasFinished;
        }

        @Override
        protected Path[] doInBackground(Void... params) {
            // Byte data takes precedence if both arrays were set.
            if (mBytesPeakArray != null) {
                return workOnByteArray();
            } else if (floatPeakArray != null) {
                return workOnFloatArray();
            }
            return null;
        }

        private Path[] workOnFloatArray() {
            Path[] pathArray = new Path[2];
            pathArray[0] = new Path();
            pathArray[0].setFillType(Path.FillType.EVEN_ODD);
            pathArray[0].moveTo(0, yOriginPath);
            if (mMirroredPeak) {
                pathArray[1] = new Path();
                pathArray[1].setFillType(Path.FillType.EVEN_ODD);
                pathArray[1].moveTo(0, yOriginPath);
            }
            int peakLength = floatPeakArray.length;
            // Values are scaled to half the content height. Example: height 200 and value 0.5 give
            // a point 50 px from the baseline.
            int halfHeight = currentHeight >> 1;
            for (int i = 0; i < peakLength && !isCancelled(); i++) {
                final float xPoint = i * mDensity;
                float yPointTop = floatPeakArray[i] * halfHeight;
                // Clamping to 1 px keeps silent stretches visible as a thin line.
                if (yPointTop < 1.0f)
                    yPointTop = 1.0f;
                pathArray[0].lineTo(xPoint, yOriginPath - yPointTop);
                if (mMirroredPeak)
                    pathArray[1].lineTo(xPoint, yOriginPath + yPointTop);
            }
            // Returning to the baseline at the last x lets the fill close along it.
            pathArray[0].lineTo((peakLength - 1) * mDensity, yOriginPath);
            if (mMirroredPeak)
                pathArray[1].lineTo((peakLength - 1) * mDensity, yOriginPath);
            return pathArray;
        }

        private Path[] workOnByteArray() {
            if (mNumPointsOnWidth > 0) {
                final float[] yPoints = new float[mNumPointsOnWidth];
                final int bytesPeakArrayLength = mBytesPeakArray.length;
                // Example: 1000 bytes over 360 points gives ceil(2.78) = 3. That makes 334 groups,
                // so the last 26 points stay 0 and lie on the baseline.
                int decimationFactor = (int) Math.ceil((double) bytesPeakArrayLength / (double) mNumPointsOnWidth);
                Path[] pathArray = new Path[2];

                pathArray[0] = new Path();
                pathArray[0].moveTo(0, yOriginPath);
                if (mMirroredPeak) {
                    pathArray[1] = new Path();
                    pathArray[1].moveTo(0, yOriginPath);
                }
                // An empty array gives 0 here, and 1 avoids an endless loop of zero steps.
                if (decimationFactor == 0)
                    decimationFactor = 1;
                int yIndex = 0;
                // Starting at 1 keeps the later reciprocal finite, and an all-zero input stays
                // flat.
                float maxPeak = 1.0f;
                int i, j, sum;
                i = sum = 0;
                // Average each group of decimationFactor bytes into one point
                while (i < bytesPeakArrayLength) {
                    // A cancelled task returns its partial paths, which go to onCancelled and are
                    // never drawn.
                    if (isCancelled())
                        return pathArray;
                    sum = 0;
                    for (j = 0; j < decimationFactor && (i + j) < bytesPeakArrayLength; j++) {
                        // The mask reads each byte as unsigned, 0 to 255.
                        sum += mBytesPeakArray[i + j] & 0xFF;
                        if (isCancelled())
                            return pathArray;
                    }
                    // j is the real group size, so a shorter last group is still averaged
                    // correctly.
                    yPoints[yIndex] = (float) sum / (float) j;
                    maxPeak = Math.max(maxPeak, yPoints[yIndex]);
                    i += decimationFactor;
                    yIndex++;
                }

                // Multiplying by this reciprocal scales the tallest average to yOriginPath.
                // Example: maximum 200, point 100 and yOriginPath 150 give 75 px.
                maxPeak = (1 / maxPeak);

                if (mMirroredPeak) {
                    for (i = 0; i < yPoints.length; i++) {
                        if (isCancelled())
                            return pathArray;
                        yPoints[i] *= (yOriginPath * maxPeak);
                        final float xPoint = i * mDensity;
                        pathArray[0].lineTo(xPoint, yOriginPath - yPoints[i]);
                        pathArray[1].lineTo(xPoint, yOriginPath + yPoints[i]);
                    }
                    // Both outlines end on the baseline at the full computed width, which closes
                    // the fill.
                    pathArray[0].lineTo(mNumPointsOnWidth * mDensity, yOriginPath);
                    pathArray[1].lineTo(mNumPointsOnWidth * mDensity, yOriginPath);
                } else {
                    for (i = 0; i < yPoints.length; i++) {
                        if (isCancelled())
                            return pathArray;
                        yPoints[i] *= (yOriginPath * maxPeak);
                        pathArray[0].lineTo((float) i * mDensity, yOriginPath - yPoints[i]);
                    }
                    pathArray[0].lineTo(mNumPointsOnWidth * mDensity, yOriginPath);
                }
                return pathArray;
            }
            // There are no points before the first layout.
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // mHasFinished is set here because, once cancelled, the task never reaches
            // onPostExecute.
            mHasFinished = true;
        }

        @Override
        protected void onCancelled(Path[] result) {
            super.onCancelled(result);
            mHasFinished = true;
        }

        @Override
        protected void onPostExecute(Path[] result) {
            super.onPostExecute(result);
            // This runs on the UI thread, so the path fields are swapped where onDraw reads them.
            mPathUp = result[0];
            if (mMirroredPeak)
                mPathDown = result[1];
            mHasFinished = true;
            invalidate();
        }
    }
}
