/*
 * Binds song rows from a cursor to list rows. Each bind copies title, artist and album, duration,
 * bpm and harmonic key from the cursor's current row into a SongViewHolder, hands the holder and
 * track id to CrossUtils.computeTextColor, and has Picasso load album art by album id. Holders are
 * inflated from row_song_item with this adapter as click listener. The last two methods supply the
 * ad unit id and ad request that the base class asks for.
 */
package com.evlevan.crossdj.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.KeyUtils;
import com.squareup.picasso.Picasso;

import virtual.dj.mixer.circle.R;

public class SongsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder>
{

	protected LayoutInflater mInflater;

	public SongsAdapter(Context context, Cursor c) {
		super(context, c);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public SongsAdapter(Context context, Cursor c, int displayAdsInterval) {
		super(context, c, displayAdsInterval);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
		// The cast relies on onCreateViewHolder building only SongViewHolder. Position is unused,
		// so the cursor must already be on the row being bound.
		SongViewHolder svh = (SongViewHolder) viewHolder;

		String songTitle = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
		String songArtist = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
		String songBPM = mCursor.getString(mCursor.getColumnIndex("bpm"));
		// Album id and duration use getColumnIndexOrThrow, so a cursor lacking either column fails
		// with IllegalArgumentException.
		final long albumId = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
		String albumStr = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));

		final Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);

		svh.songTitleTextView.setText(songTitle);
		svh.songArtistAlbumTextView.setText(songArtist + " - " + albumStr);
		svh.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString(mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)), true));
		CrossUtils.computeTextColor(svh, mCursor.getString(mCursor.getColumnIndex("track_id")));
		// centerCrop needs the target size that resizeDimen sets.
		Picasso.with(mContext).load(uri).resizeDimen(R.dimen.cover_size, R.dimen.cover_size).centerCrop().placeholder(R.drawable.artwork_default).into(svh.songArtworkImageView);

		// Rows are recycled, so an empty or null BPM clears the text rather than leaving the
		// previous song's value.
		if (!TextUtils.isEmpty(songBPM)) {
			svh.songBpmTextView.setText(songBPM);
		}
		else {
			svh.songBpmTextView.setText("");
		}
		// Without a harmonic_key column the key view is left untouched. Otherwise the stored
		// integer is mapped to a key name shown after ♪, or the view is cleared when that name is
		// empty.
		final int keyColumnIndex = mCursor.getColumnIndex("harmonic_key");
		if (keyColumnIndex >= 0) {
			try {
				final String keyStr = KeyUtils.getKeyFromIndex(mCursor.getInt(keyColumnIndex));
				if (TextUtils.isEmpty(keyStr)) {
					svh.songKeyTextView.setText("");
				}
				else {
					svh.songKeyTextView.setText("♪" + keyStr);
				}
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
	}

	@Override
	protected String getAdUnitId() {
		return "YOUR_AD_UNIT_ID";
	}

	@Override
	public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
		return new SongViewHolder((ViewGroup) mInflater.inflate(R.layout.row_song_item, parent, false), this);
	}

	@Override
	protected void launchAd(NativeExpressAdView adView) {
		adView.loadAd(new AdRequest.Builder()
				.addTestDevice("YOUR_TEST_DEVICE_ID")
				.build()
		);
	}
}
