package com.evlevan.crossdj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Does, under Robolectric, the part that Android itself plays for the app: starts the launcher
 * activity, creates and starts each service the app starts, starts each activity the app starts
 * (delivering results to the activity that asked for one), and takes finished activities off the
 * stack. Nothing of the app is called directly: it runs as its own code joins it.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<ActivityController<? extends Activity>, ShadowActivity.IntentForResult> callers =
            new LinkedHashMap<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;
    /** Home was pressed: the top activity is stopped until the app comes back. */
    private boolean inBackground;
    /** Activity intents the app sent to other apps, in order. */
    public final List<Intent> outside = new ArrayList<>();

    /** Starts the app from its launcher, as the home screen does, and lets it run. */
    public static AppHost launch() {
        AppHost host = new AppHost();
        host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()), null);
        host.settle();
        return host;
    }

    /** The activity on top of the stack. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The running activity of that class, or null. */
    public <T extends Activity> T activity(Class<T> type) {
        for (ActivityController<? extends Activity> c : stack)
            if (type.isInstance(c.get()))
                return type.cast(c.get());
        return null;
    }

    /** The running service of that class, or null. */
    public <T extends Service> T service(Class<T> type) {
        for (ServiceController<? extends Service> c : services.values())
            if (type.isInstance(c.get()))
                return type.cast(c.get());
        return null;
    }

    /** Runs the main thread, started services and activities, and finished activities until all is quiet. */
    public void settle() {
        int quietRounds = 0;
        for (int round = 0; round < 500 && quietRounds < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                stopService(intent.getComponent());
                busy = true;
            }
            for (ServiceController<? extends Service> c : new ArrayList<>(services.values()))
                if (shadowOf(c.get()).isStoppedBySelf()) {
                    stopService(new ComponentName(app, c.get().getClass()));
                    busy = true;
                }
            List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                ShadowActivity.IntentForResult r;
                while ((r = shadowOf(c.get()).getNextStartedActivityForResult()) != null)
                    if (r.requestCode >= 0) // startActivity (no result wanted) is recorded with -1
                        forResult.add(r);
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() == null) { // for another app (mail, browser...): kept for the tests
                    outside.add(intent);
                    continue;
                }
                ShadowActivity.IntentForResult caller = null;
                for (ShadowActivity.IntentForResult r : forResult)
                    if (r.intent.filterEquals(intent)) {
                        caller = r;
                        break;
                    }
                forResult.remove(caller);
                start(intent, caller);
                busy = true;
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack))
                if (c.get().isFinishing()) {
                    finish(c);
                    busy = true;
                }
            if (busy || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quietRounds = 0;
            } else {
                quietRounds++;
                // Background threads (loaders, async tasks, the engine's clock) post back to the main thread.
                sleep(30);
            }
        }
    }

    /** Presses home: the top activity goes to the background. */
    public void home() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.pause().stop();
        inBackground = true;
        settle();
    }

    /** Presses back on the top activity. */
    public void back() {
        current().onBackPressed();
        settle();
    }

    /**
     * Lets the app run for that long: real time, for the engine's clock and background work, and the
     * main thread's clock moves on with it, so delayed posts come due.
     */
    public void runFor(long millis) {
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (last < end) {
            settle();
            sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
        }
    }

    private void start(Intent intent, ShadowActivity.IntentForResult caller) {
        Class<? extends Activity> type = load(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        boolean stopped = inBackground;
        inBackground = false;
        if (below != null && below.get().getClass() == type && singleTop(intent)) {
            (stopped ? below.restart() : below.pause()).newIntent(intent).resume();
            return;
        }
        if (below != null && !stopped)
            below.pause();
        ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent).setup();
        stack.add(started);
        if (caller != null)
            callers.put(started, caller);
        if (below != null && !stopped && !below.get().isFinishing())
            below.stop();
    }

    /** Single top by the intent's flag or by the activity's launch mode in the manifest. */
    private boolean singleTop(Intent intent) {
        try {
            return (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void finish(ActivityController<? extends Activity> finished) {
        boolean wasTop = stack.indexOf(finished) == stack.size() - 1;
        stack.remove(finished);
        finished.pause();
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        ShadowActivity.IntentForResult caller = callers.remove(finished);
        if (caller != null && top != null) {
            ShadowActivity shadow = shadowOf(finished.get());
            shadowOf(top.get()).callOnActivityResult(caller.requestCode, shadow.getResultCode(), shadow.getResultIntent());
        }
        if (wasTop && top != null && !top.get().isFinishing())
            top.restart().resume();
        finished.stop().destroy();
    }

    private void startService(Intent intent) {
        ServiceController<? extends Service> c = services.get(intent.getComponent());
        if (c == null) {
            c = Robolectric.buildService(load(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create();
            services.put(intent.getComponent(), c);
        }
        c.withIntent(intent).startCommand(0, ++startId);
    }

    private void stopService(ComponentName name) {
        ServiceController<? extends Service> c = services.remove(name);
        if (c != null)
            c.destroy();
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Corrects Robolectric's asset listing (robolectric.properties): Android lists a sub-folder once, by its name, not each file in it ("Basic/Kick.wav"). */
    @Implements(value = AssetManager.class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    public static class Assets extends ShadowArscAssetManager14 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            LinkedHashSet<String> names = new LinkedHashSet<>();
            for (String name : ShadowArscAssetManager14.nativeList(ptr, path))
                names.add(name.replaceAll("/.*", ""));
            return names.toArray(new String[0]);
        }
    }

    /**
     * Robolectric makes an application per test in one process; Android keeps one for the process's life. Each is
     * kept (robolectric.properties), so that its finalizer, which ends the engine session, can't end a later test's.
     */
    @Implements(Application.class)
    public static class Apps extends ShadowApplication {
        static final List<Application> KEPT = new ArrayList<>();
        @RealObject
        Application real;

        @Implementation
        protected void onCreate() {
            KEPT.add(real);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
