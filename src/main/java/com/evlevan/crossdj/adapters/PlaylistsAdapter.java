/*
 * Binds each row of a playlist cursor to a RecyclerView row, and supplies the ad unit id and ad
 * request that the cursor adapter base class uses for native ad views. Every row uses the shared
 * media-item layout with its subtitle hidden, the default artwork and the cursor's "name" column
 * as its title. The constructors pass the ad interval or view-type array straight to the base
 * class, and each one only adds the layout inflater.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;

import virtual.dj.mixer.circle.R;

public class PlaylistsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    protected LayoutInflater mInflater;

    public PlaylistsAdapter(Context context, Cursor c) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public PlaylistsAdapter(Context context, Cursor c, int adsInterval) {
        super(context, c, adsInterval);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public PlaylistsAdapter(Context context, Cursor c, int[] itemViewTypes) {
        super(context, c, itemViewTypes);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {

        // Every row is cast to ItemViewHolder because onCreateViewHolder only ever creates that
        // type. The title is read from mCursor at its current row, and this method never moves the
        // cursor itself.
        ItemViewHolder ivh = (ItemViewHolder) viewHolder;
        // Artwork is reset on every bind so that a recycled holder never keeps an image from
        // another row.
        ivh.artworkImageView.setImageResource(R.drawable.artwork_default);
        ivh.titleTextView.setText(mCursor.getString(mCursor.getColumnIndex("name")));
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        ItemViewHolder ivh;
        ivh = new ItemViewHolder((ViewGroup) mInflater.inflate(R.layout.row_media_item, parent, false)
                , this);
        // Playlist rows show only a title, so the subtitle view is hidden once, when the holder is
        // created.
        ivh.subtitleTextView.setVisibility(View.GONE);
        return ivh;
    }


    @Override
    protected String getAdUnitId() {
        return "YOUR_AD_UNIT_ID";
    }

    @Override
    protected void launchAd(NativeExpressAdView adView) {
        // Builds a request flagged with a test device id and loads it into the ad view the base
        // class passes in.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        adView.loadAd(adRequest);

    }
}
