/*
 * Hosts SettingsFragment as the whole screen and hands back and home presses to it; the fragment
 * then sets the activity result and finishes. Without a fragment, these presses just close the
 * activity.
 */
package com.evlevan.crossdj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MenuItem;

public class SettingsActivity extends Activity {

    private SettingsFragment mSettingsFragment;

    /**
     * Shows the settings fragment as the content of this activity
     */
    @Override
    @SuppressLint("ResourceType")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettingsFragment = new SettingsFragment();
        // android.R.id.content is the activity's root content view, so the fragment fills the
        // screen.
        getFragmentManager().beginTransaction().replace(android.R.id.content, mSettingsFragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrossDJActivity.displayNotification(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The fragment builds the result intent with the theme flag before finishing.
                if (mSettingsFragment != null)
                    mSettingsFragment.onBackPressed();
                else
                    finish();
                processed = true;
                break;

            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    }

    /**
     * On LG devices running API 16 or lower, the menu key is swallowed on key
     * down and the options menu is opened by hand on key up.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mightCrash(keyCode) ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (!mightCrash(keyCode))
            return super.onKeyUp(keyCode, event);
        else {
            openOptionsMenu();
            return true;
        }
    }

    /**
     * True only for the menu key on LGE-branded devices at API 16 or below; every other key takes
     * the normal path.
     */
    private boolean mightCrash(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
    }

    // --------------- Settings Screen Methods ---------------------

    public void putThemeChangeIfNeeded(Intent data) {
        // mSettingsFragment is set in onCreate, so this must not be called earlier; it adds the
        // themesHaveChanged flag to the caller's intent.
        mSettingsFragment.putThemeChange(data);
    }

    @Override
    public void onBackPressed() {
        if (mSettingsFragment != null)
            mSettingsFragment.onBackPressed();
        else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
