/*
 * Drives RateMeManager through the preference files it keeps, with the Play Store installed on a
 * shadow package manager. Helpers write launch counters and prompt times straight into the
 * "cross_rating" and "cross_commercial_popup" files, so a test can place launches days apart
 * without waiting. A test then runs the manager, or launches the whole app. It checks whether the
 * latest dialog is a showing rate-me dialog and how the counters moved.
 */
package com.evlevan.crossdj.rateme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.evlevan.crossdj.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import virtual.dj.mixer.circle.R;

/** The rate-me and commercial popups the DJ screen runs when it opens, and their conditions. */
@RunWith(RobolectricTestRunner.class)
public class RateMeManagerTest {

    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Registers the store package with the shadow PackageManager; as the first check of the second
     * test shows, without it no launch is counted.
     */
    private static void installPlayStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Launches recorded so far, the first one that many days ago. */
    private static void launched(String name, int launches, long daysAgo) {
        // commit writes synchronously, so the manager reads these values on its next run.
        prefs(name).edit().putInt("PREF_TOTAL_LAUNCH_COUNT", launches)
                .putLong("PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH", System.currentTimeMillis() - daysAgo * DAY).commit();
    }

    private static void promptedThreeDaysAgo(int launchesSince) {
        prefs("cross_rating").edit().putLong("PREF_TIME_OF_LAST_PROMPT", System.currentTimeMillis() - 3 * DAY)
                .putInt("PREF_LAUNCHES_SINCE_LAST_PROMPT", launchesSince).commit();
    }

    /**
     * Looks only at the latest dialog: a dismissed one, or one without the rate-now button, counts
     * as not shown.
     */
    private static boolean rateMeShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.ratenow) != null;
    }

    /** On the third launch, a day after the first, the DJ screen asks for a rating. */
    @Test
    public void thirdLaunchAfterADayShowsRateMe() {
        installPlayStore();
        // Two launches recorded, the first two days ago, so the app's own launch is the third.
        launched("cross_rating", 2, 2);
        launched("cross_commercial_popup", 2, 2);
        AppHost host = AppHost.launch();
        assertTrue(rateMeShown());
        // The commercial popup's turn is counted too, but it has no offer to show.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(prefs("cross_commercial_popup").getLong("PREF_TIME_OF_LAST_PROMPT", 0) > 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.later).performClick();
        host.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The launch raised the count from 2 to 3.
        assertEquals(3, prefs("cross_rating").getInt("PREF_TOTAL_LAUNCH_COUNT", 0));
        assertTrue(prefs("cross_rating").getLong("PREF_TIME_OF_LAST_PROMPT", 0) > 0);
    }

    @Test
    public void rateMeWaitsForLaunchesDaysAndStore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No Play Store: nothing is counted.
        new RateMeManager(activity).run();
        assertEquals(0, prefs("cross_rating").getInt("PREF_TOTAL_LAUNCH_COUNT", 0));
        installPlayStore();
        new RateMeManager(activity).run();
        new RateMeManager(activity).run();
        new RateMeManager(activity).run();
        // Three launches, but the first was just counted, so less than a day has passed and
        // nothing is shown.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(3, prefs("cross_rating").getInt("PREF_TOTAL_LAUNCH_COUNT", 0));
        // Three launches, the first a day ago; the next run is the fourth and prompts.
        launched("cross_rating", 3, 1);
        new RateMeManager(activity).run();
        assertTrue(rateMeShown());
        ShadowDialog.getLatestDialog().dismiss();
        // After a prompt: ten more launches, and three more days.
        promptedThreeDaysAgo(0);
        // Nine runs after a prompt three days back bring the count since to 9; the tenth run
        // reaches ten and prompts.
        for (int i = 0; i < 9; i++)
            new RateMeManager(activity).run();
        assertFalse(rateMeShown());
        new RateMeManager(activity).run();
        assertTrue(rateMeShown());
        ShadowDialog.getLatestDialog().dismiss();
        // Twenty launches since, but the prompt just shown made the last prompt time now, so the
        // days are not met.
        prefs("cross_rating").edit().putInt("PREF_LAUNCHES_SINCE_LAST_PROMPT", 20).commit();
        new RateMeManager(activity).run();
        assertFalse(rateMeShown());
        // "Rate now" opens the store page, and no prompt comes again.
        promptedThreeDaysAgo(20);
        new RateMeManager(activity).run();
        assertTrue(rateMeShown());
        ShadowDialog.getLatestDialog().findViewById(R.id.ratenow).performClick();
        // Rate now starts an activity on the market URI for this package.
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        // Launches and days are met again, and still no prompt follows once Rate now was chosen.
        promptedThreeDaysAgo(20);
        new RateMeManager(activity).run();
        assertFalse(rateMeShown());
    }
}
