package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal bar (0..100) driven by an upload task's listeners. The engine calls both methods by
 * name and signature, from its own thread; setProgress is safe from any thread.
 */
public class UploadProgressBar extends ProgressBar {

    public UploadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    // "(F)V": percent done, 0..100.
    public void taskProgressListener(float percent) {
        setProgress((int) percent);
    }

    // "(Ljava/lang/String;)V": a new upload to this service starts from 0.
    public void taskStarted(String serviceName) {
        setProgress(0);
    }
}
