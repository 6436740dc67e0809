/*
 * Builds the settings screen from R.xml.preferences, trims entries by API level and orientation,
 * and wires handlers for support mail, tutorial, colour themes, covers and about. It reports back
 * to SettingsActivity only through the result intent, using the extras themesHaveChanged,
 * displayTutorial and needToQuit. Preference changes, headset plug broadcasts and audio output
 * counts decide whether the audio mix mode setting is enabled and whether invert_split is shown.
 * Every listener registered in onCreate is removed in onDestroy.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evlevan.common.devices.AudioDeviceManager;
import com.evlevan.crossdj.app.AboutActivity;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.ChoiceBarPreference;

import virtual.dj.mixer.circle.R;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, AudioDeviceManager.Listener {

    private HeadsetIntentReceiver headsetIntentReceiver = new HeadsetIntentReceiver();
    /**
     * Stays -1 until a headset plug broadcast arrives, then holds that broadcast's state; 1 means
     * plugged in.
     */
    private int headsetState = -1;
    /**
     * Holds the invert_split preference while it is removed from the screen and is null while it
     * is shown, so it can be put back.
     */
    private Preference inverSplitPref = null;
    /**
     * Set once a player colour changes; sent as themesHaveChanged on every exit path.
     */
    private boolean mNeedRestartActivity = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Headset plug is a sticky broadcast, so the current state arrives soon after registering.
        getActivity().registerReceiver(headsetIntentReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        final int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        // From API 23 (M) the midi_control entry is removed; below API 18 (JELLY_BEAN_MR2)
        // rec_type is removed.
        if (currentapiVersion >= android.os.Build.VERSION_CODES.M) {
            removeMidiControlPref();
        }

        if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2)
            removeRecordTypePref();

        manageContactSupportPref();
        manageTutorialPref();
        manageColorThemePref();
        manageCoverPref();
        manageAboutPref();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

        // Runs the audio_mix_mode branch once, so invert_split starts shown or hidden to match the
        // stored mode.
        onSharedPreferenceChanged(sharedPrefs, "audio_mix_mode");

        AudioDeviceManager.registerListener(this);
    }

    @Override
    public void onDestroy() {
        // Removes the three listeners added in onCreate; the receiver must be unregistered from
        // the same activity that registered it.
        AudioDeviceManager.unRegisterListener(this);

        getActivity().unregisterReceiver(headsetIntentReceiver);

        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    private void removeWaveformPref() {
        getPreferenceScreen().removePreference(
                (PreferenceCategory) findPreference("waveform"));
    }

    private void removeABLinkPref() {
        getPreferenceScreen().removePreference(
                (PreferenceCategory) findPreference("ableton_link"));
    }

    private void removeMidiControlPref() {
        ((PreferenceCategory) findPreference("general_options")).removePreference(getPreferenceScreen().findPreference("midi_control"));
    }

    private void removeRecordTypePref() {
        ((PreferenceCategory) findPreference("record_options")).removePreference(getPreferenceScreen().findPreference("rec_type"));
    }

    private void manageColorThemePref() {
        final ListPreference listPreferenceA = (ListPreference) findPreference("player_a_color");
        final ListPreference listPreferenceB = (ListPreference) findPreference("player_b_color");

        // Entries are theme names and entry values are the list indexes as strings, "0" to length
        // - 1; both player lists share them.
        int length = ThemeUtils.sColorThemes.size();
        String[] entries = new String[length];
        String[] entryValues = new String[length];

        for (int i = 0; i < length; i++) {
            entries[i] = getResources().getString(ThemeUtils.sColorThemes.get(i).themeDescId);
            entryValues[i] = String.valueOf(i);
        }

        listPreferenceA.setEntries(entries);
        listPreferenceA.setEntryValues(entryValues);

        listPreferenceB.setEntries(entries);
        listPreferenceB.setEntryValues(entryValues);

        // Each summary shows the theme now chosen for that player.
        listPreferenceA.setSummary(getString(R.string.color_theme_s, listPreferenceA.getEntry()));
        listPreferenceB.setSummary(getString(R.string.color_theme_s, listPreferenceB.getEntry()));

    }

    private void manageCoverPref() {
        final ListPreference listCover = (ListPreference) findPreference("jog_covers_mode");
        // onSharedPreferenceChanged calls this again when jog_covers_mode changes, so the summary
        // tracks the selection.
        listCover.setSummary(listCover.getEntry());
    }

    private void manageContactSupportPref() {
        getPreferenceScreen().findPreference("contact_support")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The dialog cannot be dismissed by touching outside, so only the two
                        // buttons close it; Send passes the typed text to CrossUtils.sendEmail
                        // first.
                        final Dialog feedbackDialog = new Dialog(SettingsFragment.this.getActivity(), R.style.CrossDJDialogSpecial);
                        feedbackDialog.setContentView(R.layout.write_mail);
                        feedbackDialog.setTitle(R.string.contact_support);
                        feedbackDialog.setCanceledOnTouchOutside(false);
                        feedbackDialog.show();

                        final EditText mailText = feedbackDialog.findViewById(R.id.mailtext);
                        ((Button) feedbackDialog.findViewById(R.id.buttonCancelMail)).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                feedbackDialog.cancel();
                            }
                        });

                        ((Button) feedbackDialog.findViewById(R.id.buttonSendMail)).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                CrossUtils.sendEmail(getActivity(), mailText.getText().toString());
                                feedbackDialog.dismiss();
                            }
                        });
                        return true;
                    }
                });
    }

    private void manageTutorialPref() {
        Preference pref = getPreferenceScreen().findPreference("tutorial");
        // In portrait the tutorial entry is removed. In landscape, clicking it returns RESULT_OK
        // with displayTutorial true and the theme flag, then finishes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            getPreferenceScreen().removePreference(pref);
        else {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final Intent data = new Intent();
                    data.putExtra("themesHaveChanged", mNeedRestartActivity);
                    data.putExtra("displayTutorial", true);

                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                    return true;
                }
            });
        }
    }

    private void manageAboutPref() {
        getPreferenceScreen().findPreference("about").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startActivity(new Intent(getActivity(), AboutActivity.class));
                        return true;
                    }
                });
    }

    /**
     * Always returns RESULT_OK carrying whether themes changed; SettingsActivity calls this for
     * both back and home presses.
     */
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("themesHaveChanged", mNeedRestartActivity);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    public void putThemeChange(Intent data) {
        data.putExtra("themesHaveChanged", mNeedRestartActivity);
    }

    /********************** Audio Settings *****************************/

    private class HeadsetIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                headsetState = intent.getIntExtra("state", -1);

                // A plugged headset or at least 4 output channels enables the audio mode setting;
                // any other state disables it.
                enableAudioModeSetting((headsetState == 1 || AudioDeviceManager.currentChannelsNum >= 4));
            }
        }
    }

    private void enableAudioModeSetting(boolean enable) {
        Preference pref = findPreference("audio_mix_mode");

        // Does nothing unless the preference is a ChoiceBarPreference, which also covers a missing
        // one. The summary depends only on AudioDeviceManager.currentChannelsNum: 4 or more picks
        // the 4 channel text, fewer picks the cable text.
        if (pref instanceof ChoiceBarPreference) {
            ChoiceBarPreference audioModePref = (ChoiceBarPreference) pref;
            audioModePref.setSummary((AudioDeviceManager.currentChannelsNum >= 4)
                    ? R.string.advanced_audio_4channels_summary : R.string.advanced_audio_cable_summary);
            audioModePref.setEnabled(enable);
        }
    }

    @Override
    public void numAudioOutputsHasChanged(int numAudioOutputs) {
        // Enablement uses the reported count, while the summary inside enableAudioModeSetting
        // reads AudioDeviceManager.currentChannelsNum.
        enableAudioModeSetting((headsetState == 1 || numAudioOutputs >= 4));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changing rec_type or open_sl_mode asks for a restart. Yes returns needToQuit true and
        // finishes; No lets the dialog close with nothing else done.
        if (key.equals("rec_type") || key.equals("open_sl_mode")) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent data = new Intent();
                            data.putExtra("needToQuit", true);
                            getActivity().setResult(Activity.RESULT_OK, data);
                            getActivity().finish();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.info_restart_app).setPositiveButton(R.string.yes, dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener).show();
        } else if (key.equals("audio_mix_mode")) {
            PreferenceCategory category = (PreferenceCategory) findPreference("audio_config");

            // invert_split stays only when the mode is 1 and fewer than 4 channels exist: mode 1
            // with 2 channels shows it, mode 1 with 4 hides it. findPreference returns null once
            // it has been removed, so repeated changes neither remove it twice nor lose the saved
            // reference.
            if (sharedPreferences.getInt(key, 0) != 1 || AudioDeviceManager.currentChannelsNum >= 4) {
                Preference pref = getPreferenceScreen().findPreference("invert_split");
                if (pref != null) {
                    inverSplitPref = pref;
                    category.removePreference(inverSplitPref);
                }
            } else {
                // Re-adds the saved entry, then clears the reference so later changes can remove
                // it again.
                if (inverSplitPref != null) {
                    category.addPreference(inverSplitPref);
                    inverSplitPref = null;
                }
            }
        } else if (key.equals("player_a_color") || key.equals("player_b_color")) {
            // Themes are rebuilt from the new value, the summary shows the new theme, and the
            // restart flag goes back to the caller on exit.
            ThemeUtils.initPlayerThemes(getActivity());
            ((ListPreference) findPreference(key)).setSummary(getString(R.string.color_theme_s, ((ListPreference) findPreference(key)).getEntry()));
            mNeedRestartActivity = true;
        } else if (key.equals("jog_covers_mode")) {
            manageCoverPref();
        }
    }

    public void onSuccessTransaction(String sku) {
        PreferenceCategory category = (PreferenceCategory) findPreference("audio_config");
        Preference pref = findPreference("audio_mix_mode");
        // Replaces the whole audio_config category with just the audio_mix_mode entry, so
        // invert_split and any other entries there disappear. An enabled entry gets the
        // channel-based summary and a disabled one gets the no cable summary.
        category.removeAll();
        if (pref.isEnabled()) {
            pref.setSummary(AudioDeviceManager.currentChannelsNum >= 4
                    ? R.string.advanced_audio_4channels_summary : R.string.advanced_audio_cable_summary);
        } else {
            pref.setSummary(R.string.advanced_audio_no_cable_summary);
        }
        category.addPreference(pref);
    }
}
