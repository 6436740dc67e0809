/*
 * Lists play-history tracks from a content provider in a RecyclerView through a CursorLoader, and
 * turns a tapped row into a MediaInfo handed to the host CollectionActivity. onCreateLoader
 * queries the history URI. onLoadFinished creates or re-points the HistorySongsAdapter and updates
 * the empty view and the track-count subtitle, and onLoaderReset detaches the cursor. On a click,
 * the row's ref_table column picks the source. Cloud rows look up a track code and, for SoundCloud
 * remote paths, resolve a stream URL on a background task before selection. myMixes rows are
 * matched to MediaStore audio by file path, and all other rows look up track_id in the local
 * collection.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.adapters.HistorySongsAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import virtual.dj.mixer.circle.R;

public class HistorySongsFragment extends AbstractSongsFragment<Cursor> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // History keeps the provider's order: there is no sort menu and no fast scroller, and the
        // sort hook methods below return null to match.
        setHasSortOrderOptions(false);
        setHasFastScrollerOptions(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A projection of history track columns only gets the provider's UNION layout, whose
        // columns the fixed indexes in HistorySongsAdapter read.
        return new CursorLoader(getActivity(),
                mContentUri, new String[]{"track_number", "ref_id", "start_time"}, null, null, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.no_tracks_found);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Loader results can arrive after the fragment is detached; getResources() would then
        // throw, so the whole update is skipped.
        if (getActivity() != null) {
            // Only the first load builds the adapter; later loads swap the new cursor into the
            // existing one so the list keeps its adapter.
            if (mAdapter != null)
                ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
            else {
                // Besides the cursor, the adapter receives the integer resource ads_interval.
                setRecyclerAdapter(new HistorySongsAdapter(getActivity(), data,
                        getResources().getInteger(R.integer.ads_interval)));

                getRecyclerView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getRecyclerView() != null) {
                        }
                    }
                });
            }
            // A null cursor and a cursor with zero rows are both treated as empty.
            boolean isEmpty = data == null || data.getCount() <= 0;
            manageEmptyView(isEmpty);

            if (!isEmpty) {
                // The count is passed twice: once to choose the plural form and once as the format
                // argument, so 12 rows select the "other" form filled with 12. When the list is
                // empty the previous subtitle is left unchanged.
                mSubtitle = getResources().getQuantityString(R.plurals.number_of_tracks, data.getCount(), data.getCount());
                onActionBarTitleChanged();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor the loader is about to release, so the adapter no longer reads from
        // it.
        if (mAdapter != null) {
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
        }
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
        super.onRecyclerItemClick(viewHolder, position, v);
        // The adapter supplies the cursor for the clicked adapter position. _ID is looked up by
        // name, while the other fields use HistorySongsAdapter's fixed column indexes, which
        // depend on the projection in onCreateLoader.
        Cursor c = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.Id = c.getLong(c.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
        mediaInfo.title = c.getString(HistorySongsAdapter.TITLE_COL_INDEX);
        mediaInfo.artist = c.getString(HistorySongsAdapter.ARTIST_COL_INDEX);
        mediaInfo.filePath = c.getString(HistorySongsAdapter.TRACK_PATH_COL_INDEX);
        mediaInfo.artworkPath = c.getString(HistorySongsAdapter.COVER_ART_COL_INDEX);

        // Duration is read as text and parsed only when it is all digits. For example, "215000"
        // becomes 215000 ms, while null, "" or "3:35" leave durationMs at its default.
        String durationStr = c.getString(HistorySongsAdapter.DURATION_COL_INDEX);
        if (durationStr != null && durationStr.matches("\\d+"))
            mediaInfo.durationMs = Long.parseLong(durationStr);
        String refTableStr = c.getString(HistorySongsAdapter.REF_TABLE_COL_INDEX);
        // ref_table decides the source type and which table supplies mvUniqueId.
        if (TextUtils.equals(refTableStr, "collectionCloud")) {
            mediaInfo.sourceType = MediaInfo.srcType_Soundcloud;
            // Finds the cloud-collection row with the same _ID and takes its track_code_id.
            Cursor trackIdCursor = getActivity().getContentResolver().query(CrossMediaStore.CollectionCloud.CONTENT_URI,
                    new String[]{"track_code_id"},
                    MediaStore.Audio.AudioColumns._ID + " =?",
                    new String[]{String.valueOf(mediaInfo.Id)}, null);
            if (trackIdCursor != null) {
                if (trackIdCursor.moveToFirst()) {
                    mediaInfo.mvUniqueId = trackIdCursor.getString(0);
                    trackIdCursor.close();
                    // Only SoundCloud remote paths need resolving to a playable URL. That work
                    // runs off the main thread behind an indeterminate progress dialog.
                    if (mediaInfo.filePath.contains("remote-track://SoundCloud")) {
                        // The queue index is computed here, on the main thread, before the
                        // background task starts.
                        mediaInfo.tmpQueueIndex = mAdapter.getPositionForContent(position);
                        final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true);
                        mProgress = progress;
                        new AsyncTask<MediaInfo, Void, MediaInfo>() {

                            @Override
                            protected MediaInfo doInBackground(MediaInfo... params) {
                                MediaInfo mediaInfo = params[0];
                                // Runs on a worker thread and replaces the remote path with the
                                // URL that getUrl returns for SoundCloud.
                                mediaInfo.filePath = MixSession.getDjMixInstance().remoteMedia().getUrl(
                                        DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, mediaInfo.filePath);
                                return mediaInfo;
                            }

                            @Override
                            protected void onPostExecute(MediaInfo mediaInfo) {
                                // onPostExecute runs on the main thread: it closes the dialog,
                                // then delivers the track only if the fragment is still attached.
                                if (progress != null)
                                    progress.dismiss();
                                if (getActivity() != null)
                                    ((CollectionActivity) getActivity()).onMediaSelected(HistorySongsFragment.this, mediaInfo, null, null);
                            }
                        }.execute(mediaInfo);
                        // Returns so that the synchronous onMediaSelected at the end of the method
                        // is not also called; selection happens in onPostExecute.
                        return;
                    }
                }
                trackIdCursor.close();
            }
            // The cloud branch never reaches the common ending. If there is no matching row or the
            // path is not a SoundCloud remote track, the click ends here without selecting
            // anything.
            return;
        } else if (TextUtils.equals(refTableStr, "myMixes")) {
            mediaInfo.sourceType = MediaInfo.srcType_MyMix;

            // myMixes rows are matched to the external MediaStore audio row whose DATA equals the
            // file path, and that row's _ID becomes mvUniqueId. A null cursor or no match ignores
            // the click.
            Cursor trackIdCursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.AudioColumns._ID},
                    MediaStore.Audio.AudioColumns.DATA + " =?",
                    new String[]{mediaInfo.filePath}, null);
            if (trackIdCursor != null) {
                if (trackIdCursor.moveToFirst()) {
                    mediaInfo.mvUniqueId = trackIdCursor.getString(0);
                    trackIdCursor.close();
                } else {
                    trackIdCursor.close();
                    return;
                }
            } else
                return;
        }
        // local collection
        else {
            // Every other ref_table value, including null, is treated as the local collection.
            mediaInfo.sourceType = MediaInfo.srcType_Local;
            // Takes track_id from the local collection row with the same _ID. With no such row,
            // the click is ignored.
            Cursor trackIdCursor = getActivity().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                    new String[]{"track_id"},
                    MediaStore.Audio.AudioColumns._ID + " =?",
                    new String[]{String.valueOf(mediaInfo.Id)}, null);
            if (trackIdCursor != null) {
                if (trackIdCursor.moveToFirst()) {
                    mediaInfo.mvUniqueId = trackIdCursor.getString(0);
                    trackIdCursor.close();
                } else {
                    trackIdCursor.close();
                    return;
                }
            } else
                return;
        }

        // Reached only by myMixes and local rows once an id has been found.
        mediaInfo.tmpQueueIndex = mAdapter.getPositionForContent(position);

        ((CollectionActivity) getActivity()).onMediaSelected(this, mediaInfo, null, null);


    }

    /**
     * The sort preference names and columns are null because sorting is switched off in onCreate.
     */
    @Override
    protected String getSortColumnIndexPrefName() {
        return null;
    }

    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    protected AbstractSongsFragment.SortColumnItem[] getSortColumns() {
        return null;
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.HistoryTracks.getContentUri(0L);
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_tracks;
    }
}
