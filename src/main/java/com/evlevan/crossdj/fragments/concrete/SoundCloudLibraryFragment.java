/*
 * Browses SoundCloud tracks and lists in a loader-backed recycler list and turns a tapped track
 * into a media record for the activity. onCreateLoader builds a RemoteMediaLoader from the current
 * content URI, the filter text and a pagination offset. onLoadFinished creates the
 * RemoteMediaAdapter on the first content load and swaps its list on later ones, while pagination
 * loads, triggered by the adapter's listener, append pages. Tapping an item that may hold
 * sub-lists opens a new instance of this fragment on that item's path. Tapping a track resolves
 * its stream URL and inserts or updates its row in the cloud collection table on a background
 * thread, then hands it to the activity.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.loaders.RemoteMediaLoader;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.RemoteMediaDesc;
import com.evlevan.common.utils.Connectivity;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.adapters.RemoteMediaAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.util.List;

import virtual.dj.mixer.circle.R;

public class SoundCloudLibraryFragment extends AbstractSongsFragment<List<RemoteMediaDesc>> {

    /**
     * The adapter calls this when it wants the next page. It restarts the pagination loader with
     * the adapter's forward index as the offset, and onCreateLoader reads these args.
     * restartLoader builds a fresh loader with the new args instead of reusing the previous page's
     * loader.
     */
    protected RemoteMediaAdapter.OnPaginationListener mOnPaginationListener = new RemoteMediaAdapter.OnPaginationListener() {
        @Override
        public void onPaginationRequested() {
            Bundle args = new Bundle();
            args.putInt("indexOffset", ((RemoteMediaAdapter) mAdapter).getPaginationForwardIndex());
            args.putBoolean("loadForward", true);
            getLoaderManager().restartLoader(R.id.loader_pagination, args, SoundCloudLibraryFragment.this);
        }
    };

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remote results have no sort or analysis actions, which matches the sort getters below
        // returning null.
        setHasSortOrderOptions(false);
        setHasOptionsMenu(true);
        setHasAnalysisOptions(false);
        // The title falls back to a fixed label only when none was already set.
        if(TextUtils.isEmpty(mTitle))
            mTitle = "SoundCloud";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.cloud_action_menu, menu);

        final MenuItem loginItem = menu.findItem(R.id.cloud_login);
        final MenuItem logoutItem = menu.findItem(R.id.cloud_logout);

        // Expand action bar search if we open the search fragment
        if (TextUtils.equals("remote-track://SoundCloud/search", mContentUri.toString())) {
            menu.findItem(R.id.action_search).expandActionView();
        }


        // Three cases: with no session only login is shown; with stored SoundCloud auth only
        // logout is shown; otherwise only login is shown.
        if (MixSession.getDjMixInstance() == null) {
            // Set logout item invisible by default until we know if there is a logged account.
            logoutItem.setVisible(false);
        } else if (MixSession.getDjMixInstance().remoteMedia().hasAuthInfo(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD)) {
            // If current user already logged in : hide login button.
            loginItem.setVisible(false);
        } else {
            // No one is logged : hide logout button.
            logoutItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.cloud_login:
            case R.id.cloud_logout:
                // Login and logout share this branch. Logout first clears SoundCloud auth when a
                // session exists, then both replace this fragment with the login fragment. This
                // fragment's saved state is passed to it under parent_saved_state.
                if (item.getItemId() == R.id.cloud_logout && MixSession.getDjMixInstance() != null) {
                    // log out option
                    MixSession.getDjMixInstance().remoteMedia().setRemoteMediaLogout(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD);
                }
                // log in option
                SoundCloudLoginFragment fragment = new SoundCloudLoginFragment();
                Bundle args = new Bundle();
                args.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(this));
                fragment.setArguments(args);
                ((CollectionActivity) getActivity()).replaceFragment(fragment);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected Uri getDefaultContentUri() {
        // Explore is the default list, and enablePagination turns paging off for it.
        return Uri.parse("remote-track://SoundCloud/explore");
    }

    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return null;
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        return null;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_online_tracks;
    }

    @Override
    public Loader<List<RemoteMediaDesc>> onCreateLoader(int id, Bundle args) {
        // The empty-view text is set before loading. When offline it shows a connection message
        // and displays the list right away. The search page with no query shows a prompt, and
        // anything else shows "no results". manageEmptyView(false) keeps it hidden until
        // onLoadFinished knows whether data came back.
        if (!Connectivity.isConnected(getActivity())) {
            ((TextView) mEmptyView).setText(R.string.no_internet_connect_and_try_again);
            manageEmptyView(true);
            // show the list regardless.
            setRecyclerViewShown(true);
        } else {
            if (TextUtils.equals("remote-track://SoundCloud/search", mContentUri.toString()) && TextUtils.isEmpty(mFilterText)) {
                ((TextView) mEmptyView).setText(R.string.search_your_favorite_tracks_in_soundcloud);
                manageEmptyView(false);
            } else {
                ((TextView) mEmptyView).setText(R.string.no_results);
                manageEmptyView(false);
            }
        }

        // Default pagination params
        int indexOffset = 0;
        boolean loadForward = true;

        // Pagination restarts pass an offset and a direction. The first content load passes no
        // args, so it starts at offset 0 going forward.
        if (args != null) {
            indexOffset = args.getInt("indexOffset");
            loadForward = args.getBoolean("loadForward");
        }

        String queryPath = mContentUri.toString();
        // Any non-empty filter sends the query to the search path whatever list is open. For
        // example, text typed while on explore queries the search path with that text.
        if (!TextUtils.isEmpty(mFilterText)) {
            // Request is a search. Change uri to explicitly point the search api.
            queryPath = "remote-track://SoundCloud/search";
        }

        // Only a full content load hides the list, without animation; a pagination load leaves the
        // current items on screen while the next page arrives.
        if (id == R.id.loader_content) {
            setRecyclerViewShownNoAnimation(false);
        }
        return new RemoteMediaLoader(getActivity(), DjMixRemoteMedia.RemoteServices.SOUNDCLOUD,
                queryPath, mFilterText, indexOffset, loadForward);
    }

    @Override
    public void onLoadFinished(Loader<List<RemoteMediaDesc>> loader, List<RemoteMediaDesc> data) {
        // Results that arrive after the fragment has lost its activity are dropped, because
        // building the adapter and reading resources need it.
        if (getActivity() == null || isDetached()) {
            return;
        }

        // Get the new data and update the adapter.
        boolean noData = false;
        switch (loader.getId()) {
            case R.id.loader_content:

                // The first content load creates the adapter, spacing ads with the ads_interval
                // resource, and wires paging only where enablePagination allows. Later content
                // loads only replace the adapter's list.
                if (mAdapter == null) {
                    RemoteMediaAdapter remoteMediaAdapter = new RemoteMediaAdapter(getActivity(), data, getResources().getInteger(R.integer.ads_interval));

                    setRecyclerAdapter(remoteMediaAdapter);

                    if (enablePagination()) {
                        remoteMediaAdapter.setOnPaginationListener(mOnPaginationListener);

                        // activating pagination in the adapter
                        remoteMediaAdapter.setPaginationActive(true);
                    }

                    getRecyclerView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (getRecyclerView() != null) {
                            }
                        }
                    });
                } else {
                    ((RemoteMediaAdapter) mAdapter).changeRemoteMediaDescList(data);
                    setRecyclerViewShown(true);
                }

                // An empty result still shows the list, so the empty view becomes visible instead
                // of the loading state.
                noData = data.size() <= 0;
                if (noData)
                    setRecyclerViewShown(true);
                manageEmptyView(noData);

                break;

            // Appends to the adapter that the content load created, so a page can only follow a
            // finished content load.
            case R.id.loader_pagination:
                int initFirstVisibleItem = ((RemoteMediaLoader) loader).getIndexOffset();

                ((RemoteMediaAdapter) mAdapter).addRemoteMediaDescList(data, initFirstVisibleItem + 100);

                break;

        }

        //  put the filter keywords inside adapter to give us the ability to bold the text when query is not null.
        ((RemoteMediaAdapter) mAdapter).setSearchQuery(mFilterText);

        // The subtitle counts only items reported for R.id.media_content, not every adapter row,
        // and passes that number as the plural quantity.
        mSubtitle = getResources().getQuantityString(R.plurals.number_of_items, mAdapter.getItemCountFor(R.id.media_content), mAdapter.getItemCountFor(R.id.media_content));
        onActionBarTitleChanged();
    }

    /**
     * Paging is off for any streams URI, the explore list and the account root. Every other path,
     * such as search or an opened sub-list, pages forward.
     */
    private boolean enablePagination() {
        String mContentUriString = mContentUri.toString();
        return !mContentUriString.startsWith("remote-track://SoundCloud/streams") &&
                !mContentUriString.equals("remote-track://SoundCloud/explore") &&
                !mContentUriString.equals("remote-track://SoundCloud/");
    }

    @Override
    public void onLoaderReset(Loader<List<RemoteMediaDesc>> loader) {

        // Clearing the adapter's list drops its reference to the reset loader's data.
        if (mAdapter != null)
            ((RemoteMediaAdapter) mAdapter).changeRemoteMediaDescList(null);

    }


    /**
     * Detaching the listener stops the adapter from restarting loaders on this fragment after its
     * view is gone.
     */
    @Override
    public void onDestroyView() {

        // Remove the pagination listener from the adapter.
        if (mAdapter != null)
            ((RemoteMediaAdapter) mAdapter).setOnPaginationListener(null);

        super.onDestroyView();
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder holder, int position, View view) {
        // The adapter maps the clicked position to a media item and returns null for rows that
        // have none, which are ignored.
        RemoteMediaDesc remoteMedia = ((RemoteMediaAdapter) mAdapter).getRemoteMediaAtAdapterPosition(position);
        if (remoteMedia != null) {
            // The clicked item is a list. We navigate to the new list.
            if (remoteMedia.mightContainSubFolders() || remoteMedia.mightContainSubItems()) {
                // The child fragment receives the item's name and its full path as content URI,
                // plus this fragment's URI, saved state and class name as its parent.
                Bundle args = new Bundle();
                args.putString("titleName", remoteMedia.getName());
                args.putParcelable("content_uri", Uri.parse(remoteMedia.getFullpath()));
                args.putParcelable("parent_content_uri", mContentUri);
                args.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(this));
                args.putString("parent_class_name", getClass().getName());

                SoundCloudLibraryFragment soundcloudLibraryFragment = new SoundCloudLibraryFragment();
                soundcloudLibraryFragment.setArguments(args);
                // Navigation happens only when a change-fragment listener is attached.
                if (mChangeFragmentListener != null)
                    mChangeFragmentListener.onNeedToChangeFragment(this, soundcloudLibraryFragment, null);
            } else {
                // get media stream (download) for this remote media.
                MediaInfo mediaInfo = new MediaInfo();
                // Each "@", ":", backslash and "/" in the track id becomes "-", so "a:b/c" gives
                // "a-b-c". This string is the track_code_id key in the cloud table.
                mediaInfo.mvUniqueId = remoteMedia.getTrackUniqueID().replace("@", "-").replace(":", "-").replace("\\", "-").replace("/", "-");

                manageRemoteMediaInfoInDatabase(mediaInfo, remoteMedia);
            }
        }
    }

    /**
     * Shows an indeterminate progress dialog, then on a background thread fills mediaInfo from the
     * remote item and writes it into the cloud collection table. An existing track_code_id row is
     * updated, and otherwise a new row is inserted. On the main thread, the media is then passed
     * to CollectionActivity.onMediaSelected.
     */
    private void manageRemoteMediaInfoInDatabase(final MediaInfo mediaInfo, final RemoteMediaDesc remoteMedia) {

        final ContentResolver cv = getActivity().getContentResolver();
        // The indeterminate dialog is dismissed in onPostExecute while the activity is still
        // attached, or when the view is destroyed.
        final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true);
        mProgress = progress;

        new AsyncTask<MediaInfo, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(MediaInfo... params) {

                boolean mediaRetrieved = false;

                MediaInfo mediaInfo = params[0];

                // Runs off the main thread: the playable URL comes from the session's remote-media
                // service, keyed by the item's download id.
                mediaInfo.filePath = MixSession.getInstance().remoteMedia().getUrl(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, remoteMedia.getDownloadID());

                String duration = remoteMedia.getProperty("duration");
                // Duration is parsed only when it is digits alone. For example, "215000" gives
                // 215000.0, while "215.5" or an empty value leaves durationMs unset.
                if (!TextUtils.isEmpty(duration) && TextUtils.isDigitsOnly(duration)) {
                    mediaInfo.durationMs = Double.parseDouble(duration);
                }

                mediaInfo.title = remoteMedia.getName();
                mediaInfo.artist = remoteMedia.getProperty("artist");
                mediaInfo.artworkPath = remoteMedia.getProperty("artworkUrl");
                // cloud source type
                mediaInfo.sourceType = MediaInfo.srcType_Soundcloud;

                // Looks up an existing row by track_code_id. When one is found, its _id and stored
                // title replace the remote values, so the update below writes the stored title
                // back, not the remote name.
                Cursor c = cv.query(CrossMediaStore.CollectionCloud.CONTENT_URI, new String[]{"_id", "title"}, "track_code_id=?", new String[]{mediaInfo.mvUniqueId}, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        mediaRetrieved = true;
                        mediaInfo.Id = c.getLong(0);
                        mediaInfo.title = c.getString(1);
                    }
                    c.close();
                }


                final ContentValues values = new ContentValues();
                values.put("title", mediaInfo.title);
                values.put("artist", mediaInfo.artist);
                values.put("duration", mediaInfo.durationMs);
                values.put("cover_art", mediaInfo.artworkPath);

                // _data stores the download id rather than the resolved URL, which stays only in
                // mediaInfo.filePath.
                values.put("_data", remoteMedia.getDownloadID());

                boolean result;

                if (mediaRetrieved) {
                    // The user already listened to this cloud song so we update its data inside the database.
                    int updateResult = cv.update(CrossMediaStore.CollectionCloud.CONTENT_URI, values, "track_code_id = ?", new String[]{mediaInfo.mvUniqueId});
                    result = updateResult > 0;

                } else {
                    // The user never listen to this cloud song so we insert data inside the database.

                    values.put("track_code_id", mediaInfo.mvUniqueId);
                    Uri mediaUri = cv.insert(CrossMediaStore.CollectionCloud.CONTENT_URI, values);
                    // The insert counts as a success only when it returns a non-null Uri that is
                    // not the same object as the collection URI. A returned Uri ending in /42 then
                    // sets Id to 42, and a non-numeric last segment leaves Id unset.
                    result = (mediaUri != CrossMediaStore.CollectionCloud.CONTENT_URI && mediaUri != null);

                    if (result) {
                        String idString = mediaUri.getLastPathSegment();
                        if (TextUtils.isDigitsOnly(idString)) {
                            mediaInfo.Id = Long.parseLong(idString);
                        }
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                // The media is handed on whatever the database result; a detached fragment skips
                // it.
                if (getActivity() != null) {
                    if (progress != null)
                        progress.dismiss();

                    ((CollectionActivity) getActivity()).onMediaSelected(SoundCloudLibraryFragment.this, mediaInfo, null, null);
                }
            }
        }.execute(mediaInfo);
    }

}
