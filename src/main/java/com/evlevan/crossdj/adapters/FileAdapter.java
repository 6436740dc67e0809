/*
 * Adapts a FolderContainer to a list with two row types, folders and files, with the ads interval
 * handed to the base adapter. Adapter positions are mapped through getPositionForContent to an
 * index in the container before any lookup, and an entry's type is decided by whether it carries a
 * media info. A null container gives zero rows of either type, and changeData swaps the container
 * and redraws every row.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.objects.FolderContainer;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

import virtual.dj.mixer.circle.R;

/**
 * Shows the folders and audio files of one folder, in the container's order: folder rows with
 * their sub folder and file counts, file rows as songs.
 */
public class FileAdapter extends RecyclerViewAdapter<ClickableViewHolder> {

    /**
     * May be null, from the constructor or changeData.
     */
    private FolderContainer mFolderContainer;
    protected LayoutInflater mInflater;

    public FileAdapter(Context context, FolderContainer folderContainer, int adsInterval) {
        // Both row types are declared to the base adapter, and getItemCountFor reports the count
        // of each.
        super(context, new int[]{R.id.media_folder, R.id.media_file}, adsInterval);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFolderContainer = folderContainer;
    }

    /**
     * A null container empties the list.
     */
    public void changeData(FolderContainer folderContainer) {
        mFolderContainer = folderContainer;
        notifyDataSetChanged();
    }

    public FileDesc getFileDescAtAdapterPosition(int position) {
        // Returns null while there is no container, so callers must check.
        return mFolderContainer == null ? null : mFolderContainer.getFileDescAt(getPositionForContent(position));
    }

    @Override
    public int getItemCountFor(int viewType) {
        if (mFolderContainer == null) {
            return 0;
        }
        // The folder count for the folder type, the file count for any other type.
        return viewType == R.id.media_folder ? mFolderContainer.getNumFolders() : mFolderContainer.getNumFiles();
    }

    /**
     * Folders and files come mixed in the container, so the type is read from the entry: only
     * files carry a media info.
     */
    @Override
    public int getItemViewTypeWithNoAds(int positionWithoutAds) {
        // Has no null check; with a null container the counts above are zero.
        return mFolderContainer.getFileDescAt(positionWithoutAds).mediaInfo == null ? R.id.media_folder : R.id.media_file;
    }

    @Override
    public long getItemIdForViewType(int position, int viewType) {
        // The content index, not the adapter position, is the id, so an entry keeps its id when ad
        // rows shift it.
        return getPositionForContent(position);
    }

    @Override
    public void onBindViewTypeToViewHolder(ClickableViewHolder viewHolder, int position, int viewType, List<Object> payloads) {
        final FileDesc fileDesc = getFileDescAtAdapterPosition(position);
        if (viewType == R.id.media_folder) {
            ItemViewHolder ivh = (ItemViewHolder) viewHolder;
            // Folder rows show the name, the counts and the folder picture.
            ivh.titleTextView.setText(fileDesc.getName());
            // The two parts are joined with no separator, so any spacing must come from the
            // strings: a folder with no sub folders and 3 files shows the no_subfolder text
            // followed by the audio file plural for 3.
            ivh.subtitleTextView.setText((fileDesc.numFolders <= 0 ? mContext.getString(R.string.no_subfolder)
                    : mContext.getResources().getQuantityString(R.plurals.subfolder_quantity, fileDesc.numFolders, fileDesc.numFolders))
                    + (fileDesc.numFiles <= 0 ? mContext.getString(R.string.no_audio_file)
                    : mContext.getResources().getQuantityString(R.plurals.audio_file_quantity, fileDesc.numFiles, fileDesc.numFiles)));
            ivh.artworkImageView.setImageResource(R.drawable.picto_folder);
        } else {
            SongViewHolder svh = (SongViewHolder) viewHolder;
            final MediaInfo mediaInfo = fileDesc.mediaInfo;
            svh.songTitleTextView.setText(mediaInfo.title);
            svh.songArtistAlbumTextView.setText(mediaInfo.artist + " - " + mediaInfo.album);
            // The duration is truncated to whole milliseconds before formatting.
            svh.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString((long) mediaInfo.durationMs, true));
            // A BPM of zero or less shows nothing.
            svh.songBpmTextView.setText(mediaInfo.Bpm > 0 ? String.valueOf(mediaInfo.Bpm) : "");
            // A null or empty key shows nothing; otherwise the key follows a note sign.
            svh.songKeyTextView.setText(TextUtils.isEmpty(mediaInfo.Key) ? "" : "♪" + mediaInfo.Key);
            CrossUtils.computeTextColor(svh, mediaInfo.mvUniqueId);
            Picasso.with(mContext).load(Uri.parse(mediaInfo.artworkPath)).resizeDimen(R.dimen.cover_size, R.dimen.cover_size).centerCrop().placeholder(R.drawable.artwork_default).into(svh.songArtworkImageView);
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        if (viewType == R.id.media_folder) {
            // Folder rows use ItemViewHolder and file rows SongViewHolder, matching the casts in
            // onBindViewTypeToViewHolder.
            return new ItemViewHolder(mInflater.inflate(R.layout.row_media_item, parent, false), this);
        }
        return new SongViewHolder(mInflater.inflate(R.layout.row_song_item, parent, false), this);
    }

    @Override
    protected String getAdUnitId() {
        return "YOUR_AD_UNIT_ID";
    }

    @Override
    protected void launchAd(NativeExpressAdView adView) {
        adView.loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build());
    }
}
