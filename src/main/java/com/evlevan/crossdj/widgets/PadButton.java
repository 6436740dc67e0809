/*
 * A sampler pad button that holds three flags: empty, playing and looping. When its background is
 * a SamplerPadDrawable, the playing and looping states are passed to that drawable and the view is
 * redrawn, and blinking adds or removes the drawable from a shared blinker. Any other background
 * keeps only the flags.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.evlevan.crossdj.BlinkingCentral;

public class PadButton extends Button {
    public PadButton(Context context) {
        super(context);
    }

    public PadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts empty; setEmpty only stores the flag and does not redraw.
     */
    private boolean emptyPad = true;
    private boolean padLooping = false;
    private boolean padPlaying = false;

    public void setEmpty(boolean isEmpty) {
        emptyPad = isEmpty;
    }

    public boolean isEmpty(){
        return emptyPad;
    }

    public boolean isPlaying(){
        return padPlaying;
    }

    public boolean isLooping(){
        return padLooping;
    }

    /**
     * Clears playing and looping, each with a redraw, but leaves the empty flag as it is.
     */
    public void resetPadState(){
        setLooping(false);
        setPlaying(false);
    }

    /**
     * Registers the drawable itself with the shared blinker as a fast client, or removes it; other
     * backgrounds are ignored.
     */
    public void setBlink(boolean shouldBlink) {
        Drawable drawable = getBackground();
        if (drawable instanceof SamplerPadDrawable) {
            SamplerPadDrawable padDrawable = (SamplerPadDrawable)drawable;
            if (shouldBlink) {
                BlinkingCentral.blinkingCentral.registerFastClient(padDrawable);
            } else {
                BlinkingCentral.blinkingCentral.unRegisterClient(padDrawable);
            }
        }
    }

    public void setLooping(boolean shouldDrawActiveLoop) {
        padLooping = shouldDrawActiveLoop;
        Drawable drawable = getBackground();
        if (drawable instanceof SamplerPadDrawable) {
            SamplerPadDrawable padDrawable = (SamplerPadDrawable)drawable;
            padDrawable.setShouldDrawActiveLoop(shouldDrawActiveLoop);
            // May be called from any thread: it redraws directly on the main thread and posts the
            // redraw otherwise.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                invalidate();
            } else {
                postInvalidate();
            }
        }
    }

    public void setPlaying(boolean isPlaying) {
        padPlaying = isPlaying;
        Drawable drawable = getBackground();
        if (drawable instanceof SamplerPadDrawable) {
            SamplerPadDrawable padDrawable = (SamplerPadDrawable)drawable;
            padDrawable.setPlayingState(isPlaying);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                invalidate();
            } else {
                postInvalidate();
            }
        }
    }
}
