/*
 * Lists the device's playlists from the media store, filtered by name and sorted by name or
 * creation date. onCreateLoader builds a CursorLoader from the current sort and filter, and
 * onLoadFinished creates the adapter on the first result and swaps cursors after that. A button
 * opens a dialog that inserts a new playlist when no playlist of that name exists. Clicking a row
 * opens a PlaylistSongsFragment for that playlist's members, passing this fragment's saved state
 * so the songs screen can return here.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.crossdj.adapters.PlaylistsAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.text.Normalizer;

import virtual.dj.mixer.circle.R;

public final class PlaylistsFragment extends AbstractSongsFragment<Cursor> {
	/**
	 * Shared keys: PlaylistSongsFragment reads the name with this key and sends both keys to the
	 * add-songs screen.
	 */
	public static final String PLAYLIST_NAME_KEY = "playlist_name";
	public static final String PLAYLIST_URI_KEY = "playlist_uri";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The playlist list has no analysis options, unlike the songs lists.
        setHasAnalysisOptions(false);
        mTitle = getString(R.string.playlists);
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_playlists;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Unlike the songs list, the direction is always appended, so the default sort is "name
        // ASC" or "name DESC".
        String currentSortDBName = Audio.Playlists.NAME;

        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length)
            currentSortDBName = mSortColumns[mSortColumnIndex].columnDBName;

        currentSortDBName += mAscendantOrder ? " ASC" : " DESC";

        String currentFilterAccentDecomposed = null;
        String selection = null;
        String[] selectionArgs = null;
        // The name is matched both in NFD-decomposed form and as typed, each as a % substring,
        // filling the two placeholders in order.
        if (!TextUtils.isEmpty(mFilterText)) {
            currentFilterAccentDecomposed = Normalizer.normalize(mFilterText, Normalizer.Form.NFD);
            selection = "(" + Audio.Playlists.NAME + " LIKE ? OR " +
                    Audio.Playlists.NAME + " LIKE ?)";
            selectionArgs = new String[]{"%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%"
            };
        }

        // A null projection returns all playlist columns, which the adapter and
        // onRecyclerItemClick read by name.
        return new CursorLoader(getActivity(),
                mContentUri, null, selection,
                selectionArgs, currentSortDBName);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results that arrive after the fragment is detached are ignored.
        if (getActivity() != null) {
            if (mAdapter != null) {
                ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);

            } else {
                // The adapter is created only on the first result; later loads just change its
                // cursor.
                setRecyclerAdapter(new PlaylistsAdapter(getActivity(), data, getResources().getInteger(R.integer.ads_interval)));
                getRecyclerView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getRecyclerView() != null) {
                        }
                    }
                });
            }

            // A null cursor counts as empty, as does zero rows.
            boolean isEmpty = data == null || data.getCount() <= 0;
            manageEmptyView(isEmpty);
            if (!isEmpty) {
                // The count subtitle is updated only when there are rows, so an empty result keeps
                // the previous subtitle.
                mSubtitle = getResources().getQuantityString(R.plurals.number_of_playlists, data.getCount(), data.getCount());
                onActionBarTitleChanged();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null makes the adapter let go of the cursor the loader is about to release.
        if (mAdapter != null) {
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
        }
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        // Separate from the playlist songs sort preferences, so the two screens keep their own
        // sort.
        return "playlist_name_sort_column_index";
    }

    @Override
    protected String getSortOrientationPrefName() {
        return "playlist_name_sort_orientation_order";
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        // Two sort choices, name and date added; the index is what mSortColumnIndex refers to.
        SortColumnItem[] sortColumns = new SortColumnItem[2];
        sortColumns[0] = new SortColumnItem();
        sortColumns[0].columnPresentableNameIndex = getString(R.string.name);
        sortColumns[0].columnDBName = Audio.Playlists.NAME;
        sortColumns[1] = new SortColumnItem();
        sortColumns[1].columnPresentableNameIndex = getString(R.string.creation_date);
        sortColumns[1].columnDBName = Audio.Playlists.DATE_ADDED;
        return sortColumns;
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.playlists_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.no_playlists_found);
        // The dialog is built on each click with a fresh text field, so no text is kept from an
        // earlier dialog.
        view.findViewById(R.id.create_playlist_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder createDialogBuilder = new AlertDialog.Builder(getActivity());
                final EditText playlistField = new EditText(getActivity());
                playlistField.setHint(R.string.playlist_name);
                createDialogBuilder.setTitle(R.string.create_new_playlist);
                createDialogBuilder.setView(playlistField);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.cancel();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The name is used exactly as typed, including spaces or an empty
                                // value.
                                String playlistName = playlistField.getText().toString();

                                if (getActivity() != null) {
                                    ContentResolver currentContentResolver = getActivity().getContentResolver();

                                    //first, check whether a playlist with this name already exists
                                    Cursor playlistCursor = currentContentResolver.query(Audio.Playlists.EXTERNAL_CONTENT_URI,
                                            null, Audio.Playlists.NAME + " = ?",
                                            new String[]{playlistName}, null);
                                    // A new row is inserted only when no playlist has exactly this
                                    // name; a null cursor is treated as an error and the dialog is
                                    // closed.
                                    if (playlistCursor != null) {
                                        if (playlistCursor.getCount() <= 0) {
                                            ContentValues playlistValues = new ContentValues();
                                            playlistValues.put(Audio.Playlists.NAME, playlistName);
                                            currentContentResolver.insert(Audio.Playlists.EXTERNAL_CONTENT_URI, playlistValues);
                                            dialog.dismiss();
                                        } else {
                                            Toast.makeText(getActivity(), R.string.this_playlist_already_exists, Toast.LENGTH_SHORT).show();
                                        }
                                        playlistCursor.close();
                                    } else {
                                        Toast.makeText(getActivity(), R.string.an_error_occured_this_playlist_cannot_be_created, Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }
                                }
                                break;
                        }
                    }
                };
                createDialogBuilder.setPositiveButton(R.string.ok, onClickListener);
                createDialogBuilder.setNegativeButton(R.string.cancel, onClickListener);
                createDialogBuilder.show();
            }
        });
	}

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
        // Reads the name and _id of the clicked row from the adapter's cursor at that position.
        Cursor c = ((RecyclerViewCursorAdapter) getRecyclerViewAdapter()).getCursorAtAdapterPosition(position);
        String playlistName = c.getString(c.getColumnIndex(Audio.Playlists.NAME));
        Uri playlistUri = Audio.Playlists.Members.getContentUri("external",
                c.getLong(c.getColumnIndex(BaseColumns._ID)));
        Bundle args = new Bundle();
        args.putString("titleName", playlistName);
        args.putParcelable("content_uri", playlistUri);
        args.putParcelable("parent_content_uri", mContentUri);
        // This fragment's state and class name go with the arguments so the songs screen can
        // rebuild this list when going back.
        args.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(this));
        args.putString("parent_class_name", getClass().getName());
        args.putString(PLAYLIST_NAME_KEY, playlistName);
        PlaylistSongsFragment songsfragment = new PlaylistSongsFragment();
        songsfragment.setArguments(args);
        // Without a listener the songs fragment is created but not shown.
        if (mChangeFragmentListener != null) {
            mChangeFragmentListener.onNeedToChangeFragment(this, songsfragment,
                    null);
        }
    }

    @Override
    protected Uri getDefaultContentUri() {
        // Playlists on external storage are the default source for this list.
        return Audio.Playlists.EXTERNAL_CONTENT_URI;
    }

}
