/*
 * Shows the device's audio genres from the media store as a list that can be filtered by name, and
 * opens a genre's songs when one is tapped. onCreateLoader builds a cursor query from the base
 * class's filter text and content URI. onLoadFinished creates the adapter on the first result and
 * only swaps cursors after that, then updates the empty view and the subtitle count. A tap reads
 * the genre's id and name from the cursor row, builds the genre members URI, and hands a
 * GenreSongsFragment to the change-fragment listener.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Genres;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.crossdj.adapters.GenresAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.loaders.GenresLoader;

import java.text.Normalizer;

import virtual.dj.mixer.circle.R;

public final class GenresFragment extends AbstractSongsFragment<Cursor> {


    /**
     * No sort preference names or sort columns are supplied, and onCreate turns sort options off.
     */
    @Override
    protected String getSortColumnIndexPrefName() {
        return null;
    }

    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        return null;
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String mSelection = null;
        String[] mSelectionArgs = null;

        // Example: with filter "rock" both arguments are "%rock%". When the filter has an accented
        // letter, NFD splits it into a base letter plus a combining mark, so the first argument
        // matches names stored decomposed and the second matches names stored precomposed.
        if(!TextUtils.isEmpty(mFilterText)){
            // match both the accent-decomposed and the raw filter text
            String currentFilterAccentDecomposed = Normalizer.normalize(mFilterText, Normalizer.Form.NFD);
            mSelection = "(name LIKE ? OR name LIKE ?)";
            mSelectionArgs = new String[]{"%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%"};
        }

        // Only the id and name columns are fetched, sorted by name; onRecyclerItemClick reads
        // exactly these two columns.
        return new GenresLoader(getActivity(),
                mContentUri,
                new String[]{Genres._ID, Genres.NAME},
                mSelection,
                mSelectionArgs,
                Genres.NAME);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView textView = (TextView) mEmptyView;
        textView.setText(R.string.no_genres_found);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasSortOrderOptions(false);
        setHasFastScrollerOptions(true);
        setHasAnalysisOptions(false);
        mTitle = getString(R.string.genres);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        // A result that arrives while detached is dropped, because building the adapter and
        // reading resources both need the activity.
        if (getActivity() == null) return;
        // The adapter is built once, with an ads interval read from integer resources; later loads
        // only swap the cursor into it.
        if (mAdapter != null) {
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
        } else {
            setRecyclerAdapter(new GenresAdapter(getActivity(),
                    data,
                    getResources().getInteger(R.integer.ads_interval)));
            getRecyclerView().post(new Runnable() {
                @Override
                public void run() {
                    if (getRecyclerView() == null) return;
                }
            });
        }
        // A null cursor counts as empty, as does a cursor with zero rows. The subtitle is only
        // rewritten when rows exist, so an empty result keeps the previous count.
        boolean isEmpty = data == null || data.getCount() <= 0;
        manageEmptyView(isEmpty);
        if (!isEmpty) {
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_genres, data.getCount(), data.getCount());
            onActionBarTitleChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursor is cleared on reset so the adapter stops reading a cursor the loader is
        // releasing.
        if (mAdapter != null)
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
        // The member URI is built on the "external" volume from this row's genre id.
        Cursor c = ((RecyclerViewCursorAdapter) getRecyclerViewAdapter()).getCursorAtAdapterPosition(position);
        String genreName = c.getString(c.getColumnIndex(Genres.NAME));
        Uri genresUri = MediaStore.Audio.Genres.Members.getContentUri("external", c.getLong(c.getColumnIndex(Genres._ID)));
        Bundle args = new Bundle();
        args.putString("titleName", genreName);
        args.putParcelable("content_uri", genresUri);
        args.putParcelable("parent_content_uri", mContentUri);
        args.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(this));
        args.putString("parent_class_name", this.getClass().getName());

        GenreSongsFragment songsfragment = new GenreSongsFragment();
        songsfragment.setArguments(args);

        // With no listener set, a tap builds the fragment but shows nothing.
        if (mChangeFragmentListener != null) {
            mChangeFragmentListener.onNeedToChangeFragment(this, songsfragment, null);
        }
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_genres;
    }
}
