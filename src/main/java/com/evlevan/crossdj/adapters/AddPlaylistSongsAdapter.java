package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.adapters.holders.AddPlaylistSongsViewHolder;

import java.util.HashSet;
import java.util.Set;

import virtual.dj.mixer.circle.R;

/**
 * Song rows with a check box. The track_id of every checked row is kept in a set, which also
 * restores the boxes of recycled rows.
 */
public class AddPlaylistSongsAdapter extends SongsAdapter {

    private final Set<Long> mTrackIdsAdded = new HashSet<>();

    public AddPlaylistSongsAdapter(Context context, Cursor c) {
        super(context, c);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        super.onBindCursorToViewHolder(viewHolder, position);
        ((AddPlaylistSongsViewHolder) viewHolder).songToAddCheckBox.setChecked(
                mTrackIdsAdded.contains(mCursor.getLong(mCursor.getColumnIndexOrThrow("track_id"))));
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        AddPlaylistSongsViewHolder holder = new AddPlaylistSongsViewHolder(mInflater.inflate(R.layout.row_add_playlist_song_item, parent, false), this);
        // These rows have no popup.
        holder.contextMenuImageButton.setVisibility(View.INVISIBLE);
        return holder;
    }

    /**
     * Adds the row's track to the set, or removes it. A tap on the box itself has already toggled
     * the box, so the box is set from the set rather than flipped.
     */
    public void checkPosition(AddPlaylistSongsViewHolder viewHolder, int position) {
        final Cursor c = getCursorAtAdapterPosition(position);
        final long trackId = c.getLong(c.getColumnIndexOrThrow("track_id"));
        if (!mTrackIdsAdded.remove(trackId)) {
            mTrackIdsAdded.add(trackId);
        }
        viewHolder.songToAddCheckBox.setChecked(mTrackIdsAdded.contains(trackId));
    }

    public Set<Long> getTrackIdsAddedSet() {
        return mTrackIdsAdded;
    }
}
