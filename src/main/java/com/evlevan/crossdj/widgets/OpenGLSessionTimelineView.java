/*
 * A GLES 2 surface that draws the mixer's waveforms through the session's waveforms object. On the
 * GL thread, onSurfaceChanged stores the size and calls initWaveformGLContext, which creates the
 * GL session once, initialises it at that size, passes both players' colours and then enables
 * drawing. onDrawFrame clears the frame and draws the waveforms only after that. After the surface
 * is first created the view hides itself, and setVisibility is ignored before then. While
 * attached, the view listens for session mode changes, and each change queues a retry of the
 * initialisation on the GL thread.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixWaveforms;
import com.evlevan.crossdj.utils.ThemeUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLSessionTimelineView extends GLSurfaceView implements MixSession.ModeListener {

    private GLWaveformRenderer renderer;
    /**
     * Set in the constructor and cleared by the first successful initialisation, so
     * createGlSession runs once per view.
     */
    private boolean createNewGLContext = false;
    private boolean mFirstLayout = true;
    private Handler mMainThreadHandler;
    /**
     * False until initialisation finishes, and cleared again at every size change, so no frame is
     * drawn with the old size.
     */
    private volatile boolean mShouldDraw = false;

    public OpenGLSessionTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Requests a GLES 2 context; this has to precede setRenderer.
        setEGLContextClientVersion(2);
        mMainThreadHandler = new Handler();
        renderer = new GLWaveformRenderer();
        setRenderer(renderer);
        createNewGLContext = true;
    }
    @Override
    public void setVisibility(int visibility) {
        // visibility changes are ignored until the GL surface has been created once
        if(!mFirstLayout) {
            super.setVisibility(visibility);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops listening on detach so the session no longer calls back into a view that has left
        // the window.
        MixSession.unRegisterModeListener(this);
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MixSession.registerModeListener(this);
    }

    @Override
    public void modeWillChange() {

    }

    @Override
    public void modeHasChanged() {
        // Proceeds only while a size is pending. After a successful init mWidth is -1, so this
        // does nothing until the next onSurfaceChanged. It runs on the GL thread, where the GL
        // context is current.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.initWaveformGLContext();
            }
        });
    }

    public class GLWaveformRenderer implements GLSurfaceView.Renderer {
        /**
         * -1 means no size is pending; onSurfaceChanged sets it and a completed initialisation
         * resets it to -1.
         */
        private int mWidth = -1;
        private int mHeight = -1;

        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            // Hiding is posted to the main thread, which owns the view; by then mFirstLayout is
            // false, so setVisibility passes through.
            if (mFirstLayout) {
                mFirstLayout = false;
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(GONE);
                    }
                });

            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int w, int h) {
            mWidth = w;
            mHeight = h;
            // Stops drawing until the initialisation below completes for the new size.
            mShouldDraw = false;
            initWaveformGLContext();
        }

        @Override
        public void onDrawFrame(GL10 gl10) {
            // set the clear colour
            GLES20.glClearColor(0.121f, 0.121f, 0.137f, 1.0f);

            // Draw waveforms
            MixSession mixSession = MixSession.getDjMixInstance();
            if (mixSession != null) {
                if (mShouldDraw) {
                    DjMixWaveforms waveForm = mixSession.waveforms();
                    if (waveForm != null) {
                        waveForm.draw();
                    } else {
                        Log.i("Test", "wave null");
                    }
                }
            }
        }

        /**
         * If the session or its waveforms are missing, mWidth stays positive, so a later mode
         * change retries with the same size.
         */
        private void initWaveformGLContext() {
            if (mWidth > 0) {
                MixSession mixSession = MixSession.getDjMixInstance();
                if (mixSession != null) {
                    if ((mixSession != null) && (mixSession.waveforms() != null)) {

                        if (createNewGLContext) {
                            createNewGLContext = false;
                            if (mixSession != null) {
                                mixSession.waveforms().createGlSession();
                            }

                        }

                        mixSession.waveforms().init(mWidth, mHeight);

                        // Colour ints are ARGB; each byte cast keeps the low 8 bits after the
                        // shift, so 0xFF336699 gives 0x33, 0x66, 0x99 and the alpha is dropped.
                        int colourPlayerA = ThemeUtils.getPlayerColor(0);
                        int colourPlayerB = ThemeUtils.getPlayerColor(1);
                        int colourBrighterA = ThemeUtils.getBrighterPlayerColor(0, 0.35f);
                        int colourBrighterPlusA = ThemeUtils.getBrighterPlayerColor(0, 1.0f);
                        int colourBrighterB = ThemeUtils.getBrighterPlayerColor(1, 0.35f);
                        int colourBrighterPlusB = ThemeUtils.getBrighterPlayerColor(1, 1.0f);
                        // Index 0 is player A: the base colour, then the colour brightened by
                        // 0.35, then by 1.0, each as red, green, blue; index 1 below does the same
                        // for player B.
                        mixSession.waveforms().setColours(
                                0,
                                (byte) (colourPlayerA >> 16),
                                (byte) (colourPlayerA >> 8),
                                (byte) colourPlayerA,
                                (byte) (colourBrighterA >> 16),
                                (byte) (colourBrighterA >> 8),
                                (byte) colourBrighterA,
                                (byte) (colourBrighterPlusA >> 16),
                                (byte) (colourBrighterPlusA >> 8),
                                (byte) colourBrighterPlusA
                        );
                        mixSession.waveforms().setColours(
                                1,
                                (byte) (colourPlayerB >> 16),
                                (byte) (colourPlayerB >> 8),
                                (byte) colourPlayerB,
                                (byte) (colourBrighterB >> 16),
                                (byte) (colourBrighterB >> 8),
                                (byte) colourBrighterB,
                                (byte) (colourBrighterPlusB >> 16),
                                (byte) (colourBrighterPlusB >> 8),
                                (byte) colourBrighterPlusB
                        );
                        // Clearing the pending size makes later mode changes do nothing until the
                        // surface changes size again.
                        mWidth = -1;

                        mShouldDraw = true;

                    }
                }
            }

        }
    }
}
