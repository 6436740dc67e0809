// Stand-in for the native mix engine's application layer (app name, current activity, message boxes).
package com.evlevan.common.djmix.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class DjMixJuce extends DjMixListening {

    private final Context context;
    static volatile Activity currentActivity;

    private final Application.ActivityLifecycleCallbacks activityTracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (currentActivity == activity) currentActivity = null;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public DjMixJuce(Context context) {
        this.context = context.getApplicationContext();
    }

    public void init() {
        ((Application) context).registerActivityLifecycleCallbacks(activityTracker);
    }

    public void exit() {
        ((Application) context).unregisterActivityLifecycleCallbacks(activityTracker);
    }

    public String getApplicationName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** A message box over the current activity, or a toast when none is shown. */
    public void showMessage(final String title, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = currentActivity;
                if (activity != null) {
                    new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                            .setPositiveButton(android.R.string.ok, null).show();
                } else {
                    Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /** Streaming goes through no network service here, so there is nothing to warn about. */
    public void showNetworkDataUsageWarningIfNeeded() {
    }

    public void showRdioWarningIfNeeded() {
    }
}
