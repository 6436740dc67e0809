/*
 * Song row holder that also looks up a track number view and a label text view. It adds no click
 * handling beyond what SongViewHolder sets up.
 */
package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;

import virtual.dj.mixer.circle.R;

public class HistorySongViewHolder extends SongViewHolder {

    public TextView songTrackNumberTextView;
    public TextView songLabelTextView;

    public HistorySongViewHolder(View itemView, ClickableViewHolder.OnViewHolderClickListener onViewHolderClickListener) {
        super(itemView, onViewHolderClickListener);
        songTrackNumberTextView = itemView.findViewById(R.id.trackNumber);
        songLabelTextView = itemView.findViewById(R.id.song_label_text_view);
    }
}
