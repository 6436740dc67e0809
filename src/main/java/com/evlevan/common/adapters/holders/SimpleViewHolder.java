/*
 * Binds a RecyclerView row to its single TextView, which is looked up once by the simple_text_view
 * id when the holder is created.
 */
package com.evlevan.common.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import virtual.dj.mixer.circle.R;

public final class SimpleViewHolder extends RecyclerView.ViewHolder {
    public TextView simpleTextView;

    public SimpleViewHolder(View itemView){
        super(itemView);
        simpleTextView = itemView.findViewById(R.id.simple_text_view);
    }
}
