/*
 * Presents one folder of the device storage as a browsable list of subfolders and audio files,
 * using a FileLoader that reads the current path held in mContentUri. Each loaded FolderContainer
 * is fed into a FileAdapter, and its folder and file counts become the action bar subtitle.
 * Tapping a folder opens a new instance of this fragment for that path. Tapping a file hands its
 * MediaInfo and a folder-scoped collection query to the hosting CollectionActivity. The options
 * menu rescans the current folder on a single background thread or jumps to another mounted
 * storage root, and a popup menu adds a file to a MediaStore playlist.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.os.EnvironmentCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.adapters.FileAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.loaders.FileLoader;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.objects.FolderContainer;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.ScanFoldersTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import virtual.dj.mixer.circle.R;

/**
 * Fragment handling the File Explorer context
 */
public final class FileExplorerFragment extends AbstractSongsFragment<FolderContainer> {

    /**
     * Path label set in onViewCreated; onLoadFinished checks it for null because a load can finish
     * before the view exists.
     */
    private TextView mFolderPathTextView;
    /**
     * Back button that forwards to the activity's onBackPressed.
     */
    private View mFABParentFolder;
    /**
     * Rebuilt on every getSortColumns call; its indices are what mSortColumnIndex refers to.
     */
    private AbstractSongsFragment.SortColumnItem[] sortItems;

    /**
     * Scans are queued on one named worker thread, so they run one after another rather than in
     * parallel. It is declared as Executor but created as an ExecutorService, which the cast in
     * onDestroy relies on.
     */
    private Executor scanThreadExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "File Scan Thread");
        }
    });

    public FileExplorerFragment() {
    }

    @Override
    public Loader<FolderContainer> onCreateLoader(int id, Bundle args) {

        // Passes the current folder, the filter text, the ORDER BY string from getColumnSort and
        // the direction flag. A new folder appears only after mContentUri changes and the loader
        // is restarted.
        return new FileLoader(getActivity(), mContentUri, mFilterText, getColumnSort(), mAscendantOrder);
    }

    @Override
    public void onLoadFinished(Loader<FolderContainer> loader, FolderContainer data) {
        // A load can finish after the fragment is detached; without an activity no strings or
        // resources can be read, so the result is dropped.
        if (getActivity() != null) {
            // The first load builds the adapter with the ad interval read from resources; later
            // loads swap data into the existing adapter instead of building a new one.
            if (mAdapter != null) {
                ((FileAdapter) mAdapter).changeData(data);
            } else {
                setRecyclerAdapter(new FileAdapter(getActivity(), data, getResources().getInteger(R.integer.ads_interval)));
                getRecyclerView().post(new Runnable() {

                    @Override
                    public void run() {
                        RecyclerView concreteRecyclerView = getRecyclerView();
                        if (concreteRecyclerView != null) {
                        }
                    }
                });

            }

            // A null container and a zero count are both treated as empty: the empty view is shown
            // and the subtitle is cleared.
            boolean empty = data == null || data.getCount() <= 0;
            manageEmptyView(empty);
            if (empty) {
                mSubtitle = "";
            } else {
                // The two parts are joined directly, so any spacing must come from the resources.
                // For example, 2 folders and 0 files gives the subfolder plural for 2 followed by
                // the no_audio_file string.
                int numFolders = data.getNumFolders(), numFiles = data.getNumFiles();
                String folderStr =
                        numFolders <= 0 ? getString(R.string.no_subfolder) : getResources().getQuantityString(R.plurals.subfolder_quantity, numFolders, numFolders);
                String fileStr =
                        numFiles <= 0 ? getString(R.string.no_audio_file) : getResources().getQuantityString(R.plurals.audio_file_quantity, numFiles, numFiles);

                mSubtitle = folderStr + fileStr;
            }

            // The label shows the URI's string form, which for this fragment is a plain file path
            // parsed as a Uri.
            if (mContentUri != null && mFolderPathTextView != null)
                mFolderPathTextView.setText(mContentUri.toString());

            // Refreshes the action bar so the new mSubtitle is shown.
            onActionBarTitleChanged();
        }
    }

    @Override
    protected void addAdViewToRootView(View rootLayout) {
        // The list is moved below the banner, and the banner is inserted at index 0 below the path
        // label, giving the order path, ad, list. Both rules assume a RelativeLayout root
        // containing these ids.
        View concreteRecyclerView = rootLayout.findViewById(R.id.recycler_fragment_layout);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) concreteRecyclerView.getLayoutParams();
        rlp.addRule(RelativeLayout.BELOW, R.id.ad_banner);

        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.BELOW, R.id.current_path_text_view);
        ((ViewGroup) rootLayout).addView(mAdView, 0, rlp);
    }

    @Override
    protected void removeAdViewFromRootView(View rootLayout) {
        ((ViewGroup) rootLayout).removeView(mAdView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title and options menu are set up before any view exists; enabling the menu is what
        // makes onCreateOptionsMenu add the scan and storage items.
        mTitle = getString(R.string.folder_explorer);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Lets queued scans finish, then the worker thread ends.
        ((ExecutorService) scanThreadExecutor).shutdown();
        super.onDestroy();
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu popup, RecyclerView.ViewHolder itemViewHolder, int position) {
        menuInflater.inflate(R.menu.songs_menu, popup);

    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder itemViewHolder, int position) {
        // The adapter resolves the tapped position to a FileDesc. Folders and null results are
        // ignored, because only a file carries the MediaInfo a playlist needs.
        FileDesc validFileDesc = ((FileAdapter) mAdapter).getFileDescAtAdapterPosition(position);

        if (validFileDesc != null && !validFileDesc.isDirectory()) {
            displayAddToPlaylist(validFileDesc.mediaInfo);
        }
        // Returns true whether or not anything was added, so the selection is always consumed
        // here.
        return true;
    }

    /**
     * Builds a list dialog whose first row is always "create new playlist", followed by each
     * existing MediaStore playlist in default sort order. entriesIds runs one behind entries
     * because the create row has no id.
     */
    private void displayAddToPlaylist(final MediaInfo mediaInfoId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The projection order matters: the loop below reads index 0 as _ID and index 1 as NAME.
        Cursor playlistCurs = getActivity().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI
                , new String[]{
                        MediaStore.Audio.Playlists._ID,
                        MediaStore.Audio.Playlists.NAME
                }, null, null, MediaStore.Audio.Playlists.DEFAULT_SORT_ORDER);

        final List<CharSequence> entries = new ArrayList<>();
        final List<Long> entriesIds = new ArrayList<>();

        entries.add(getString(R.string.create_new_playlist));

        // With a null or empty cursor only the create row remains, so the dialog always has at
        // least one item.
        if (playlistCurs != null) {
            if (playlistCurs.getCount() > 0) {
                playlistCurs.moveToFirst();
                do {
                    entries.add(playlistCurs.getString(1));
                    entriesIds.add(playlistCurs.getLong(0));
                } while (playlistCurs.moveToNext());
            }

            playlistCurs.close();
        }


        builder.setItems(entries.toArray(new CharSequence[entries.size()]), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // Row 0 opens a custom dialog for naming a playlist. Any other row maps to
                // entriesIds[which - 1]; for example, tapping the third row (which = 2) uses the
                // second playlist id.
                if (which == 0) {
                    final Dialog createPlaylistDialog = new Dialog(getActivity(), R.style.CrossDJDialogSpecial);
                    createPlaylistDialog.setContentView(R.layout.dialog_with_edit_text);
                    createPlaylistDialog.setTitle(R.string.create_new_playlist);
                    final TextView playlistNameField = createPlaylistDialog.findViewById(R.id.playlistNameField);
                    Button buttonOk = createPlaylistDialog.findViewById(R.id.buttonOkCreatePlaylist);
                    buttonOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The typed name is matched exactly against existing playlist names,
                            // so entering an existing name reuses that playlist rather than
                            // creating a second one.
                            String playlistName = playlistNameField.getText().toString();
                            ContentResolver currentContentResolver = getActivity().getContentResolver();
                            Cursor playListCurs = currentContentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null,
                                    MediaStore.Audio.Playlists.NAME + " = ?",
                                    new String[]{playlistName}, null);

                            // A new playlist starts at play order 0; for an existing one, its
                            // current member count becomes the play order, so the track is
                            // appended.
                            int playOrder = 0;
                            Uri playlistUri;
                            if (playListCurs.getCount() <= 0) {
                                ContentValues playlistEntries = new ContentValues();
                                playlistEntries.put(MediaStore.Audio.Playlists.NAME, playlistName);
                                //Create new playlist
                                playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                                        ContentUris.parseId(currentContentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistEntries)));
                            } else {
                                playListCurs.moveToFirst();
                                playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                                        playListCurs.getLong(playListCurs.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID)));
                                playOrder = retrieveNumPlaylistTracks(playlistUri);
                            }

                            playListCurs.close();

                            // mvUniqueId must be a decimal string for parseInt; the parsed number
                            // is stored as the member's AUDIO_ID.
                            insertSongToPlaylist(Integer.parseInt(mediaInfoId.mvUniqueId), playOrder, playlistUri);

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
                    Uri playlistUri;
                    long playlistId = entriesIds.get(which - 1);
                    // Ids of zero or below are rejected with an IllegalArgumentException rather
                    // than building a members URI from them.
                    if (playlistId > 0) {
                        playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                    } else {
                        throw new IllegalArgumentException("No id found for playlist Selected");
                    }
                    // The chosen playlist's member count becomes the play order; for example, 4
                    // existing members gives play order 4, placing the song after them.
                    insertSongToPlaylist(Integer.parseInt(mediaInfoId.mvUniqueId), retrieveNumPlaylistTracks(playlistUri), playlistUri);
                }
                // Closes the list dialog in both branches; the naming dialog stays open on its own
                // until OK or Cancel is pressed.
                dialog.dismiss();
            }
        });


        builder.show();
    }

    /**
     * Counts the rows under a playlist members URI. A null cursor counts as 0, so the next insert
     * gets play order 0.
     */
    protected int retrieveNumPlaylistTracks(Uri playlistUri) {
        int numTracks = 0;
        Cursor playlistCurs = getActivity().getContentResolver().query(playlistUri, null, null, null, null);

        if (playlistCurs == null) {
            numTracks = 0;
        } else {
            numTracks = playlistCurs.getCount();
            playlistCurs.close();
        }
        return numTracks;
    }

    /**
     * Inserts one members row that links an audio id to the playlist at the given play order; both
     * callers pass the current track count as that order.
     */
    protected void insertSongToPlaylist(long mediaId, int numPlaylistTracks, Uri playlistUri) {
        ContentValues playlistEntries = new ContentValues();
        playlistEntries.put(MediaStore.Audio.Playlists.Members.AUDIO_ID,
                mediaId);
        //Append to end of playlist
        playlistEntries.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, numPlaylistTracks);
        getActivity().getContentResolver().insert(playlistUri, playlistEntries);


    }

    /**
     * Used to get the column on which the Cursor must be sorted
     */
    public String getColumnSort() {
        // Builds an ORDER BY fragment such as "artist DESC" from the chosen sort column. It falls
        // back to title when no sort columns are set or the saved index is past the end of the
        // array.
        try {
            String currentSortDBName = "title";
            if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
                currentSortDBName = mSortColumns[mSortColumnIndex].columnDBName;
            }

            String sortOrderStr = currentSortDBName + (mAscendantOrder ? " ASC" : " DESC");

            return sortOrderStr;
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return null;
        }
    }

    @Override
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        // Describes the same folder as a query on the app's collection store, with the same
        // ordering as the list. CollectionUtils builds the selection from the folder path and the
        // filter text.
        LocalQueryMediaInfo queryInfo = new LocalQueryMediaInfo();
        queryInfo.contentMediaUri = CrossMediaStore.Collection.CONTENT_URI;
        queryInfo.columnNames = new String[]{
                "track_id",
                "_data",
                "title",
                "duration",
        };
        // mContentUri holds a raw path, so its string form is used directly as the File path.
        File currentFile = new File(mContentUri.toString());
        CollectionUtils.generateFilterForDataPath(queryInfo, currentFile, mFilterText);
        queryInfo.sortOrder = getColumnSort();
        return queryInfo;
    }

    @Override
    public void onLoaderReset(Loader<FolderContainer> loader) {
        // Clearing the adapter's data releases the container that belongs to the reset loader.
        if (mAdapter != null)
            ((FileAdapter) mAdapter).changeData(null);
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
    protected AbstractSongsFragment.SortColumnItem[] getSortColumns() {
        try {
            // The array order fixes what each index means: 0 title, 1 artist, 2 album, 3 bpm, 4
            // duration, 5 harmonic_key. The display names come from string resources, while
            // columnDBName is what getColumnSort puts into ORDER BY.
            this.sortItems = new AbstractSongsFragment.SortColumnItem[6];
            this.sortItems[0] = new AbstractSongsFragment.SortColumnItem();
            this.sortItems[0].columnPresentableNameIndex = getString(R.string.title);
            this.sortItems[0].columnDBName = "title";
            this.sortItems[1] = new AbstractSongsFragment.SortColumnItem();
            this.sortItems[1].columnPresentableNameIndex = getString(R.string.artists);
            this.sortItems[1].columnDBName = "artist";
            this.sortItems[2] = new AbstractSongsFragment.SortColumnItem();
            this.sortItems[2].columnPresentableNameIndex = getString(R.string.albums);
            this.sortItems[2].columnDBName = "album";
            this.sortItems[3] = new AbstractSongsFragment.SortColumnItem();
            this.sortItems[3].columnPresentableNameIndex = getString(R.string.bpm);
            this.sortItems[3].columnDBName = "bpm";
            this.sortItems[4] = new AbstractSongsFragment.SortColumnItem();
            this.sortItems[4].columnPresentableNameIndex = getString(R.string.duration);
            this.sortItems[4].columnDBName = "duration";
            this.sortItems[5] = new AbstractSongsFragment.SortColumnItem();
            this.sortItems[5].columnPresentableNameIndex = getString(R.string.key);
            this.sortItems[5].columnDBName = "harmonic_key";
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }

        return this.sortItems;
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View view) {
        super.onRecyclerItemClick(viewHolder, position, view);

        FileDesc validFileDesc = ((FileAdapter) mAdapter).getFileDescAtAdapterPosition(position);

        // The view type of the tapped row decides whether it navigates into a folder or starts
        // playback of a file.
        switch (viewHolder.getItemViewType()) {

            case R.id.media_folder:
                // Opens a child explorer for the tapped folder. It passes the folder's path plus
                // this fragment's URI, saved instance state and class name under the parent_ keys.
                Bundle eArgs = new Bundle();
                eArgs.putParcelable("content_uri", Uri.parse(validFileDesc.getAbsolutePath()));
                eArgs.putParcelable("parent_content_uri", mContentUri);
                eArgs.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(FileExplorerFragment.this));
                eArgs.putString("parent_class_name", FileExplorerFragment.this.getClass().getName());
                FileExplorerFragment nextFragment = new FileExplorerFragment();
                nextFragment.setArguments(eArgs);

                // Navigation happens only if a change-fragment listener is attached; otherwise the
                // tap does nothing beyond the base class handling.
                if (mChangeFragmentListener != null)
                    mChangeFragmentListener.onNeedToChangeFragment(FileExplorerFragment.this, nextFragment, null);

                break;

            case R.id.media_file:
                if (validFileDesc != null) {
                    // The queue index is converted from an adapter position to a content position.
                    // The automix label uses the folder's last path segment; for example, a path
                    // ending in /Music puts Music( followed by the folders string and ) into the
                    // automixing string.
                    LocalQueryMediaInfo queryInfo = computeAnalysisQuery();
                    validFileDesc.mediaInfo.tmpQueueIndex = mAdapter.getPositionForContent(position);
                    ((CollectionActivity) getActivity()).onMediaSelected(this, validFileDesc.mediaInfo, queryInfo, getString(R.string.automixing, new File(mContentUri.toString()).getName() + "(" + getString(R.string.folders) + ")"));
                }
                break;
        }
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.file_explorer_fragment, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.scan_folder_menu, menu);

        // The storage chooser is removed when at most one external files dir is reported, meaning
        // there is no secondary volume to pick.
        File[] externalStorages = ContextCompat.getExternalFilesDirs(getActivity(), null);
        if (externalStorages == null || externalStorages.length <= 1)
            menu.removeItem(R.id.action_open_storage);
    }

    @Override
    @SuppressLint("ResourceType")
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        if (itemId == R.id.action_scan_folder) {
            // Scans from the current folder on the single scan thread, so repeated taps are queued
            // rather than overlapping.
            new ScanFoldersTask(getActivity()).executeOnExecutor(scanThreadExecutor, new File(mContentUri.toString()));
            handled = true;
        } else if (itemId == R.id.action_open_storage) {
            // Each mounted or read-only volume's app files dir is mapped back to the root of that
            // volume. rootPath and nameList are filled at the same index, so a dialog row maps
            // straight to its path.
            File[] externalDirs = ContextCompat.getExternalFilesDirs(getActivity(), null);

            List<String> nameList = new ArrayList<>();
            final String[] rootPath = new String[externalDirs.length];
            int index = 0;
            // Volumes other than the default are numbered from 1; for example, two extra volumes
            // get other_storage with 1 and then 2.
            int otherIndex = 1;

            String defaultPath = Environment.getExternalStorageDirectory().getPath();
            for (File extFile : externalDirs) {
                if (extFile != null && (TextUtils.equals(EnvironmentCompat.getStorageState(extFile), android.os.Environment.MEDIA_MOUNTED) ||
                        TextUtils.equals(EnvironmentCompat.getStorageState(extFile), android.os.Environment.MEDIA_MOUNTED_READ_ONLY))) {
                    // Walk up to the "Android" folder; its parent is the storage root
                    File parentFile = extFile.getParentFile();
                    while (parentFile != null && !TextUtils.equals(parentFile.getName(), "Android")) {
                        parentFile = parentFile.getParentFile();
                    }
                    // A dir with no Android ancestor is skipped. Otherwise that ancestor's parent
                    // is the root; for example, /storage/emulated/0/Android/data/pkg/files yields
                    // /storage/emulated/0.
                    if (parentFile != null) {
                        parentFile = parentFile.getParentFile();
                    } else continue;

                    if (parentFile != null) {
                        rootPath[index] = parentFile.getPath();
                        // The volume whose root equals the primary external storage path gets the
                        // default label.
                        if (TextUtils.equals(parentFile.getPath(), defaultPath)) {
                            nameList.add(getString(R.string.default_storage));
                        } else {
                            nameList.add(getString(R.string.other_storage, otherIndex));
                            otherIndex++;
                        }
                        index++;
                    }
                }
            }

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

            builder.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, nameList),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int selected) {
                            // rootPath is sized for every dir but filled only for usable ones; an
                            // empty slot shows an error toast instead of navigating.
                            if (TextUtils.isEmpty(rootPath[selected])) {
                                Toast.makeText(getActivity(), getString(R.string.error_access_storage), Toast.LENGTH_SHORT).show();
                            } else {
                                // Switching storage reuses this fragment: the URI is replaced and
                                // the loader restarted, unlike a folder tap, which pushes a new
                                // fragment.
                                mContentUri = Uri.parse(rootPath[selected]);
                                getLoaderManager().restartLoader(R.id.loader_content, null, FileExplorerFragment.this);
                            }
                        }
                    });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
            handled = true;
        }
        // Items not matched here fall through to the base class.
        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) mEmptyView).setText(R.string.no_files_found);

        // The path label can be set both here and in onLoadFinished, whichever runs first with the
        // URI already set.
        mFolderPathTextView = view.findViewById(R.id.current_path_text_view);
        if (mContentUri != null)
            mFolderPathTextView.setText(mContentUri.toString());

        mFABParentFolder = view.findViewById(R.id.FAB_back_btn);
        mFABParentFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CollectionActivity) getActivity()).onBackPressed();
            }
        });
        // Before Lollipop, the theme's accent color is applied to the back button's background as
        // an ADD color filter.
        if (!Utils.hasLollipop()) {
            TypedValue typedValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(android.support.design.R.attr.colorAccent, typedValue, true);
            mFABParentFolder.getBackground().setColorFilter(typedValue.data, PorterDuff.Mode.ADD);
        }
    }

    @Override
    protected Uri getDefaultContentUri() {
        // The default folder is the primary external storage root, kept as a plain path string.
        return Uri.parse(Environment.getExternalStorageDirectory().getPath());
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_audio_files;
    }
}
