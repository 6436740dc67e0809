/*
 * Shows albums as a grid of covers, searchable by album or artist name and sortable by album or
 * artist name, and opens a SongsFragment for the album that is tapped. onCreateLoader always
 * excludes the album named 'CrossDJRecords' and ANDs any search clause onto that condition. Each
 * finished load fills or refreshes one AlbumsAdapter, switches the empty view on or off, and puts
 * the album count in the subtitle.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.adapters.AlbumsAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.text.Normalizer;

import virtual.dj.mixer.circle.R;

public final class AlbumsFragment extends AbstractSongsFragment<Cursor> {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This condition is applied to every query, with or without search text.
        final String classicSelection = "album IS NOT 'CrossDJRecords'";
        String sortColumnName = "album";
        // The selected sort column is used only when one exists within range. Otherwise the query
        // sorts by album.
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
            sortColumnName = mSortColumns[mSortColumnIndex].columnDBName;
        }
        // For example, selecting the second entry in descending order gives "artist DESC".
        sortColumnName += mAscendantOrder ? " ASC" : " DESC";

        // These stay null when there is no search text, leaving only the 'CrossDJRecords'
        // exclusion.
        String filterSelection = null;
        String[] filterValues = null;

        if (!TextUtils.isEmpty(mFilterText)) {
            // The text is matched in both decomposed NFD form and raw form, so either spelling of
            // an accented name can match.
            String currentFilterAccentDecomposed = Normalizer.normalize(mFilterText, Normalizer.Form.NFD);

            StringBuilder selectionBuilder = new StringBuilder();
            selectionBuilder.append("(");
            // There are four placeholders, album and artist twice each, and the four values below
            // follow that order.
            selectionBuilder.append(MediaStore.Audio.AudioColumns.ALBUM).append(" LIKE ?");
            selectionBuilder.append(" OR ");
            selectionBuilder.append(MediaStore.Audio.AudioColumns.ALBUM).append(" LIKE ?");
            selectionBuilder.append(" OR ");
            selectionBuilder.append(MediaStore.Audio.AudioColumns.ARTIST).append(" LIKE ?");
            selectionBuilder.append(" OR ");
            selectionBuilder.append(MediaStore.Audio.AudioColumns.ARTIST).append(" LIKE ?");
            selectionBuilder.append(")");

            filterSelection = selectionBuilder.toString();
            filterValues = new String[]{
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%",
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%"
            };
        }

        // The projection is null, so all columns are returned. concatenateWhere joins the two
        // conditions with AND, and when filterSelection is null only the exclusion remains.
        return new CursorLoader(getActivity(), mContentUri, null,
                DatabaseUtils.concatenateWhere(classicSelection, filterSelection), filterValues,
                sortColumnName);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasAnalysisOptions(false);
        // The fast scroller is enabled, and handleSectionIndexer is set up on the RecyclerView
        // below.
        setHasFastScrollerOptions(true);
        // An artist's albums keep the artist's name as their title
        if (TextUtils.isEmpty(mTitle))
            mTitle = getString(R.string.albums);
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView rv) {
        // Setup is skipped when the fragment has no activity, because the layout manager needs a
        // context and resources.
        if (getActivity() != null) {
            handleSectionIndexer(rv);
            // The number of grid columns comes from the numCoverInCollection integer resource.
            rv.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.numCoverInCollection)));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) mEmptyView).setText(R.string.no_albums);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mAdapter == null) {
            setRecyclerAdapter(new AlbumsAdapter(getActivity(), data));
        } else {
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
        }
        // A null cursor and a cursor with zero rows both count as no result and show the empty
        // view.
        final boolean hasResult = data != null && data.getCount() > 0;
        manageEmptyView(!hasResult);
        // The subtitle is changed only when there are rows, so an empty result leaves the previous
        // subtitle in place.
        if (hasResult) {
            // Set proper subtitle in function of results
            mSubtitle = getResources().getQuantityString(
                    R.plurals.number_of_albums, data.getCount(), data.getCount());
            onActionBarTitleChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
        }
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return "album_sort_column_index";
    }

    @Override
    protected String getSortOrientationPrefName() {
        return "album_sort_orientation_order";
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        final SortColumnItem[] items = new SortColumnItem[2];

        items[0] = new SortColumnItem();
        items[0].columnPresentableNameIndex = getString(R.string.name);
        items[0].columnDBName = "album";

        items[1] = new SortColumnItem();
        items[1].columnPresentableNameIndex = getString(R.string.artists);
        items[1].columnDBName = "artist";

        return items;
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
        super.onRecyclerItemClick(viewHolder, position, v);

        // The album, artist and _id columns are read from the cursor row at the clicked position,
        // and _id is used to build the album's URI.
        final Cursor c = ((RecyclerViewCursorAdapter) getRecyclerViewAdapter()).getCursorAtAdapterPosition(position);
        final String albumName = c.getString(c.getColumnIndex("album"));
        final String artistName = c.getString(c.getColumnIndex("artist"));
        final Uri albumUri = CrossMediaStore.Collection.getAlbumUri(c.getLong(c.getColumnIndex("_id")));

        // The bundle carries the album and artist names for the next screen's title and subtitle,
        // its content URI, and this fragment's URI, saved state and class name.
        final Bundle b = new Bundle();
        b.putString("titleName", albumName);
        b.putString("subtitleName", artistName);
        b.putParcelable("content_uri", albumUri);
        b.putParcelable("parent_content_uri", mContentUri);
        b.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(AlbumsFragment.this));
        b.putString("parent_class_name", AlbumsFragment.this.getClass().getName());

        final SongsFragment songsfragment = new SongsFragment();
        songsfragment.setArguments(b);


        // Without a listener the click does nothing beyond the base handling, and the built
        // SongsFragment is dropped.
        if (mChangeFragmentListener != null) {
            mChangeFragmentListener.onNeedToChangeFragment(AlbumsFragment.this, songsfragment, null);
        }
    }

    @Override
    protected Uri getDefaultContentUri() {
        // This URI is used when no other content URI is given, for example when AlbumsFragment is
        // not opened from an artist.
        return MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_albums;
    }
}
