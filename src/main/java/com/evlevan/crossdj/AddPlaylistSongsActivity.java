/*
 * Lets the user pick tracks to append to a playlist whose URI and name come from the launching
 * intent. A fragment holds the selection. The OK button reads the chosen track ids from it and
 * bulk-inserts them after the playlist's current last play order on a background task. A progress
 * dialog shows during the insert, then a toast reports success or a shortfall, and the screen
 * closes. Cancel, the home button and an empty selection all close the screen without writing
 * anything.
 */
package com.evlevan.crossdj;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.evlevan.crossdj.fragments.concrete.AddPlaylistSongsFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import virtual.dj.mixer.circle.R;

public class AddPlaylistSongsActivity extends AppCompatActivity {

	private static final String FRAGMENT_TAG = "addSongsFragment";
	private AddPlaylistSongsFragment mFragment;
	private Uri mPlaylistUri;
	private String mPlaylistName;
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.cancel_btn:
					finish();
					break;
				case R.id.ok_btn:
					// mFragment is set in onCreate, either found by tag or newly added, before the
					// buttons get this listener.
					if (mFragment != null) {
						Set<Long> trackIdsAdded = mFragment.retrieveTrackIdsAdded();

						performInsertTrackOperation(trackIdsAdded);
					}
					break;
			}
		}
	};
	private Set<Long> mTrackToAddIds = new HashSet<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist_edit_add_activity);

		Intent data = getIntent();
		mPlaylistUri = data.getParcelableExtra("playlist_uri");
		mPlaylistName = data.getStringExtra("playlist_name");

		FragmentManager fm = getSupportFragmentManager();
		// After a configuration change the fragment is found again by its tag, so a second copy is
		// not added and its selection is kept.
		mFragment = (AddPlaylistSongsFragment) fm.findFragmentByTag(FRAGMENT_TAG);
		if (mFragment == null) {
			mFragment = new AddPlaylistSongsFragment();
			// The fragment gets the same playlist URI and name through its arguments.
			Bundle arguments = new Bundle();
			arguments.putParcelable("playlist_uri", mPlaylistUri);
			arguments.putString("playlist_name", mPlaylistName);
			mFragment.setArguments(arguments);
			fm.beginTransaction().add(R.id.fragment_container, mFragment, FRAGMENT_TAG).commit();
		}
		View okBtn = findViewById(R.id.ok_btn);
		View cancelBtn = findViewById(R.id.cancel_btn);
		okBtn.setOnClickListener(mOnClickListener);
		cancelBtn.setOnClickListener(mOnClickListener);
	}

	private void performInsertTrackOperation(Set<Long> trackIdsAdded) {
		final ContentResolver cv = getContentResolver();
		final int numTracksToAdd = trackIdsAdded.size();
		// An empty selection closes the screen with no dialog and no insert.
		if (numTracksToAdd <= 0) {
			finish();
			return;
		}

		final ProgressDialog progressDialog = ProgressDialog.show(AddPlaylistSongsActivity.this, getString(R.string.add_to, mPlaylistName), getString(R.string.adding_tracks_), true);
		// The set is copied into a final local so the anonymous task can read it.
		final Set<Long> set = trackIdsAdded;
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				ContentValues contentValues;
				List<ContentValues> contentValuesList = new ArrayList<>();
				int playOrder = 0;
				// New entries are appended after the last existing play order
				Cursor c = cv.query(mPlaylistUri, new String[]{"play_order"}, null, null, "play_order");
				if (c != null) {
					// Rows are sorted by play_order, so the last row holds the highest; if the
					// highest is 4, new tracks get 5, 6 and so on, while an empty playlist or a
					// null cursor starts at 0.
					if (c.moveToLast()) {
						playOrder = c.getInt(0) + 1;
					}
					c.close();
				}

				// Each track gets the next consecutive play order, in the set's own iteration
				// order.
				for (Long trackId : set) {
					contentValues = new ContentValues();
					contentValues.put("audio_id", trackId);
					contentValues.put("play_order", playOrder);
					playOrder++;
					contentValuesList.add(contentValues);
				}
				int i = cv.bulkInsert(mPlaylistUri, contentValuesList.toArray(new ContentValues[contentValuesList.size()]));
				// Success needs the provider to report exactly one inserted row per selected
				// track; any other count shows the partial-failure toast.
				return (i == numTracksToAdd);

			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					// The pluralised count text is followed directly by the playlist name.
					Toast.makeText(getApplicationContext(),
							getResources().getQuantityString(R.plurals.number_of_tracks_added_to, numTracksToAdd, numTracksToAdd) + mPlaylistName, Toast.LENGTH_SHORT).show();
				} else {

					Toast.makeText(getApplicationContext(),
							getString(R.string.some_tracks_have_not_been_added_to, mPlaylistName), Toast.LENGTH_SHORT).show();
				}
				// The dialog is dismissed and the activity finished in both outcomes.
				progressDialog.dismiss();
				finish();
			}
		}.execute();
	}


	/**
	 * Adding an id already in the set or removing one that is absent leaves the set unchanged.
	 */
	public void addRemoveTrackId(long trackId, boolean shouldAdd) {
		if (shouldAdd) {
			mTrackToAddIds.add(trackId);
		} else {
			mTrackToAddIds.remove(trackId);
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
			// The home button finishes the activity, and the item is still passed on to the
			// superclass.
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
