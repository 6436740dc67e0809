/*
 * Shows a list of remote media descriptors in a RecyclerView as folder rows, song rows and an
 * optional trailing footer row that asks for the next page. The base adapter maps adapter
 * positions to content positions through getPositionForContent. getItemViewTypeWithNoAds picks the
 * type for each content position, onCreateViewHolder inflates the matching layout, and
 * onBindViewTypeToViewHolder fills it. Song rows show their metadata at once, then a background
 * query on the local cloud collection fills in BPM and musical key. Binding the footer calls the
 * pagination listener, and its caller appends the next page through addRemoteMediaDescList, which
 * either stores the next offset or, on an empty page, turns pagination off.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.objects.RemoteMediaDesc;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.KeyUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import virtual.dj.mixer.circle.R;

public final class RemoteMediaAdapter extends RecyclerViewAdapter<ClickableViewHolder> {

    /**
     * Adapter-owned item list: the constructor and changeRemoteMediaDescList copy items into it,
     * so the caller's list is never kept.
     */
    private List<RemoteMediaDesc> mRemoteMediaDescList;
    /**
     * Search text highlighted in song titles and artists; null or empty turns highlighting off. It
     * is set without a refresh, so it only affects rows bound after the call.
     */
    private String mSearchQuery;
    /**
     * Offset for the next page request, read through getPaginationForwardIndex. It starts at 100
     * and goes back to 100 when an empty page ends pagination.
     */
    private int paginationForwardIndex;
    protected LayoutInflater mInflater;
    /**
     * While true, getItemCountFor adds one footer row after the last item.
     */
    private boolean mPaginationActive;
    protected OnPaginationListener mOnPaginationListener;

    public RemoteMediaAdapter(Context context, List<RemoteMediaDesc> mediaDescs) {
        this(context, mediaDescs, new int[]{R.id.media_content, R.id.media_footer}, -1);
    }

    public RemoteMediaAdapter(Context context, List<RemoteMediaDesc> mediaDescs, int adsInterval) {
        this(context, mediaDescs, new int[]{R.id.media_content, R.id.media_footer}, adsInterval);
    }

    /**
     * Starts with pagination off and the offset at 100, then copies mediaDescs through
     * changeRemoteMediaDescList, which treats null as an empty list.
     */
    public RemoteMediaAdapter(Context context, List<RemoteMediaDesc> mediaDescs, int[] itemViewTypes, int adsInterval) {
        super(context, itemViewTypes, adsInterval);
        mRemoteMediaDescList = new ArrayList<>();
        mSearchQuery = null;
        mPaginationActive = false;
        paginationForwardIndex = 100;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        changeRemoteMediaDescList(mediaDescs);
    }


    /**
     * Clearing the listener also turns pagination off and refreshes, so no footer stays on screen
     * that nothing would answer. A non-null listener leaves the pagination flag as it is.
     */
    public void setOnPaginationListener(OnPaginationListener onPaginationListener) {
        mOnPaginationListener = onPaginationListener;
        if (mOnPaginationListener == null) {
            mPaginationActive = false;
            notifyDataSetChanged();
        }
    }

    /**
     * A full refresh is needed because toggling the flag adds or removes the footer row.
     */
    public void setPaginationActive(boolean paginationActive) {
        mPaginationActive = paginationActive;
        notifyDataSetChanged();
    }

    public void setSearchQuery(String searchQuery) {
        mSearchQuery = searchQuery;
    }

    @Override
    public void onBindViewTypeToViewHolder(ClickableViewHolder viewHolder,
                                           int position,
                                           int itemViewType,
                                           List<Object> payload) {

        // Converts the adapter position into an index into mRemoteMediaDescList using the base
        // class mapping.
        int contentPosition = getPositionForContent(position);
        switch (itemViewType) {
            case R.id.media_content:
                onBindRemoteDescToViewHolder((SongViewHolder) viewHolder, mRemoteMediaDescList.get(contentPosition));
                break;
            case R.id.media_folder:
                onBindRemoteFolderToViewHolder((ItemViewHolder) viewHolder, mRemoteMediaDescList.get(contentPosition));
                break;
            // For the footer, contentPosition equals the list size, so it is never used to index
            // the list.
            case R.id.media_footer:
                onBindOtherTypeToViewHolder(viewHolder, contentPosition, itemViewType);
                break;
            default:
                break;
        }
    }

    /**
     * Binding the footer is what triggers pagination: each time the footer row is bound, the
     * listener is asked for more items. With no listener the flag is cleared, but no refresh is
     * issued here.
     */
    public void onBindOtherTypeToViewHolder(ClickableViewHolder viewHolder,
                                            int position,
                                            int itemViewType) {
        if (mOnPaginationListener != null) {
            mOnPaginationListener.onPaginationRequested();
        } else {
            mPaginationActive = false;
        }
    }

    private void onBindRemoteDescToViewHolder(final SongViewHolder svh, final RemoteMediaDesc remoteMedia) {

        svh.songTitleTextView.setText(remoteMedia.getProperty("title"));
        svh.songArtistAlbumTextView.setText(remoteMedia.getProperty("artist"));
        String duration = remoteMedia.getProperty("duration");
        String bpm = remoteMedia.getProperty("bpm");
        // Key and duration are cleared first because the holder may be recycled from another song.
        // The background query fills in the key later.
        svh.songKeyTextView.setText("");


        svh.songDurationTextView.setText("");
        // Duration is shown only when it is a plain string of digits. For example, "215000" is
        // parsed as a long and formatted, while "" or "3:35" leaves the field empty.
        if (!TextUtils.isEmpty(duration) && TextUtils.isDigitsOnly(duration)) {
            svh.songDurationTextView.setText(Utils.convertTimeToPresentableString(Long.parseLong(duration), true));
        }

        // The descriptor's bpm is shown first, and the query result replaces it only when the
        // stored value is non-empty.
        svh.songBpmTextView.setText(bpm);

        // Picasso loads the artwork scaled to cover_size and center-cropped, showing the default
        // artwork until the image arrives.
        Picasso.with(mContext)
                .load(Uri.parse(remoteMedia.getProperty("artworkUrl")))
                .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                .centerCrop()
                .placeholder(R.drawable.artwork_default)
                .into(svh.songArtworkImageView);

        // Cancels the lookup started for the song previously bound to this holder. A cancelled
        // AsyncTask skips onPostExecute, so a stale result cannot overwrite this row.
        if (svh.currentTask != null) {
            svh.currentTask.cancel(false);
        }

        AsyncTask<String, Void, String[]> dbRetrieverAsyncTask = new AsyncTask<String, Void, String[]>() {

            @Override
            protected String[] doInBackground(String... params) {
                // Stays null when there is no context, the task was cancelled, or the query
                // returns no cursor; onPostExecute then leaves the row untouched.
                String[] values = null;
                if (mContext != null) {
                    String trackId = params[0];
                    if (!isCancelled()) {
                        Cursor c = mContext.getContentResolver().query(
                                CrossMediaStore.CollectionCloud.CONTENT_URI,
                                new String[]{"bpm", "key"},
                                "track_code_id =?", new String[]{trackId},
                                null);

                        if (c != null) {
                            // Two slots, bpm then key; both stay null when no row matches the
                            // track.
                            values = new String[2];

                            if (c.moveToFirst()) {
                                values[0] = c.getString(0);
                                String keyCodeStr = c.getString(1);
                                // The key column is converted only when it holds digits and the
                                // code is not negative. KeyUtils.getKeyFromIndex then turns that
                                // index into the displayed key name.
                                if (!TextUtils.isEmpty(keyCodeStr) && TextUtils.isDigitsOnly(keyCodeStr)) {
                                    int keyCode = c.getInt(1);
                                    if (keyCode >= 0) {
                                        values[1] = KeyUtils.getKeyFromIndex(keyCode);
                                    }

                                }
                            }
                            // The cursor is closed on the background thread once its single row
                            // has been read.
                            c.close();
                        }
                    }
                }
                return values;
            }

            @Override
            protected void onPostExecute(String[] result) {
                super.onPostExecute(result);

                // A null result, from a missing context, cancellation or no cursor, leaves the bpm
                // and key fields as the bind set them.
                if ((result != null) && (mContext != null)) {
                    String bpmStr = result[0];
                    String keyStr = result[1];

                    if (!TextUtils.isEmpty(bpmStr)) {
                        svh.songBpmTextView.setText(bpmStr);
                    }
                    // The key is shown with a note prefix, or cleared when the lookup found none.
                    if (TextUtils.isEmpty(keyStr)) svh.songKeyTextView.setText("");
                    else svh.songKeyTextView.setText("♪" + keyStr);

                }
            }
        };

        // Builds the id matched against track_code_id by replacing '@', ':', '\' and '/' with '-';
        // for example "a:b/c" becomes "a-b-c". The same id is passed to
        // CrossUtils.computeTextColor.
        String trackCodeId = remoteMedia.getTrackUniqueID()
                .replace("@", "-")
                .replace(":", "-")
                .replace("\\", "-")
                .replace("/", "-");

        // Kept on the holder so the next bind of this holder can cancel the lookup.
        svh.currentTask = dbRetrieverAsyncTask;
        dbRetrieverAsyncTask.execute(trackCodeId);

        CrossUtils.computeTextColor(svh, trackCodeId);

        // Runs after the title and artist are set, because computeSearchHighLight reads the text
        // currently in each view.
        if (!TextUtils.isEmpty(mSearchQuery)) {
            computeSearchHighLight(svh.songTitleTextView);
            computeSearchHighLight(svh.songArtistAlbumTextView);
        }

    }

    /**
     * Colors only the first case-insensitive match, compared in the default locale. For example,
     * query "mix" in "Night Mix Live" is found at index 6, so the span covers 6 to 9. The text is
     * replaced only when a match exists.
     */
    private void computeSearchHighLight(TextView textView) {
        String text = textView.getText().toString();
        Spannable textSpan = new SpannableString(text);
        int firstIndex = TextUtils.indexOf(text.toLowerCase(Locale.getDefault()),
                mSearchQuery.toLowerCase(Locale.getDefault()));
        if (firstIndex >= 0) {
            textSpan.setSpan(new ForegroundColorSpan(0xFFF77811),
                    firstIndex,
                    firstIndex + mSearchQuery.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(textSpan);
        }
    }


    private void onBindRemoteFolderToViewHolder(ItemViewHolder ivh, RemoteMediaDesc remoteMedia) {
        int drawableId;
        drawableId = retrieveRessourceForUri(remoteMedia.getFullpath());
        ivh.titleTextView.setText(remoteMedia.getName());
        ivh.artworkImageView.setImageResource(drawableId);
    }

    /**
     * Maps each of the fixed remote-track paths for explore, tracks, streams, sets and favorites
     * to its own icon; any other path, including null, gets the generic folder icon.
     */
    private int retrieveRessourceForUri(String uriPath) {
        int drawableId;
        if ("remote-track://SoundCloud/explore".equals(uriPath)) {
            drawableId = R.drawable.picto_explore_grand;
        } else if ("remote-track://SoundCloud/tracks".equals(uriPath)) {
            drawableId = R.drawable.picto_tracks_grand;
        } else if ("remote-track://SoundCloud/streams".equals(uriPath)) {
            drawableId = R.drawable.picto_stream;
        } else if ("remote-track://SoundCloud/sets".equals(uriPath)) {
            drawableId = R.drawable.picto_playlists;
        } else if ("remote-track://SoundCloud/favorites".equals(uriPath)) {
            drawableId = R.drawable.picto_favorites_grand;
        } else {
            drawableId = R.drawable.picto_folder;
        }
        return drawableId;
    }

    @Override
    public long getItemIdForViewType(int position, int itemViewType) {
        // Ids are adapter positions, so a row's id changes whenever items before it are added or
        // removed.
        return getPositionForContent(position) == mRemoteMediaDescList.size() + 1 ? -1 : position;
    }


    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType,
                                                  RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        // An unknown view type returns null.
        ClickableViewHolder result = null;
        ItemViewHolder ivh;
        switch (viewType) {
            case R.id.media_folder:
                ivh = new ItemViewHolder((ViewGroup) mInflater.inflate(R.layout.row_media_item, parent, false)
                        , this);
                ivh.subtitleTextView.setVisibility(View.GONE);
                result = ivh;
                break;
            case R.id.media_content:
                result = new SongViewHolder((ViewGroup) mInflater.inflate(R.layout.row_soundcloud_song_item, parent, false)
                        , this);
                break;
            case R.id.media_footer:
                // The footer reuses ItemViewHolder on the refresh footer layout; binding never
                // sets its fields and only triggers pagination.
                ivh = new ItemViewHolder((ViewGroup) mInflater.inflate(R.layout.refresh_remote_list_footer, parent, false)
                        , this);
                result = ivh;
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public int getItemCountFor(int itemViewType) {
        // Folder items live in mRemoteMediaDescList and are counted under media_content;
        // getItemViewTypeWithNoAds tells them apart from songs.
        int res = 0;
        switch (itemViewType) {
            case R.id.media_content:
                res = mRemoteMediaDescList.size();
                break;
            case R.id.media_footer:
                res = mPaginationActive ? 1 : 0;
                break;
            default:
                break;
        }

        return res;
    }

    public int getTotalRemoteMediaDesc() {
        return mRemoteMediaDescList.size();
    }


    @Override
    public int getItemViewTypeWithNoAds(int positionWithoutAds) {
        int itemViewType;
        // The position one past the last item is the footer. Any other position is a folder when
        // its descriptor might contain subfolders or subitems, otherwise a song.
        if (positionWithoutAds == mRemoteMediaDescList.size()) {
            itemViewType = R.id.media_footer;
        } else {
            final RemoteMediaDesc remoteMedia = mRemoteMediaDescList.get(positionWithoutAds);
            itemViewType = isFolder(remoteMedia) ? R.id.media_folder : R.id.media_content;
        }
        return itemViewType;
    }


    /**
     * Returns null for the footer position and anything past the last item, so callers can tell it
     * apart from a real item.
     */
    public RemoteMediaDesc getRemoteMediaAtAdapterPosition(int position) {
        int contentPosition = getPositionForContent(position);
        return contentPosition >= mRemoteMediaDescList.size() ? null : mRemoteMediaDescList.get(contentPosition);
    }

    /**
     * Replaces every item and refreshes; null clears the list. The pagination flag and offset are
     * left unchanged.
     */
    public void changeRemoteMediaDescList(List<RemoteMediaDesc> list) {
        mRemoteMediaDescList.clear();
        if (list != null) {
            mRemoteMediaDescList.addAll(list);
        }
        notifyDataSetChanged();
    }

    private boolean isFolder(RemoteMediaDesc remoteMediaDesc) {
        return (remoteMediaDesc.mightContainSubFolders() || remoteMediaDesc.mightContainSubItems());
    }

    /**
     * A non-empty page is appended and futureOffsetIndex becomes the next offset. A null or empty
     * page ends pagination, which hides the footer, and resets the offset to 100. For example, 20
     * items plus a page of 20 with offset 40 gives 40 items and a next offset of 40.
     */
    public void addRemoteMediaDescList(List<RemoteMediaDesc> list, int futureOffsetIndex) {
        if (list != null && list.size() > 0) {
            this.paginationForwardIndex = futureOffsetIndex;
            mRemoteMediaDescList.addAll(list);
        } else {
            mPaginationActive = false;
            paginationForwardIndex = 100;
        }
        notifyDataSetChanged();
    }

    @Override
    protected String getAdUnitId() {
        return "YOUR_AD_UNIT_ID";
    }

    @Override
    protected void launchAd(NativeExpressAdView adView) {
        // Same test-device ad request that is loaded into every native ad view of this adapter.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        adView.loadAd(adRequest);

    }

    public int getPaginationForwardIndex() {
        return paginationForwardIndex;
    }

    /**
     * Called each time the footer is bound, so an implementation may be asked again while a page
     * is still loading.
     */
    public interface OnPaginationListener {
        void onPaginationRequested();
    }
}
