package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;

import virtual.dj.mixer.circle.R;

/**
 * Artist grid, in the album grid's cells: name and album and track counts of each row of a media
 * store artists cursor, next to the default artwork.
 */
public class ArtistsAdapter extends AlbumsAdapter {

    public ArtistsAdapter(Context context, Cursor c) {
        super(context, c);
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
}
