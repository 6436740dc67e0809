/*
 * Lists recorded mixes from the CrossMediaStore MyMixes provider, narrowed by the search text, and
 * previews them through a MediaPlayer held by the fragment. onCreateLoader builds the query, and
 * onLoadFinished installs or swaps the cursor and updates the empty view and subtitle. A row's
 * play button toggles local playback through startPlay and stopPlay, while a Handler refreshes the
 * seek bar every 500 ms. The edit and share buttons open activities with a Bundle of the row's
 * columns. A click elsewhere on the row looks up the file's system media id in the background,
 * then hands a MediaInfo to the host activity. The player is released on pause and stop, and
 * startPlay creates a new one if it is missing.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.EditMyMixActivity;
import com.evlevan.crossdj.MyMixesActivity;
import com.evlevan.crossdj.ShareActivity;
import com.evlevan.crossdj.adapters.MyMixesAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.io.IOException;
import java.text.Normalizer;

import virtual.dj.mixer.circle.R;

public class MyMixesFragment extends AbstractSongsFragment<Cursor> {

	/**
	 * Created with no explicit Looper, so it posts to the looper of the thread that builds the
	 * fragment; updatePositionRunnable runs through it.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Milliseconds between seek bar refreshes while a mix plays.
	 */
	private static final int UPDATE_FREQUENCY = 500;
	/**
	 * Key of the outer Bundle extra sent to the edit and share activities; the keys below name the
	 * fields inside it.
	 */
	public static final String MIX_INFOS_KEY = "mix_infos";
	public static final String MIX_ID_KEY = "mix_id";
	public static final String MIX_COVER_KEY = "mix_cover";
	public static final String MIX_TITLE_KEY = "mix_title";
	public static final String MIX_PATH_KEY = "mix_path";
	public static final String MIX_COMMENT_KEY = "mix_comment";

	/**
	 * When a mix plays to its end, playback is reset, the bar returns to zero and the adapter's
	 * playing marker is cleared with -1.
	 */
	private MediaPlayer.OnCompletionListener mOnCompletionlistener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			stopPlay();
			if (mMediaSeekBar != null)
				mMediaSeekBar.setProgress(0);
			if (mAdapter != null) {
				((MyMixesAdapter) mAdapter).setCurrentMixIdPlaying(-1);
			}
		}
	};
	private TextView mTitleMixPlayTextView;
	/**
	 * Set to null once released, so every use checks for null and startPlay makes a new instance.
	 */
	private MediaPlayer mPlayer = new MediaPlayer();
	private SeekBar mMediaSeekBar;
	private View mBottomBar;

	@Override
	public void onPause() {
		super.onPause();
		stopPlay();
		// Releasing here and nulling the field lets onStop skip a second release and makes
		// startPlay build a fresh player.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		super.onPause();
		
	}

	@Override
	public void onStop() {
		super.onStop();
		// Releases the player if onPause has not already done so.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * Returns the player to its idle state so setDataSource can be called again, and stops the
	 * polling loop so it no longer reads a player that has been reset or released.
	 */
	private void stopPlay() {

		if (mPlayer != null) {
			// pause and stop run only while playing; reset runs in every case.
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
				mPlayer.stop();
			}
			mPlayer.reset();
		}
		if (mMediaSeekBar != null) {
			mMediaSeekBar.setProgress(0);
		}
		mHandler.removeCallbacks(updatePositionRunnable);
	}

	/**
	 * Any previous mix is stopped first. The title and file path come from the cursor row at the
	 * given adapter position.
	 */
	private void startPlay(int position) {
		stopPlay();
		Cursor c = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
		mTitleMixPlayTextView.setText(c.getString(c.getColumnIndex("title")));
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
		}
		try {
			mPlayer.setDataSource(c.getString(c.getColumnIndex("_data")));
			// prepare blocks until the file is ready. On any of the caught errors the method
			// returns early, so the seek bar keeps its old maximum and no polling starts.
			mPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// The bar's maximum is the duration in milliseconds, so bar progress and seekTo positions
		// use the same units.
		mMediaSeekBar.setMax(mPlayer.getDuration());
		mPlayer.setOnCompletionListener(mOnCompletionlistener);
		
		mPlayer.start();
		updatePosition();
	}

	/**
	 * Clearing pending callbacks before posting keeps only one refresh queued. The runnable calls
	 * back into this method, which makes a loop that runs until stopPlay removes it.
	 */
	private void updatePosition() {
		mHandler.removeCallbacks(updatePositionRunnable);
		mMediaSeekBar.setProgress(mPlayer.getCurrentPosition());
		mHandler.postDelayed(updatePositionRunnable, UPDATE_FREQUENCY);
	}

	private final Runnable updatePositionRunnable = new Runnable() {
		@Override
		public void run() {
			updatePosition();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sorting and fast scrolling are turned off, which is why the sort getters below return
		// null.
		setHasSortOrderOptions(false);
		setHasFastScrollerOptions(false);
		mTitle = getString(R.string.my_mixes);
	}

	@Override
	protected String getSortColumnIndexPrefName() {
		return null;
	}

	@Override
	protected String getSortOrientationPrefName() {
		return null;
	}

	@Override
	protected SortColumnItem[] getSortColumns() {
		return null;
	}

	@Override
	protected View createMainView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.my_mixes_fragment, container, false);
	}

	@Override
	protected Uri getDefaultContentUri() {
		return CrossMediaStore.MyMixes.CONTENT_URI;
	}

	@Override
	protected int getDefaultSearchHintRes() {
		return R.string.search_for_recorded_mixes;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] whereArgs = null;
		String where = null;
		// Matches the filter both as typed and in NFD form. Typing a precomposed "é" then also
		// finds titles stored as "e" plus a combining accent. Without a filter, every row is
		// loaded, newest _id first.
		if (!TextUtils.isEmpty(mFilterText)) {
			String currentFilterAccentDecomposed = Normalizer.normalize(mFilterText, Normalizer.Form.NFD);
			where = "(title LIKE ? OR title LIKE ?)";
			whereArgs = new String[]{"%" + currentFilterAccentDecomposed + "%", "%" + mFilterText + "%"};
		}
		return new CursorLoader(getActivity(), CrossMediaStore.MyMixes.CONTENT_URI, null, where, whereArgs, "_id DESC");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((TextView) mEmptyView).setText(R.string.you_haven_t_recorded_any_mixes_yet);
		mBottomBar = view.findViewById(R.id.myMixBottomLayout);
		mMediaSeekBar = view.findViewById(R.id.myMixSeekBar);
		mMediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Seeks only on user drags, so the polling loop's own setProgress calls never seek
				// the player back.
				if (fromUser && mPlayer != null)
					mPlayer.seekTo(progress);
			}
		});
		mTitleMixPlayTextView = view.findViewById(R.id.selectedMix);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (getActivity() == null)
			return;

		// The first load creates the adapter; later loads only swap the cursor.
		if (mAdapter == null) {
			setRecyclerAdapter(new MyMixesAdapter(getActivity(), data, getResources().getInteger(R.integer.ads_interval)));
			getRecyclerView().post(new Runnable() {
				@Override
				public void run() {
					if (MyMixesFragment.this.getRecyclerView() != null) {
					}
				}
			});
			// The adapter without ads replaces the one set above
			setRecyclerAdapter(new MyMixesAdapter(getActivity(), data));
		} else {
			((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
		}

		// A null or empty cursor shows the empty view. The subtitle shows the row count, zero
		// included.
		boolean isEmpty = data == null || data.getCount() <= 0;
		manageEmptyView(isEmpty);
		if (!isEmpty) {
			// With 3 rows, quantity 3 picks the plural form and 3 is formatted into it.
			mSubtitle = getResources().getQuantityString(R.plurals.number_of_records, data.getCount(), data.getCount());
			onActionBarTitleChanged();
		} else {
			mSubtitle = getResources().getQuantityString(R.plurals.number_of_records, 0, 0);
			onActionBarTitleChanged();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so it stops reading data the loader is about to release.
		if (mAdapter != null)
			((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
	}

	@Override
	protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
		// The play button's selected state picks the action: an unselected button starts the mix
		// and a selected one stops it.
		switch (v.getId()) {
			case R.id.playMixButton:
				playMixAtPosition(position, !v.isSelected());
				break;
			case R.id.editMixButton:
				showEditDialog(position);
				break;
			case R.id.shareMixButton:
				showShareDialog(position);
				break;
			default:
				// A click on the row outside the three buttons builds a MediaInfo from the row.
				// The queue index is converted from the adapter position with
				// getPositionForContent.
				Cursor c = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
				MediaInfo mediaInfo = new MediaInfo();
				mediaInfo.Id = c.getLong(c.getColumnIndex("_id"));
				mediaInfo.title = c.getString(c.getColumnIndex("title"));
				mediaInfo.artist = getActivity().getString(R.string.personal_mix);
				mediaInfo.artworkPath = c.getString(c.getColumnIndex("cover_art"));
				mediaInfo.sourceType = MediaInfo.srcType_MyMix;
				mediaInfo.filePath = c.getString(c.getColumnIndex("_data"));
				mediaInfo.durationMs = c.getLong(c.getColumnIndex("duration"));
				mediaInfo.tmpQueueIndex = mAdapter.getPositionForContent(position);

				retrieveMediaIdAndSelectMix(mediaInfo);
		}
	}

	/**
	 * Shows an indeterminate loading dialog, kept in mProgress. It then searches the system audio
	 * store, off the main thread, for the entry whose file path equals the mix's path.
	 */
	private void retrieveMediaIdAndSelectMix(final MediaInfo mediaInfo) {
		final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true);
		mProgress = progress;
		final ContentResolver resolver = getActivity().getContentResolver();
		new AsyncTask<Void, Void, Long>() {
			@Override
			protected Long doInBackground(Void... params) {
				// Stays -1 when the query returns null or finds no row, and mvUniqueId then
				// becomes "-1". Both non-null branches close the cursor.
				long mixId = -1;
				Cursor mediaCursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{android.provider.BaseColumns._ID, MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.DURATION}, MediaStore.MediaColumns.DATA + " = ?", new String[]{mediaInfo.filePath}, null);
				if (mediaCursor == null) {
					mixId = -1;
				}
				else if (mediaCursor.moveToFirst()) {
					mixId = mediaCursor.getLong(mediaCursor.getColumnIndex(MediaStore.Audio.Media._ID));
					mediaCursor.close();
				}
				else {
					mediaCursor.close();
				}
				return mixId;
			}

			@Override
			protected void onPostExecute(Long mediaId) {
				// If the fragment has been detached by the time the query returns, nothing is
				// delivered.
				if (getActivity() == null)
					return;
				mediaInfo.mvUniqueId = String.valueOf(mediaId);
				if (progress != null)
					progress.dismiss();
				// Any host that is not a CollectionActivity is cast to MyMixesActivity.
				if (getActivity() instanceof CollectionActivity) {
					((CollectionActivity) getActivity()).onMediaSelected(MyMixesFragment.this, mediaInfo, null, null);
				}
				else {
					((MyMixesActivity) MyMixesFragment.this.getActivity()).onMediaSelected(mediaInfo);
				}
			}
		}.execute();
	}

	/**
	 * Marks the adapter position as playing, or clears it with -1. The bottom bar is animated only
	 * when its visibility actually changes, so repeated plays do not replay the fade.
	 */
	private void playMixAtPosition(int position, boolean shouldPlay) {
		if (shouldPlay) {
			startPlay(position);
			((MyMixesAdapter) mAdapter).setCurrentMixIdPlaying(position);
			if (mBottomBar.getVisibility() != View.VISIBLE) {
				mBottomBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				mBottomBar.setVisibility(View.VISIBLE);
			}
		}
		else {
			stopPlay();
			((MyMixesAdapter) mAdapter).setCurrentMixIdPlaying(-1);
			if (mBottomBar.getVisibility() != View.GONE) {
				mBottomBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
				mBottomBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The edit and share screens get the same Bundle built from the clicked row.
	 */
	private void showEditDialog(int position) {
		Intent dataFromMix = new Intent(getActivity(), EditMyMixActivity.class);
		dataFromMix.putExtra(MIX_INFOS_KEY, retrieveBundleInfosAtPosition(position));
		startActivity(dataFromMix);
	}

	private void showShareDialog(int position) {
		Intent dataFromMix = new Intent(getActivity(), ShareActivity.class);
		dataFromMix.putExtra(MIX_INFOS_KEY, retrieveBundleInfosAtPosition(position));
		startActivity(dataFromMix);
	}

	/**
	 * Copies five columns of the row at this adapter position into a Bundle, under the MIX_*_KEY
	 * constants.
	 */
	private Bundle retrieveBundleInfosAtPosition(int position) {
		Cursor c = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
		Bundle mixInfos = new Bundle();
		mixInfos.putLong(MIX_ID_KEY, c.getLong(c.getColumnIndex("_id")));
		mixInfos.putString(MIX_COVER_KEY, c.getString(c.getColumnIndex("cover_art")));
		mixInfos.putString(MIX_TITLE_KEY, c.getString(c.getColumnIndex("title")));
		mixInfos.putString(MIX_COMMENT_KEY, c.getString(c.getColumnIndex("comments")));
		mixInfos.putString(MIX_PATH_KEY, c.getString(c.getColumnIndex("_data")));
		return mixInfos;
	}
}
