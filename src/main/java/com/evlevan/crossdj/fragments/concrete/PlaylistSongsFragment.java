/*
 * Shows the members of one playlist, sorted, filtered and edited, as a songs list. onCreateLoader
 * builds a PlaylistSongsLoader from the current sort and filter; onLoadFinished keeps the loader's
 * final where clause so that computeAutomixQueryInfo can reuse it when the sort is by bpm or key.
 * Menu actions open an add-songs screen, remove one member row, or run CreateTempPlaylistTask.
 * That task copies the playlist into a fresh temporary playlist in the background and then opens
 * the edit screen on that copy.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.AddPlaylistSongsActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.EditPlaylistSongsActivity;
import com.evlevan.crossdj.cursors.MappedCursor;
import com.evlevan.crossdj.loaders.PlaylistSongsLoader;

import java.text.Normalizer;

import virtual.dj.mixer.circle.R;

/**
 * Sort indexes 4 and 6 (bpm and harmonic_key in getSortColumns) are handled apart in both the
 * loader and the automix query, so the order of that array must stay in step with those checks.
 */
public class PlaylistSongsFragment extends SongsFragment {

    /**
     * Read from the fragment arguments in onCreate, and null when no arguments were given; passed
     * on to the add and edit screens.
     */
    private String mPlaylistName;
    /**
     * Set only in onLoadFinished, so it stays null until the first load has finished.
     */
    private String mTrackSelectionStr;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.this_playlist_does_not_contain_any_tracks_n_add_tracks_by_clicking_add_button);
    }

    @Override
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        // Queries the playlist members URI for audio id, file path, title and duration, with no
        // selection and no sort order.
        LocalQueryMediaInfo localQueryInfo = new LocalQueryMediaInfo();
        localQueryInfo.contentMediaUri = mContentUri;
        localQueryInfo.columnNames = new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION};
        return localQueryInfo;
    }


    @Override
    protected LocalQueryMediaInfo computeAutomixQueryInfo() {
        LocalQueryMediaInfo localQueryInfo = new LocalQueryMediaInfo();
        // Bpm and key are not playlist member columns, so these sorts query the CrossMediaStore
        // collection instead, narrowed by the where clause the last load reported.
        if (mSortColumnIndex == 4 || mSortColumnIndex == 6) {
            localQueryInfo.contentMediaUri = CrossMediaStore.Collection.CONTENT_URI;
            localQueryInfo.selectionAndFilterStr = mTrackSelectionStr;
        } else {
            localQueryInfo.contentMediaUri = mContentUri;
        }
        // The sort is applied by the inherited helper after the URI and selection are chosen.
        computeColumnSortToLocalQuery(localQueryInfo);
        return localQueryInfo;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The defaults keep playlist order with no direction suffix when no valid sort column is
        // set.
        String realOrderBy = null;
        String currentSortDBName = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
        boolean orderedByBpm = false;
        // A missing columns array or an index past its end falls back to the defaults above.
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
            if (mSortColumnIndex == 4 || mSortColumnIndex == 6) {
                // The content query is sorted by audio id, and the real bpm or key order, e.g.
                // "bpm DESC " for index 4 descending, goes to the loader with orderedByBpm set.
                currentSortDBName = MediaStore.Audio.Playlists.Members.AUDIO_ID;
                orderedByBpm = true;
                realOrderBy = mSortColumns[mSortColumnIndex].columnDBName + (mAscendantOrder ? " ASC " : " DESC ");
            } else {
                // Other columns are sorted in the query itself, e.g. index 1 ascending gives
                // "title ASC ".
                currentSortDBName = mSortColumns[mSortColumnIndex].columnDBName + (mAscendantOrder ? " ASC " : " DESC ");
            }
        }

        LocalQueryMediaInfo localQueryInfo = new LocalQueryMediaInfo();
        localQueryInfo.contentMediaUri = mContentUri;
        localQueryInfo.sortOrder = currentSortDBName;

        if (!TextUtils.isEmpty(mFilterText)) {
            // NFD splits accented letters into base letter plus combining mark, so "é" becomes "e"
            // followed by U+0301; both this form and the typed text are tried.
            String currentFilterAccentDecomposed = Normalizer.normalize(mFilterText, Normalizer.Form.NFD);
            localQueryInfo.selectionAndFilterStr = "(" + MediaStore.Audio.Playlists.Members.TITLE + " LIKE ? OR " +
                    MediaStore.Audio.Playlists.Members.TITLE + " LIKE ? OR " +
                    MediaStore.Audio.Playlists.Members.ALBUM + " LIKE ? OR " +
                    MediaStore.Audio.Playlists.Members.ALBUM + " LIKE ? OR " +
                    MediaStore.Audio.Playlists.Members.ARTIST + " LIKE ? OR " +
                    MediaStore.Audio.Playlists.Members.ARTIST + " LIKE ?)";
            // Six arguments fill the six placeholders in order: decomposed then typed, for title,
            // album and artist, each wrapped in % for a substring match.
            localQueryInfo.selectionAndFilterArgs = new String[]{"%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%",
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%",
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%"
            };
        }

        // The projection is null, so all columns are requested; the bpm flag and real order-by are
        // handed to the loader alongside the normal query parts.
        return new PlaylistSongsLoader(getActivity(), localQueryInfo.contentMediaUri, null,
                localQueryInfo.selectionAndFilterStr, localQueryInfo.selectionAndFilterArgs,
                localQueryInfo.sortOrder, orderedByBpm, realOrderBy);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // Taken after every load, so the automix query follows the latest filter.
        mTrackSelectionStr = ((PlaylistSongsLoader) loader).getFinalWhereClause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mPlaylistName = args.getString(PlaylistsFragment.PLAYLIST_NAME_KEY);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_add_to_playlist:
                // Passes the playlist name and this members URI so the add screen can write into
                // the same playlist.
                Intent i = new Intent(getActivity(), AddPlaylistSongsActivity.class);
                i.putExtra(PlaylistsFragment.PLAYLIST_NAME_KEY, mPlaylistName);
                i.putExtra(PlaylistsFragment.PLAYLIST_URI_KEY, mContentUri);
                startActivity(i);
                return true;
            case R.id.action_edit_playlist:
                // Editing works on a temporary copy; the edit screen opens only after the copy has
                // been made.
                new CreateTempPlaylistTask(getActivity(), mContentUri).execute();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu menu, RecyclerView.ViewHolder
            itemViewHolder, int position) {
        menuInflater.inflate(R.menu.playlist_songs_popup_menu, menu);
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder itemViewHolder, int position) {
        int id = item.getItemId();
        boolean isManaged;
        switch (id) {
            case R.id.action_remove_from_playlist:
                // The cast to MappedCursor gives access to the playlist member row id, which is
                // what the delete below matches, not the audio id.
                MappedCursor cursor = (MappedCursor) ((RecyclerViewCursorAdapter) mAdapter)
                        .getCursorAtAdapterPosition(position);
                removeSongFromPlaylist(cursor.getPlaylistMemberId());
                isManaged = true;
                break;
            default:
                isManaged = super.onPopupMenuItemSelected(item, itemViewHolder, position);
        }
        return isManaged;
    }

    /**
     * Remove a song from this playlist (based on Cursor row id)
     *
     * @param id cursor row id
     */
    protected void removeSongFromPlaylist(long id) {
        Activity activity = getActivity();
        ContentResolver resolver = activity.getContentResolver();
        // Deletes from the members URI, so only the member row is removed and the audio file
        // stays.
        resolver.delete(mContentUri, "_id = " + id, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.playlist_songs_menu, menu);
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        // Kept apart from the playlist list's own preference names, so each screen remembers its
        // own sort.
        return "playlist_sort_column_index";
    }

    @Override
    protected String getSortOrientationPrefName() {
        return "playlist_sort_orientation_order";
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        // Seven entries; their positions are what mSortColumnIndex indexes and what the checks for
        // 4 and 6 rely on.
        SortColumnItem[] sortColumns = new SortColumnItem[7];
        sortColumns[0] = new SortColumnItem();
        sortColumns[0].columnPresentableNameIndex = getString(R.string.play_order);
        sortColumns[0].columnDBName = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
        sortColumns[1] = new SortColumnItem();
        sortColumns[1].columnPresentableNameIndex = getString(R.string.title);
        sortColumns[1].columnDBName = MediaStore.Audio.Media.TITLE;
        sortColumns[2] = new SortColumnItem();
        sortColumns[2].columnPresentableNameIndex = getString(R.string.artists);
        sortColumns[2].columnDBName = MediaStore.Audio.Media.ARTIST;
        sortColumns[3] = new SortColumnItem();
        sortColumns[3].columnPresentableNameIndex = getString(R.string.albums);
        sortColumns[3].columnDBName = MediaStore.Audio.Media.ALBUM;
        sortColumns[4] = new SortColumnItem();
        sortColumns[4].columnPresentableNameIndex = getString(R.string.bpm);
        sortColumns[4].columnDBName = "bpm";
        sortColumns[5] = new SortColumnItem();
        sortColumns[5].columnPresentableNameIndex = getString(R.string.duration);
        sortColumns[5].columnDBName = MediaStore.Audio.Playlists.Members.DURATION;
        sortColumns[6] = new SortColumnItem();
        sortColumns[6].columnPresentableNameIndex = getString(R.string.key);
        sortColumns[6].columnDBName = "harmonic_key";
        return sortColumns;
    }

    private void openEditPlaylistActivity(Uri temporaryPlaylistUri) {
        // The task can finish after the fragment is detached, and a null result means the copy
        // failed, so both are skipped.
        if (getActivity() != null && temporaryPlaylistUri != null) {
            Intent i = new Intent(getActivity(), EditPlaylistSongsActivity.class);

            // Both the copy and the original URI are sent, together with the name, so the edit
            // screen has the source playlist as well as the copy.
            i.putExtra("temp_playlist_uri", temporaryPlaylistUri);
            i.putExtra("original_playlist_uri", mContentUri);
            i.putExtra("playlist_name", mPlaylistName);
            startActivity(i);
        }
    }

    /**
     * Builds the temporary copy off the main thread; onPostExecute returns to the fragment with
     * the copy's members URI or null.
     */
    private class CreateTempPlaylistTask extends AsyncTask<Void, Void, Uri> {

        /**
         * Shown in onPreExecute and dismissed in onPostExecute, so it stays up for the whole copy.
         */
        ProgressDialog progress = null;
        final ContentResolver contentResolver;
        final Uri originalPlaylistUri;

        public CreateTempPlaylistTask(Context ctx, Uri playlistUri) {
            contentResolver = ctx.getContentResolver();
            // Built in the constructor, which runs on the caller's thread, since the dialog must
            // exist before onPreExecute shows it.
            progress = new ProgressDialog(ctx);
            progress.setMessage(getString(R.string.loading));
            progress.setCanceledOnTouchOutside(false);
            originalPlaylistUri = playlistUri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progress != null) progress.show();
        }

        @Override
        protected Uri doInBackground(Void... params) {
            Uri temporaryPlaylistUri;

            if (contentResolver == null)
                temporaryPlaylistUri = null;
            else {
                ContentValues playlistValues = new ContentValues();
                //first, check if a temp playlist already exists
                Cursor playlistCursor = contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                        new String[]{BaseColumns._ID},
                        MediaStore.Audio.Playlists.NAME + " = ?",
                        new String[]{"Cross_Temp_Playlist"},
                        null);
                // Any earlier playlist with the temporary name is deleted first, so each edit
                // starts from a fresh copy.
                if (playlistCursor != null) {
                    if (playlistCursor.getCount() > 0) {
                        //if a playlist really exist, erase it
                        contentResolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                MediaStore.Audio.Playlists.NAME + " = ?",
                                new String[]{"Cross_Temp_Playlist"}
                        );
                    }
                    playlistCursor.close();
                }

                //now we can fill information, and create a new entry for the playlist
                playlistValues.put(MediaStore.Audio.Playlists.NAME, "Cross_Temp_Playlist");
                // insert returns the URI of the new playlist row, or null when it could not be
                // created.
                temporaryPlaylistUri = contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistValues);

                //double check if playlist was really created before copying from the original playlist
                if (temporaryPlaylistUri != null && temporaryPlaylistUri != MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI) {
                    // Members are added under the playlist's "members" sub-path, e.g.
                    // .../playlists/17 becomes .../playlists/17/members.
                    temporaryPlaylistUri = temporaryPlaylistUri.buildUpon().appendPath("members").build();
                    // Only audio id and play order are read, and these are read by index 0 and 1
                    // below, so the projection order matters.
                    Cursor playingCursor = contentResolver.query(originalPlaylistUri, new String[]
                            {MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                            null, null, null);
                    if (playingCursor != null) {
                        //get ids and PlayOrder data
                        if (playingCursor.getCount() > 0) {
                            playingCursor.moveToFirst();
                            // One ContentValues per source row; an empty source skips the insert
                            // but still returns the empty copy's URI.
                            ContentValues bulkcontent[] = new ContentValues[playingCursor.getCount()];
                            int i = 0;
                            do {
                                bulkcontent[i] = new ContentValues();
                                bulkcontent[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, playingCursor.getLong(0));
                                bulkcontent[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playingCursor.getInt(1));
                                i++;
                            } while (playingCursor.moveToNext());
                            // All members go in with one bulkInsert call, each keeping its
                            // original play order.
                            contentResolver.bulkInsert(temporaryPlaylistUri, bulkcontent);
                        }
                        playingCursor.close();
                    }
                } else {
                    // A null or unusable insert result gives a null return, and then no edit
                    // screen is opened.
                    temporaryPlaylistUri = null;
                }
            }

            return temporaryPlaylistUri;
        }

        @Override
        protected void onPostExecute(Uri result) {
            if (progress != null) progress.dismiss();

            if (result != null) {
                openEditPlaylistActivity(result);
            }
        }
    }
}
