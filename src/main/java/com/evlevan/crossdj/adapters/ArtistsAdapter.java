package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;

import virtual.dj.mixer.circle.R;

/**
 * Artist grid: name and album and track counts of each row of a media store artists cursor, next
 * to the default artwork.
 */
public class ArtistsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    protected LayoutInflater mInflater;

    public ArtistsAdapter(Context context, Cursor c) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        ItemViewHolder ivh = (ItemViewHolder) viewHolder;
        final Resources res = mContext.getResources();
        final int numAlbums = mCursor.getInt(mCursor.getColumnIndexOrThrow("number_of_albums"));
        final int numTracks = mCursor.getInt(mCursor.getColumnIndexOrThrow("number_of_tracks"));
        ivh.artworkImageView.setImageResource(R.drawable.artwork_default);
        ivh.titleTextView.setText(mCursor.getString(mCursor.getColumnIndexOrThrow("artist")));
        ivh.subtitleTextView.setText(res.getQuantityString(R.plurals.number_of_albums, numAlbums, numAlbums)
                + ", " + res.getQuantityString(R.plurals.number_of_tracks, numTracks, numTracks));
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
