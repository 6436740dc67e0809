/*
 * Song row holder with an extra check box for picking songs to add. Taps on the box go to the same
 * click handling as the row itself.
 */
package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.widget.CheckBox;

import com.evlevan.common.adapters.holders.ClickableViewHolder;

import virtual.dj.mixer.circle.R;

public class AddPlaylistSongsViewHolder extends SongViewHolder {

    public CheckBox songToAddCheckBox;

    public AddPlaylistSongsViewHolder(View itemView, ClickableViewHolder.OnViewHolderClickListener onViewHolderClickListener) {
        super(itemView, onViewHolderClickListener);
        songToAddCheckBox = itemView.findViewById(R.id.song_to_add_check_box);
        songToAddCheckBox.setOnClickListener(this);
    }
}
