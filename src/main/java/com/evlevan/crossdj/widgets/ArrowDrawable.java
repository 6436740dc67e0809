/*
 * Draws a filled triangle that points left, right, up or down inside a rectangle, with an optional
 * stroked border drawn over the same outline. All settings live in an ArrowConstantState, so
 * newDrawable returns a drawable that shares that state object, including its Rect. The outline is
 * built once in init from the stored bounds. onBoundsChange rebuilds it only while the stored
 * bounds are empty, so callers who want new bounds to reshape the arrow call clearBoundsAndPath
 * first.
 */
package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class ArrowDrawable extends Drawable {

	public static enum Orientation {left, right, top, bottom}

	/**
	 * Stays null unless the border width is above zero; draw checks for null to decide whether to
	 * stroke.
	 */
	Paint arrowBorderPainter;
	Paint arrowPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path arrowPath = new Path();
	private ArrowConstantState mArrowState;

	public ArrowDrawable(Rect bounds, int arrowColor, Orientation arrowOrientation) {
		// Border color and width are both 0, so init creates no border paint.
		this(bounds, arrowColor, 0,arrowOrientation, 0);
	}


	public ArrowDrawable(Rect bounds, int arrowColor, int borderColor, Orientation arrowOrientation, float borderWidth) {
		this(bounds, arrowColor, borderColor, arrowOrientation, borderWidth, 0);
	}

	public ArrowDrawable(Rect bounds, int arrowColor, int borderColor, Orientation arrowOrientation, float borderWidth, float rounded) {
		mArrowState = new ArrowConstantState();
		// The Rect is stored by reference, not copied, and onBoundsChange later writes new bounds
		// into that same object.
		mArrowState.mBounds = bounds;
		mArrowState.mColor = arrowColor;
		mArrowState.mColorBorder = borderColor;
		mArrowState.mCurrentOrientation = arrowOrientation;
		mArrowState.mBorderWidth = borderWidth;
		mArrowState.mRoundedPath = rounded;
		init();
	}

	public ArrowDrawable(ArrowConstantState state) {
		mArrowState = state;
		init();
	}

	private void init() {
		arrowPainter.setColor(mArrowState.mColor);
		arrowPainter.setStyle(Paint.Style.FILL);

		// Both branches build the same three-point outline.
		if (mArrowState.mIsRounded) {
			constructRoundedPath(mArrowState.mBounds, mArrowState.mCurrentOrientation);
		}
		else {
			constructPath(mArrowState.mBounds, mArrowState.mCurrentOrientation);
		}

		// A radius above zero softens the triangle's corners on the fill, and below on the border,
		// so the two outlines stay matched.
		if (mArrowState.mRoundedPath > 0) arrowPainter.setPathEffect(new CornerPathEffect(mArrowState.mRoundedPath));

		if (mArrowState.mBorderWidth > 0) {
			arrowBorderPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
			arrowBorderPainter.setColor(mArrowState.mColorBorder);
			arrowBorderPainter.setStyle(Paint.Style.STROKE);
			arrowBorderPainter.setStrokeWidth(mArrowState.mBorderWidth);
			if (mArrowState.mRoundedPath > 0) arrowBorderPainter.setPathEffect(new CornerPathEffect(mArrowState.mRoundedPath));
		}
	}

	private void constructPath(Rect bounds, Orientation currentOrientation) {
		switch (currentOrientation) {
			case left:
				// For bounds (0,0,40,20) this traces (40,0) to (0,10) to (40,20), with the tip at
				// the integer midpoint of the left edge.
				arrowPath.moveTo(bounds.right, bounds.top);
				arrowPath.lineTo(bounds.left, bounds.top + (bounds.bottom - bounds.top) / 2);
				arrowPath.lineTo(bounds.right, bounds.bottom);
				arrowPath.close();

				break;
			case right:
				arrowPath.moveTo(bounds.left, bounds.top);
				arrowPath.lineTo(bounds.right, bounds.top + (bounds.bottom - bounds.top) / 2);
				arrowPath.lineTo(bounds.left, bounds.bottom);
				arrowPath.close();
				break;
			case top:
				arrowPath.moveTo(bounds.left, bounds.bottom);
				arrowPath.lineTo(bounds.left + (bounds.right - bounds.left) / 2, bounds.top);
				arrowPath.lineTo(bounds.right, bounds.bottom);
				arrowPath.close();
				break;
			case bottom:
				arrowPath.moveTo(bounds.left, bounds.top);
				arrowPath.lineTo(bounds.left + (bounds.right - bounds.left) / 2, bounds.bottom);
				arrowPath.lineTo(bounds.right, bounds.top);
				arrowPath.close();
				break;
		}
	}

	private void constructRoundedPath(Rect bounds, Orientation currentOrientation) {
		switch (currentOrientation) {
			case left:
				arrowPath.moveTo(bounds.right, bounds.top);
				arrowPath.lineTo(bounds.left, bounds.top + (bounds.bottom - bounds.top) / 2);
				arrowPath.lineTo(bounds.right, bounds.bottom);
				arrowPath.close();

				break;
			case right:

				arrowPath.moveTo(bounds.left, bounds.top);
				arrowPath.lineTo(bounds.right, bounds.top + (bounds.bottom - bounds.top) / 2);
				arrowPath.lineTo(bounds.left, bounds.bottom);
				arrowPath.close();

				break;
			case top:
				arrowPath.moveTo(bounds.left, bounds.bottom);
				arrowPath.lineTo(bounds.left + (bounds.right - bounds.left) / 2, bounds.top);
				arrowPath.lineTo(bounds.right, bounds.bottom);
				arrowPath.close();

				break;
			case bottom:
				arrowPath.moveTo(bounds.left, bounds.top);
				arrowPath.lineTo(bounds.left + (bounds.right - bounds.left) / 2, bounds.bottom);
				arrowPath.lineTo(bounds.right, bounds.top);
				arrowPath.close();
				break;
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// The path is only added to, never reset, here, so with non-empty stored bounds a resize
		// keeps the old outline.
		if (mArrowState.mBounds.isEmpty()) {
			if (mArrowState.mIsRounded) {
				constructRoundedPath(bounds, mArrowState.mCurrentOrientation);
			}
			else {
				constructPath(bounds, mArrowState.mCurrentOrientation);
			}
		}
		mArrowState.mBounds.set(bounds);
	}

	public void clearBoundsAndPath() {
		// Emptying the bounds lets the next onBoundsChange rebuild; resetting the path stops the
		// old triangle being drawn alongside the new one.
		mArrowState.mBounds.setEmpty();
		arrowPath.reset();
	}


	@Override
	public void draw(Canvas canvas) {
		// Fill first, then border, so the stroke sits on top of the fill edge.
		canvas.drawPath(arrowPath, arrowPainter);
		if (arrowBorderPainter != null)
			canvas.drawPath(arrowPath, arrowBorderPainter);
	}

	@Override
	public void setAlpha(int alpha) {
		// Alpha, shader and color filter reach only the fill paint; the border paint keeps its own
		// settings.
		arrowPainter.setAlpha(alpha);
	}

	public void setPaintShader(Shader shaderToApply) {
		arrowPainter.setShader(shaderToApply);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		arrowPainter.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// The corners of the bounds outside the triangle stay transparent, so the result is never
		// opaque.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public ConstantState getConstantState() {
		return mArrowState;
	}

	static final class ArrowConstantState extends ConstantState {
		Rect mBounds;
		int mColor,mColorBorder;
		boolean mIsRounded = false;
		float mRoundedPath;
		float mBorderWidth;
		Orientation mCurrentOrientation;

		@Override
		public Drawable newDrawable() {
			return new ArrowDrawable(this);
		}

		@Override
		public int getChangingConfigurations() {
			// Reports no configuration changes that would require a fresh state.
			return 0;
		}
	}

}
