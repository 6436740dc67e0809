/*
 * Exercises the settings screen reached from the more view, each test starting from a fresh app.
 * Helpers find a preference's row in the settings ListView by key and scroll it into view. They
 * can also tap that row, pick a choice in the dialog a list preference opens, or press a
 * value-tagged button on a choice-bar row. Tests then check the saved preference, the mixer's
 * parameters, the rebuilt DJ screen, dialogs and outgoing intents, or which activity comes up. The
 * store pane, also opened from the more view, is checked in the last test.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.app.AboutActivity;
import com.evlevan.crossdj.drawable.SmallCoverJogDrawable;
import com.evlevan.crossdj.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import virtual.dj.mixer.circle.R;

/** The settings screen's jobs, each from the app's start: settings are opened from the more view. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens settings from the more view (the interstitial before it gets no ad, so settings open at once). */
    public static AppHost openSettings() {
        AppHost host = MoreViewTest.openMoreView();
        host.current().findViewById(R.id.settingsButton).performClick();
        host.settle();
        assertTrue(host.current() instanceof SettingsActivity);
        return host;
    }

    /** Scrolls the settings list to the row of that preference and returns the row, or null if it is not listed. */
    public static View row(AppHost host, String key) {
        ListView list = host.current().findViewById(android.R.id.list);
        // Only items that are Preference objects have their keys compared; any other adapter items
        // are skipped.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof Preference && key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                // setSelection scrolls the row into view, and settling lets the list lay out its
                // children before they are read.
                list.setSelection(i);
                host.settle();
                // Children are indexed from the first visible row, so adapter position 12 with row
                // 9 first visible is child 3.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        // Tests use a null result to assert that a preference is hidden.
        return null;
    }

    /** Taps the row of that preference. */
    private static void tap(AppHost host, String key) {
        ListView list = host.current().findViewById(android.R.id.list);
        View row = row(host, key);
        // The position is read back from the returned view, so the click matches the row the list
        // actually shows.
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        host.settle();
    }

    /** Taps the row of a list preference and picks the choice at that index. */
    private static void choose(AppHost host, String key, int index) {
        tap(host, key);
        // A list preference opens an AlertDialog; clicking its list item at index picks that
        // choice.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        host.settle();
    }

    /** Taps the button of that value on the row of a choice-bar preference. */
    public static void press(AppHost host, String key, int value) {
        // Choice-bar buttons carry their value as the view tag. findViewWithTag compares with
        // equals, so the boxed int matches.
        row(host, key).findViewWithTag(value).performClick();
        host.settle();
    }

    public static double mixer(IMixMixer.Parameters param) {
        // Reads the live value from the process-wide mix session's mixer.
        return MixSession.getDjMixInstance().mixer().getMixerParameter(param);
    }

    @Test
    public void playerColourRecoloursDeck() {
        AppHost host = openSettings();
        // Choice 5 must be the one that paints green, as the assertion below checks.
        choose(host, "player_a_color", 5);
        host.back();
        // The DJ screen is built again in the new colour.
        ImageView collection = host.current().findViewById(R.id.deck_a).findViewById(R.id.collection_btn);
        int green = host.app.getResources().getColor(R.color.green);
        // PorterDuffColorFilter equality compares both colour and mode, so the tint must be green
        // with SRC_ATOP.
        assertEquals(new PorterDuffColorFilter(green, PorterDuff.Mode.SRC_ATOP), collection.getColorFilter());
    }

    @Test
    public void jogCoverModeChangesDeckJog() {
        AppHost host = openSettings();
        choose(host, "jog_covers_mode", 1);
        // The row's summary shows the chosen entry's label.
        assertEquals("Small cover", ((TextView) row(host, "jog_covers_mode").findViewById(android.R.id.summary)).getText());
        host.back();
        View jog = host.current().findViewById(R.id.deck_a).findViewById(R.id.jogWheel);
        // The jog's drawable is private, so reflection reads the mJogDrawable field.
        assertTrue(ReflectionHelpers.getField(jog, "mJogDrawable") instanceof SmallCoverJogDrawable);
    }

    @Test
    public void recordTypeRestartsApp() {
        AppHost host = openSettings();
        // Pressing the value already chosen must show no restart dialog.
        press(host, "rec_type", 0); // already chosen: nothing to restart
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        press(host, "rec_type", 1);
        assertTrue(row(host, "rec_type").findViewWithTag(1).isSelected());
        assertFalse(row(host, "rec_type").findViewWithTag(0).isSelected());
        // Confirming the restart closes the app: afterwards neither the DJ activity nor
        // MusicService is live.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("rec_type", 0));
        assertNull(host.activity(CrossDJActivity.class));
        assertNull(host.service(MusicService.class));
    }

    @Test
    public void restartLaterKeepsSettingsOpen() {
        AppHost host = openSettings();
        press(host, "open_sl_mode", 1);
        // The negative button means later: the value is saved anyway and settings stay open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertTrue(host.current() instanceof SettingsActivity);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("open_sl_mode", 0));
    }

    @Test
    public void splitOutputWithHeadsetThenInvertSplit() {
        AppHost host = openSettings();
        // invert_split is listed only while split mode (1) is set, and without a headset the mode
        // bar lacks its split button.
        assertNull(row(host, "invert_split"));
        assertNull(row(host, "audio_mix_mode").findViewWithTag(1)); // no headset: only the force button
        // A sticky headset-plug broadcast with state 1 stands for a plugged headset, which makes
        // the split button appear.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.settle();
        press(host, "audio_mix_mode", 1);
        assertEquals(1, mixer(IMixMixer.Parameters.MIX_MODE), 0);
        tap(host, "invert_split");
        assertEquals(1, mixer(IMixMixer.Parameters.INVERT_SPLIT_MONO), 0);
    }

    @Test
    public void forceButtonEnablesSplitWithoutHeadset() {
        AppHost host = openSettings();
        // The force button is tagged with its string resource id, unlike the value buttons;
        // pressing it offers the modes with no headset.
        row(host, "audio_mix_mode").findViewWithTag(R.string.force).performClick();
        host.settle();
        press(host, "audio_mix_mode", 2);
        assertEquals(2, mixer(IMixMixer.Parameters.MIX_MODE), 0);
        assertNull(row(host, "invert_split")); // only for split (1)
    }

    @Test
    public void contactSupportSendsMail() {
        AppHost host = openSettings();
        tap(host, "contact_support");
        Dialog mail = ShadowDialog.getLatestDialog();
        ((EditText) mail.findViewById(R.id.mailtext)).setText("No sound");
        mail.findViewById(R.id.buttonSendMail).performClick();
        host.settle();
        // host.outside collects intents that leave the app; the first one carries the mail intent
        // under EXTRA_INTENT.
        Intent send = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals("No sound", send.getStringExtra(Intent.EXTRA_TEXT));
        // Sending also dismisses the mail dialog.
        assertFalse(mail.isShowing());
    }

    @Test
    @Config(qualifiers = "land")
    public void tutorialFromSettings() {
        AppHost host = openSettings();
        tap(host, "tutorial");
        assertTrue(host.current() instanceof CrossDJActivity);
        // The tap returns to the DJ screen with the tutorial overlay already showing.
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.dynamic_tuto_view).getVisibility());
    }

    @Test
    public void aboutShowsVersion() {
        AppHost host = openSettings();
        tap(host, "about");
        assertTrue(host.current() instanceof AboutActivity);
        assertTrue(((TextView) host.current().findViewById(R.id.about_version)).getText().toString().contains("1.0"));
    }

    @Test
    public void portraitHidesTutorialAndMidiConnect() {
        AppHost host = openSettings();
        assertNull(row(host, "tutorial"));
        assertNull(row(host, "midi_control")); // Android's own MIDI service handles controllers from API 23
        assertNotNull(row(host, "about"));
    }

    @Test
    public void storeListsPacksNoneOwned() {
        AppHost host = MoreViewTest.openMoreView();
        host.current().findViewById(R.id.storeButton).performClick();
        host.settle();
        ListView list = host.current().findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.listContainer).getVisibility());
        // The store lists three packs, with the delay-filter pack first.
        assertEquals(3, list.getChildCount());
        assertEquals(host.app.getString(R.string.fx_pack_delayfilter_title),
                ((TextView) list.getChildAt(0).findViewById(R.id.InAppTitleTextView)).getText().toString());
        for (int i = 0; i < 3; i++) {
            // An enabled row can be bought; a hidden price view means the pack is not shown as
            // owned.
            assertTrue(list.getAdapter().isEnabled(i)); // can be bought
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.InAppPriceTextView).getVisibility()); // no owned badge
        }
        // The close button returns to the DJ screen.
        host.current().findViewById(R.id.crossDJStoreCloseButton).performClick();
        host.settle();
        assertTrue(host.current() instanceof CrossDJActivity);
    }
}
