/*
 * Draws one deck's scrolling waveform with its beat grid, loop region, cue point and locators,
 * centred on a fixed playhead line at a fixed scale of 0.2 pixels per millisecond (5 ms per
 * pixel). Peak byte arrays fetched from the player become two point arrays. Background tasks on a
 * single-thread executor render those points into view-wide bitmap tiles held in a four-slot ring:
 * the tile containing the playhead, the one after it and the one before it. Each position update
 * re-aligns those tiles and schedules the missing ones, and onDraw only blits finished tiles under
 * a horizontal pitch scale. The imageLock object guards the point arrays, the ring slots and the
 * paints, and is held for the whole of each tile render. Player callbacks reach the view through
 * method names registered after a mode change and removed before the next one.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import virtual.dj.mixer.circle.R;

public final class BeatmatcherView extends View implements MixMediaLoader.Listener, MixSession.ModeListener {

    /**
     * Returned by getCurrentImageIndexForCurrentTime when no slot covers a time, which makes
     * updateWaveformPosition rebuild the ring from slot 0.
     */
    private static final int NO_IMAGE = -1;
    /**
     * Slots in the tile ring; neighbours are found with & (NUM_IMAGES - 1), so this count must
     * stay a power of two.
     */
    private static final int NUM_IMAGES = 4;
    private static final int NUM_POW_IMAGES = 2;

    float maxDisplayableDuration;

    int numPoints;
    /**
     * One value per 5 ms pixel, equal to the raw byte times the height used when it was built,
     * drawn after multiplying by maxFactor. Null until peaks arrive; while either array is null,
     * onDraw draws only the playhead.
     */
    float[] enveloppePoints = null;
    float[] peakPoints = null;

    private Paint enveloppePainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint peakPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint cursorPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint beatgridPainter = new Paint(Paint.ANTI_ALIAS_FLAG);

    int currentImage = 0;
    float[] vertices = null;
    boolean isInverted = false;

    boolean isLoopActive = false;

    /**
     * Reciprocal of the player's pitch, applied as a horizontal scale around the playhead: at
     * pitch 1.25 it is 0.8, so one second of audio spans 160 px instead of 200.
     */
    private float pitchFactor = 1f;
    /**
     * Time of a reference downbeat; beat and bar positions are measured from it.
     */
    private double masterBeatOffsetMs = 0;
    /**
     * Milliseconds per beat, 60000 / bpm; the 1 ms default stays until a positive bpm arrives.
     */
    private double beatLengthMs = 1.;
    private ArrayList<LocatorDrawable> locatorDrawables = new ArrayList<>(8);
    /**
     * Locator number to position in ms, concurrent so that onDraw can iterate it while a listener
     * call adds or removes entries.
     */
    private Map<Integer, Float> locatorPositions = new ConcurrentHashMap<>();
    /**
     * Zero until the first accepted onSizeChanged; the point generators then fall back to a height
     * of 256.
     */
    private int mHeight = 0;
    private int mWidth = 0;
    /**
     * -1 means no deck is assigned, and the mode callbacks then register nothing.
     */
    private int mPlayerIdx = -1;
    /**
     * Side of the square cue flag, 5 dp.
     */
    private float sizeCueFlag;

    /**
     * Scale that brings the stored points back to at most the view height. It is reset when new
     * peaks arrive and lowered by Math.min in the generate methods.
     */
    float maxFactor = 1f;
    /**
     * Loop bounds in ms, set by loopListener and drawn only while isLoopActive is true.
     */
    float startLoopPositionMs = 0f;
    float endLoopPositionMs = 0f;

    double currentPositionMs = 0;
    /**
     * -1 until a cue arrives; onDraw draws the cue only when this is above 0.
     */
    float cuePositionMs = -1;

    /**
     * Finished tiles by ring slot, with asyncImagesBuilder holding the task still rendering each
     * slot; onPostExecute moves a result across and clears the builder entry.
     */
    WaveFormDrawable[] waveformImages = new WaveFormDrawable[NUM_IMAGES];
    AsyncImageBuilder[] asyncImagesBuilder = new AsyncImageBuilder[NUM_IMAGES];

    private float totalSongDurationMs = 0;
    final Object imageLock = new Object();

    /**
     * One worker, so tiles render one at a time in the order they were scheduled.
     */
    ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Sizes the cursor, beat-grid stroke and cue flag in density-independent units and creates one
     * locator drawable for each locator number 0 to 7.
     */
    public BeatmatcherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float densityPixel = context.getResources().getDisplayMetrics().density;
        cursorPainter.setColor(Color.WHITE);
        cursorPainter.setStrokeWidth(2f * densityPixel);
        sizeCueFlag = 5f * densityPixel;
        for (int i = 0; i < 8; i++) {
            locatorDrawables.add(new LocatorDrawable(densityPixel, i + 1));
        }
        beatgridPainter.setColor(Color.WHITE);
        beatgridPainter.setStyle(Paint.Style.STROKE);
        beatgridPainter.setStrokeWidth(2f * densityPixel);

        enveloppePainter.setStyle(Paint.Style.FILL_AND_STROKE);
        peakPainter.setStyle(Paint.Style.FILL);
    }

    public BeatmatcherView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BeatmatcherView(Context context) {
        this(context, null);
    }

    /**
     * setAlpha follows setColor because setColor also replaces the alpha; the envelope becomes a
     * translucent layer behind the opaque peak fill. Tiles already rendered keep their old colour
     * until they are rebuilt.
     */
    public void setPeakColor(final int color) {
        synchronized (imageLock) {
            enveloppePainter.setColor(color);
            peakPainter.setColor(color);
            enveloppePainter.setAlpha(100);
        }
    }

    /**
     * Read when tiles are built, when locators are sized and when the cue flag is drawn; tiles
     * already built keep their orientation.
     */
    public void setInversion(final boolean isInverted) {
        this.isInverted = isInverted;
    }

    /**
     * Empties the ring and both point arrays, so the next onDraw shows only the playhead.
     */
    public void resetPeak() {
        clearWaveformImagesAndAsyncTasks();
        synchronized (imageLock) {
            enveloppePoints = null;
            peakPoints = null;
        }
        sendInvalidateOnUIThread();
    }

    /**
     * cancel(false) does not interrupt a running task; the task sees isCancelled() at its next
     * pixel and returns null, and a cancelled AsyncTask never reaches onPostExecute.
     */
    private void clearWaveformImagesAndAsyncTasks() {
        synchronized (imageLock) {
            for (int i = 0; i < NUM_IMAGES; i++) {
                waveformImages[i] = null;
                if (asyncImagesBuilder[i] != null) {
                    asyncImagesBuilder[i].cancel(false);
                    asyncImagesBuilder[i] = null;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Builds the envelope from unsigned bytes and lowers maxFactor to 1 over the largest byte (at
     * least 1), so drawn heights fit the view. Example: height 100 and bytes {50, 200} give points
     * {5000, 20000} and maxFactor 1/200, drawn as 25 px and 100 px. Also rewinds currentPositionMs
     * to 0. Tiles already built are not redrawn; peakChangedListener follows up with
     * internalRefreshWaveformImages.
     */
    public void generateEnveloppePoints(byte[] peakArray) {
        int height = mHeight;
        // Before layout the height is unknown; onSizeChanged treats an old height of 0 as this
        // same 256 when it rescales.
        if (height == 0)
            height = 256;
        synchronized (imageLock) {
            try {
                enveloppePoints = new float[peakArray.length];
                int maxEnveloppe = 1;
                for (int i = 0; i < peakArray.length; i++) {
                    // Reads the byte as 0 to 255 rather than -128 to 127.
                    int absolutePeak = peakArray[i] & 0xFF;
                    maxEnveloppe = Math.max(absolutePeak, maxEnveloppe);
                    enveloppePoints[i] = absolutePeak * height;
                }
                maxFactor = Math.min(maxFactor, 1f / maxEnveloppe);
                currentPositionMs = 0;
            } catch (Throwable e) {
                // Any Throwable, including a null array or a failed allocation, leaves the array
                // null, which makes onDraw skip the waveform.
                enveloppePoints = null;
            }
        }
    }

    /**
     * Same scaling as the envelope. Both methods lower the shared maxFactor, so the larger maximum
     * of the two arrays sets the scale for both.
     */
    public void generatePeakPoints(byte[] peakArray) {
        int height = mHeight;
        if (height == 0)
            height = 256;
        synchronized (imageLock) {
            try {
                peakPoints = new float[peakArray.length];
                int maxPeak = 1;
                for (int i = 0; i < peakArray.length; i++) {
                    int absolutePeak = peakArray[i] & 0xFF;
                    maxPeak = Math.max(absolutePeak, maxPeak);
                    peakPoints[i] = absolutePeak * height;
                }
                maxFactor = Math.min(maxFactor, 1f / maxPeak);
            } catch (Throwable e) {
                peakPoints = null;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Accepts only heights up to twice the top bar height; taller sizes leave width, height
        // and point count unchanged.
        if (h <= getContext().getResources().getDimensionPixelSize(R.dimen.top_bar_height) * 2) {

            // One point per pixel column, so a tile covers w × 5 ms.
            numPoints = w;
            mHeight = h;
            mWidth = w;
            int i;

            for (i = 0; i < locatorDrawables.size(); i++) {
                locatorDrawables.get(i).computeSize(h, isInverted);
            }

            if (peakPoints != null && enveloppePoints != null) {
                // Multiplying existing points by h / oldh keeps point × maxFactor within the new
                // height: points built at the 256 fallback in a 128 px view are halved.
                float factorNeededToRedraw = (float) h / (oldh == 0 ? 256 : oldh);
                synchronized (imageLock) {
                    for (i = 0; i < peakPoints.length && i < enveloppePoints.length; i++) {
                        peakPoints[i] *= factorNeededToRedraw;
                        enveloppePoints[i] *= factorNeededToRedraw;
                    }
                    // Old tiles have the old height, so they are dropped and rebuilt around the
                    // current position.
                    clearWaveformImagesAndAsyncTasks();
                    if (h > 0 && w > 0) {
                        updateWaveformPosition(currentPositionMs);
                    }
                }
            }
        }
    }

    public void pitchListener(double currentPitchFactor) {
        // A zero pitch would divide by zero, so it is treated as normal speed.
        if (currentPitchFactor == 0.)
            pitchFactor = 1.f;
        else
            pitchFactor = 1.f / (float) currentPitchFactor;
        sendInvalidateOnUIThread();
    }

    /**
     * Entry point from the position callback; it takes imageLock, so it waits while a tile is
     * rendering.
     */
    public void updateWaves(double currentTime) {
        synchronized (imageLock) {
            updateWaveformPosition(currentTime);
        }
    }

    /**
     * Every caller holds imageLock. Keeps the ring as current slot c, next (c + 1) & 3 and
     * previous (c + 3) & 3, and clears the fourth slot. With a 1000 px view, a playhead at 12 s in
     * a tile starting at 10 s sits 400 px into it, the next tile starts at 15 s and the previous
     * tile ends at 10 s.
     */
    private void updateWaveformPosition(final double currentTime) {
        if (peakPoints != null && enveloppePoints != null) {

            double currentPosition = currentTime;
            // Negative times are clamped to 0, so no tile starts before the track.
            if (currentPosition < 0)
                currentPosition = 0;
            currentPositionMs = currentPosition;
            int currentImageIndex = getCurrentImageIndexForCurrentTime(currentPosition);
            boolean drawAll = false;
            double currentStartTimeMs = 0, currentEndTimeMs = numPoints * 5;
            // No tile or pending builder covers the time, such as after a seek or a refresh. The
            // ring restarts from slot 0, and drawAll makes the next and previous slots rebuild
            // too, since their old contents belong to another time.
            if (currentImageIndex == NO_IMAGE) {
                drawAll = true;
                int beatIndex = extractBeatIndexForTime(currentPosition);
                currentImageIndex = 0;
                waveformImages[currentImageIndex] = null;
                if (asyncImagesBuilder[currentImageIndex] != null) {
                    asyncImagesBuilder[currentImageIndex].cancel(false);
                    asyncImagesBuilder[currentImageIndex] = null;
                }
                asyncImagesBuilder[currentImageIndex] = new AsyncImageBuilder(currentImageIndex /*imageIndex*/, false /*isPreviousImage*/, beatIndex, beatLengthMs, currentPosition, numPoints, mHeight, isInverted);
                asyncImagesBuilder[currentImageIndex].executeOnExecutor(mSingleThreadExecutor);
                // The builder computes its window in its constructor, so start and end are known
                // before rendering ends and can anchor the neighbouring tiles.
                currentStartTimeMs = asyncImagesBuilder[currentImageIndex].getStartTime();
                currentEndTimeMs = asyncImagesBuilder[currentImageIndex].getEndTime();
            } else {
                WaveFormDrawable currentImage = waveformImages[currentImageIndex];
                if (currentImage != null) {
                    // Offset of the playhead in pixels from the tile's left edge;
                    // WaveFormDrawable.draw shifts the bitmap left by this amount from the centre.
                    currentImage.setCurrentPosition((int) Math.floor((currentPosition - currentImage.getStartTime()) * 0.2));
                    currentStartTimeMs = currentImage.getStartTime();
                    currentEndTimeMs = currentImage.getEndTime();
                } else {
                    // Still rendering, so the window comes from the builder.
                    AsyncImageBuilder current = asyncImagesBuilder[currentImageIndex];
                    if (current != null) {
                        currentStartTimeMs = current.getStartTime();
                        currentEndTimeMs = current.getEndTime();
                    } else {
                        asyncImagesBuilder[currentImageIndex] = new AsyncImageBuilder(currentImageIndex, false, extractBeatIndexForTime(currentPosition), beatLengthMs, currentPosition, numPoints, mHeight, isInverted);
                        asyncImagesBuilder[currentImageIndex].executeOnExecutor(mSingleThreadExecutor);
                    }
                }
            }

            int nextIndex = (currentImageIndex + 1) & (NUM_IMAGES - 1);
            if (drawAll)
                waveformImages[nextIndex] = null;
            if (waveformImages[nextIndex] == null) {
                if (asyncImagesBuilder[nextIndex] != null && drawAll) {
                    asyncImagesBuilder[nextIndex].cancel(false);
                    asyncImagesBuilder[nextIndex] = null;
                }
                if (asyncImagesBuilder[nextIndex] == null) {
                    // The next tile starts where the current one ends, with the index of the first
                    // beat at or after that time.
                    asyncImagesBuilder[nextIndex] = new AsyncImageBuilder(nextIndex, false, extractBeatIndexForTime(currentEndTimeMs), beatLengthMs, currentEndTimeMs, numPoints, mHeight, isInverted);
                    asyncImagesBuilder[nextIndex].executeOnExecutor(mSingleThreadExecutor);
                }
            } else {
                // The offset is negative, so the next tile is drawn right of the playhead: 3000 ms
                // before its start gives -600 px.
                waveformImages[nextIndex].setCurrentPosition((int) Math.floor((currentPosition - currentEndTimeMs) * 0.2));
            }

            int previousIndex = (currentImageIndex + NUM_IMAGES - 1) & (NUM_IMAGES - 1);
            // A previous tile is needed only when at least one 5 ms pixel lies before the current
            // tile; near time 0 the slot is cleared instead.
            if (currentStartTimeMs >= 5) {
                if (drawAll)
                    waveformImages[previousIndex] = null;
                if (waveformImages[previousIndex] == null) {
                    if (asyncImagesBuilder[previousIndex] != null && drawAll) {
                        asyncImagesBuilder[previousIndex].cancel(false);
                        asyncImagesBuilder[previousIndex] = null;
                    }
                    if (asyncImagesBuilder[previousIndex] == null) {
                        // Built backwards from the current tile's start. Adding 3 and masking with
                        // 3 wraps to the preceding beat: if the first beat at or after the start
                        // has index 0, the tile's last beat is 3.
                        asyncImagesBuilder[previousIndex] = new AsyncImageBuilder(previousIndex, true, (extractBeatIndexForTime(currentStartTimeMs) + 3) & (NUM_IMAGES - 1), beatLengthMs, currentStartTimeMs, numPoints, mHeight, isInverted);
                        asyncImagesBuilder[previousIndex].executeOnExecutor(mSingleThreadExecutor);
                    }
                } else {
                    // The previous tile starts before the playhead, so this offset is at least the
                    // tile width and the bitmap ends at or left of the centre.
                    int previousCurrentPosition = (int) Math.floor((currentPosition - waveformImages[previousIndex].getStartTime()) * 0.2);
                    if (previousCurrentPosition > 0)
                        waveformImages[previousIndex].setCurrentPosition(previousCurrentPosition);
                }
            } else {
                waveformImages[previousIndex] = null;
                if (asyncImagesBuilder[previousIndex] != null) {
                    asyncImagesBuilder[previousIndex].cancel(false);
                    asyncImagesBuilder[previousIndex] = null;
                }
            }

            // Clears each slot after the next and before the previous one; with four slots that is
            // only (c + 2) & 3.
            int indexImageToRemove = nextIndex + 1;
            indexImageToRemove &= NUM_IMAGES - 1;
            while (indexImageToRemove != previousIndex) {
                waveformImages[indexImageToRemove] = null;
                if (asyncImagesBuilder[indexImageToRemove] != null) {
                    asyncImagesBuilder[indexImageToRemove].cancel(false);
                    asyncImagesBuilder[indexImageToRemove] = null;
                }
                indexImageToRemove++;
                indexImageToRemove &= NUM_IMAGES - 1;
            }
            // invalidate may only be called on the UI thread; other threads go through
            // sendInvalidateOnUIThread.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                invalidate();
            } else {
                sendInvalidateOnUIThread();
            }
        }
    }

    /**
     * Returns the index, 0 to 3, of the first beat at or after time within its four-beat bar,
     * counted from the master downbeat. Example: 500 ms beats, downbeat at 0, time 1250 ms gives
     * 0.625 bar; the fraction × 4 is 2.5, and ceil gives 3, the beat at 1500 ms. A time exactly on
     * a beat gives that beat's own index.
     */
    protected int extractBeatIndexForTime(final double time) {
        final double beat = (time - masterBeatOffsetMs) / (beatLengthMs * 4.);
        return (int) (Math.ceil((beat - Math.floor(beat)) * 4.)) & 3;
    }

    /**
     * Creates a bitmap endTimeInMs × 0.2 px wide and as tall as the view, filled with translucent
     * white (alpha 150). It needs a laid-out view and at least 5 ms, because createBitmap rejects
     * zero sizes.
     */
    public BitmapDrawable drawLoopForTime(float endTimeInMs) {
        Bitmap loopToBeDrawn = Bitmap.createBitmap((int) Math.floor(endTimeInMs * 0.2), mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(loopToBeDrawn);
        canvas.drawARGB(150, 255, 255, 255);
        return new BitmapDrawable(getResources(), loopToBeDrawn);
    }

    /**
     * Scans slots in order and returns the first whose finished tile or pending builder covers the
     * time. Windows are half-open, so a time equal to a tile's end belongs to the next tile.
     */
    private int getCurrentImageIndexForCurrentTime(double currentTime) {
        int i;
        int foundIndex = NO_IMAGE;
        for (i = 0; i < NUM_IMAGES; i++) {
            if ((waveformImages[i] != null && waveformImages[i].hasTime(currentTime)) || (asyncImagesBuilder[i] != null && asyncImagesBuilder[i].hasTime(currentTime))) {
                foundIndex = i;
                break;
            }
        }
        return foundIndex;
    }

    /**
     * Tiles and the loop overlay are drawn under a horizontal scale by pitchFactor around the
     * playhead. Locators and the cue sit outside that scale and apply pitchFactor to their own
     * offsets, so they line up with the waveform: a cue 1000 ms ahead at pitchFactor 0.8 appears
     * 160 px right of the centre.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centre column, where the playhead is drawn and where each tile's currentPosition column
        // is placed.
        int halfpoints = numPoints >> 1;
        if (enveloppePoints != null && peakPoints != null) {
            canvas.save();
            canvas.scale(pitchFactor, 1f, halfpoints, 0);
            for (int i = 0; i < waveformImages.length; i++) {
                if (waveformImages[i] != null)
                    waveformImages[i].draw(canvas, halfpoints);
            }
            if (isLoopActive) {
                canvas.save();
                // Loop bounds become pixels relative to the playhead before scaling; the enclosing
                // scale then compresses them along with the tiles.
                canvas.clipRect((int) ((startLoopPositionMs - currentPositionMs) * 0.2) + halfpoints, 0, (int) ((endLoopPositionMs - currentPositionMs) * 0.2) + halfpoints, mHeight);
                canvas.drawARGB(150, 255, 255, 255);
                canvas.restore();
            }
            canvas.restore();
            for (Map.Entry<Integer, Float> entry : locatorPositions.entrySet()) {
                locatorDrawables.get(entry.getKey()).drawAt(canvas, (float) ((entry.getValue() - currentPositionMs) * 0.2 * pitchFactor) + halfpoints);
            }
            canvas.drawLine(halfpoints, mHeight, halfpoints, 0, cursorPainter);

            if (cuePositionMs > 0) {
                float positionPx = (float) ((cuePositionMs - currentPositionMs) * 0.2 * pitchFactor) + halfpoints;
                canvas.drawLine(positionPx, 0, positionPx, getBottom(), cursorPainter);
                // The flag sits on the edge opposite the waveform's baseline: at the bottom when
                // inverted, at the top otherwise.
                if (isInverted)
                    canvas.drawRect(positionPx, getHeight() - sizeCueFlag, positionPx + sizeCueFlag, getHeight(), cursorPainter);
                else
                    canvas.drawRect(positionPx, 0, positionPx + sizeCueFlag, sizeCueFlag, cursorPainter);
            }
        } else {
            canvas.drawLine(halfpoints, mHeight, halfpoints, 0, cursorPainter);
        }
    }

    /**
     * A non-positive bpm ignores the whole call, downbeat included. 120 bpm gives 500 ms beats.
     * Tiles are rebuilt because the beat grid is drawn into their bitmaps.
     */
    public void setBpmAndDownBeat(double bpmToDisplay, double masterBeatMs) {
        if (bpmToDisplay > 0.) {
            beatLengthMs = (60000. / bpmToDisplay);
            internalSetDownBeat(masterBeatMs);
            internalRefreshWaveformImages();
        }
    }

    /**
     * The grid is drawn into the tiles, so a new downbeat needs a full rebuild.
     */
    public void setMasterBeat(double masterBeatValue) {
        internalSetDownBeat((float) masterBeatValue);
        internalRefreshWaveformImages();
    }

    public void setBpm(double bpm) {
        if (bpm > 0.) {
            beatLengthMs = (60000. / bpm);
            internalRefreshWaveformImages();
        }
    }

    /**
     * Drops every tile and pending builder, then rebuilds around the last known position once the
     * view has a size.
     */
    private void internalRefreshWaveformImages() {
        synchronized (imageLock) {
            clearWaveformImagesAndAsyncTasks();
            if (mWidth > 0 && mHeight > 0) {
                updateWaveformPosition(currentPositionMs);
            }
        }
    }

    private void internalSetDownBeat(final double masterBeatMs) {
        masterBeatOffsetMs = masterBeatMs;
    }

    /**
     * Reads the start in ms at index 0 and the length at index 1; a positive value at index 3
     * turns the overlay on. Arrays shorter than five entries are ignored. When the loop is
     * inactive, the old bounds stay but are not drawn.
     */
    public void loopListener(final float[] loopParams, final int tabSize) {
        if (tabSize >= 5) {
            isLoopActive = loopParams[3] > 0;
            if (isLoopActive) {
                startLoopPositionMs = loopParams[0];
                endLoopPositionMs = loopParams[0] + loopParams[1];
            }
            sendInvalidateOnUIThread();
        }
    }

    /**
     * An Activity context posts the invalidate through runOnUiThread; any other context uses
     * postInvalidate, which also reaches the UI thread.
     */
    private void sendInvalidateOnUIThread() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        } else
            postInvalidate();
    }

    /**
     * Index 0 is the locator number, used directly as an index into the eight locator drawables.
     * Index 1 is a fraction of the song duration: 0.25 of a 240000 ms song places the locator at
     * 60000 ms. A negative fraction removes the locator. Calls are ignored until setSongDuration
     * has stored a positive duration.
     */
    public void locatorListener(final float[] locatorParams, final int tabSize) {
        if (totalSongDurationMs > 0 && tabSize >= 3) {
            int locatorNum = (int) locatorParams[0];
            float positionMs = locatorParams[1] * totalSongDurationMs;
            if (positionMs >= 0)
                locatorPositions.put(locatorNum, positionMs);
            else
                locatorPositions.remove(locatorNum);
            sendInvalidateOnUIThread();
        }
    }

    /**
     * Uses the same fraction-of-duration conversion for the cue; tabSize is not checked.
     */
    public void cuePosListener(final float[] cuePos, final int tabSize) {
        if (totalSongDurationMs > 0) {
            cuePositionMs = cuePos[0] * totalSongDurationMs;
            sendInvalidateOnUIThread();
        }
    }

    public void setSongDuration(final float totalDurationMs) {
        totalSongDurationMs = totalDurationMs;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending tile renders are cancelled, and the mode listener is removed, so no later mode
        // change re-registers this view.
        clearWaveformImagesAndAsyncTasks();
        MixSession.unRegisterModeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MixSession.registerModeListener(this);
    }

    /**
     * Each string names a public method of this class that the player calls with the listened
     * value, so renaming one of those methods must be matched here.
     */
    private void registerNativeListeners() {
        //make the native directly call the received callbacks
        MixSession.getInstance().mediaLoader().registerListener(this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.CUEPOS, "cuePosListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.PITCH, "pitchListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOCATORSTATE, "locatorListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.PEAK_HAS_CHANGED, "peakChangedListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.POSITION, "positionListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.MASTERDOWNBEAT, "masterBeatListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.BEATGRID_BPM, "bpmListener", this);
    }

    /**
     * Removes this view from the media loader and from the player's listeners for its deck.
     */
    private void unregisterNativeListeners() {
        MixSession.getInstance().mediaLoader().unRegisterListener(this);
        MixSession.getDjMixInstance().player().unRegisterListener(mPlayerIdx, this);
    }


    /**
     * Picks the deck colour and inverts player 1. No listener is registered here; that happens on
     * the next modeHasChanged. Tiles already built keep their old colour and orientation.
     */
    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
        setPeakColor(ThemeUtils.getPlayerColor(mPlayerIdx));
        setInversion(mPlayerIdx == 1);
    }

    @Override
    public void modeWillChange() {
        // Listeners are removed before the mode switch and added again by modeHasChanged once it
        // completes.
        if (mPlayerIdx >= 0)
            unregisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        if (mPlayerIdx >= 0)
            registerNativeListeners();
    }

    /**
     * A rendered tile with its time window [startTime, endTime) and the playhead's pixel offset
     * into it. currentPosition stays -1 until onPostExecute or updateWaveformPosition sets it.
     */
    private class WaveFormDrawable extends BitmapDrawable {

        int currentPosition;
        double startTime;
        double endTime;

        public WaveFormDrawable(Resources res, Bitmap bitmap) {
            super(res, bitmap);
            currentPosition = -1;
            startTime = 0;
            endTime = 0;
        }

        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
        }

        public double getStartTime() {
            return startTime;
        }

        public void setStartTime(double startTime) {
            this.startTime = startTime;
        }

        public double getEndTime() {
            return endTime;
        }

        public void setEndTime(double endTime) {
            this.endTime = endTime;
        }

        public boolean hasTime(final double currentTime) {
            return currentTime >= startTime && currentTime < endTime;
        }

        /**
         * Places the tile so that its column currentPosition lands on startXPoint, the playhead.
         */
        public void draw(Canvas canvas, int startXPoint) {
            canvas.drawBitmap(getBitmap(), startXPoint - currentPosition, 0, getPaint());
        }
    }

    /**
     * Positions are ignored until the view is laid out, because tiles need a non-zero size.
     */
    public void positionListener(double positionMs) {
        if (getWidth() > 0 && getHeight() > 0) {
            updateWaves(positionMs);
        }
    }

    public void masterBeatListener(double value) {
        setMasterBeat(value);
    }

    /**
     * Fetches the player's peak arrays 0 and 1, used as envelope and waveform peaks; an empty
     * envelope array leaves the current points unchanged. maxFactor is reset first so the new
     * arrays' maxima alone set the scale.
     */
    public void peakChangedListener(int unused) {
        byte[] enveloppeArray = MixSession.getDjMixInstance().player().getPlayerPeakArray(mPlayerIdx, 0);
        byte[] wavePeakArray = MixSession.getDjMixInstance().player().getPlayerPeakArray(mPlayerIdx, 1);
        if (enveloppeArray.length > 0) {
            synchronized (imageLock) {
                maxFactor = 1f;
            }
            generatePeakPoints(wavePeakArray);
            generateEnveloppePoints(enveloppeArray);
            internalRefreshWaveformImages();
        }
    }

    public void bpmListener(double value) {
        setBpm(value);
    }

    @Override
    public void onMediaLoading(int deckIdx, MediaInfo media) {

    }

    @Override
    public void onAnalyisFinished(int deckIdx) {

    }

    /**
     * Only events for this view's deck count. A successful load stores the duration used by the
     * cue and locator conversions; a failed or null load clears the waveform.
     */
    @Override
    public void onMediaLoaded(int deckIdx, MediaInfo media, boolean loadSuccess) {
        if (deckIdx == mPlayerIdx) {
            if (media != null && loadSuccess) {
                setSongDuration((float) media.durationMs);
            } else {
                resetPeak();
            }
        }
    }

    /**
     * Renders one tile off the UI thread. The constructor fixes the window from timeInMs: a
     * forward tile spans [timeInMs, timeInMs + pointsToDraw × 5) and a previous tile spans
     * [timeInMs − pointsToDraw × 5, timeInMs).
     */
    private class AsyncImageBuilder extends AsyncTask<Void, Void, WaveFormDrawable> {

        int imageIndex;
        boolean isPreviousImage = false;
        int beatIndex;
        double asyncImage_beatLengthMs;
        double timeInMs;
        /**
         * Index of the point at timeInMs, 0.2 × ms: 12 s maps to point 2400.
         */
        int positionOffset;
        int pointsToDraw;
        int height;
        boolean isInverted;
        double msInBeat;
        double startTimeMs, endTimeMs;

        public AsyncImageBuilder(int imageIndex, boolean isPreviousImage, int beatIndex, double beatLengthMs, double timeInMs, int numPoints, int height, boolean isInverted) {
            super();
            this.imageIndex = imageIndex;
            this.isPreviousImage = isPreviousImage;
            this.beatIndex = beatIndex;
            this.asyncImage_beatLengthMs = beatLengthMs;
            this.timeInMs = timeInMs;
            msInBeat = timeInMs - masterBeatOffsetMs;
            this.height = height;
            this.isInverted = isInverted;
            positionOffset = (int) Math.floor(0.2 * timeInMs);
            pointsToDraw = numPoints;
            // A previous tile near the start is shortened so it does not reach before time 0: at
            // 1500 ms in a 1080 px view, positionOffset 300 gives a 300 px tile covering 0 to 1500
            // ms.
            if (isPreviousImage && positionOffset < numPoints) {
                pointsToDraw = positionOffset;
            }
            //determine start and end time
            if (isPreviousImage) {
                startTimeMs = timeInMs - pointsToDraw * 5.;
                endTimeMs = timeInMs;
            } else {
                startTimeMs = timeInMs;
                endTimeMs = timeInMs + pointsToDraw * 5.;
            }
        }

        public double getStartTime() {
            return startTimeMs;
        }

        public double getEndTime() {
            return endTimeMs;
        }

        public boolean hasTime(final double currentTime) {
            return currentTime >= startTimeMs && currentTime < endTimeMs;
        }

        @Override
        protected WaveFormDrawable doInBackground(Void... params) {
            synchronized (imageLock) {
                return drawPathForTime();
            }
        }

        private WaveFormDrawable drawPathForTime() {
            WaveFormDrawable waveFormImage;

            // Reduces the distance from the downbeat to a position inside the current beat, from 0
            // up to one beat: 1250 ms with 500 ms beats leaves 250.
            msInBeat -= Math.floor(msInBeat / beatLengthMs) * beatLengthMs;

            // A cancelled task, a zero height or an empty tile yields null, which onPostExecute
            // ignores.
            if (!isCancelled() && height > 0 && pointsToDraw > 0) {

                Bitmap imageToBeDrawn = Bitmap.createBitmap(pointsToDraw, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(imageToBeDrawn);

                Path enveloppePath = new Path();
                Path peakPath = new Path();
                // Paths start on the baseline, the top edge when inverted and the bottom
                // otherwise, so each closes into a filled shape.
                if (isInverted) {
                    enveloppePath.moveTo(0, 0);
                    peakPath.moveTo(0, 0);
                } else {
                    enveloppePath.moveTo(0, height);
                    peakPath.moveTo(0, height);
                }
                if (enveloppePoints != null && peakPoints != null) {

                    final int enveloppeLength = enveloppePoints.length;
                    final int peakPointsLength = peakPoints.length;

                    // Walks leftwards from the right edge: column pointsToDraw − i shows point
                    // positionOffset − i, and msInBeat drops by 5 per column until it goes
                    // negative, which marks a beat crossed going backwards.
                    if (isPreviousImage) {
                        if (isInverted) {
                            // This moveTo replaces the start set above, so the shape begins on the
                            // baseline at the right edge.
                            enveloppePath.moveTo(pointsToDraw, 0);
                            peakPath.moveTo(pointsToDraw, 0);
                        } else {
                            enveloppePath.moveTo(pointsToDraw, height);
                            peakPath.moveTo(pointsToDraw, height);
                        }
                        // Starts late enough that positionOffset − i stays inside both arrays: an
                        // offset of 1000 with 900 points starts at i = 101, reading point 899.
                        int i = Math.max(Math.max(0, positionOffset - enveloppeLength), positionOffset - peakPointsLength) + 1;
                        while (i <= pointsToDraw && i <= positionOffset) {
                            if (isCancelled()) return null;
                            int sizeLine = height;
                            if (isInverted) {
                                enveloppePath.lineTo(pointsToDraw - i, enveloppePoints[positionOffset - i] * maxFactor);
                                peakPath.lineTo(pointsToDraw - i, peakPoints[positionOffset - i] * maxFactor);
                            } else {
                                enveloppePath.lineTo(pointsToDraw - i, height - enveloppePoints[positionOffset - i] * maxFactor);
                                peakPath.lineTo(pointsToDraw - i, height - peakPoints[positionOffset - i] * maxFactor);
                            }
                            if (msInBeat < 0) {
                                msInBeat += asyncImage_beatLengthMs;
                                beatIndex &= 3;
                                // Downbeats (index 0) get a full-height line, index 2 a half line,
                                // and indexes 1 and 3 a quarter line.
                                switch (beatIndex) {
                                    case 1:
                                    case 3:
                                        sizeLine *= 0.25;
                                        break;
                                    case 2:
                                        sizeLine *= 0.5;
                                        break;
                                    default:
                                        break;
                                }
                                // Adding 3 modulo 4 steps back one beat.
                                beatIndex += 3;
                                if (isInverted) {
                                    canvas.drawLine(pointsToDraw - i, height, pointsToDraw - i, height - sizeLine, beatgridPainter);
                                } else {
                                    canvas.drawLine(pointsToDraw - i, 0, pointsToDraw - i, sizeLine, beatgridPainter);
                                }
                            }
                            if (isCancelled()) return null;
                            i += 1;
                            msInBeat -= 5.;
                        }
                        // Closes the shape on the baseline at the left edge.
                        if (isInverted) {
                            enveloppePath.lineTo(0, 0);
                            peakPath.lineTo(0, 0);
                        } else {
                            enveloppePath.lineTo(0, height);
                            peakPath.lineTo(0, height);
                        }
                        canvas.drawPath(enveloppePath, enveloppePainter);
                        canvas.drawPath(peakPath, peakPainter);
                        waveFormImage = new WaveFormDrawable(getResources(), imageToBeDrawn);
                        waveFormImage.setStartTime(timeInMs - pointsToDraw * 5.);
                        waveFormImage.setEndTime(timeInMs);
                    } else {
                        // Walks rightwards and stops at the tile width or where either array ends;
                        // the closing line still reaches the baseline at the right edge.
                        int i = 0;
                        while (i < pointsToDraw && positionOffset + i < enveloppeLength && positionOffset + i < peakPointsLength) {
                            if (isCancelled()) return null;
                            int sizeLine = height;
                            if (isInverted) {
                                enveloppePath.lineTo(i, enveloppePoints[positionOffset + i] * maxFactor);
                                peakPath.lineTo(i, peakPoints[positionOffset + i] * maxFactor);
                            } else {
                                enveloppePath.lineTo(i, height - enveloppePoints[positionOffset + i] * maxFactor);
                                peakPath.lineTo(i, height - peakPoints[positionOffset + i] * maxFactor);
                            }
                            // A whole beat crossed puts a grid line at this column and moves to
                            // the next beat index.
                            if (msInBeat >= asyncImage_beatLengthMs) {
                                msInBeat -= asyncImage_beatLengthMs;
                                beatIndex &= 3;
                                switch (beatIndex) {
                                    case 1:
                                    case 3:
                                        sizeLine *= 0.25;
                                        break;
                                    case 2:
                                        sizeLine *= 0.5;
                                        break;
                                    default:
                                        break;
                                }
                                beatIndex += 1;
                                if (isInverted) {
                                    canvas.drawLine(i, height, i, height - sizeLine, beatgridPainter);
                                } else {
                                    canvas.drawLine(i, 0, i, sizeLine, beatgridPainter);
                                }
                            }
                            if (isCancelled()) return null;
                            i++;
                            msInBeat += 5.;
                        }
                        if (isInverted) {
                            enveloppePath.lineTo(pointsToDraw, 0);
                            peakPath.lineTo(pointsToDraw, 0);
                        } else {
                            enveloppePath.lineTo(pointsToDraw, height);
                            peakPath.lineTo(pointsToDraw, height);
                        }
                        canvas.drawPath(enveloppePath, enveloppePainter);
                        canvas.drawPath(peakPath, peakPainter);
                        waveFormImage = new WaveFormDrawable(getResources(), imageToBeDrawn);
                        waveFormImage.setStartTime(timeInMs);
                        waveFormImage.setEndTime(timeInMs + pointsToDraw * 5.);
                    }
                    // A cancel that arrives after the last per-pixel check still discards the
                    // result.
                    if (isCancelled()) {
                        waveFormImage = null;
                    }
                } else {
                    waveFormImage = null;
                }
            } else
                waveFormImage = null;
            return waveFormImage;
        }

        @Override
        protected void onPostExecute(WaveFormDrawable result) {
            super.onPostExecute(result);
            if (result != null) {
                synchronized (imageLock) {
                    if (asyncImagesBuilder[imageIndex] == this) {
                        waveformImages[imageIndex] = result;
                        asyncImagesBuilder[imageIndex] = null;
                        result.setCurrentPosition((int) Math.floor((currentPositionMs - result.getStartTime()) * 0.2));
                    }
                }
                invalidate();
            }
        }
    }
}
