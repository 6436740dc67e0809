/*
 * Draws a sampler pad as a rounded rectangle filled with a radial gradient, which is darkened
 * while pressed, outlined while playing or on a blink's on phase, and overlaid with pictograms for
 * the active loop, edit mode and record mode. onBoundsChange computes the pictogram positions, the
 * gradients and the rounded rectangle, so draw only paints cached shapes and needs bounds to be
 * set first. The mode setters flip boolean flags that draw reads. The pressed flag comes from view
 * state through onStateChange, and the BlinkingCentral callbacks control the border through
 * mBlinkingMode.
 */
package com.evlevan.crossdj.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import com.evlevan.crossdj.BlinkingCentral;

import virtual.dj.mixer.circle.R;

public class SamplerPadDrawable extends Drawable implements BlinkingCentral.BlinkingClient {

    /**
     * Single-state set matched against the view's drawable state to detect a press.
     */
    private static final int[] pressedStateSet = new int[]{android.R.attr.state_pressed};
    private Paint borderBgPainter = new Paint();
    private Paint colorBgPainter = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    private boolean isDrawingActiveLoop = false;
    private boolean isInDraggableMode = false;
    private boolean isInEditMode = false;
    private boolean isInRecordMode = false;
    private boolean isPlaying = false;

    boolean isPressed = false;
    /**
     * Blink phase: -1 when no blink transition runs, 1 for the on phase, 0 for the off phase; draw
     * lets it override the playing border.
     */
    private int mBlinkingMode = -1;

    Drawable loopDrawableOn;
    Drawable loopDrawableOff;
    Drawable copyDrawable;
    Drawable deleteDrawable;
    Drawable realPadBackground;
    Drawable recordModeDrawableOn;
    Drawable recordModeDrawableOff;
    Drawable colourChooserDrawable;

    /**
     * Gradient colours, two blues by default and replaced by setColors; startColor also colours
     * the border and the drag-mode filter.
     */
    int startColor;
    int endColor;
    private int paddingEditPicto = 0;
    float radiusY;
    float radiusX;
    RectF roundedRect = new RectF();
    private Paint shadowPressedBgPainter = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    private float dp;

    public SamplerPadDrawable(Resources res) {
        loopDrawableOn = res.getDrawable(R.drawable.picto_pad_loop_on);
        loopDrawableOff = res.getDrawable(R.drawable.picto_pad_loop_off);
        copyDrawable = res.getDrawable(R.drawable.picto_pad_copy);
        deleteDrawable = res.getDrawable(R.drawable.picto_pad_delete);
        realPadBackground = res.getDrawable(R.drawable.btn_sampler_pad);
        recordModeDrawableOn = res.getDrawable(R.drawable.picto_pad_micro_off);
        recordModeDrawableOff = res.getDrawable(R.drawable.picto_pad_micro_on);
        colourChooserDrawable = res.getDrawable(R.drawable.picto_pad_colour_chooser);
        paddingEditPicto = res.getDimensionPixelSize(R.dimen.padding_picto_pad);

        dp = res.getDisplayMetrics().density;
        // Corner radius is 6dp, e.g. 18px at density 3.
        radiusY = radiusX = 6 * dp;

        borderBgPainter.setStrokeWidth(3 * dp);
        borderBgPainter.setStyle(Paint.Style.STROKE);
        startColor = 0xFF5EDAFE;
        endColor = 0xFF3EAAE0;

    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Pictograms are placed from offset 0 rather than bounds.left, so their positions assume
        // bounds that start at the origin. Both loop icons share one bottom-left rect, so toggling
        // between them does not shift the icon.
        int width = loopDrawableOff.getIntrinsicWidth();
        int height = loopDrawableOff.getIntrinsicHeight();
        loopDrawableOff.setBounds(paddingEditPicto, bounds.bottom - height - paddingEditPicto, paddingEditPicto + width, bounds.bottom - paddingEditPicto);
        loopDrawableOn.setBounds(paddingEditPicto, bounds.bottom - height - paddingEditPicto, paddingEditPicto + width, bounds.bottom - paddingEditPicto);

        // Copy sits top-left; delete sits top-right and is sized with the copy icon's intrinsic
        // dimensions.
        copyDrawable.setBounds(paddingEditPicto, paddingEditPicto, paddingEditPicto + copyDrawable.getIntrinsicWidth(), paddingEditPicto + copyDrawable.getIntrinsicHeight());
        deleteDrawable.setBounds(bounds.right - copyDrawable.getIntrinsicWidth() - paddingEditPicto, paddingEditPicto, bounds.right - paddingEditPicto, paddingEditPicto + copyDrawable.getIntrinsicHeight());
        colourChooserDrawable.setBounds(bounds.right - colourChooserDrawable.getIntrinsicWidth() - paddingEditPicto, bounds.bottom - colourChooserDrawable.getIntrinsicHeight() - paddingEditPicto, bounds.right - paddingEditPicto, bounds.bottom - paddingEditPicto);


        // Record icons are centred; e.g. a 40px icon in a 200px-wide pad spans x 80 to 120.
        width = recordModeDrawableOn.getIntrinsicWidth();
        height = recordModeDrawableOn.getIntrinsicHeight();
        recordModeDrawableOff.setBounds(bounds.centerX() - width / 2, bounds.centerY() - height / 2, bounds.centerX() + width / 2, bounds.centerY() + height / 2);
        recordModeDrawableOn.setBounds(bounds.centerX() - width / 2, bounds.centerY() - height / 2, bounds.centerX() + width / 2, bounds.centerY() + height / 2);

            // Radial gradient from the centre with radius equal to the centre x, i.e. half the
            // width for bounds at the origin, clamped to endColor beyond that radius.
            colorBgPainter.setShader(new RadialGradient(bounds.exactCenterX(), bounds.exactCenterY(), bounds.exactCenterX(), startColor, endColor, Shader.TileMode.CLAMP));
            // Pressed shade is a vertical gradient from darker translucent black at the top to
            // lighter at the bottom.
            shadowPressedBgPainter.setShader(new LinearGradient(bounds.exactCenterX(), 0, bounds.exactCenterX(), bounds.bottom, 0x55000000, 0x11000000, Shader.TileMode.CLAMP));
            // Inset 2dp on each side so the 3dp border stroke, which extends 1.5dp outside the
            // path, stays inside the bounds; e.g. 200x200 bounds at density 2 give a rect from 4
            // to 196.
            roundedRect.set(2 * dp, 2 * dp, (bounds.width() - 2 * dp), (bounds.height() - 2 * dp));
            borderBgPainter.setColor(startColor);
            borderBgPainter.setColorFilter(new PorterDuffColorFilter(0xFFAAAAAA, PorterDuff.Mode.OVERLAY));
    }

    @Override
    public void draw(Canvas canvas) {

        // Paint order matters: fill, then pressed shade, then border, then pictograms on top.
        canvas.drawRoundRect(roundedRect, radiusX, radiusY, colorBgPainter);
		if (isPressed) {
			canvas.drawRoundRect(roundedRect, radiusX, radiusY, shadowPressedBgPainter);
		}
        // Border shows when playing with no blink running, or on a blink's on phase; the off phase
        // hides it even while playing.
        if ((isPlaying && mBlinkingMode < 0) || mBlinkingMode > 0) {
            canvas.drawRoundRect(roundedRect, radiusX, radiusY, borderBgPainter);
        }

        // The active-loop icon is drawn in any mode; in edit mode the off icon is drawn only when
        // the loop is inactive, so the two never overlap.
        if (isDrawingActiveLoop) {
            loopDrawableOn.draw(canvas);
        }

        if (isInEditMode) {
            if (!isDrawingActiveLoop)
                loopDrawableOff.draw(canvas);
            copyDrawable.draw(canvas);
            deleteDrawable.draw(canvas);
        }

        if (isInRecordMode) {
            if (isPressed) {
                recordModeDrawableOn.draw(canvas);
            } else {
                recordModeDrawableOff.draw(canvas);
            }
        }
    }

    /**
     * Alpha and colour filter requests are ignored; the painters' own settings apply.
     */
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

    /**
     * Stateful, so the hosting view passes its state array to onStateChange.
     */
    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        if (StateSet.stateSetMatches(pressedStateSet, state)) {
            isPressed = true;
        } else {
            isPressed = false;
        }
        // Invalidates only once bounds exist; returning true reports a change even when the
        // pressed flag stayed the same.
        if (!getBounds().isEmpty()) {
            invalidateSelf();
        }
        return true;
    }

    public void setColors(int[] colors) {
        if (colors.length >= 2 || colors[0] <= 0) {
            startColor = colors[0];
            endColor = colors[1];

            Rect bounds = getBounds();

            // With empty bounds the shader is not rebuilt here; onBoundsChange builds it later
            // from the stored colours.
            if (!bounds.isEmpty()) {
                colorBgPainter.setShader(new RadialGradient(bounds.exactCenterX(), bounds.exactCenterY(), bounds.exactCenterX(), startColor, endColor, Shader.TileMode.CLAMP));
                borderBgPainter.setColor(startColor);
            }

            invalidateSelf();
        }
    }

    public void setEditMode(boolean isEditModeActive) {
        if (isInEditMode != isEditModeActive) {
            isInEditMode = isEditModeActive;
            invalidateSelf();
        }
    }

    public void setRecordMode(boolean isRecordModeActive) {
        if (isInRecordMode != isRecordModeActive) {
            isInRecordMode = isRecordModeActive;
            invalidateSelf();
        }
    }

    /**
     * Only stores the flag without invalidating, so the border change appears on the next redraw
     * triggered elsewhere.
     */
    public void setPlayingState(boolean isPlaying) {
        if (this.isPlaying != isPlaying) {
            this.isPlaying = isPlaying;
        }
    }

    public void setDragEventMode(boolean isDraggable) {
        if (isInDraggableMode != isDraggable) {
            isInDraggableMode = isDraggable;
            if (isInDraggableMode) {
                // The LIGHTEN filter captures startColor at this moment; a later setColors leaves
                // it unchanged until drag mode is toggled.
                colorBgPainter.setColorFilter(new PorterDuffColorFilter(startColor, PorterDuff.Mode.LIGHTEN));
            } else {
                colorBgPainter.setColorFilter(null);
            }
            invalidateSelf();
        }
    }

    public void setShouldDrawActiveLoop(boolean activate) {
        if (isDrawingActiveLoop != activate) {
            isDrawingActiveLoop = activate;
        }
    }

    @Override
    public void doBlink(boolean on) {
        // Switches the border to the given phase and redraws; the playing state is ignored until
        // finishTransition.
        mBlinkingMode = on ? 1 : 0;
        invalidateSelf();
    }

    @Override
    public void finishTransition() {
        // Back to -1 so the border follows the playing state again.
        mBlinkingMode = -1;
        invalidateSelf();
    }
}
