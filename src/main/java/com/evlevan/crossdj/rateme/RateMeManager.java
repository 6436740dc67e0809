/*
 * Decides on each call to run whether to show a rating dialog, using launch counts and timestamps
 * kept in a private SharedPreferences file. The dialog appears once the initial thresholds are met
 * and either no prompt has happened yet or the follow-up thresholds since the last prompt are met.
 * Its three buttons call handleNow, handleNever or handleLater. The first two set a flag that
 * makes run return at once from then on.
 */
package com.evlevan.crossdj.rateme;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import virtual.dj.mixer.circle.R;

/** A class to prompt users throughout their app experiences to get their opinion on their experiences. */
public class RateMeManager {
    private static final String TAG = "CrossRating";
  /**
   * Day thresholds count from the first recorded launch and from the last prompt, and launch
   * thresholds count in total and since the last prompt; run compares all four with >=.
   */
  private int mMinDaysUntilInitialPrompt        = 1;
  private int mMinDaysUntilNextPrompt        = 3;
  private int mMinLaunchesUntilInitialPrompt     = 3;
  private int mMinLaunchesUntilNextPrompt     = 10;
  /**
   * When true, run goes on counting and prompting even where the Play Store package is not found.
   */
  private Boolean mRunWithoutPlayStore     = false;
  private SharedPreferences mPreferences        = null;
  private Activity mActivity                    = null;

  public RateMeManager(Activity activity) {
    mActivity = activity;
    mPreferences = mActivity.getSharedPreferences(PREF.NAME, Context.MODE_PRIVATE);
  }

  public void resetData() {
    // Clears every key in the same preferences file, so the next run counts launches and the
    // first-launch time from scratch and lifts the never-ask flag.
    SharedPreferences prefs = mActivity.getSharedPreferences(PREF.NAME, Context.MODE_PRIVATE);
    prefs.edit().clear().commit();
    Log.d(TAG, "Cleared RateMeMaybe shared preferences.");
  }

  private void showDialog() {
    final Dialog dialog = new Dialog(mActivity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.rate_me);
    // Touching outside does not close the dialog; each button dismisses it after its handler runs.
    dialog.setCanceledOnTouchOutside(false);

    dialog.show();

    Button ratenow = dialog.findViewById(R.id.ratenow);
    ratenow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        RateMeManager.this.handleNow();
        dialog.dismiss();
      }
    });

    Button dontask = dialog.findViewById(R.id.dontask);
    dontask.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        RateMeManager.this.handleNever();
        dialog.dismiss();
      }
    });

    Button later = dialog.findViewById(R.id.later);
    later.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        RateMeManager.this.handleLater();
        dialog.dismiss();
      }
    });
  }

  /**
   * Shows the dialog without checking or updating any stored counter or timestamp.
   */
  public void forceShow() {
    showDialog();
  }

  public void run() {
    if (mPreferences.getBoolean(PREF.DONT_SHOW_AGAIN, false)) { return; }
    if (!isPlayStoreInstalled()) {
      Log.d(TAG, "No Play Store installed on device.");
      if (!mRunWithoutPlayStore) {
        return;
      }
    }
    // Every update below goes into this one editor and is written by the single commit at the end,
    // including the reset done when the dialog is shown.
    SharedPreferences.Editor editor = mPreferences.edit();

    // Increment launch counter
    int totalLaunchCount = mPreferences.getInt(PREF.TOTAL_LAUNCH_COUNT, 0) + 1;
    editor.putInt(PREF.TOTAL_LAUNCH_COUNT, totalLaunchCount);

    // Get date of first launch
    long currentTime = System.currentTimeMillis();
    long timeOfAbsoluteFirstLaunch = mPreferences.getLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, 0);
    if (timeOfAbsoluteFirstLaunch == 0) {
      timeOfAbsoluteFirstLaunch = currentTime;
      editor.putLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, timeOfAbsoluteFirstLaunch);
    }

    // Show Rate Me Maybe Dialog, if necessary
    long timeOfLastPrompt = mPreferences.getLong(PREF.TIME_OF_LAST_PROMPT, 0);
    int launchesSinceLastPrompt = mPreferences.getInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0)+1;
    editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, launchesSinceLastPrompt);
    // Example with the defaults: the third launch at least one day (86,400,000 ms) after the first
    // launch passes; 24L makes the product a long so it cannot overflow int.
    if (
        totalLaunchCount >= mMinLaunchesUntilInitialPrompt &&
            currentTime - timeOfAbsoluteFirstLaunch >= (mMinDaysUntilInitialPrompt*24L*60*60*1000)
        ) {
          // If the prompt hasn't been shown yet, or the min launch count since last prompt and min days since last prompt were met
          if (
              timeOfLastPrompt == 0 ||
                  ( launchesSinceLastPrompt >= mMinLaunchesUntilNextPrompt && currentTime - timeOfLastPrompt >= (mMinDaysUntilNextPrompt*24L*60*60*1000) )
              ) {
            editor.putLong(PREF.TIME_OF_LAST_PROMPT, currentTime);
            editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0);
            showDialog();
          }
    }
    editor.commit();
  }

  public void handleNever() {
    mPreferences.edit().putBoolean(PREF.DONT_SHOW_AGAIN, true).commit();
  }
  public void handleLater() { /* Do nothing. */ }
  public void handleNow() {
    // The never-ask flag is set before the store is opened, so the prompt stays off even if the
    // launch fails and only the toast is shown.
    mPreferences.edit().putBoolean(PREF.DONT_SHOW_AGAIN, true).commit();
    try {
      mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + mActivity.getPackageName() )));
    } catch (ActivityNotFoundException e) {
      Toast.makeText(mActivity, R.string.could_not_launch_play_store, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * A missing package makes getApplicationInfo throw NameNotFoundException, which maps to false.
   */
  private Boolean isPlayStoreInstalled() {
    try {
      mActivity.getPackageManager().getApplicationInfo("com.android.vending", 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  static class PREF {
    public static final String NAME = "cross_rating";
    public static final String TOTAL_LAUNCH_COUNT              = "PREF_TOTAL_LAUNCH_COUNT";
    public static final String TIME_OF_ABSOLUTE_FIRST_LAUNCH    = "PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH";
    public static final String TIME_OF_LAST_PROMPT                = "PREF_TIME_OF_LAST_PROMPT";
    public static final String LAUNCHES_SINCE_LAST_PROMPT         = "PREF_LAUNCHES_SINCE_LAST_PROMPT";
    private static final String DONT_SHOW_AGAIN                   = "PREF_DONT_SHOW_AGAIN";
  }
}
