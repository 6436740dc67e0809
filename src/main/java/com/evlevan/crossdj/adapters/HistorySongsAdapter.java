/*
 * Binds rows of a song-history cursor to HistorySongViewHolder rows in a RecyclerView, reading
 * each field by a fixed column position. onCreateViewHolder inflates the row layout.
 * onBindCursorToViewHolder fills the title, track number, artist, cover art, source label, BPM,
 * duration and key from the current row of mCursor. Cover art is loaded through Picasso from one
 * of three kinds of source, chosen by the form of the stored value. getAdUnitId and launchAd
 * supply the ad settings the superclass asks for.
 */
package com.evlevan.crossdj.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.adapters.holders.HistorySongViewHolder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.KeyUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

import virtual.dj.mixer.circle.R;

/**
 * This class defines a specialized adapter to display songs list
 */
public class HistorySongsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    /**
     * Column positions in the history cursor. They must match the query's projection order,
     * because binding reads by index and not by name. No constant names index 1, and the track
     * path and start time columns are declared but never read in this class.
     */
    public static int TRACK_NUM_COL_INDEX = 0;
    public static int TITLE_COL_INDEX = 2;
    public static int REF_TABLE_COL_INDEX = 3;
    public static int ARTIST_COL_INDEX = 4;
    public static int COVER_ART_COL_INDEX = 6;
    public static int TRACK_PATH_COL_INDEX = 5;
    public static int BPM_COL_INDEX = 7;
    public static int DURATION_COL_INDEX = 8;
    public static int KEY_COL_INDEX = 9;
    public static int START_TIME_COL_INDEX = 10;
    /**
     * Obtained once from the context's system service and reused by onCreateViewHolder for every
     * row.
     */
    protected LayoutInflater mInflater;

    /**
     * All three constructors pass the cursor, and any ad placement argument, unchanged to the
     * superclass, then cache the layout inflater.
     */
    public HistorySongsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public HistorySongsAdapter(Context context, Cursor cursor, int adsInterval) {
        super(context, cursor, adsInterval);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public HistorySongsAdapter(Context context, Cursor cursor, int[] adPositions) {
        super(context, cursor, adPositions);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Every view in the row is set in each branch, including the empty fallbacks, so a recycled
     * holder keeps nothing from its previous binding.
     */
    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        HistorySongViewHolder hsvh = ((HistorySongViewHolder) viewHolder);
        hsvh.songTitleTextView.setText(mCursor.getString(TITLE_COL_INDEX));
        hsvh.songTrackNumberTextView.setText(mCursor.getString(TRACK_NUM_COL_INDEX));
        hsvh.songArtistAlbumTextView.setText(mCursor.getString(ARTIST_COL_INDEX));

        // The stored cover value can be a MediaStore album id, a URL or a file path. For example,
        // "42" loads the album art content URI with 42 appended, a valid URL is loaded directly,
        // and anything else is opened as a File.
        String artworkPath = mCursor.getString(COVER_ART_COL_INDEX);
        // A null or empty value shows the default artwork directly, without going through Picasso.
        if (TextUtils.isEmpty(artworkPath)) {
            hsvh.songArtworkImageView.setImageResource(R.drawable.artwork_default);
        } else {
            // The digits check runs before the URL check, so a purely numeric value is always
            // treated as an album id.
            if (TextUtils.isDigitsOnly(artworkPath)) {
                Picasso.with(mContext)
                        .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), Integer.parseInt(artworkPath)))
                        .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                        .centerCrop()
                        .placeholder(R.drawable.artwork_default)
                        .into(hsvh.songArtworkImageView);
            } else if (URLUtil.isValidUrl(artworkPath)) {
                Picasso.with(mContext)
                        .load(Uri.parse(artworkPath))
                        .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                        .centerCrop()
                        .placeholder(R.drawable.artwork_default)
                        .into(hsvh.songArtworkImageView);
            } else {
                Picasso.with(mContext)
                        .load(new File(artworkPath))
                        .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                        .centerCrop()
                        .placeholder(R.drawable.artwork_default)
                        .into(hsvh.songArtworkImageView);
            }
        }

        // Only rows whose source table column equals collectionCloud get the SoundCloud label. The
        // else branch clears the text so a recycled row does not keep the label.
        if (TextUtils.equals(mCursor.getString(REF_TABLE_COL_INDEX), "collectionCloud")) {
            hsvh.songLabelTextView.setText("SoundCloud");
        } else {
            hsvh.songLabelTextView.setText("");
        }

        hsvh.songBpmTextView.setText(mCursor.getString(BPM_COL_INDEX));

        // Duration is stored as text and parsed only when it is all digits. Null, empty, signed or
        // decimal values are all shown as zero. For example, "185000" is parsed to 185000L before
        // formatting.
        final String durationStr = mCursor.getString(DURATION_COL_INDEX);
        if (durationStr != null && durationStr.matches("\\d+")) {
            hsvh.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString(Long.parseLong(durationStr), true));
        } else {
            hsvh.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString(0L, true));
        }

        // The key column is read as an int and turned into display text by KeyUtils. If a
        // NumberFormatException occurs, the key text is cleared.
        try {
            hsvh.songKeyTextView.setText(KeyUtils.getKeyFromIndex(mCursor.getInt(KEY_COL_INDEX)));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            hsvh.songKeyTextView.setText("");
        }
    }

    /**
     * Ad unit identifier the superclass requests when it builds an ad slot.
     */
    @Override
    protected String getAdUnitId() {
        return "YOUR_AD_UNIT_ID";
    }

    /**
     * viewType is ignored, so every row uses the history row layout. The adapter is passed to the
     * holder.
     */
    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        return new HistorySongViewHolder((ViewGroup) mInflater.inflate(R.layout.row_history_song_item, parent, false), this);
    }


    /**
     * Loads a native express ad into the given view, with one device registered as a test device.
     */
    @Override
    protected void launchAd(NativeExpressAdView adView) {
        adView.loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build());
    }
}
