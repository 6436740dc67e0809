/*
 * Lists the songs of one genre through a GenreSongsLoader. After each load it keeps the loader's
 * final where clause, so automix queries can reuse that track selection against the collection
 * store.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.loaders.GenreSongsLoader;

/**
 * Fragment handling genre's songs content list
 */

public class GenreSongsFragment extends SongsFragment {


    private String mTrackSelectionStr;

    /**
     * Default constructor
     */
    public GenreSongsFragment() {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        try {
            String currentSortDBName = "title";
            if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
                currentSortDBName = mSortColumns[mSortColumnIndex].columnDBName;
            }

            // Same lookup as the base sort; for example, index 1 descending gives the column name
            // plus " DESC ". A missing or out-of-range index falls back to title.
            String sortOrderStr = currentSortDBName + (mAscendantOrder ? " ASC " : " DESC ");

            return new GenreSongsLoader(getActivity(), mContentUri, null, null, null, sortOrderStr);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return null;
        }
    }

    @Override
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        LocalQueryMediaInfo queryInfo = new LocalQueryMediaInfo();
        queryInfo.contentMediaUri = mContentUri;
        queryInfo.columnNames = new String[]{
                "audio_id",
                "_data",
                "title",
                "duration",
        };
        return queryInfo;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // Saved after every load, so the stored clause matches the rows currently shown.
        mTrackSelectionStr = ((GenreSongsLoader) loader).getFinalWhereClause();
    }

    @Override
    protected LocalQueryMediaInfo computeAutomixQueryInfo() {
        LocalQueryMediaInfo queryInfo = new LocalQueryMediaInfo();
        // Sort indices 3 and 5 switch the query to the collection store and apply the saved genre
        // selection. Any other sort queries the genre URI directly.
        if (mSortColumnIndex == 3 || mSortColumnIndex == 5) {
            queryInfo.contentMediaUri = CrossMediaStore.Collection.CONTENT_URI;
            queryInfo.selectionAndFilterStr = mTrackSelectionStr;
        } else {
            queryInfo.contentMediaUri = mContentUri;
        }
        computeColumnSortToLocalQuery(queryInfo);
        return queryInfo;
    }
}
