/*
 * Shows the rows of one cursor as the media_content items of a RecyclerViewAdapter, with or
 * without ads. Every lookup by adapter position first moves the cursor to the matching row with
 * getPositionForContent, so ids and bindings read that row. changeCursor swaps in a new cursor,
 * refreshes the list and closes the old one. A null or closed cursor counts as zero items.
 */
package com.evlevan.common.adapters;

import android.content.Context;
import android.database.Cursor;

import com.evlevan.common.adapters.holders.ClickableViewHolder;

import java.util.List;

import virtual.dj.mixer.circle.R;

/**
 * Shows the rows of one cursor as media_content items. mCursor is moved to the row of an item
 * before that item is bound.
 */
public abstract class RecyclerViewCursorAdapter<VH extends ClickableViewHolder> extends RecyclerViewAdapter<VH> {

    protected Cursor mCursor;

    public RecyclerViewCursorAdapter(Context context, Cursor c) {
        this(context, c, -1);
    }

    public RecyclerViewCursorAdapter(Context context, Cursor c, int adsInterval) {
        super(context, new int[]{R.id.media_content}, adsInterval);
        mCursor = c;
    }

    /**
     * Takes a list of types without ads; only media_content gets its count from the cursor, so
     * other types count zero unless a subclass overrides getItemCountFor.
     */
    public RecyclerViewCursorAdapter(Context context, Cursor c, int[] itemViewTypes) {
        super(context, itemViewTypes);
        mCursor = c;
    }

    /**
     * The position is the adapter position; mCursor is already on its row.
     */
    public abstract void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position);

    /**
     * The previous cursor is closed.
     */
    public void changeCursor(Cursor cursor) {
        // Passing the current cursor again would otherwise close the cursor still in use.
        if (cursor == mCursor) {
            return;
        }
        final Cursor oldCursor = mCursor;
        mCursor = cursor;
        // mCursor is already the new cursor when the list refreshes, and the old one is closed
        // only after that, so nothing reads it once closed. A null cursor empties the list.
        notifyDataSetChanged();
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    public Cursor getCursorAtAdapterPosition(int position) {
        if (mCursor != null) {
            // The result of moveToPosition is ignored; the cursor is returned wherever it ends up.
            // Returns null when there is no cursor.
            mCursor.moveToPosition(getPositionForContent(position));
        }
        return mCursor;
    }

    @Override
    public int getItemCountFor(int viewType) {
        // A closed cursor counts as empty, so the list shows nothing rather than reading from it.
        return viewType == R.id.media_content && mCursor != null && !mCursor.isClosed() ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemIdForViewType(int position, int viewType) {
        final Cursor c = getCursorAtAdapterPosition(position);
        // The cursor needs an "_id" column, or getColumnIndexOrThrow throws.
        return c.getLong(c.getColumnIndexOrThrow("_id"));
    }

    @Override
    public void onBindViewTypeToViewHolder(ClickableViewHolder viewHolder, int position, int viewType, List<Object> payloads) {
        // The cursor is moved first so that the subclass reads the row of this item.
        getCursorAtAdapterPosition(position);
        onBindCursorToViewHolder(viewHolder, position);
    }
}
