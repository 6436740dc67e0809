/*
 * Lists the app's saved sessions from its history content provider, newest first, filtered by
 * name. Users can open, rename or delete a session through a per-row popup menu, and create a new
 * one from the options menu. Opening, by a tap or the popup entry, passes the session's tracks URI
 * to a HistorySongsFragment through the change-fragment listener. Create and rename first query
 * the provider for an exact name match to refuse duplicates, and then write through SessionManager
 * or the content resolver. Delete asks for confirmation first.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.db.SessionManager;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.adapters.HistoryAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.text.Normalizer;

import virtual.dj.mixer.circle.R;

@SuppressWarnings("ResourceType")
public final class HistoryFragment extends AbstractSongsFragment<Cursor> {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without setHasOptionsMenu(true), onCreateOptionsMenu is not called and the new-session
        // action never appears.
        setHasOptionsMenu(true);
        setHasSortOrderOptions(false);
        setHasAnalysisOptions(false);
        mTitle = getString(R.string.history);
    }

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
        return CrossMediaStore.History.CONTENT_URI;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.history_action_menu, menu);
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu menu, RecyclerView.ViewHolder itemViewHolder, int position) {
        super.onPopulatePopupMenu(menuInflater, menu, itemViewHolder, position);
        // The item ids 0, 1 and 2 are what onPopupMenuItemSelected switches on; changing them here
        // means changing that switch too.
        menu.add(0, 0, 0, R.string.open_this_session);
        menu.add(0, 1, 0, R.string.rename_this_session);
        menu.add(0, 2, 0, R.string.delete_this_session);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String mSelection = null;
        String[] mSelectionArgs = null;

        if(!TextUtils.isEmpty(mFilterText)){
            // match both the accent-decomposed and the raw filter text
            String currentFilterAccentDecomposed = Normalizer.normalize(mFilterText, Normalizer.Form.NFD);
            mSelection = "(name LIKE ? OR name LIKE ?)";
            mSelectionArgs = new String[]{"%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%"};
        }

        // A null projection fetches all columns, and the adapter and handlers read "_id" and
        // "name". "creation_time DESC" puts the newest session first.
        return new CursorLoader(getActivity(), mContentUri, null, mSelection, mSelectionArgs, "creation_time DESC");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView textView = (TextView) mEmptyView;
        textView.setText(R.string.no_previous_sessions_found);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (mAdapter == null) {
            setRecyclerAdapter(new HistoryAdapter(getActivity(), data));
        } else {
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
        }

        // Unlike the genre list, an empty result also rewrites the subtitle, using the zero form
        // of the plural, so a stale count never stays in the action bar.
        boolean isEmpty = data == null || data.getCount() <= 0;
        manageEmptyView(isEmpty);

        if (!isEmpty) {
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_sessions, data.getCount(), data.getCount());
            onActionBarTitleChanged();
        } else {
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_sessions, 0, 0);
            onActionBarTitleChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null)
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);

    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder itemViewHolder, int position) {
        boolean isHandled = false;
        // The row is read before the switch, so it is read for any item id, including unknown
        // ones.
        Cursor c = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
        final long historyId = c.getLong(c.getColumnIndex("_id"));
        final String historyName = c.getString(c.getColumnIndex("name"));

        switch (item.getItemId()) {
            case 0:
                // open this session, as a tap on it does
                isHandled = true;
                // Opening from the menu reuses the tap path, so both build the same arguments.
                onRecyclerItemClick(itemViewHolder, position, itemViewHolder.itemView);
                break;
            case 1:
                // rename session
                isHandled = true;
                displayRenameSession(historyId, historyName);
                break;
            case 2:
                // delete this session
                isHandled = true;
                displayRemoveSession(historyId, historyName);
                break;
            default:
                isHandled = false;
                break;

        }
        return isHandled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        // Only the new-session action is handled here; any other item returns false.
        switch (item.getItemId()) {
            case R.id.history_new_session:
                isHandled = true;
                displayNewSession();
        }
        return isHandled;
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
        super.onRecyclerItemClick(viewHolder, position, v);
        Cursor c = ((RecyclerViewCursorAdapter) getRecyclerViewAdapter()).getCursorAtAdapterPosition(position);
        String historyName = c.getString(c.getColumnIndex("name"));
        Uri albumUri = CrossMediaStore.HistoryTracks.getContentUri(c.getLong(c.getColumnIndex("_id")));
        Bundle args = new Bundle();
        args.putString("titleName", historyName);
        args.putParcelable("content_uri", albumUri);
        args.putParcelable("parent_content_uri", mContentUri);
        args.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(this));
        args.putString("parent_class_name", this.getClass().getName());

        HistorySongsFragment songsfragment = new HistorySongsFragment();
        songsfragment.setArguments(args);

        if (mChangeFragmentListener != null) {
            mChangeFragmentListener.onNeedToChangeFragment(this, songsfragment, null);
        }
    }

    /**
     * Only the positive button deletes; both buttons dismiss. Touching outside the dialog does not
     * close it.
     */
    protected void displayRemoveSession(final long historyId, final String historyNname) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        internalRemoveSession(historyId);
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        };
        builder.setPositiveButton(R.string.ok, onclick);
        builder.setNegativeButton(R.string.cancel, onclick);
        builder.setMessage(getString(R.string.are_you_sure_you_want_to_delete_this_session, historyNname));
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Reuses the playlist-name dialog layout and its view ids for the session name.
     */
    protected void displayNewSession() {
        final Dialog createNewSessionDialog = new Dialog(getActivity(), R.style.CrossDJDialogSpecial);

        createNewSessionDialog.setContentView(R.layout.dialog_with_edit_text);
        createNewSessionDialog.setTitle(R.string.create_new_session);

        final TextView playlistNameField = createNewSessionDialog.findViewById(R.id.playlistNameField);

        final Button buttonOK = createNewSessionDialog.findViewById(R.id.buttonOkCreatePlaylist);
        buttonOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String newSessionName = playlistNameField.getText().toString();
                // An empty name does nothing, and the dialog stays open for another try.
                if (newSessionName != null && !newSessionName.isEmpty()) {
                    // The match is exact ("name = ?"), unlike the LIKE filter used for the list.
                    Cursor tempCursor = getActivity().getContentResolver().query(CrossMediaStore.History.CONTENT_URI, new String[]{"_id"},
                            "name = ?", new String[]{newSessionName}, null);

                    // If the query returns no cursor, the user sees an error and the dialog closes
                    // before any session is created.
                    if (tempCursor == null) {
                        Toast.makeText(getActivity(), R.string.session_cannot_be_created, Toast.LENGTH_SHORT).show();
                        createNewSessionDialog.dismiss();
                        return;
                    } else if (tempCursor.getCount() > 0) {
                        Toast.makeText(getActivity(), R.string.session_already_exist, Toast.LENGTH_SHORT).show();
                    } else {
                        // A false return from startNewSession is reported as a failure message.
                        if (!SessionManager.getInstance(getActivity()).startNewSession(false, newSessionName)) {
                            Toast.makeText(getActivity(), R.string.session_cannot_be_created, Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Reached on both non-null branches, so the cursor is closed before the dialog
                    // goes away.
                    tempCursor.close();
                    createNewSessionDialog.dismiss();
                }
            }
        });

        final Button cancelButton = createNewSessionDialog
                .findViewById(R.id.buttonCancelCreatePlaylist);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                createNewSessionDialog.dismiss();
            }
        });

        createNewSessionDialog.show();
    }

    protected void displayRenameSession(final long historyId, String historyname) {
        final Dialog renameSession = new Dialog(getActivity(), R.style.CrossDJDialogSpecial);
        renameSession.setContentView(R.layout.dialog_with_edit_text);
        renameSession.setTitle(R.string.rename_session);

        final TextView playlistNameField = renameSession.findViewById(R.id.playlistNameField);
        // The field is prefilled with the current name so it can be edited in place.
        playlistNameField.setText(historyname);

        Button buttonOk = renameSession.findViewById(R.id.buttonOkCreatePlaylist);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This builder is only shown when the chosen name already exists; its single
                // button just closes the message.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // get the text from the field
                String newName = playlistNameField.getText().toString();

                // let's check it's not empty
                if (!TextUtils.isEmpty(newName)) {
                    Cursor c = getActivity().getContentResolver().query(CrossMediaStore.History.CONTENT_URI, new String[]{"_id"},
                            "name=?", new String[]{newName}, null);

                    // If the query returns no cursor, the duplicate check is skipped and the
                    // rename goes ahead.
                    if (c != null) {
                        // Submitting the unchanged current name also counts as a duplicate,
                        // because the session's own row matches.
                        if (c.getCount() > 0) {
                            c.close();
                            builder.setMessage(R.string.session_already_exist);
                            builder.show();
                            return;
                        } else {
                            c.close();
                        }
                    }
                    // The rename dialog closes whether or not a row was actually updated.
                    internalRenameSession(historyId, newName);
                    renameSession.dismiss();
                }
            }
        });
        Button buttonCancel = renameSession.findViewById(R.id.buttonCancelCreatePlaylist);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renameSession.dismiss();
            }
        });

        renameSession.show();
    }

    /**
     * Returns true when at least one row with this id had its name changed.
     */
    private boolean internalRenameSession(long historyIt, String newName) {
        ContentValues nameValue = new ContentValues();
        nameValue.put("name", newName);

        //update by session id
        int count = getActivity().getContentResolver().update(CrossMediaStore.History.CONTENT_URI,
                nameValue, "_id=?", new String[]{String.valueOf(historyIt)});

        return count > 0;
    }

    /**
     * Deletes the session row with this id from the history provider.
     */
    private void internalRemoveSession(long historyId) {
        getActivity().getContentResolver().delete(CrossMediaStore.History.CONTENT_URI, "_id=?", new String[]{String.valueOf(historyId)});
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_sessions;
    }
}
