/*
 * Holds a generic row with title, subtitle and artwork views. It tags the row with
 * item_recycler_parent_view and routes row and menu-button clicks to this holder.
 */
package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;

import virtual.dj.mixer.circle.R;

public final class ItemViewHolder extends ClickableViewHolder {

    public TextView titleTextView, subtitleTextView;
    public ImageView artworkImageView;

    public ItemViewHolder(View itemView, ClickableViewHolder.OnViewHolderClickListener onViewHolderClickListener) {
        super(itemView, onViewHolderClickListener);
        itemView.setId(R.id.item_recycler_parent_view);
        itemView.setOnClickListener(this);
        ViewGroup rowItemVg = (ViewGroup) itemView;
        rowItemVg.setFocusable(true);
        // The row takes focus itself and its children cannot, so keyboard or remote focus lands on
        // the whole row. The cast above requires itemView to be a ViewGroup.
        rowItemVg.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        titleTextView = rowItemVg.findViewById(R.id.title_text_view);
        subtitleTextView = rowItemVg.findViewById(R.id.subtitle_text_view);
        artworkImageView = rowItemVg.findViewById(R.id.song_artwork_image_view);
        contextMenuImageButton = rowItemVg.findViewById(R.id.item_menu_image_button);
        // The menu button is optional; without it only the row is clickable.
        if (contextMenuImageButton != null) {
            contextMenuImageButton.setOnClickListener(this);
        }
    }
}
