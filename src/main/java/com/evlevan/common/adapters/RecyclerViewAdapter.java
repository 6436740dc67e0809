/*
 * Lays the items of several view types out in one RecyclerView list, type after type in the order
 * given, and inserts an ad row after every adsInterval items when the interval is above zero. The
 * count of each type comes from getItemCountFor; getItemCount, getItemViewType and getItemId turn
 * adapter positions into item positions and view types from those counts. Ad holders are built and
 * loaded here and are never bound. Content holders are built and bound by subclasses. Clicks
 * forwarded by holders reach the one OnItemClickListener with the adapter position, ads included.
 */
package com.evlevan.common.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.List;

import virtual.dj.mixer.circle.R;

/**
 * Lists the items of several view types, in the order of itemViewTypes, with an ad row after every
 * adsInterval items. Positions given to subclasses are adapter positions: getPositionForContent
 * turns them into item positions.
 */
public abstract class RecyclerViewAdapter<VH extends ClickableViewHolder> extends RecyclerView.Adapter<VH>
        implements ClickableViewHolder.OnViewHolderClickListener {

    /**
     * The position given to onItemClick is the adapter position, ads included;
     * getPositionForContent turns it into an item position.
     */
    public interface OnItemClickListener {
        void onItemClick(RecyclerView.ViewHolder viewHolder, int position, View clickedView);
    }

    protected Context mContext;
    /**
     * Each entry is both a view type and a group of items; the order of entries is the order of
     * the groups in the list.
     */
    private final int[] mItemViewTypes;
    // 0 or less shows no ads.
    private final int mAdsInterval;
    private OnItemClickListener mOnItemClickListener;

    public RecyclerViewAdapter(Context context, int[] itemViewTypes) {
        this(context, itemViewTypes, -1);
    }

    public RecyclerViewAdapter(Context context, int[] itemViewTypes, int adsInterval) {
        mContext = context;
        mItemViewTypes = itemViewTypes;
        mAdsInterval = adsInterval;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * The adapter sums these counts for its size and subtracts them in turn to find the type at a
     * position, so a change in any count must be followed by a notify call.
     */
    public abstract int getItemCountFor(int viewType);

    /**
     * position is the adapter position, ads included; implementations convert it with
     * getPositionForContent.
     */
    public abstract long getItemIdForViewType(int position, int viewType);

    public abstract void onBindViewTypeToViewHolder(ClickableViewHolder viewHolder, int position, int viewType, List<Object> payloads);

    /**
     * Called for content types only, with the parent RecyclerView's layout manager.
     */
    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager);

    protected abstract String getAdUnitId();

    /**
     * Called once for each ad holder created, after the unit id is set; ad holders are skipped
     * when binding, so anything the ad view needs must happen here.
     */
    protected abstract void launchAd(NativeExpressAdView adView);

    /**
     * With an interval of 3, adapter positions 3 and 7 are ads, and position 8 shows item 6.
     */
    public int getPositionForContent(int position) {
        // Subtracts the ads that come before the position. With an interval of 3, position 2 gives
        // 2 - 3 / 4 = 2.
        return mAdsInterval > 0 ? position - (position + 1) / (mAdsInterval + 1) : position;
    }

    private boolean isAdPosition(int position) {
        // With an interval of 3, positions 3, 7 and 11 hold ads.
        return mAdsInterval > 0 && (position + 1) % (mAdsInterval + 1) == 0;
    }

    /**
     * Items of the first type come first, then those of the next type, and so on.
     */
    public int getItemViewTypeWithNoAds(int positionWithoutAds) {
        for (int viewType : mItemViewTypes) {
            // Example: types A and B with 2 and 3 items, position 3: 3 - 2 = 1 is not below zero,
            // 1 - 3 = -2 is, so the type is B.
            positionWithoutAds -= getItemCountFor(viewType);
            if (positionWithoutAds < 0) {
                return viewType;
            }
        }
        // Reached only for a position past the last item of every type.
        return 0;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int viewType : mItemViewTypes) {
            count += getItemCountFor(viewType);
        }
        // Ads only go between items, never after the last one.
        return mAdsInterval > 0 && count > 0 ? count + (count - 1) / mAdsInterval : count;
    }

    @Override
    public int getItemViewType(int position) {
        return isAdPosition(position) ? R.id.media_ad : getItemViewTypeWithNoAds(getPositionForContent(position));
    }

    @Override
    public long getItemId(int position) {
        // Ad rows have no stable id.
        return isAdPosition(position) ? RecyclerView.NO_ID : getItemIdForViewType(position, getItemViewType(position));
    }

    @SuppressWarnings("unchecked")
    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == R.id.media_ad) {
            // The ad view is created in code, fills the row's width and wraps its height.
            NativeExpressAdView adView = new NativeExpressAdView(mContext);
            adView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            adView.setAdUnitId(getAdUnitId());
            launchAd(adView);
            // No click listener, so clicks on an ad never reach onViewHolderClick.
            return (VH) new ClickableViewHolder(adView, null);
        }
        // The cast requires the parent to be a RecyclerView.
        VH holder = onCreateViewHolder(parent, viewType, ((RecyclerView) parent).getLayoutManager());
        // Song rows leave their menu button to the adapter, so that it opens the row's popup.
        if (holder.contextMenuImageButton != null) {
            holder.contextMenuImageButton.setOnClickListener(holder);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Binding without payloads goes through the same path with an empty list.
        onBindViewHolder(holder, position, new ArrayList<Object>());
    }

    @Override
    public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        // The holder's own view type is used, not one worked out again from the position.
        if (holder.getItemViewType() != R.id.media_ad) {
            onBindViewTypeToViewHolder(holder, position, holder.getItemViewType(), payloads);
        }
    }

    @Override
    public void onViewHolderClick(ClickableViewHolder viewHolder, View clickedView) {
        if (mOnItemClickListener != null) {
            // The adapter position includes ads, and RecyclerView reports NO_POSITION for a holder
            // no longer in the list.
            mOnItemClickListener.onItemClick(viewHolder, viewHolder.getAdapterPosition(), clickedView);
        }
    }
}
