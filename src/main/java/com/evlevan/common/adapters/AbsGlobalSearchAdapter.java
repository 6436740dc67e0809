/*
 * Serves a sectioned search list in which each section's rows come from its own Cursor, stored in
 * a SparseArray keyed by view type id. Section sizes are the cursors' counts. Binding any of the
 * four search types checks mDataValid, then has the subclass map an adapter position to a cursor.
 * The adapter owns its cursors: replacing one or all of them unregisters the shared observer and
 * closes the old ones, and that observer flips mDataValid on change or invalidation.
 */
package com.evlevan.common.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.SparseArray;

import com.evlevan.common.adapters.holders.ClickableViewHolder;

import java.util.List;

import virtual.dj.mixer.circle.R;

public abstract class AbsGlobalSearchAdapter<VH extends ClickableViewHolder> extends RecyclerViewAdapter<VH> {
	protected boolean mDataValid;
	protected DataSetObserver mDataSetObserver = new MyDataSetObserver();
	/**
	 * One cursor per view type id; a missing key or a null value counts as an empty section.
	 */
	protected SparseArray<Cursor>  mSearchCursors;

	public AbsGlobalSearchAdapter(Context context, SparseArray<Cursor> searchCursors) {
		// The default sections are songs, albums, artists and playlists, in that order.
		this(context, searchCursors, new int[]{
				R.id.media_search_songs,
				R.id.media_search_albums,
				R.id.media_search_artists,
				R.id.media_search_playlists
		});
	}

	public AbsGlobalSearchAdapter(Context context, SparseArray<Cursor> searchCursors, int[] itemViewTypes) {
		super(context, itemViewTypes);
		mDataValid = (searchCursors != null);
		// mSearchCursors is still null here, so nothing is closed; this only registers the
		// observer on each non-null cursor passed in.
		changeSearchCursors(searchCursors);
	}

	public void onBindOtherTypeToViewHolder(ClickableViewHolder holder, int position, int viewType) {
		// Do nothing
	}

	@Override
	public long getItemIdForViewType(int position, int viewType) {
		final Cursor cursor = mSearchCursors.get(viewType);
		// Reads the _id column from the cursor's current row without moving it; a view type with
		// no cursor gives id 0.
		return (cursor != null) ? cursor.getLong(cursor.getColumnIndex("_id")) : 0;
	}

	@Override
	public final int getItemCountFor(int viewType) {
		int count = 0;
		if (mSearchCursors != null) {
			final Cursor cursor = mSearchCursors.get(viewType);
			if (cursor != null) {
				count = cursor.getCount();
			}
		}
		return count;
	}

	@Override
	public final void onBindViewTypeToViewHolder(ClickableViewHolder holder, int position, int viewType, List<Object> payloads) {
		final boolean isSongsAlbumsArtistsOrPlaylistsType =
				viewType == R.id.media_search_songs
						|| viewType == R.id.media_search_albums
						|| viewType == R.id.media_search_artists
						|| viewType == R.id.media_search_playlists;
		if (isSongsAlbumsArtistsOrPlaylistsType) {
			if (!mDataValid) {
				throw new IllegalStateException("this should only be called when search cursors are valid");
			}
			// No row index is passed on, so the returned cursor must already point at the row to
			// bind.
			final Cursor cursor = getCursorAtAdapterPosition(position);
			onBindCursorsToViewHolder(holder, cursor, viewType);
		} else {
			onBindOtherTypeToViewHolder(holder, position, viewType);
		}
	}

	public abstract Cursor getCursorAtAdapterPosition(int position);

	public abstract void onBindCursorsToViewHolder(ClickableViewHolder holder, Cursor cursor, int viewType);

	public void changeCursor(Cursor newCursor, int viewType) {
		final Cursor oldCursor = mSearchCursors.get(viewType);
		// Passing the cursor already held is a no-op, which keeps it from being closed while still
		// in use.
		if (oldCursor == newCursor) {
			return;
		}
		if (oldCursor != null) {
			if (mDataSetObserver != null) {
				oldCursor.unregisterDataSetObserver(mDataSetObserver);
			}
			oldCursor.close();
		}

		if (newCursor != null) {
			if (mDataSetObserver != null) {
				newCursor.registerDataSetObserver(mDataSetObserver);
			}
			mDataValid = true;
			mSearchCursors.put(viewType, newCursor);
		} else {
			// A null cursor removes the key, so after changeCursor(null,
			// R.id.media_search_albums), getItemCountFor returns 0 for albums.
			mSearchCursors.remove(viewType);
		}
		notifyDataSetChanged();
	}

	public void changeSearchCursors(SparseArray<Cursor> searchCursors) {
		// Closes every cursor in the previous array before the swap, so none of them may be used
		// afterwards.
		unRegisterDataSetObservers();
		mSearchCursors = searchCursors;
		mDataValid = (mSearchCursors != null);
		registerDataSetObservers();
		notifyDataSetChanged();
	}

	private void unRegisterDataSetObservers() {
		if (mSearchCursors != null) {
			for (int i = 0; i < mSearchCursors.size(); i++) {
				final Cursor oldCursor = mSearchCursors.valueAt(i);

				if (oldCursor != null) {
					if (mDataSetObserver != null) {
						oldCursor.unregisterDataSetObserver(mDataSetObserver);
					}
					oldCursor.close();
				}
			}
		}
	}

	private void registerDataSetObservers() {
		if (mSearchCursors != null) {
			for (int i = 0; i < mSearchCursors.size(); i++) {
				final Cursor newCursor = mSearchCursors.valueAt(i);

				if (newCursor != null) {
					if (mDataSetObserver != null) {
						newCursor.registerDataSetObserver(mDataSetObserver);
					}
				}
			}
		}
	}

	/**
	 * Shared by all cursors, so a change in any one section marks the whole adapter valid or
	 * invalid and refreshes every section.
	 */
	private class MyDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			mDataValid = true;
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			mDataValid = false;
			notifyDataSetChanged();
		}
	}
}
