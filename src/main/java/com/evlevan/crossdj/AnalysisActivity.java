/*
 * Supplies the layout and text resources for the shared analysis screen and stores each analysis
 * result. When BPM and key are ready, it writes the BPM to the collection row whose track_id
 * matches mCurrentAnalysisAudioId. The key is written as its index in the Camelot key list, and
 * only when that index is found. On LG devices at or below Jelly Bean it takes over the menu key,
 * consuming key-down and opening the options menu itself on key-up.
 */
package com.evlevan.crossdj;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;

import com.evlevan.common.app.AbstractAnalysisActivity;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.utils.KeyUtils;

import virtual.dj.mixer.circle.R;

public class AnalysisActivity extends AbstractAnalysisActivity {

	@Override
	public void setMainContentView() {
		setContentView(R.layout.activity_analysis);
	}

	@Override
	public int getAnalysisCurrentlyRunningTextRes() {
		return R.string.an_analysis_is_currently_running_in_a_deck_we_are_waiting_for_its_completion;
	}

	@Override
	public int getAnalysisPleaseWaitTextRes() {
		return R.string.currently_analysing_wait;
	}

	@Override
	public int getCurrentAnalysisTextRes() {
		return R.string.currently_analysing;
	}

	@Override
	public int getTotalProgressAnalysisTextRes() {
		return R.string.total_progress_analysis_collection;
	}

	@Override
	public void onBpmAndKeyAnalyzed() {
		ContentValues values = new ContentValues();
		float currentBpm = MixSession.getDjMixInstance().analyser().getAnalysedBpm();
		// indexOf returns -1 for a key not in CamelotKeys, and then harmonic_key is left out so
		// only the BPM is updated.
		int currentKeyCode = KeyUtils.CamelotKeys.indexOf(MixSession.getDjMixInstance().analyser().getAnalysedKey());
		ContentResolver crossResolver = getContentResolver();
		values.put("bpm", currentBpm);
		if(currentKeyCode >= 0) values.put("harmonic_key", currentKeyCode);
		// The row is matched by track_id equal to mCurrentAnalysisAudioId; if no row matches, only
		// a warning is logged and nothing is inserted.
		int rowsAffected = crossResolver.update(CrossMediaStore.Collection.CONTENT_URI
				, values
				, "track_id = ?"
				, new String[]{mCurrentAnalysisAudioId});
		if (rowsAffected <= 0) {
			Log.w("Analysis", "BPM not inserted for track Id : " + mCurrentAnalysisAudioId);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the affected devices key-down is consumed, so the superclass never sees the menu key
		// press.
		return mightCrash(keyCode) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode,@NonNull KeyEvent event) {
		final boolean handled;
		if (!mightCrash(keyCode)) {
			handled = super.onKeyUp(keyCode, event);
		} else {
			// The options menu is opened here on key-up instead, so the menu key still works on
			// those devices.
			openOptionsMenu();
			handled = true;
		}
		return handled;
	}

	// Menu key on older LG devices is handled here instead of by the framework
	private boolean mightCrash(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
	}
}
