/*
 * Wraps another BaseAdapter and forwards its count, items, ids, view types and data-set observers
 * to it. For any row whose delegate position is negative it shows an AdMob banner instead of a
 * delegate row. Each banner it creates is kept so the host can pause, resume and destroy them
 * along with its own lifecycle. Ad rows get one extra view type, so the list only recycles banners
 * into banner rows.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import virtual.dj.mixer.circle.CircleApp_Const;

public class AdBannersAdapter<WorkerAdapter extends BaseAdapter>
		extends BaseAdapter {
	private static final int mLinesBetweenAds = 8;
	private int firstAdLine = 7;
	private Context mContext;
	private WorkerAdapter mDelegate;
	AdRequest adRequest;
	/**
	 * Every banner made by getView is added here so pauseAds, resumeAds and destroyAds can reach
	 * it; the list only grows until destroyAds clears it.
	 */
	ArrayList<AdView> arrayAds = new ArrayList<>();

	public AdBannersAdapter(Context context, WorkerAdapter delegate) {
		super();
		mContext = context;
		mDelegate = delegate;
	}

	public void setFirstAdLine(int firstAdLine) {
		this.firstAdLine = firstAdLine;
	}

	 public WorkerAdapter getWorkerAdapter() {
		return mDelegate;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A negative delegate position marks an ad row; any other value is handed to the wrapped
		// adapter as its own position.
		int delegatePos = getDelegatePosition(position);
		if (delegatePos >= 0) {
			convertView = mDelegate.getView(delegatePos, convertView, parent);
		} else if (!(convertView instanceof AdView)) {
			// One AdRequest is built on first need and shared by every banner until destroyAds
			// resets it.
			if (adRequest == null) {
				adRequest = new AdRequest.Builder().build();
			}

			AdView adView = new AdView(mContext);
			arrayAds.add(adView);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(CircleApp_Const.ADMOB_BANNER_PUB_ID);
			// The height converts the banner's dp height to pixels by screen density; for example
			// 50 dp at density 2.0 gives 100 px.
			AbsListView.LayoutParams adLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT
					, Math.round(AdSize.BANNER.getHeight()
									* mContext.getResources().getDisplayMetrics().density)
			);
			adView.setLayoutParams(adLayoutParams);
			adView.loadAd(adRequest);
			convertView = adView;
		}
		return convertView;
	}

	private int getDelegatePosition(int listPosition) {
		return listPosition;
	}

	public void pauseAds() {
		int adsSize = arrayAds.size();
		for (int i = 0; i < adsSize; i++) {
			AdView adView = arrayAds.get(i);
			adView.pause();
		}
	}

	public void resumeAds() {
		int adsSize = arrayAds.size();
		for (int i = 0; i < adsSize; i++) {
			AdView adView = arrayAds.get(i);
			adView.resume();
		}
	}

	public void destroyAds() {
		int adsSize = arrayAds.size();
		for (int i = 0; i < adsSize; i++) {
			AdView adView = arrayAds.get(i);
			adView.destroy();
		}
		// Clearing after destroying keeps later pause or resume calls off destroyed views, and the
		// null request makes the next banner build a new one.
		arrayAds.clear();
		adRequest = null;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False makes the list ask isEnabled per row, so ad rows can be disabled while delegate
		// rows stay enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getDelegatePosition(position) >= 0;
	}

	@Override
	public int getCount() {
		// The count is the delegate's alone, so no rows are added for ads.
		return mDelegate.getCount();
	}

	@Override
	public Object getItem(int position) {
		int delegatePos = getDelegatePosition(position);
		return delegatePos < 0 ? null : mDelegate.getItem(delegatePos);
	}

	@Override
	public long getItemId(int position) {
		int delegatePos = getDelegatePosition(position);
		return delegatePos < 0 ? 0 : mDelegate.getItemId(delegatePos);
	}

	@Override
	public int getItemViewType(int position) {
		int delegatePos = getDelegatePosition(position);
		// Ad rows take the extra type from getViewTypeCount, which is the last index; a delegate
		// with 2 types uses 0 and 1, and ads get 2.
		return delegatePos < 0 ? getViewTypeCount() - 1 : mDelegate
				.getItemViewType(delegatePos);
	}

	@Override
	public int getViewTypeCount() {
		return mDelegate.getViewTypeCount() + 1;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Observers attach to the delegate, so its data changes reach the list directly.
		mDelegate.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDelegate.unregisterDataSetObserver(observer);
	}

	@Override
	public void notifyDataSetChanged() {
		mDelegate.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		mDelegate.notifyDataSetInvalidated();
	}
}
