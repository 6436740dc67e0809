/*
 * Shows the songs behind a content URI in a RecyclerView and loads them with a CursorLoader, whose
 * query is built from the current filter text and sort column. The same filter and sort helpers
 * also build the query used for analysis and the one passed on for automix. Tapping a song builds
 * a MediaInfo from its cursor row and hands it, with the automix query and a description, to the
 * hosting CollectionActivity. The popup menu adds a song to a MediaStore playlist, either an
 * existing one or one created by name, at the end of its play order. Each loader result replaces
 * the adapter's cursor and updates the empty view and the track-count subtitle.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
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

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.adapters.SongsAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.providers.CrossContentProvider;
import com.evlevan.crossdj.utils.MvLibPortUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import virtual.dj.mixer.circle.R;

public class SongsFragment extends AbstractSongsFragment<Cursor> {
    /**
     * Created lazily on the first item click; only the last clicked position is written, under the
     * key "cursorPosition".
     */
    private Bundle mDataToSave;

    /**
     * Rebuilt from scratch on every getSortColumns call, so it always holds freshly resolved
     * display strings.
     */
    private SortColumnItem[] sortItems;

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.use_usb_wire_to_copy_music_from_your_computer_to_your_device);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The order is fixed: the filter fills the selection and its arguments, then the sort
        // fills sortOrder. With no filter text, the selection fields are left as
        // LocalQueryMediaInfo created them.
        LocalQueryMediaInfo localQueryInfo = new LocalQueryMediaInfo();

        localQueryInfo.contentMediaUri = mContentUri;
        localQueryInfo.columnNames = CrossContentProvider.defaultSongColumns;

        computeFilterToLocalQuery(localQueryInfo);

        computeColumnSortToLocalQuery(localQueryInfo);

        return new CursorLoader(getActivity(), localQueryInfo.contentMediaUri, localQueryInfo.columnNames,
            localQueryInfo.selectionAndFilterStr,
            localQueryInfo.selectionAndFilterArgs,
            localQueryInfo.sortOrder);
    }

    private void computeFilterToLocalQuery(LocalQueryMediaInfo localQueryInfo) {
        // Each of the three columns gets two patterns, the decomposed one first and then the raw
        // one, matching the order of the six placeholders. For example, a filter typed with a
        // precomposed "é" becomes "e" plus a combining accent under NFD, so a row stored in either
        // form can still match.
        if (!TextUtils.isEmpty(mFilterText)) {
            // Match both the accent-decomposed and the raw filter text
            String currentFilterAccentDecomposed = Normalizer.normalize(mFilterText, Normalizer.Form.NFD);
            localQueryInfo.selectionAndFilterStr =  "(" + "title" + " LIKE ? "
                + "OR " + "title" + " LIKE ? "
                + "OR " + AudioColumns.ALBUM + " LIKE ? "
                + "OR " + AudioColumns.ALBUM + " LIKE ? "
                + "OR " + AudioColumns.ARTIST + " LIKE ? "
                + "OR " + AudioColumns.ARTIST + " LIKE ?)";
            localQueryInfo.selectionAndFilterArgs= new String[]{
                "%" + currentFilterAccentDecomposed + "%", "%" + mFilterText + "%",
                "%" + currentFilterAccentDecomposed + "%", "%" + mFilterText + "%",
                "%" + currentFilterAccentDecomposed + "%", "%" + mFilterText + "%",};
        }
    }

    /**
     * Defaults to "title" and uses the selected column only while the index is within
     * mSortColumns. For example, index 3 (bpm) with descending order gives "bpm DESC ". If the
     * chosen entry is null, the NullPointerException is caught and sortOrder stays "title" with no
     * direction.
     */
    protected void computeColumnSortToLocalQuery(LocalQueryMediaInfo localQueryInfo) {
        try {
            localQueryInfo.sortOrder = "title";
            if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
                localQueryInfo.sortOrder = mSortColumns[mSortColumnIndex].columnDBName;
            }

            localQueryInfo.sortOrder += (mAscendantOrder ? " ASC " : " DESC ");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        LocalQueryMediaInfo localQueryInfo = new LocalQueryMediaInfo();

        localQueryInfo.contentMediaUri = mContentUri;
        localQueryInfo.columnNames = new String[]{"track_id", AudioColumns.DATA, "title", "duration"};

        computeFilterToLocalQuery(localQueryInfo);

        computeColumnSortToLocalQuery(localQueryInfo);

        return localQueryInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only change the mTitle if it is empty
        if (TextUtils.isEmpty(mTitle))
            mTitle = getString(R.string.songs);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A result can arrive after the fragment has lost its activity; resources and the adapter
        // are not touched then.
        if (getActivity() == null || isDetached()) return;

        // The first result creates the SongsAdapter with the ads interval read from resources.
        // Every later result just swaps the cursor into the existing adapter.
        if (mAdapter != null) {
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
        } else {
            setRecyclerAdapter(new SongsAdapter(getActivity(), data, getResources().getInteger(R.integer.ads_interval)));
            getRecyclerView().post(new Runnable() {
                @Override
                public void run() {
                    if (getRecyclerView() != null) {
                    }

                }
            });
        }

        // A null cursor counts as empty. For a non-empty cursor the row count feeds the plural
        // string, so 12 rows pick the quantity form for 12 and insert the number 12.
        boolean isEmpty = data == null || data.getCount() <= 0;
        manageEmptyView(isEmpty);

        // Following code is mainly for the ActionBar Title
        if (isEmpty) {
            mSubtitle = "";
        } else {
            String stringCount = getResources().getQuantityString(R.plurals
                .number_of_tracks, data.getCount(), data.getCount());
            mSubtitle = stringCount;
        }

        onActionBarTitleChanged();
    }

    /**
     * The checks run in order. An exact match on the collection URI means all tracks, and a URI
     * containing the collection URI plus "/album" means an album. A URI containing the external
     * playlists URI means a playlist, and any other URI is labelled a genre. The non-collection
     * labels prefix the action bar title.
     */
    private String getAutomixDescription() {
        String automixStuff;

        if (mContentUri.equals(CrossMediaStore.Collection.CONTENT_URI)) {
            automixStuff = getString(R.string.all_tracks);
        } else if (mContentUri.toString().contains(CrossMediaStore.Collection.CONTENT_URI.toString() + "/album")) {
            automixStuff = getActionBar().getTitle() + " ( " + getString(R.string.album) + " )";
        } else if (mContentUri.toString().contains(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString())) {
            automixStuff = getActionBar().getTitle() + " ( " + getString(R.string.playlist) + " )";
        } else {
            automixStuff = getActionBar().getTitle() + " ( " + getString(R.string.genre) + " )";
        }

        return getString(R.string.automixing, automixStuff);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor so the adapter stops reading from one the loader is about to close.
        if (mAdapter != null) {
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
        }
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
        super.onRecyclerItemClick(viewHolder, position, v);

        if (mDataToSave == null)
            mDataToSave = new Bundle();
        // The raw adapter position is stored, while the queue index below comes from the adapter's
        // getPositionForContent mapping, so the two may differ.
        mDataToSave.putInt("cursorPosition", position);

        // Reads the row at the adapter position, so this depends on mAdapter being a
        // RecyclerViewCursorAdapter.
        MediaInfo mediaInfo = MvLibPortUtils.getMediaInfoFromCursor(((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position));
        mediaInfo.tmpQueueIndex = mAdapter.getPositionForContent(position);

        ((CollectionActivity) getActivity()).onMediaSelected(this, mediaInfo, computeAutomixQueryInfo(), getAutomixDescription());
    }

    /**
     * Only the URI and sort order are set, with no filter or column list. The automix source
     * therefore covers the whole URI in the current sort order, whatever search text is active.
     */
    protected LocalQueryMediaInfo computeAutomixQueryInfo() {
        LocalQueryMediaInfo localQueryInfo = new LocalQueryMediaInfo();
        localQueryInfo.contentMediaUri = mContentUri;
        computeColumnSortToLocalQuery(localQueryInfo);
        return localQueryInfo;
    }

    @Override
    public void performSelection(int value) {
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        // Preference key the base class uses for the selected sort column index.
        return "sort_column_index";
    }

    @Override
    protected String getSortOrientationPrefName() {
        // Preference key the base class uses for the ascending or descending flag.
        return "sort_orientation_order";
    }

    @Override
    protected SortColumnItem[] getSortColumns() {

        try {
            // Each entry's array index is what mSortColumnIndex selects, so reordering entries
            // changes which column a stored index refers to. If an exception is caught partway
            // through, the partly filled array is still returned.
            sortItems = new SortColumnItem[6];

            // TITLE Column
            sortItems[0] = new SortColumnItem();
            sortItems[0].columnPresentableNameIndex = getString(R.string.title);
            sortItems[0].columnDBName = "title";


            // ARTIST Column
            sortItems[1] = new SortColumnItem();
            sortItems[1].columnPresentableNameIndex = getString(R.string.artists);
            sortItems[1].columnDBName = AudioColumns.ARTIST;

            // ALBUM Column
            sortItems[2] = new SortColumnItem();
            sortItems[2].columnPresentableNameIndex = getString(R.string.albums);
            sortItems[2].columnDBName = AudioColumns.ALBUM;

            // BPM Column
            sortItems[3] = new SortColumnItem();
            sortItems[3].columnPresentableNameIndex = getString(R.string.bpm);
            sortItems[3].columnDBName = "bpm";

            // Duration Column
            sortItems[4] = new SortColumnItem();
            sortItems[4].columnPresentableNameIndex = getString(R.string.duration);
            sortItems[4].columnDBName = "duration";

            // Key Column
            sortItems[5] = new SortColumnItem();
            sortItems[5].columnPresentableNameIndex = getString(R.string.key);
            sortItems[5].columnDBName = "harmonic_key";

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return sortItems;
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.Collection.CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_tracks;
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu menu, RecyclerView.ViewHolder itemViewHolder, int position) {
        menuInflater.inflate(R.menu.songs_menu, menu);
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder itemViewHolder, int position) {

        // The menu item is not inspected: any selection leads to the add-to-playlist dialog for
        // the row's track_id.
        Cursor c = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
        if (c != null) {
            displayAddToPlaylist(c.getLong(c.getColumnIndex("track_id")));
        }
        return true;
    }

    /**
     * List index 0 is the "create new playlist" entry, followed by playlists sorted by name.
     * playlistIds has no entry for index 0, so a list choice maps to playlistIds.get(which - 1);
     * for example, choosing item 2 picks the second playlist.
     */
    private void displayAddToPlaylist(final long androidId) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Cursor playlistCursor = getActivity().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            new String[]{BaseColumns._ID, MediaStore.Audio.Playlists.NAME}, null, null, MediaStore.Audio.Playlists.NAME);
        List<CharSequence> items = new ArrayList<>();
        final List<Long> playlistIds = new ArrayList<>();

        items.add(getString(R.string.create_new_playlist));

        if (playlistCursor != null) {

            if (playlistCursor.getCount() > 0) {
                // The count check guarantees a first row exists before the do-while reads it.
                playlistCursor.moveToFirst();
                do {
                    items.add(playlistCursor.getString(1));
                    playlistIds.add(playlistCursor.getLong(0));
                } while (playlistCursor.moveToNext());
            }
            playlistCursor.close();
        }


        builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    final Dialog createPlaylistDialog = new Dialog(getActivity(), R.style.CrossDJDialogSpecial);
                    createPlaylistDialog.setContentView(R.layout.dialog_with_edit_text);
                    createPlaylistDialog.setTitle(R.string.create_new_playlist);

                    final TextView playlistNameField = createPlaylistDialog.findViewById(R.id.playlistNameField);

                    Button buttonOk = createPlaylistDialog.findViewById(R.id.buttonOkCreatePlaylist);
                    buttonOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String playlistName = playlistNameField.getText().toString();
                            ContentResolver currentContentResolver = getActivity().getContentResolver();

                            Uri playlistUri;

                            // The typed name is looked up first. A new name inserts a playlist and
                            // builds its members URI from the returned id. An existing name reuses
                            // that playlist and appends to it instead of creating a duplicate.
                            Cursor tempCursor = currentContentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                null, MediaStore.Audio.PlaylistsColumns.NAME + " = ?", new String[]{playlistName}, null);

                            // Stays 0 for a newly created playlist, which has no members yet.
                            int playOrder = 0;
                            if (tempCursor.getCount() <= 0) {
                                ContentValues playlistValues = new ContentValues();
                                playlistValues.put(MediaStore.Audio.PlaylistsColumns.NAME, playlistName);
                                playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                                    ContentUris.parseId(currentContentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistValues)));
                            } else {
                                tempCursor.moveToFirst();
                                playlistUri = MediaStore.Audio.Playlists.Members.getContentUri(
                                    "external",
                                    tempCursor.getLong(tempCursor.getColumnIndexOrThrow(BaseColumns._ID)));

                                // For an existing playlist the new song goes after its current
                                // members, so a playlist with 5 songs gets play order 5.
                                playOrder = retrieveNumPlaylistTracks(playlistUri);
                            }
                            tempCursor.close();

                            insertSongToPlaylist(androidId, playOrder, playlistUri);
                            createPlaylistDialog.dismiss();

                        }
                    });
                    Button buttonCancel = createPlaylistDialog.findViewById(R.id.buttonCancelCreatePlaylist);
                    buttonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createPlaylistDialog.cancel();
                        }
                    });

                    createPlaylistDialog.show();
                } else {
                    long playlistId = playlistIds.get(which - 1);
                    // Ids read from the playlist cursor are expected to be positive; a
                    // non-positive id stops the insert with an exception.
                    if (playlistId > 0) {

                        Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri(
                            "external",
                            playlistId);

                        // The member count becomes the play order, so the song is appended after
                        // the current last entry.
                        int numTracksInPlaylist = retrieveNumPlaylistTracks(playlistUri);
                        insertSongToPlaylist(androidId, numTracksInPlaylist, playlistUri);
                    } else {
                        throw new IllegalArgumentException("No id found for playlist Selected");
                    }
                }
                dialog.dismiss();
            }
        });

        builder.show();
    }

    protected int retrieveNumPlaylistTracks(Uri playlistUri) {
        // Counts member rows of the given playlist members URI. A null cursor is treated as an
        // empty playlist, giving 0.
        Cursor playlistSongsCursor = getActivity().getContentResolver().query(playlistUri, null, null, null, null);
        int numTracksInPlaylist;
        if (playlistSongsCursor == null) {
            numTracksInPlaylist = 0;
        } else {
            numTracksInPlaylist = playlistSongsCursor.getCount();
            playlistSongsCursor.close();
        }
        return numTracksInPlaylist;
    }

    /**
     * Inserts one member row linking the audio id to the playlist at the given play order; the
     * position is not checked against existing rows.
     */
    protected void insertSongToPlaylist(long songId, int positionTrackOrder, Uri playlistUri) {
        ContentValues newValues = new ContentValues();
        newValues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
        newValues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, positionTrackOrder);
        getActivity().getContentResolver().insert(playlistUri, newValues);
    }
}
