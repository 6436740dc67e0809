package com.evlevan.common.adapters.holders;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

/**
 * Row holder whose clicks, on the row or on any view it listens to, go to one listener.
 */
public class ClickableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public ImageButton contextMenuImageButton;
    // Work started for the row this holder shows, cancelled when the holder is bound again.
    public AsyncTask<?, ?, ?> currentTask;

    private final OnViewHolderClickListener mOnViewHolderClickListener;

    public ClickableViewHolder(View itemView, OnViewHolderClickListener onViewHolderClickListener) {
        super(itemView);
        mOnViewHolderClickListener = onViewHolderClickListener;
    }

    @Override
    public void onClick(View v) {
        if (mOnViewHolderClickListener != null) {
            mOnViewHolderClickListener.onViewHolderClick(this, v);
        }
    }

    public interface OnViewHolderClickListener {
        void onViewHolderClick(ClickableViewHolder viewHolder, View clickedView);
    }
}
