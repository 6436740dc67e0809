/*
 * Shows track position as a seek bar strip. On top of a one-pixel thumb that darkens the part
 * already played, it draws a cue flag, eight locators, a loop marker and a tint over the region
 * not yet cached. Listener methods take float arrays, store positions as fractions or progress
 * units and request a redraw on the UI thread. onSizeChanged converts stored values into pixel
 * bounds using the padded width, and onDraw paints them. Touches beyond the cached portion are
 * consumed without seeking.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.utils.ThemeUtils;

import java.util.ArrayList;

public class StripSearchView extends SeekBar {
	private ThumbDrawable thumb = new ThumbDrawable();
	private LoopDrawable loopDrawable = new LoopDrawable();
	boolean loopActive = false;
	private ArrayList<LocatorDrawable> locators = new ArrayList<>();
	Paint cueFlagPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint cachePainter = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Track length in progress units; it stays -1 until setTrackDuration, and while negative the
	 * width cap in measurement is off.
	 */
	private double trackDuration = -1;
	/**
	 * Cached fraction from 0 to 1, or Integer.MAX_VALUE once fully cached.
	 */
	double cachingProgress = 0;
	/**
	 * Loop start and length in progress units, converted to pixels by dividing by getMax; -1 means
	 * none.
	 */
	float startLoopMs = -1;
	float lengthLoopMs = -1;
	/**
	 * Cue position as a fraction of the padded width; negative hides the flag.
	 */
	float currentCuePositionNormalized = -1f;
	int sizeFlag;
	int paddedWidth;
	int playerIdx;

	public StripSearchView(Context context) {
		this(context, null);

	}

	public StripSearchView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);

	}

	public StripSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		float dp = getContext().getResources().getDisplayMetrics().density;

		cueFlagPainter.setColor(-1);
		cueFlagPainter.setStrokeWidth(dp);

		// Eight fixed locators; locatorListener indexes this list directly, so locator numbers
		// must be 0 to 7.
		for (int i = 0; i < 8; i++) {
			locators.add(new LocatorDrawable(dp, i + 1));
		}

		sizeFlag = (int) (5 * dp);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = getMeasuredWidth();

		// Caps the width at getMax when the view is wider than the track has units, e.g. duration
		// 500 and measured width 800 give width 500.
		if (trackDuration >= 0 && width > trackDuration) {
			width = getMax();
			setMeasuredDimension(width, getMeasuredHeight());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// Same cap as in onMeasure, applied before the padded width and locator positions are
		// derived from w.
		if (trackDuration >= 0 && w > trackDuration) {
			w = getMax();
		}
		super.onSizeChanged(w, h, oldw, oldh);

		// Thumb becomes a 1dp-wide column of full height; setThumb hands it back so the seek bar
		// picks up the new size.
		Rect thumbBounds = thumb.getBounds();
		thumbBounds.top = 0;
		thumbBounds.bottom = h;
		thumbBounds.right = (int) (thumbBounds.left + getContext().getResources().getDisplayMetrics().density);
		thumb.setBounds(thumbBounds);

		setThumb(thumb);
		// Every fraction-to-pixel conversion below and in the listeners uses this width.
		paddedWidth = w - getPaddingLeft() - getPaddingRight();

		for (int i = 0; i < 8; i++) {
			LocatorDrawable loc = locators.get(i);
			loc.computeSize(h, false);
			loc.changePositionLocator(paddedWidth);
		}

		if (startLoopMs >= 0 && lengthLoopMs > 0) {
			// E.g. max 200000, start 50000, length 2000 and padded width 400 give left 100 and
			// width 4; the width is raised to at least 1px so a very short loop still shows.
			int startPos = (int) (((double) startLoopMs / getMax()) * paddedWidth);
			int endPos = (int) (((double) lengthLoopMs / getMax()) * paddedWidth);

			if(endPos == 0) {
				endPos = 1;
			}

			loopDrawable.setBounds(startPos, 0, startPos + endPos, h);
		}
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
	}

	public synchronized void setFloatProgress(float progress) {
		// Truncates the fraction toward zero.
		super.setProgress((int) progress);
	}

	public void setPlayerIdx(int idx) {

		cachePainter.setColor(ThemeUtils.getPlayerColor(idx));
		// Alpha must follow setColor, which replaces the whole colour including alpha; 120 of 255
		// gives a translucent tint.
		cachePainter.setAlpha(120);
		playerIdx = idx;
	}

	///////////////////////////////////////////////////////////////////

	@Override
	protected synchronized void onDraw(Canvas canvas) {

		canvas.save();
		// Everything below is drawn in padded coordinates.
		canvas.translate(getPaddingLeft(), getPaddingTop());
		final int bottom = getBottom();

		if (currentCuePositionNormalized >= 0) {
			// E.g. 0.25 on a 400px padded width puts the flag at x 100.
			int cuePositionPx = (int) (currentCuePositionNormalized * paddedWidth);

			// draw line
			canvas.drawLine(cuePositionPx, 0, cuePositionPx, bottom, cueFlagPainter);

			// draw square
			canvas.drawRect(cuePositionPx, 0, cuePositionPx + sizeFlag, sizeFlag, cueFlagPainter);

		}

		for (LocatorDrawable loc : locators) {
			loc.draw(canvas);
		}

		// Drawn after the cue flag and locators, so the thumb's dark shading covers the part of
		// them left of the thumb; the loop marker and tint are drawn over the shading.
		thumb.draw(canvas);

		if (loopActive) {
			loopDrawable.draw(canvas);
		}

		// Tints from the cached pixel to the right edge with the player colour while caching is
		// below 100% and no analysis runs for this player; the clip lasts until restore.
		if (cachingProgress <= 1 && !MixSession.getDjMixInstance().mediaLoader().isAnalysisInProgress(playerIdx)) {
			canvas.clipRect((int) (cachingProgress * paddedWidth), 0, paddedWidth, bottom);
			canvas.drawPaint(cachePainter);
		}

		canvas.restore();
	}

	public void loopListener(float[] loopParams, int tabSize) {
		// Needs at least four values: start, length, and the active flag at index 3; index 2 is
		// not read.
		if (tabSize >= 4) {
			startLoopMs = loopParams[0];
			lengthLoopMs = loopParams[1];
			loopActive = loopParams[3] > 0;

			if (loopActive) {
				int startPos = (int) (((double) startLoopMs / getMax()) * paddedWidth);
				int endPos = (int) (((double) lengthLoopMs / getMax()) * paddedWidth);

				if(endPos == 0) {
					endPos = 1;
				}

				// Uses getHeight because this runs outside onSizeChanged.
				loopDrawable.setBounds(startPos, 0, startPos + endPos, getHeight());
			}
			sendInvalidateOnUIThread();
		}
	}

	public void resetLocatorsAndLoops() {
		// Hides the loop and removes every locator; the stored loop start and length are kept for
		// the next size change.
		loopActive = false;
		for (int i = 0; i < locators.size(); i++) {
			locators.get(i).removeLocator();
		}
		sendInvalidateOnUIThread();
	}

	public void locatorListener(float[] locatorParams, int tabSize) {
		// Index 0 selects the locator and index 1 is its fractional position, where a negative
		// value removes it; index 2 is not read.
		if (tabSize >= 3) {
			int locatorNum = (int) locatorParams[0];
			float positionNormalized = locatorParams[1];
			if (positionNormalized >= 0) {
				locators.get(locatorNum).setLocator(positionNormalized, paddedWidth);
			} else {
				locators.get(locatorNum).removeLocator();
			}
			sendInvalidateOnUIThread();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true without seeking when the touch lies right of the cached pixel; e.g. cache
		// 0.5 on 400px consumes touches past x 200.
		return event.getX() > (cachingProgress * paddedWidth) || super.onTouchEvent(event);
	}

	private void sendInvalidateOnUIThread() {
		// Listeners may run off the UI thread, so invalidate goes through runOnUiThread, or
		// postInvalidate, which Android allows from any thread.
		if (getContext() instanceof Activity) {

			((Activity) this.getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					invalidate();
				}
			});
		} else {
			postInvalidate();
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	////////////////////// INTERFACE CUE/CACHE///////////////////////////////////
	///////////////////////////////////////////////////////////////////////////

	public synchronized void cuePosListener(float[] cuePosValue, int tabSize) {
		// Reads only index 0, whatever tabSize is.
		currentCuePositionNormalized = cuePosValue[0];
		sendInvalidateOnUIThread();
	}

	public void cacheProgressListener(double _cachingProgress) {
		if (_cachingProgress >= 1) {
			// Full cache becomes Integer.MAX_VALUE instead of 1, so the draw check skips the tint
			// and no touch x exceeds cachingProgress times the padded width.
			cachingProgress = Integer.MAX_VALUE;
		} else {
			cachingProgress = _cachingProgress;
		}
		sendInvalidateOnUIThread();
	}

	public void setTrackDuration(double totalSongDuration) {

		trackDuration = totalSongDuration;
		// Progress and loop values use the same units as this truncated maximum.
		setMax((int) trackDuration);
	}

	/////////////////////////////////////////////////////////////////////////////
	////////////////////////// Drawables////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////

	private class ThumbDrawable extends Drawable {

		private Paint thumbPainter = new Paint();

		public ThumbDrawable() {
			super();
			float dp = getContext().getResources().getDisplayMetrics().density;

			thumbPainter.setAntiAlias(true);
			thumbPainter.setColor(Color.WHITE);
			thumbPainter.setStyle(Paint.Style.STROKE);
			thumbPainter.setStrokeWidth(dp);
		}

		@Override
		public synchronized void draw(Canvas canvas) {
			canvas.save();
			// Darkens from x 0 to the thumb's right edge to shade the played part, then draws the
			// white 1dp line at the thumb's left edge.
			canvas.clipRect(0, getBounds().top, getBounds().right, getBounds().bottom);
			canvas.drawARGB(120, 0, 0, 0);
			canvas.restore();

			canvas.drawLine(getBounds().left, getBounds().top, getBounds().left, getBounds().bottom, thumbPainter);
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

		@Override
		public int getIntrinsicWidth() {
			// Reports the current bounds size so the seek bar keeps the 1dp by full-height size
			// set in onSizeChanged.
			return getBounds().right - getBounds().left;
		}

		@Override
		public int getIntrinsicHeight() {
			return getBounds().bottom - getBounds().top;
		}
	}

	private class LoopDrawable extends Drawable {
		float borderWidth;
		private Paint borderLoopPainter;
		private Paint loopPainter;
		private Path trianglePath = new Path();

		public LoopDrawable() {
			super();

			float dp = getContext().getResources().getDisplayMetrics().density;
			borderLoopPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
			borderLoopPainter.setColor(Color.WHITE);

			borderWidth = dp;
			borderLoopPainter.setStrokeWidth(borderWidth);

			loopPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
			loopPainter.setStyle(Paint.Style.FILL);
			loopPainter.setColor(Color.argb(150, 255, 255, 255));
		}

		@Override
		public void draw(Canvas canvas) {

			Rect bounds = getBounds();

			// Vertical line on left border
			canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, borderLoopPainter);
			// Vertical line on right border
			canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, borderLoopPainter);
			// triangle at center height
			canvas.drawPath(trianglePath, loopPainter);
		}

		@Override
		public void setBounds(int left, int top, int right, int bottom) {
			super.setBounds(left, top, right, bottom);

			Rect bounds = getBounds();

			// Rebuilds the triangle on each bounds change: down the left edge, then to the right
			// edge at half of bottom, which is the vertical middle when top is 0.
			trianglePath.reset();
			trianglePath.moveTo(bounds.left, bounds.top);
			trianglePath.lineTo(bounds.left, bounds.bottom);
			trianglePath.lineTo(bounds.right, bounds.bottom >> 1);
			trianglePath.lineTo(bounds.left, bounds.top);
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
	}
}
