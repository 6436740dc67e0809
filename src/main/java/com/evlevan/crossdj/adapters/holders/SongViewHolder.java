/*
 * Looks up the views of one song row for SongsAdapter to fill: title, artist-and-album, duration,
 * artwork, BPM, key and the context menu button. The row itself is the click target and takes
 * focus in place of its children. AddPlaylistSongsViewHolder and HistorySongViewHolder build on
 * these lookups.
 */
package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;

import virtual.dj.mixer.circle.R;

public class SongViewHolder extends ClickableViewHolder {

    public TextView songTitleTextView;
    public TextView songArtistAlbumTextView;
    public TextView songDurationTextView;
    public ImageView songArtworkImageView;
    public TextView songBpmTextView;
    public TextView songKeyTextView;

    public SongViewHolder(View itemView, ClickableViewHolder.OnViewHolderClickListener onViewHolderClickListener) {
        super(itemView, onViewHolderClickListener);
        ViewGroup rowViewVg = (ViewGroup) itemView;
        rowViewVg.setFocusable(true);
        // The row is given the id item_recycler_parent_view, replacing any id from the layout, so
        // clicks on the row carry that id.
        itemView.setId(R.id.item_recycler_parent_view);
        itemView.setOnClickListener(this);
        rowViewVg.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        songTitleTextView = rowViewVg.findViewById(R.id.song_title_text_view);
        songArtistAlbumTextView = rowViewVg.findViewById(R.id.song_artist_and_album_text_view);
        songDurationTextView = rowViewVg.findViewById(R.id.song_duration_text_view);
        songArtworkImageView = rowViewVg.findViewById(R.id.song_artwork_image_view);
        contextMenuImageButton = rowViewVg.findViewById(R.id.item_menu_image_button);
        songBpmTextView = rowViewVg.findViewById(R.id.song_bpm_text_view);
        songKeyTextView = rowViewVg.findViewById(R.id.song_key_text_view);

    }
}
