/*
 * Binds rows of a mixes cursor to MyMixesViewHolder rows, looking up the title, cover art and
 * duration columns by name. It also tracks one playing position. setCurrentMixIdPlaying stores
 * that position and refreshes both the new and the previous row, and binding marks the play button
 * selected on that row alone. Cover art is loaded through Picasso from a URL or a file path, with
 * a default image when none is stored. It supplies the ad unit and ad request to the superclass.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.adapters.holders.MyMixesViewHolder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

import virtual.dj.mixer.circle.R;

public final class MyMixesAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    private LayoutInflater mInflater;
    /**
     * Adapter position of the playing row, compared with the position passed to binding. A value
     * of -1 means nothing is playing.
     */
    private int mCurrentPositionPlaying = -1;

    /**
     * The constructors forward the cursor and any ad argument to the superclass, then cache the
     * inflater.
     */
    public MyMixesAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public MyMixesAdapter(Context context, Cursor cursor, int adRate) {
        super(context, cursor, adRate);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public MyMixesAdapter(Context context, Cursor cursor, int[] adPositions) {
        super(context, cursor, adPositions);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        MyMixesViewHolder mmvh = (MyMixesViewHolder) viewHolder;
        // Columns are resolved by name on every bind, so a cursor without title, cover_art or
        // duration throws IllegalArgumentException.
        final String titleMix = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
        final String coverPath = mCursor.getString(mCursor.getColumnIndexOrThrow("cover_art"));
        final long durationInMs = mCursor.getLong(mCursor.getColumnIndexOrThrow("duration"));


        if (TextUtils.isEmpty(coverPath)) {
            mmvh.songArtworkImageView.setImageResource(R.drawable.artwork_default);
        } else {
            // Any value that is not a valid URL is opened as a local file path. There is no
            // album-id case here.
            if (URLUtil.isValidUrl(coverPath)) {
                Picasso.with(mContext)
                        .load(coverPath)
                        .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                        .centerCrop()
                        .placeholder(R.drawable.artwork_default)
                        .into(mmvh.songArtworkImageView);
            } else {
                Picasso.with(mContext)
                        .load(new File(coverPath))
                        .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                        .centerCrop()
                        .placeholder(R.drawable.artwork_default)
                        .into(mmvh.songArtworkImageView);
            }
        }

        mmvh.songTitleTextView.setText(titleMix);
        mmvh.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString(durationInMs, true));

        // Both branches set the state, so a recycled holder never keeps a stale selection.
        if (position == mCurrentPositionPlaying) {
            mmvh.playMixBtn.setSelected(true);
        } else {
            mmvh.playMixBtn.setSelected(false);
        }
    }

    /**
     * Every view type gets the same mix row layout, and the adapter is passed to the holder.
     */
    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        return new MyMixesViewHolder((ViewGroup) mInflater.inflate(R.layout.row_my_mix_item, parent, false), this);
    }

    /**
     * Takes an adapter position. For example, moving from 3 to 5 refreshes rows 5 and 3. Passing
     * -1 refreshes only the old row, and passing the current position refreshes that row twice.
     */
    public void setCurrentMixIdPlaying(int currentPositionPlaying) {
        final int oldPos = mCurrentPositionPlaying;
        this.mCurrentPositionPlaying = currentPositionPlaying;
        if (mCurrentPositionPlaying >= 0)
            notifyItemChanged(mCurrentPositionPlaying);
        if (oldPos >= 0)
            notifyItemChanged(oldPos);
    }

    /**
     * Ad unit identifier requested by the superclass.
     */
    @Override
    protected String getAdUnitId() {
        return "YOUR_AD_UNIT_ID";
    }

    /**
     * Loads a native express ad into the given view, with one test device registered.
     */
    @Override
    protected void launchAd(NativeExpressAdView adView) {
        adView.loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build());
    }
}
