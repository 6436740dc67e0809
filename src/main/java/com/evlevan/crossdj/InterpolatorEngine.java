package com.evlevan.crossdj;

import android.util.Log;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Moves a value from start to end over a duration, reporting it every 50 ms from a single-thread
 * scheduler. Callbacks therefore run off the UI thread.
 */
public class InterpolatorEngine {
	private ScheduledThreadPoolExecutor crossFaderExecutor = null;//This is the class that execute task at fixed rate (here for CrossFader)
	private ScheduledFuture<?> fadingFuture = null;//This is the official task (Runnable) that change the position of CrossFader gradually
	public boolean isFading = false;
	public interface Listener {
		/**
		 * Called when the interpolator has finished without being stopped.
		 */
		void interpolatorFinished(InterpolatorEngine engine);
		/**
		 * Called when the interpolator has been stopped
		 */
		void interpolatorStopped(InterpolatorEngine engine);

		/**
		 * Called when the interpolator has a new value to set by the caller.
		 * When the end value is reached the #interpolatorFinished callback is called.
		 * @param engine
		 * @param value
		 */
		void interpolatorNewValue(InterpolatorEngine engine, double value);
	}

	private Listener listener = null;

	InterpolatorEngine(Listener _listener) {
		listener = _listener;
	};

	/**
	 * A negative duration does nothing and returns true. A zero duration, or an executor left from
	 * an earlier start, jumps straight to the end value and returns false. stop must run before
	 * the next fade.
	 */
	boolean start(final double startValue, final double endValue, final double fadeDuration){
		boolean isSuccess = true;
		if(fadeDuration < 0.) {
			// does not use an executor to change the gradual value
		} else if(fadeDuration == 0.0 || crossFaderExecutor != null){ //The cross fader will move immediately
			listener.interpolatorNewValue(InterpolatorEngine.this, endValue);
			listener.interpolatorFinished(InterpolatorEngine.this);
			isSuccess = false;
		} else {
			final long fadeInitialTime = System.currentTimeMillis();
			isFading = true;
			try {
				crossFaderExecutor = new ScheduledThreadPoolExecutor(1); //creation of executor (Pool of one)
				fadingFuture = crossFaderExecutor.scheduleAtFixedRate(new Runnable() { //This lines below will execute every 50ms
					@Override
					public void run() {
						// The value changes linearly with elapsed time. For 0 to 1 over 1000 ms,
						// at 250 ms it is 0.25. Once the duration has elapsed it is set to endValue.
						double fadeFraction = (System.currentTimeMillis() - fadeInitialTime) / fadeDuration;
						fadeFraction = Math.min(fadeFraction, 1.0);
						double fadePos = fadeFraction >= 1.0 ? endValue : startValue + (endValue - startValue) * fadeFraction;
						listener.interpolatorNewValue(InterpolatorEngine.this, fadePos);
						//When fadePos == endValue, it is finish
						if(fadePos == endValue) {
							//to finish
							if (crossFaderExecutor != null)
								crossFaderExecutor.shutdown();
							listener.interpolatorFinished(InterpolatorEngine.this);
						}
					}
				}, 0, 50, TimeUnit.MILLISECONDS); //The period between successive executions
			} catch(Throwable t){ //Error from the thread pool, out of memory, etc.
				Log.i("crossFaderExecutor", "Fails to add task. Stack :");
				t.printStackTrace();
				// If the thread has not been created we cannot continue after moving to
				// the final position and we call the interpolatorFinished listener
				listener.interpolatorNewValue(InterpolatorEngine.this, endValue);
				listener.interpolatorFinished(InterpolatorEngine.this);
				stop(true);
				isSuccess = false;
			}
		}
		return isSuccess;
	}

	/**
	 * Stop is useful to have a new start 
	 * @param forceStop 
	 * 		TRUE : TASK is instantly stopped
	 * 		FALSE : the task could continue another period 
	 * true = immediately; false is better in case of an existing task
	 */
	void stop(boolean forceStop){
		// interpolatorStopped is reported only if an executor exists. That includes one already
		// shut down after a finished fade.
		if(crossFaderExecutor != null) {
			fadingFuture.cancel(forceStop); //false is better in case of an existing task, but true to have instant response from a stop order
			crossFaderExecutor.shutdown();
			try {
				crossFaderExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			crossFaderExecutor.purge();
			crossFaderExecutor = null;
			listener.interpolatorStopped(InterpolatorEngine.this);
		}
		isFading = false;
	}
}
