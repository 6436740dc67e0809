/*
 * Shows the user's saved mixes and returns the chosen one to the caller as an activity result.
 * onMediaSelected checks the duration, asks for deck A or B, and returns the deck index with the
 * media info. loadTrackInDeck returns a deck index with the My Mixes content URI. The key handlers
 * reroute the menu key on some older devices.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.evlevan.common.media.MediaInfo;

import virtual.dj.mixer.circle.R;

public class MyMixesActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_activity);

		getSupportActionBar().setTitle(R.string.my_mixes);
	}

	public void onMediaSelected(MediaInfo mediaInfo){
		// A zero or negative duration only shows an error and keeps the screen open.
		if (mediaInfo.durationMs <= 0.0) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.invalid_track_the_duration_is_0)
					.setPositiveButton(R.string.ok, null)
					.show();
		} else {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle(R.string.load_mix_in_deck);
			String[] buttons = new String[]{getString(R.string.load_mix_in_deck_s, "A"), getString(R.string.load_mix_in_deck_s, "B")};

			alertBuilder.setItems(buttons, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int index;
					// The first item (deck A) maps to 0, and any other choice maps to deck B,
					// which is 1.
					if (which == 0) {
						index = 0;
					} else {
						index = 1;
					}
					// The deck index goes to AutomixController before the result is returned under
					// "playerIdx" and "mediaInfoKey".
					AutomixController.getInstance().updatePlayerIndex(index);
					Intent data = new Intent();
					data.putExtra("playerIdx", index);
					data.putExtra("mediaInfoKey", mediaInfo);
					setResult(Activity.RESULT_OK,data);
					finish();
				}
			});

			alertBuilder.show();

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		CrossDJActivity.displayNotification(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void loadTrackInDeck(Intent data, int whichDeck){
		data.putExtra("playerIdx", whichDeck);
		// Adds the My Mixes table URI so the receiver can tell where the track in the given intent
		// comes from.
		data.putExtra("tableUri", CrossMediaStore.MyMixes.CONTENT_URI.toString());
		setResult(Activity.RESULT_OK,data);
		finish();
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the affected devices the menu key-down is consumed here, so the framework never
		// handles it.
		return mightCrash(keyCode) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
		// The matching key-up opens the options menu directly; other keys go to the default
		// handling.
		if(!mightCrash(keyCode)) return super.onKeyUp(keyCode, event);
		openOptionsMenu();
		return true;
	}

	// Menu key on older LG devices is handled here instead of by the framework
	private boolean mightCrash(int keyCode){
		return	keyCode == KeyEvent.KEYCODE_MENU
				&& "LGE".equalsIgnoreCase(Build.BRAND)
				&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
	}
}
