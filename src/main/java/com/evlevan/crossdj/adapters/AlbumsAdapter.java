/*
 * Binds each row of a media store albums cursor to a grid cell and loads its cover by album id
 * through Picasso, resized to the medium cover size and center cropped, with the default artwork
 * as placeholder. The inflater is kept for subclasses that reuse these cells.
 */
package com.evlevan.crossdj.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;
import com.squareup.picasso.Picasso;

import virtual.dj.mixer.circle.R;

/**
 * Album grid: cover, album name and artist of each row of a media store albums cursor.
 */
public class AlbumsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    /**
     * Protected so subclasses can inflate with it.
     */
    protected LayoutInflater mInflater;

    public AlbumsAdapter(Context context, Cursor c) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        ItemViewHolder ivh = (ItemViewHolder) viewHolder;
        ivh.titleTextView.setText(mCursor.getString(mCursor.getColumnIndexOrThrow("album")));
        ivh.subtitleTextView.setText(mCursor.getString(mCursor.getColumnIndexOrThrow("artist")));
        // The albums of an artist carry the album id in their own column.
        int albumIdIndex = mCursor.getColumnIndex("album_id");
        // getColumnIndex returns -1 when album_id is absent, and _id is used instead;
        // getColumnIndexOrThrow then throws if neither column exists.
        final long albumId = mCursor.getLong(albumIdIndex >= 0 ? albumIdIndex : mCursor.getColumnIndexOrThrow("_id"));
        // The album id is appended as the last path segment of the album art URI, so album 42 ends
        // in /42.
        final Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        // centerCrop needs the resize before it; the placeholder shows until the cover loads.
        Picasso.with(mContext).load(uri).resizeDimen(R.dimen.cover_size_medium, R.dimen.cover_size_medium).centerCrop().placeholder(R.drawable.artwork_default).into(ivh.artworkImageView);
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        return new ItemViewHolder((ViewGroup) mInflater.inflate(R.layout.row_grid_cover_item, parent, false), this);
    }

    @Override
    protected String getAdUnitId() {
        return "YOUR_AD_UNIT_ID";
    }

    @Override
    protected void launchAd(NativeExpressAdView adView) {
        adView.loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build());
    }
}
