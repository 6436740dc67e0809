/*
 * Draws an effect pad: a cached bitmap of a fine grid with a rounded border and, while the effect
 * is on or a demo position is requested, a glowing circle marking a point. The point is held in
 * view pixels in centerX and centerY, where Integer.MIN_VALUE means no point. positionListener and
 * getXY convert between that point and normalized 0..1 coordinates whose y axis points up.
 * onSizeChanged rebuilds the grid and rescales the point, and setPlayerIdx builds the circle
 * bitmap and glow in the player's colors. Both bitmaps are freed on detach and rebuilt lazily in
 * onDraw.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.crossdj.utils.ThemeUtils;

public class FxSurfaceView extends View{
    /**
     * Integer.MIN_VALUE marks "no point". onDraw compares against it exactly, while the other
     * methods treat any negative value as unset.
     */
    private float centerX = Integer.MIN_VALUE;
    private float centerY = Integer.MIN_VALUE;
    /**
     * Owned by this instance. It is rebuilt when the size changes and cleared when this view
     * detaches.
     */
    private Bitmap gridBitmap;
    /**
     * Square 64dp image of the marker circle, drawn centered on the point and built in the
     * player's colors by createCircleBitmap.
     */
    private Bitmap circleBitmap;
    private Paint linePainter = new Paint();
    private Paint strokePainter = new Paint();
    private Paint borderPainter = new Paint();
    /**
     * Paints the radial glow around the marker; createCircleBitmap sets its shader.
     */
    private Paint gradientPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int playerIdx;
    private boolean isFxOn = false;
    /**
     * When true, a default point is shown even while the effect is off.
     */
    private boolean mShowFakePosition = false;
    public FxSurfaceView(Context context) {
        this(context, null);
    }

    public FxSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public FxSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        linePainter.setStyle(Paint.Style.STROKE);
        linePainter.setStrokeWidth(2*density);
        linePainter.setColor(Color.WHITE);

        strokePainter.setStrokeWidth(2*density);
        strokePainter.setColor(Color.BLACK);
        strokePainter.setAlpha(92);

        borderPainter.setStrokeWidth(density);
        borderPainter.setColor(0xFF595F69);
        borderPainter.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w>0&&h>0) {
            createGridBitmap(w, h);

            // In demo mode, any missing coordinate gets a default three quarters across and one
            // quarter down; for example, 400x200 gives (300, 50).
            if (mShowFakePosition) { // we must create a fake position
                if (centerX < 0) {
                    centerX = w * 0.75f;
                }
                if (centerY < 0) {
                    centerY = h * 0.25f;
                }
            } else if (centerX >= 0 && centerY >= 0){
                // Scales an existing point with the view so it keeps its relative place; growing
                // from 400 to 800 wide doubles centerX. When the old size was 0, positionListener
                // stored the point against a size of 1, so multiplying by the new size turns that
                // fraction into pixels: 0.5 becomes 200 on a 400-wide view.
                float scale_x;
                if (oldw != 0) {
                    scale_x = w / (float) oldw;
                } else {
                    scale_x = w;
                }
                float scale_y;
                if (oldh != 0) {
                    scale_y = h / (float) oldh;
                } else {
                    scale_y = h;
                }

                centerX *= scale_x;
                centerY *= scale_y;
            }
            postInvalidate();
        }
    }

    /**
     * Call this before the circle is drawn: circleBitmap is created here, and onDraw only rebuilds
     * it when it is missing.
     */
    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
        // The circle and glow colors depend on playerIdx, so both are rebuilt on every change.
        createCircleBitmap();
        linePainter.setColor(ThemeUtils.getPlayerColor(playerIdx));
    }

    private void createCircleBitmap() {
        float density = getContext().getResources().getDisplayMetrics().density;
        // The bitmap is 64dp square, so its half-width is 32dp and the 26dp ring drawn below
        // nearly fills it.
        circleBitmap = Bitmap.createBitmap((int)(64*density),(int)(64*density), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(circleBitmap);
        int measureWidth = circleBitmap.getWidth()/2;
        int measureHeight = circleBitmap.getHeight()/2;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // A radial gradient runs from the bright pad color at the center to the dark one at 16dp
        // and is clamped beyond that. It fills a 13dp disc, which then gets a 1dp outline at the
        // same radius and a 2dp ring at 26dp, both in the player color.
        Shader shader = new RadialGradient(measureWidth, measureHeight, 16*density,
                                           ThemeUtils.getPadBrightGradientColor(playerIdx),
                                           ThemeUtils.getPadDarkGradientColor(playerIdx),
                                           Shader.TileMode.CLAMP);
        paint.setShader(shader);
        float scale = 1;
        canvas.drawCircle(measureWidth, measureHeight, 13*density*scale, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density*1F*scale);
        paint.setColor(ThemeUtils.getPlayerColor(playerIdx));
        canvas.drawCircle(measureWidth, measureHeight, 13*density*scale, paint);
        paint.setStrokeWidth(density*2F*scale);
        canvas.drawCircle(measureWidth, measureHeight, 26*density*scale, paint);

        // The glow's radius is twice the half-width, the full 64dp. It fades from the player
        // color, with its alpha byte masked by 0xaa (0xFF becomes 0xAA for an opaque color), to
        // fully transparent, and the paint alpha of 0xa0 dims it further.
        gradientPainter.setShader(new RadialGradient(measureWidth, measureHeight,
                                                     measureWidth*2, ThemeUtils.getPlayerColor(
                playerIdx) & 0xaaffffff,0,
                                                     Shader.TileMode.CLAMP));
        gradientPainter.setAlpha(0xa0);
    }

    private void createGridBitmap(int w, int h) {
        // The grid is rebuilt only when it is missing or its size differs, so repeated callbacks
        // with the same size reuse it.
        if (gridBitmap == null || gridBitmap.getWidth() != w || gridBitmap.getHeight() != h) {
            gridBitmap = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);
            Canvas gridCanvas = new Canvas(gridBitmap);
            float density = getContext().getResources().getDisplayMetrics().density;
            // Grid lines are 6dp apart, which is every 12 px at density 2.
            float spaceGrid = 6* density;

            // SRC makes each translucent line replace the pixels under it instead of blending with
            // them, so crossings stay as dark as the lines.
            strokePainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            // These loops read getWidth and getHeight. Callers pass w and h equal to both.
            for (float i = 0; i < getWidth(); i += spaceGrid) {
                gridCanvas.drawLine(i, 0, i, getHeight(), strokePainter);
            }

            for (float i = 0; i < getHeight(); i += spaceGrid) {
                gridCanvas.drawLine(0, i, getWidth(), i, strokePainter);
            }
            // The border is a 1dp rounded outline, inset by 1dp with a 5dp corner radius and drawn
            // over the grid.
            gridCanvas.drawRoundRect(new RectF(density,density,getWidth()-density, getHeight()
                    -density), 5*density, 5*density, borderPainter);
            //cut corners
            borderPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // With CLEAR, the 1dp strokes along the outer rounded outline and the outer rectangle
            // erase grid pixels at the very edge and outside the rounded corners.
            gridCanvas.drawRoundRect(new RectF(0,0,getWidth(),getHeight()), 5*density,5*density,
                                     borderPainter);
            gridCanvas.drawRect(new RectF(0,0,getWidth(),getHeight()),
                                borderPainter);
            // Resets the mode so the border is drawn normally the next time the grid is rebuilt.
            borderPainter.setXfermode(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //always draw the grid
        if (gridBitmap == null && getWidth() > 0 && getHeight() > 0) {
            // The grid is freed on detach, so it is recreated here once the view has a size again.
            createGridBitmap(getWidth(), getHeight());
        }
        if (gridBitmap != null) {
            canvas.drawBitmap(gridBitmap, 0, 0, null);
        }
        // The marker needs a point in either mode; Integer.MIN_VALUE in either coordinate hides
        // it.
        if ((isFxOn || mShowFakePosition) && centerX != Integer.MIN_VALUE && centerY != Integer.MIN_VALUE) {
            if (circleBitmap == null) {
                // Rebuilt with the current playerIdx when a detach has freed it.
                createCircleBitmap();
            }
            float measureWidth = circleBitmap.getWidth();
            float measureHeight = circleBitmap.getHeight();
            canvas.save();
            // Shifts the canvas so the bitmap's center lands on the point. The glow shader is
            // centered in bitmap coordinates, so it follows the same shift.
            canvas.translate(centerX-measureWidth/2, centerY-measureHeight/2);
            canvas.drawBitmap(circleBitmap, 0, 0, null);
            // drawPaint covers the whole clip, so the glow spreads past the bitmap and fades out
            // 64dp from the point.
            canvas.drawPaint(gradientPainter);
            canvas.restore();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Recycled bitmaps can't be drawn, so both references are cleared; onDraw and setPlayerIdx
        // recreate them.
        if (gridBitmap != null) {
            gridBitmap.recycle();
            gridBitmap = null;
        }
        if (circleBitmap != null) {
            circleBitmap.recycle();
            circleBitmap = null;
        }
    }

    public void positionListener(float pos[], int knobID) {
        // Only knob 2 moves the point, and only while the effect is on. pos holds normalized x and
        // y with y pointing up, so (0.5, 0.25) on a 400x200 view gives (200, 150). Before layout a
        // size of 1 is used, which stores the fraction itself; onSizeChanged later scales it to
        // pixels.
        if (knobID == 2) {
            if (isFxOn) {
                int width = getWidth() > 0 ? getWidth() : 1;
                int height = getHeight() > 0 ? getHeight() : 1;
                centerX = pos[0] * width;
                centerY = (1 - pos[1]) * height;
                sendInvalidateOnUIThread();
            }
        }
    }

    /**
     * Inverse of positionListener: writes normalized x and up-pointing y into xy, so (200, 150) on
     * a 400x200 view gives (0.5, 0.25).
     */
    public void getXY(float xy[]) {
        int width = getWidth() > 0 ? getWidth() : 1;
        int height = getHeight() > 0 ? getHeight() : 1;
        xy[0] = centerX / (float) width;
        xy[1] = (float) (1 - (centerY / (float) height));
    }

    public void fxEnabledListener(int isOn) {
        // Any nonzero value turns the effect on.
        isFxOn = (isOn != 0);
        sendInvalidateOnUIThread();
    }

    /**
     * This may be called from any thread, but invalidate must run on the UI thread. It is
     * therefore posted through the Activity when the context is one, and postInvalidate is used
     * otherwise.
     */
    private void sendInvalidateOnUIThread() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        } else {
            postInvalidate();
        }
    }

    public void resetCoordinates() {
        // Clears the point, so nothing is drawn until a new position arrives.
        centerX = centerY = Integer.MIN_VALUE;
        postInvalidate();
    }

    public boolean getFxState(){
        return isFxOn;
    }

    public void setFakePosition(boolean space) {
        // Turning demo mode off also clears the point, including one set by positionListener.
        // Turning it on before layout returns without a redraw; onSizeChanged fills in the default
        // point later because the flag is already set.
        if (mShowFakePosition != space) {
            mShowFakePosition = space;
            if (!space) {
                centerX = centerY = Integer.MIN_VALUE;
            } else {
                if (getWidth() > 0 && getHeight() > 0) {
                    if (centerX < 0) {
                        centerX = getWidth() * 0.75f;
                    }
                    if (centerY < 0) {
                        centerY = getHeight() * 0.25f;
                    }
                } else {
                    return;
                }
            }
            invalidate();
        }
    }
}
