/*
 * Decides on each app launch whether to show a promotional dialog, using counters kept in a
 * private SharedPreferences file. run() updates the launch count, the first-launch time and the
 * launches since the last prompt, checks them against thresholds and, when a prompt is due,
 * records it and calls showDialog(). showDialog() picks an InAppDesc and decodes its background
 * image on a worker thread, and the dialog is shown only after that image is in place. handleNow()
 * opens the app's store page, and resetData() wipes the counters.
 */
package com.evlevan.crossdj.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.evlevan.crossdj.objects.InAppDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import virtual.dj.mixer.circle.R;

public class CommercialPopupManager {
    /**
     * Preference file name and keys; the stored values are written in run() and cleared by
     * resetData().
     */
    static class PREF {
        public static final String NAME = "cross_commercial_popup";
        public static final String TOTAL_LAUNCH_COUNT = "PREF_TOTAL_LAUNCH_COUNT";
        public static final String LAUNCHES_SINCE_LAST_PROMPT = "PREF_LAUNCHES_SINCE_LAST_PROMPT";
        public static final String TIME_OF_ABSOLUTE_FIRST_LAUNCH = "PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH";
        public static final String TIME_OF_LAST_PROMPT = "PREF_TIME_OF_LAST_PROMPT";
    }

    private static final String TAG = "CrossCommercialPopup";

    private Activity mActivity;
    private SharedPreferences mPreferences;

    /**
     * Thresholds for run(): the first prompt needs 3 launches and 1 day since the first launch;
     * later prompts need 1 launch and 0 days since the previous prompt.
     */
    private int mMinLaunchesUntilInitialPrompt = 3;
    private int mMinDaysUntilInitialPrompt = 1;
    private int mMinLaunchesUntilNextPrompt = 1;
    private int mMinDaysUntilNextPrompt = 0;

    /**
     * Whether to run even when the Play Store is not installed.
     */
    private boolean mRunWithoutPlayStore = false;

    public CommercialPopupManager(Activity activity) {
        mActivity = activity;
        mPreferences = mActivity.getSharedPreferences(PREF.NAME, Context.MODE_PRIVATE);
    }

    public void resetData() {
        SharedPreferences prefs = mActivity.getSharedPreferences(PREF.NAME, Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
        Log.d(TAG, "Cleared CommercialPopup shared preferences.");
    }

    /**
     * Returns null when the list is empty, and showDialog() then shows nothing.
     */
    private InAppDesc chooseInAppPopup() {
        // Choose randomly one among all defined in app popups
        List<InAppDesc> inAppPopup = new ArrayList<>();

        if (inAppPopup.isEmpty()) {
            return null;
        } else {
            int index;
            Random rnd = new Random();
            index = (inAppPopup.size() - 1 > 0) ? rnd.nextInt(inAppPopup.size() - 1) : 0;
            if (index >= inAppPopup.size()) index = 0;
            return inAppPopup.get(index);
        }
    }

    @SuppressLint("ResourceType")
    private void showDialog() {
        // No title and a transparent window background leave only the layout's own background
        // visible, and touches outside do not close the dialog.
        final Dialog myDialog = new Dialog(mActivity);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(R.layout.commercial_popup);

        Window window = myDialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);

        myDialog.setCanceledOnTouchOutside(false);

        InAppDesc inApp = chooseInAppPopup();
        if (inApp != null) {
            // Set buttons functionalities
            myDialog.findViewById(R.id.closeCommercialPopupBtn).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    myDialog.dismiss();
                }
            });
            // Like the close button, the buy button only dismisses the dialog.
            myDialog.findViewById(R.id.buyInAppBtn).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    myDialog.dismiss();
                }
            });

            // Load background image
            new AsyncTask<Integer, Void, Bitmap>() {
                private Resources resources;

                @Override
                protected void onPreExecute() {
                    // Resources are fetched on the main thread before doInBackground uses them.
                    resources = mActivity.getResources();
                }

                @Override
                protected Bitmap doInBackground(Integer... params) {
                    Bitmap bitmap = null;
                    try {
                        // Decode image ressource
                        bitmap = BitmapFactory.decodeResource(resources, params[0]);
                    } catch (Exception e) {
                        bitmap = null;
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bm) {
                    // If decoding failed or the root view is missing, the dialog is never shown.
                    if (bm != null) {
                        // Set background drawable at layout root of commercial popup
                        View rootElement = myDialog.findViewById(R.id.commercialPopupLayout);
                        if (rootElement != null) {
                            BitmapDrawable background = new BitmapDrawable(resources, bm);
                            InsetDrawable insetBackground =
                                    new InsetDrawable(background, resources.getDimensionPixelSize(
                                            R.dimen.paddingCommercialPopup));
                            rootElement.setBackground(insetBackground);
                            rootElement.setPadding(0, 0, 0, 0);
                            if (mActivity != null) {
                                myDialog.show();
                            }
                        }
                    }
                }
            }.execute(inApp.getInAppCommercialPopupId());
        }
    }

    /**
     * Shows the dialog without checking or updating any counters.
     */
    public void forceShow() {
        showDialog();
    }

    /**
     * Without the Play Store this returns early, leaving the counters untouched, unless
     * mRunWithoutPlayStore is set.
     */
    public void run() {
        if (!isPlayStoreInstalled()) {
            Log.d(TAG, "No Play Store installed on device.");
            if (!mRunWithoutPlayStore)
                return;
        }

        SharedPreferences.Editor editor = mPreferences.edit();

        // Total number of launches
        int totalLaunchCount = mPreferences.getInt(PREF.TOTAL_LAUNCH_COUNT, 0) + 1;
        editor.putInt(PREF.TOTAL_LAUNCH_COUNT, totalLaunchCount);

        // Date and time of the very first launch
        long currentTime = System.currentTimeMillis();
        // A value of 0 means no first launch has been recorded yet, so this launch becomes the
        // first.
        long timeOfAbsoluteFirstLaunch = mPreferences.getLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, 0);
        if (timeOfAbsoluteFirstLaunch == 0) {
            timeOfAbsoluteFirstLaunch = currentTime;
            editor.putLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, timeOfAbsoluteFirstLaunch);
        }

        // Date and time of the last prompt
        long timeOfLastPrompt = mPreferences.getLong(PREF.TIME_OF_LAST_PROMPT, 0);

        // Number of launches since last prompt
        int launchesSinceLastPrompt = mPreferences.getInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0) + 1;
        editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, launchesSinceLastPrompt);

        // Need to show prompt ?
        if (totalLaunchCount >= mMinLaunchesUntilInitialPrompt &&
                currentTime - timeOfAbsoluteFirstLaunch >= mMinDaysUntilInitialPrompt * 86400000L) {
            // && binds tighter than ||, so a first-ever prompt needs only the initial thresholds.
            // With the defaults, the third launch at least 24 hours (86400000 ms per day) after
            // the first shows the dialog. Every later launch shows it again, because 1 launch and
            // 0 days are always met.
            if (timeOfLastPrompt == 0 ||
                    launchesSinceLastPrompt >= mMinLaunchesUntilNextPrompt &&
                            currentTime - timeOfLastPrompt >= mMinDaysUntilNextPrompt * 86400000L) {
                timeOfLastPrompt = currentTime;
                editor.putLong(PREF.TIME_OF_LAST_PROMPT, timeOfLastPrompt);
                // Overrides the incremented value put above, since the editor keeps the last put
                // for a key.
                editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0);
                showDialog();
            }
        }
        // All changes are written in one synchronous commit, after showDialog() has already
        // started.
        editor.commit();
    }

    public void handleNow() {
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
                    mActivity.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(mActivity, R.string.could_not_launch_play_store, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public void handleLater() {

    }

    /**
     * Looks up the Play Store package by name; an unknown package throws NameNotFoundException,
     * which is read as not installed.
     */
    private Boolean isPlayStoreInstalled() {
        try {
            mActivity.getPackageManager().getApplicationInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
