/*
 * Shows the about layout with the installed version name filled into the about_version text, and
 * calls CrossDJActivity.displayNotification each time the page resumes.
 */
package com.evlevan.crossdj.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.evlevan.crossdj.CrossDJActivity;

import virtual.dj.mixer.circle.R;

/**
 * The about page: application name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        try {
            // Flags 0 ask only for the basic package info, which is enough for versionName.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version text keeps whatever the layout gives it.
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrossDJActivity.displayNotification(this);
    }
}
