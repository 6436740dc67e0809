package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;

/**
 * Lists genres: like playlists, each row shows the cursor's "name" column.
 */
public class GenresAdapter extends PlaylistsAdapter {

    public GenresAdapter(Context context, Cursor c, int adsInterval) {
        super(context, c, adsInterval);
    }
}
