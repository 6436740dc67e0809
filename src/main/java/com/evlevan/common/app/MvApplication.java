/*
 * Counts the app's activities that are started and not yet stopped, from the activity lifecycle
 * callbacks set up in onCreate. The count going from zero to one tells every registered listener
 * that the app came to the foreground; going back to zero tells them it went to the background.
 * The count is static, so isInBackground needs no instance. Listeners are kept once each and are
 * notified from a copy of the list.
 */
package com.evlevan.common.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Application base that tells when the app goes to the background (its last started activity
 * stops) and comes back to the foreground. Subclasses set up their singletons in
 * instantiateSingletons, called from their own onCreate.
 */
public abstract class MvApplication extends Application {

    public interface AppBackgroundListener {
        void appGoToBackground(Activity activityGoingBackground);

        void appComeToForeground(Activity activityComingForeground);
    }

    /**
     * Static so that isInBackground can be called without the application object.
     */
    private static int sVisibleActivities = 0;
    private final List<AppBackgroundListener> mBackgroundListeners = new ArrayList<AppBackgroundListener>();

    protected abstract void instantiateSingletons();

    /**
     * True while no activity of the app is started.
     */
    public static boolean isInBackground() {
        return sVisibleActivities == 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A new process starts with no activity shown.
        sVisibleActivities = 0;
        // Only start and stop change the count. When one activity of the app opens another, the
        // new one starts before the old one stops, so the count goes 1, 2, 1 and no background
        // event fires.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                activityShown(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityHidden(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    protected void activityShown(Activity activity) {
        // The check reads the value before the increment, so only the first started activity fires
        // the foreground event.
        if (sVisibleActivities++ == 0) {
            // Iterating over a copy lets a listener register or unregister during the callback
            // without a ConcurrentModificationException.
            for (AppBackgroundListener listener : new ArrayList<AppBackgroundListener>(mBackgroundListeners)) {
                listener.appComeToForeground(activity);
            }
        }
    }

    protected void activityHidden(Activity activity) {
        // A stop with no counted start cannot push the count below zero, and the event fires only
        // on the step from one to zero.
        if (sVisibleActivities > 0 && --sVisibleActivities == 0) {
            for (AppBackgroundListener listener : new ArrayList<AppBackgroundListener>(mBackgroundListeners)) {
                listener.appGoToBackground(activity);
            }
        }
    }

    public void registerAppBackgroundListener(AppBackgroundListener listener) {
        // contains uses equals, so a listener registered twice is still notified once.
        if (!mBackgroundListeners.contains(listener)) {
            mBackgroundListeners.add(listener);
        }
    }

    public void unRegisterAppBackgroundListener(AppBackgroundListener listener) {
        // Removing a listener that is not registered does nothing.
        mBackgroundListeners.remove(listener);
    }
}
