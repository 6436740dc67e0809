/*
 * Shows artists as a grid, searchable by artist name, and opens an AlbumsFragment for the tapped
 * artist's albums. The query always sorts by artist, and the sort menu is off, so the sort
 * preference names and sort columns are null. Each finished load fills or refreshes one
 * ArtistsAdapter, switches the empty view on or off, and puts the artist count in the subtitle.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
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
import com.evlevan.crossdj.adapters.ArtistsAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.text.Normalizer;

import virtual.dj.mixer.circle.R;

public final class ArtistsFragment extends AbstractSongsFragment<Cursor> {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // These stay null without search text, so every row of the URI is returned.
        String searchSelection = null;
        String[] searchValues = null;

        if (!TextUtils.isEmpty(mFilterText)) {
            // The artist name is matched in both NFD-decomposed form and raw form, so accented
            // names match whichever form is stored.
            String currentFilterAccentDecomposed = Normalizer.normalize(mFilterText, Normalizer.Form.NFD);

            StringBuilder selectionBuilder = new StringBuilder();
            selectionBuilder.append("(");
            selectionBuilder.append(MediaStore.Audio.Albums.ARTIST).append(" LIKE ?");
            selectionBuilder.append(" OR ");
            selectionBuilder.append(MediaStore.Audio.Albums.ARTIST).append(" LIKE ?");
            selectionBuilder.append(")");

            searchSelection = selectionBuilder.toString();
            searchValues = new String[]{
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%"
            };
        }
        // The sort is fixed to the artist column with no direction, so SQL's default ascending
        // order applies and mAscendantOrder is not used here.
        return new CursorLoader(getActivity(), mContentUri, null, searchSelection, searchValues, "artist");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Options menu and sort menu are both turned off, and the fast scroller is turned on.
        setHasOptionsMenu(false);
        setHasSortOrderOptions(false);
        setHasAnalysisOptions(false);
        setHasFastScrollerOptions(true);

        mTitle = getString(R.string.artists);
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView rv) {
        // The layout manager is set only while an activity is attached. The grid width comes from
        // the same numCoverInCollection resource the album grid uses.
        if (getActivity() != null) {
            handleSectionIndexer(rv);
            rv.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.numCoverInCollection)));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) mEmptyView).setText(R.string.no_artists_found);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mAdapter == null) {
            setRecyclerAdapter(new ArtistsAdapter(getActivity(), cursor));
        } else {
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(cursor);
        }
        // A null cursor or zero rows shows the empty view, and the subtitle keeps its previous
        // value in that case.
        boolean hasResult = cursor != null && cursor.getCount() > 0;
        manageEmptyView(!hasResult);
        if (hasResult) {
            // Set proper subtitle in function of results
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_artists, cursor.getCount(), cursor.getCount());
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
        // There is no sort menu, so no sort preference name is given.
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
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
        super.onRecyclerItemClick(viewHolder, position, v);

        final Cursor c = ((RecyclerViewCursorAdapter) getRecyclerViewAdapter()).getCursorAtAdapterPosition(position);
        // This album count becomes the subtitle of the next screen.
        final int numAlbums = c.getInt(c.getColumnIndex("number_of_albums"));
        String numAlbumsStr;
        // A count of 0 or less uses the no_albums text. For example, 3 goes through the
        // number_of_albums plural with 3 as both the quantity and the format argument.
        if (numAlbums <= 0) numAlbumsStr = getResources().getString(R.string.no_albums);
        else
            numAlbumsStr = getResources().getQuantityString(R.plurals.number_of_albums, numAlbums, numAlbums);
        final String artistName = c.getString(c.getColumnIndex("artist"));
        // This URI lists the albums of the artist whose _id is in this row, on the "external"
        // volume, and becomes the content URI of the AlbumsFragment.
        final Uri artistUri = MediaStore.Audio.Artists.Albums.getContentUri("external", c.getLong(c.getColumnIndex("_id")));


        // Besides the artist's title, subtitle and URI, the bundle stores this fragment's URI,
        // saved state and class name.
        final Bundle b = new Bundle();
        b.putString("titleName", artistName);
        b.putString("subtitleName", numAlbumsStr);
        b.putParcelable("content_uri", artistUri);
        b.putParcelable("parent_content_uri", mContentUri);
        b.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(ArtistsFragment.this));
        b.putString("parent_class_name", ArtistsFragment.this.getClass().getName());

        final AlbumsFragment albumsFragment = new AlbumsFragment();
        albumsFragment.setArguments(b);

        // Without a listener the built AlbumsFragment is dropped and nothing changes on screen.
        if (mChangeFragmentListener != null) {
            mChangeFragmentListener.onNeedToChangeFragment(ArtistsFragment.this, albumsFragment, null);
        }
    }

    @Override
    protected Uri getDefaultContentUri() {
        return MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_artists;
    }
}
