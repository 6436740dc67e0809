/*
 * Reuses the playlist rows, whose binding shows the session name, and adds the creation date and
 * time as a subtitle that each holder shows from the moment it is created.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;

/**
 * Lists history sessions: the session name over its creation date and time.
 */
public class HistoryAdapter extends PlaylistsAdapter {

    public HistoryAdapter(Context context, Cursor c) {
        super(context, c);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        // The base binding runs first and sets the title; only the subtitle is added here.
        super.onBindCursorToViewHolder(viewHolder, position);
        // creation_time holds epoch milliseconds as text.
        ((ItemViewHolder) viewHolder).subtitleTextView.setText(DateUtils.formatDateTime(mContext,
                mCursor.getLong(mCursor.getColumnIndexOrThrow("creation_time")),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        // The subtitle is made visible once per holder here, not on every bind.
        ClickableViewHolder viewHolder = super.onCreateViewHolder(parent, viewType, currentRecyclerLayoutManager);
        ((ItemViewHolder) viewHolder).subtitleTextView.setVisibility(View.VISIBLE);
        return viewHolder;
    }
}
