package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;

import virtual.dj.mixer.circle.R;

/**
 * Playlist song rows with a drag handle. While a row is dragged, the rows are shown as if it
 * already sat under the finger, and the dragged row is dimmed.
 */
public class EditPlaylistSongsAdapter extends SongsAdapter {

    private boolean mElementsAreFloating = false;
    private int mStartPosition = -1;
    private int mFingerPosition = -1;

    public EditPlaylistSongsAdapter(Context context, Cursor c) {
        super(context, c);
    }

    public void setElementsAreFloating(boolean elementsAreFloating, int startPosition) {
        mElementsAreFloating = elementsAreFloating;
        mStartPosition = mFingerPosition = startPosition;
        notifyDataSetChanged();
    }

    public void updateFloatingElements(int startPosition, int fingerPosition) {
        mStartPosition = startPosition;
        mFingerPosition = fingerPosition;
        notifyDataSetChanged();
    }

    /**
     * With start 2 and finger 5, rows 2 to 4 show rows 3 to 5 and row 5 shows row 2.
     */
    private int getFloatingRow(int position) {
        if (!mElementsAreFloating) {
            return position;
        }
        if (position == mFingerPosition) {
            return mStartPosition;
        }
        if (mStartPosition < mFingerPosition && position >= mStartPosition && position < mFingerPosition) {
            return position + 1;
        }
        if (mFingerPosition < mStartPosition && position > mFingerPosition && position <= mStartPosition) {
            return position - 1;
        }
        return position;
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        // No ads here, so adapter positions are cursor rows.
        mCursor.moveToPosition(getFloatingRow(position));
        super.onBindCursorToViewHolder(viewHolder, position);
        viewHolder.itemView.setAlpha(mElementsAreFloating && position == mFingerPosition ? 0.5f : 1f);
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        SongViewHolder holder = new SongViewHolder(mInflater.inflate(R.layout.row_edit_playlist_song_item, parent, false), this);
        // These rows have no popup.
        holder.contextMenuImageButton.setVisibility(View.INVISIBLE);
        return holder;
    }
}
