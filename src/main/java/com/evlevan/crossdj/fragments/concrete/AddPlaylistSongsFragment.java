/*
 * Lists songs from a content URI so the user can pick which ones to add to a playlist, with search
 * and sort menus but no analysis menu. Each time a loader is created, onCreateLoader fills a
 * LocalQueryMediaInfo, lets computeFilterToLocalQuery add a search clause and
 * computeColumnSortToLocalQuery set the order, then builds a CursorLoader from those fields.
 * Loaded cursors go into one AddPlaylistSongsAdapter, which is made on the first load and handed
 * each later cursor. Row clicks go to that adapter, and retrieveTrackIdsAdded reads back the id
 * set the adapter exposes.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.AddPlaylistSongsActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.adapters.AddPlaylistSongsAdapter;
import com.evlevan.crossdj.adapters.holders.AddPlaylistSongsViewHolder;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.providers.CrossContentProvider;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.Set;

import virtual.dj.mixer.circle.R;

public final class AddPlaylistSongsFragment extends AbstractSongsFragment<Cursor> {

    private AddPlaylistSongsActivity mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Define the menus this fragment is gonna manage
        setHasAnalysisOptions(false);
        setHasSearchOptions(true);
        setHasSortOrderOptions(true);

        mTitle = getString(R.string.add_to);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof AddPlaylistSongsActivity))
            Log.e("CrossDJ", " AddPlaylistSongsFragment cannot be called outside of AddPlaylistSongsActivity !");
        mCallback = (AddPlaylistSongsActivity) activity;
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        //Filtering
        final LocalQueryMediaInfo localQueryInfo = new LocalQueryMediaInfo();
        localQueryInfo.contentMediaUri = mContentUri;
        // Only the columns in CrossContentProvider.defaultSongColumns are requested, not every
        // column of the URI.
        localQueryInfo.columnNames = CrossContentProvider.defaultSongColumns;

        // Both helpers only write fields of localQueryInfo, so they must run before the
        // CursorLoader below reads those fields.
        computeFilterToLocalQuery(localQueryInfo);
        computeColumnSortToLocalQuery(localQueryInfo);

        return new CursorLoader(getActivity(), localQueryInfo.contentMediaUri, localQueryInfo.columnNames,
                localQueryInfo.selectionAndFilterStr, localQueryInfo.selectionAndFilterArgs, localQueryInfo.sortOrder);
    }

    private void computeFilterToLocalQuery(LocalQueryMediaInfo localQueryInfo) {
        // With null or empty search text no clause is built, so the query is not narrowed by
        // search.
        if (!TextUtils.isEmpty(mFilterText)) {
            // NFD splits accented letters into a base letter plus a combining mark, so "é" becomes
            // "e" followed by U+0301. Each column is matched against both this decomposed form and
            // the raw text, so stored titles in either form can match.
            String currentFilterAccentDecomposed = Normalizer.normalize(mFilterText, Normalizer.Form.NFD);

            StringBuilder selectionBuilder = new StringBuilder();
            // Six placeholders: title, album and artist each appear twice, wrapped in parentheses
            // as one OR group.
            selectionBuilder.append("(");
            selectionBuilder.append(MediaStore.Audio.AudioColumns.TITLE).append(" LIKE ?");
            selectionBuilder.append(" OR ");
            selectionBuilder.append(MediaStore.Audio.AudioColumns.TITLE).append(" LIKE ?");
            selectionBuilder.append(" OR ");
            selectionBuilder.append(MediaStore.Audio.AudioColumns.ALBUM).append(" LIKE ?");
            selectionBuilder.append(" OR ");
            selectionBuilder.append(MediaStore.Audio.AudioColumns.ALBUM).append(" LIKE ?");
            selectionBuilder.append(" OR ");
            selectionBuilder.append(MediaStore.Audio.AudioColumns.ARTIST).append(" LIKE ?");
            selectionBuilder.append(" OR ");
            selectionBuilder.append(MediaStore.Audio.AudioColumns.ARTIST).append(" LIKE ?");
            selectionBuilder.append(")");

            localQueryInfo.selectionAndFilterStr = selectionBuilder.toString();
            // The arguments alternate decomposed and raw text in the same order as the
            // placeholders, each wrapped in % so it matches anywhere in the value.
            localQueryInfo.selectionAndFilterArgs = new String[]{
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%",
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%",
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%"
            };
        }
    }

    private void computeColumnSortToLocalQuery(final LocalQueryMediaInfo localQueryInfo) {
        // "title" is the fallback and equals the columnDBName of the first entry in
        // getSortColumns.
        localQueryInfo.sortOrder = "title";
        // The chosen index is used only when the sort columns exist and the index is below their
        // count. Otherwise the title fallback stays.
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
            localQueryInfo.sortOrder = mSortColumns[mSortColumnIndex].columnDBName;
        }
        // For example, with index 3 and descending order the result is "bpm DESC ".
        localQueryInfo.sortOrder += mAscendantOrder ? " ASC " : " DESC ";
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The first load creates the adapter. Later loads swap the cursor, so the adapter and the
        // ids it has gathered are kept.
        if (mAdapter == null) {
            setRecyclerAdapter(new AddPlaylistSongsAdapter(getActivity(), data));
        } else {
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the adapter gets a null cursor, so it stops using the cursor the loader is
        // releasing.
        if (mAdapter != null) {
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
        }
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return "sort_column_index";
    }

    @Override
    protected String getSortOrientationPrefName() {
        return "sort_orientation_order";
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        // An array index here is the value mSortColumnIndex refers to, so reordering these entries
        // changes which column a stored index selects.
        final SortColumnItem[] items = new SortColumnItem[6];
        items[0] = new SortColumnItem();
        items[0].columnPresentableNameIndex = getString(R.string.title);
        items[0].columnDBName = "title";

        items[1] = new SortColumnItem();
        items[1].columnPresentableNameIndex = getString(R.string.artists);
        items[1].columnDBName = "artist";

        items[2] = new SortColumnItem();
        items[2].columnPresentableNameIndex = getString(R.string.albums);
        items[2].columnDBName = "album";

        items[3] = new SortColumnItem();
        items[3].columnPresentableNameIndex = getString(R.string.bpm);
        items[3].columnDBName = "bpm";

        items[4] = new SortColumnItem();
        items[4].columnPresentableNameIndex = getString(R.string.duration);
        items[4].columnDBName = "duration";

        items[5] = new SortColumnItem();
        items[5].columnPresentableNameIndex = getString(R.string.key);
        items[5].columnDBName = "harmonic_key";

        return items;
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
        // After the base handling, the clicked holder and position go to the adapter's
        // checkPosition.
        super.onRecyclerItemClick(viewHolder, position, v);

        ((AddPlaylistSongsAdapter) mAdapter).checkPosition((AddPlaylistSongsViewHolder) viewHolder, position);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.Collection.CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_tracks;
    }

    public Set<Long> retrieveTrackIdsAdded() {
        // Before the first load there is no adapter, so a new empty set is returned.
        if (mAdapter == null) return new HashSet<>();
        else
            return ((AddPlaylistSongsAdapter) mAdapter).getTrackIdsAddedSet();
    }
}
