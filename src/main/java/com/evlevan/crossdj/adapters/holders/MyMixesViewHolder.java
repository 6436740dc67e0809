/*
 * Holds a mix row with title, duration and artwork, plus share, edit and play buttons. The row and
 * all three buttons report clicks to this holder, so they can be told apart only by the clicked
 * view.
 */
package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;

import virtual.dj.mixer.circle.R;

public class MyMixesViewHolder extends ClickableViewHolder {

    public TextView songTitleTextView;
    public TextView songDurationTextView;
    public ImageView songArtworkImageView;

    public View shareMixBtn, editMixBtn, playMixBtn;

    public MyMixesViewHolder(View itemView, ClickableViewHolder.OnViewHolderClickListener onViewHolderClickListener) {
        super(itemView, onViewHolderClickListener);
        itemView.setId(R.id.item_recycler_parent_view);
        itemView.setOnClickListener(this);
        songTitleTextView = itemView.findViewById(R.id.song_title_text_view);
        songDurationTextView = itemView.findViewById(R.id.song_duration_text_view);
        songArtworkImageView = itemView.findViewById(R.id.song_artwork_image_view);

        // Unlike the menu button in ItemViewHolder, these buttons are looked up without a null
        // check, so the inflated layout must contain all three ids.
        shareMixBtn = itemView.findViewById(R.id.shareMixButton);
        shareMixBtn.setOnClickListener(this);
        editMixBtn = itemView.findViewById(R.id.editMixButton);
        editMixBtn.setOnClickListener(this);
        playMixBtn = itemView.findViewById(R.id.playMixButton);
        playMixBtn.setOnClickListener(this);
    }
}
