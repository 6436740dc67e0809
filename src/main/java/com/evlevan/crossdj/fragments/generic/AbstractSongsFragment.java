/*
 * Abstract base for a song list screen shown in a RecyclerView, whose rows come from a
 * LoaderManager loader under the id R.id.loader_content. onCreate rebuilds the content URI, filter
 * text, sort column and sort direction from saved state, fragment arguments and the default shared
 * preferences. onActivityCreated then starts the loader. Search text changes and sort popup
 * choices update those fields and restart the loader so a new query runs. The options menu is
 * built from four capability flags. Back navigation rebuilds the parent fragment from a stored
 * class name and saved state, and onDestroyView detaches listeners, the ad view and any open
 * dialogs.
 */
package com.evlevan.crossdj.fragments.generic;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.common.view.fastscroller.VerticalRecyclerViewFastScroller;
import com.evlevan.common.widgets.ContextMenuReyclerView;
import com.evlevan.crossdj.AnalysisActivity;
import com.evlevan.crossdj.CrossFragmentInterface;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.drawable.ArrowPopupDrawable;

import virtual.dj.mixer.circle.R;

/**
 * D is the loader's result type. Subclasses supply the main view, sort columns, default content
 * URI, preference names and search hint, plus the loader callbacks themselves.
 */
public abstract class AbstractSongsFragment<D extends Object> extends RecyclerViewFragment
        implements LoaderManager.LoaderCallbacks<D>, CrossFragmentInterface {
    /**
     * These keys are used by both onSaveInstanceState and retrieveInfoFromBundle, which also reads
     * them from fragment arguments, so whoever creates the fragment can pass a content URI, parent
     * class and parent state the same way.
     */
    public static final String CONTENT_URI_KEY = "content_uri";
    public static final String PARENT_CONTENT_URI_KEY = "parent_content_uri";
    public static final String PARENT_SAVED_STATE_KEY = "parent_saved_state";
    public static final String PARENT_CLASS_NAME = "parent_class_name";

    /**
     * Holds the filter text; onSaveInstanceState writes it only when it is non-empty.
     */
    public static final String QUERY = "search_query";

    /**
     * When non-null, onResume and onPause forward to it, and onDestroyView destroys it and removes
     * it from the layout.
     */
    protected AdView mAdView;

    /**
     * Back navigation needs this name and mParentSavedState together; onSaveInstanceState stores
     * the pair only when both are present.
     */
    protected String mParentClassName;

    protected Fragment.SavedState mParentSavedState;

    /**
     * Starts ascending, but onCreate replaces it with the stored orientation preference when a
     * preference name is given.
     */
    protected boolean mAscendantOrder = true;

    /**
     * onCreate overwrites this initial value with getDefaultContentUri, and a bundle entry may
     * override that in turn.
     */
    protected Uri mContentUri = CrossMediaStore.Collection.CONTENT_URI;

    /**
     * Set only when the search menu is inflated; onDestroyView clears its listener.
     */
    protected SearchView mSearchView;

    /**
     * Looked up in handleSectionIndexer and stays null when the layout has no recycler_fast_scroll
     * view.
     */
    protected VerticalRecyclerViewFastScroller mFastScroller = null;

    /**
     * Stays null until text is typed or restored; manageTextChange compares it with
     * TextUtils.equals, which treats null and "" as different.
     */
    protected String mFilterText = null;

    /**
     * A new dialog is built each time the popup opens, but only when this one is absent or no
     * longer showing, so two popups never stack.
     */
    protected Dialog mSortPopupDialog;

    /**
     * The progress dialog of a lookup still running; it goes with the view, while the window is
     * still attached.
     */
    protected ProgressDialog mProgress;

    /**
     * All four default to on and are read when the menu is built; a subclass must switch one off
     * through its setter before onCreateOptionsMenu runs.
     */
    protected boolean mHasAnalysisOptions = true;
    protected boolean mHasFastScrollerOptions = true;
    protected boolean mHasSearchOptions = true;
    protected boolean mHasSortOrderOptions = true;

    /**
     * Typing and submitting both go through manageTextChange, so submitting text that was already
     * applied while typing does not start a second query.
     */
    protected SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String text) {
            return manageTextChange(text);
        }

        @Override
        public boolean onQueryTextSubmit(String text) {
            return manageTextChange(text);
        }

    };

    /**
     * Returns true only when the loader was restarted. For example, with mFilterText "ab" and text
     * "", the texts differ and the query is not empty, so mFilterText becomes "" and the loader
     * restarts. With mFilterText null and text "", nothing happens and false is returned. Without
     * an activity it always returns false.
     */
    private boolean manageTextChange(String text) {
        boolean wasTextTreatedAsChange = false;
        if (getActivity() != null) {
            // Called when the action bar search text has changed.  Update
            // the search filter, and restart the loader to do a new query
            // with this filter.
            boolean emptyQuery = false;
            // Both-empty counts as no change; otherwise null against "" would fail
            // TextUtils.equals and restart the loader for nothing.
            if (TextUtils.isEmpty(mFilterText) && TextUtils.isEmpty(text)) {
                emptyQuery = true;
            }
            if (!TextUtils.equals(text, mFilterText) && !emptyQuery) {
                mFilterText = text;
                // restartLoader drops the current load for this id and builds a new one through
                // this fragment's onCreateLoader.
                getLoaderManager().restartLoader(R.id.loader_content, null, AbstractSongsFragment.this);
                wasTextTreatedAsChange = true;
            }
        }
        return wasTextTreatedAsChange;
    }

    /**
     * Null unless the host sets one. It takes over title refresh and back navigation when present.
     */
    protected ChangeFragmentListener mChangeFragmentListener;

    public void setChangeFragmentListener(ChangeFragmentListener listener) {
        mChangeFragmentListener = listener;
    }

    @Override
    public void onDestroyView() {
        // The progress dialog goes with the view, so it is dismissed here before the view is torn
        // down.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        // Removes the listeners added in onRecyclerViewCreated and handleSectionIndexer so they do
        // not stay on the recycler view; this runs before super.onDestroyView.
        getRecyclerView().removeOnScrollListener(mRecyclerScrollListener);
        if (mFastScroller != null) {
            getRecyclerView().removeOnScrollListener(mFastScroller.getOnScrollListener());
        }
        super.onDestroyView();
        // The ad view is emptied, unhooked and destroyed, then detached from the layout it was
        // inserted into.
        if (mAdView != null) {
            mAdView.removeAllViews();
            mAdView.setAdListener(null);
            mAdView.destroy();
            removeAdViewFromRootView(getView());
            mAdView = null;
        }
        if (mSearchView != null) {
            mSearchView.setOnQueryTextListener(null);
        }

        // A popup still on screen is dismissed so its window does not outlive the fragment's view.
        if (mSortPopupDialog != null && mSortPopupDialog.isShowing()) {
            mSortPopupDialog.dismiss();
        }
    }

    /**
     * Puts the ad at index 0, the top, of linear_songs_fragment_layout when that view exists;
     * otherwise it goes into the root, which must then be a ViewGroup.
     */
    protected void addAdViewToRootView(View rootView) {
        ViewGroup mainLayout = rootView.findViewById(R.id.linear_songs_fragment_layout);

        if (mainLayout == null) {
            ((ViewGroup) rootView).addView(mAdView, 0);
        } else {
            mainLayout.addView(mAdView, 0);
        }
    }

    /**
     * Mirror of addAdViewToRootView; it must look up the same container so it removes the ad from
     * where it was added.
     */
    protected void removeAdViewFromRootView(View rootView) {
        ViewGroup mainLayout = rootView.findViewById(R.id.linear_songs_fragment_layout);

        if (mainLayout == null) {
            ((ViewGroup) rootView).removeView(mAdView);
        } else {
            mainLayout.removeView(mAdView);
        }
    }

    /**
     * No-op hook called by RecyclerScrollListener on every scroll state change; subclasses
     * override it.
     */
    protected void onRecyclerViewScrollStateChanged(RecyclerView rv, int newState) {

    }

    private class RecyclerScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            onRecyclerViewScrollStateChanged(recyclerView, newState);
        }
    }

    /**
     * A single instance, so onDestroyView can remove the same listener object that
     * onRecyclerViewCreated added.
     */
    private RecyclerScrollListener mRecyclerScrollListener = new RecyclerScrollListener();

    /**
     * Implemented by the host. It swaps fragments for back navigation and decides how titles are
     * refreshed.
     */
    public interface ChangeFragmentListener {
        void onNeedToChangeFragment(Fragment oldFragment, Fragment newFragment, Fragment.SavedState savedState);

        void refreshTitleIfNeeded(AbstractSongsFragment<?> fragment);
    }

    /**
     * Index into mSortColumns. It may come from a stale preference, so onCreateOptionsMenu resets
     * it to 0 when it is out of range, e.g. a stored 5 with only 3 columns.
     */
    protected int mSortColumnIndex = 0;

    /**
     * Filled lazily from getSortColumns and may stay null, in which case no sort menu is shown.
     */
    protected SortColumnItem[] mSortColumns = null;

    /**
     * Only the title can be restored, from the "titleName" bundle key; generateTitleAndSubtitle
     * pushes both to the action bar.
     */
    protected String mSubtitle = "";
    protected String mTitle = "";

    protected void setHasAnalysisOptions(boolean hasAnalysisOptions) {
        mHasAnalysisOptions = hasAnalysisOptions;
    }

    protected void setHasSortOrderOptions(boolean hasSortOrderOptions) {
        mHasSortOrderOptions = hasSortOrderOptions;
    }

    protected void setHasSearchOptions(boolean hasSearchOptions) {
        mHasSearchOptions = hasSearchOptions;
    }

    protected void setHasFastScrollerOptions(boolean hasFastScrollerOptions) {
        mHasFastScrollerOptions = hasFastScrollerOptions;
    }

    /**
     * Opens a list dialog of sort columns just under the anchor, with its arrow pointing at the
     * anchor's centre. Nothing happens while a popup is already showing.
     */
    private void displaySortOrderPopupWindow(View anchorView) {
        if (mSortPopupDialog == null || !mSortPopupDialog.isShowing()) {
            LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View sortOrderRootView = layoutInflater.inflate(R.layout.menu_sort_view, (ViewGroup) getView(), false);

            final ListView sortOrderListView = sortOrderRootView
                    .findViewById(R.id.sortChoice);

            // The theme's colorPrimary marks the selected row and falls back to white; the
            // TypedArray must be recycled after use.
            TypedArray ta = getActivity().obtainStyledAttributes(new int[]{android.support.design.R.attr.colorPrimary});
            final int colorSelected = ta.getColor(0, Color.WHITE);
            ta.recycle();

            final ArrayAdapter<SortColumnItem> sortColumnAdapter =
                    new ArrayAdapter<SortColumnItem>(getActivity(),
                            R.layout.centered_list, R.id.itemName, mSortColumns) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // Assumes centered_list's root is a ViewGroup whose first child is the
                            // row's TextView.
                            ViewGroup layout = (ViewGroup) super.getView(position, convertView, parent);
                            TextView itemTextView = (TextView) layout.getChildAt(0);
                            // The selected column shows ↑ for ascending or ↓ for descending. Other
                            // rows are set to white explicitly because convertView may be a
                            // recycled selected row, while ArrayAdapter has already reset its text
                            // from toString.
                            if (position == mSortColumnIndex) {
                                itemTextView.setTextColor(colorSelected);
                                itemTextView.setText(mSortColumns[position] + (mAscendantOrder ? " \u2191" : " \u2193"));
                            } else {
                                itemTextView.setTextColor(Color.WHITE);
                            }
                            return layout;
                        }
                    };

            sortOrderListView.setAdapter(sortColumnAdapter);

            ViewGroup.LayoutParams lp = sortOrderListView.getLayoutParams();

            int popupSize = getActivity().getResources().getDimensionPixelSize(R.dimen.sort_order_popup_size);

            // Limit the list height if we have five or more options
            if (mSortColumns.length >= 5) {
                // With five or more columns the list is capped at popupSize, the same value used
                // as the popup width.
                lp.height = popupSize;
            }

            mSortPopupDialog = new Dialog(getActivity(), R.style.CrossDJDialog_SortPopup);
            mSortPopupDialog.setContentView(sortOrderRootView);

            // Offsets are measured in the anchor's parent, the action bar row that holds it.
            View parentAnchorView = (View) anchorView.getParent();

            int positionPopupOffset = getResources().getDimensionPixelSize(R.dimen.sort_order_popup_x_offset);
            // This is the distance from the anchor's centre to the parent's right edge. With
            // parent width 1000, anchor right 980 and width 80, it is 1000 − 940 = 60. A larger
            // offset dimen gets clamped to 60, so the popup ends exactly at that edge.
            int rightOffsetAnchor = parentAnchorView.getWidth() - (anchorView.getRight() - (anchorView.getWidth() / 2));
            if (rightOffsetAnchor < positionPopupOffset) {
                positionPopupOffset = rightOffsetAnchor;
            }

            // The arrow's x position, measured from the popup's left edge. With popupSize 400 and
            // an offset of 60, it is 340.
            int arrowCenterPosition = popupSize - positionPopupOffset;

            sortOrderRootView.setBackground(getPopupBackground(arrowCenterPosition));
            // START|TOP gravity makes attributes.x and y offsets from the window's top-left
            // corner.
            mSortPopupDialog.getWindow().setGravity(Gravity.START | Gravity.TOP);
            mSortPopupDialog.setCanceledOnTouchOutside(true);

            sortOrderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping the current column flips the direction, while tapping another column
                    // keeps it.
                    boolean ascOrder = mAscendantOrder;
                    if (position == mSortColumnIndex) {
                        ascOrder = !ascOrder;
                    }
                    onSortChanged(position, ascOrder);
                    // Redraws the rows so the highlight and arrow follow the new choice; the
                    // dialog stays open.
                    sortColumnAdapter.notifyDataSetChanged();
                }
            });

            WindowManager.LayoutParams attributes = mSortPopupDialog.getWindow().getAttributes();

            // Continuing the example, x = parentX + 900 + 40 − 340 = parentX + 600, so the popup
            // spans up to parentX + 1000 and the arrow sits under the anchor's centre.
            attributes.y = (int) (anchorView.getY() + anchorView.getHeight());
            attributes.x = (int) (parentAnchorView.getX() + anchorView.getLeft() + (anchorView.getWidth() / 2) - arrowCenterPosition);
            attributes.width = popupSize;
            // Translucent format lets the areas around the arrow and rounded corners of the
            // background show through.
            attributes.format = PixelFormat.TRANSLUCENT;
            attributes.windowAnimations = android.R.style.Animation_Dialog;

            mSortPopupDialog.show();

        }
    }

    /**
     * Fields are set before the loader restarts so the new query sees them. Both values are saved
     * to preferences first, then the menu is invalidated so the sort button label is rebuilt.
     */
    public void onSortChanged(int sortIndex, boolean ascending) {
        mAscendantOrder = ascending;

        mSortColumnIndex = sortIndex;

        // Stored as the strings "ASC" or "DESC"; onCreate treats anything other than "ASC" as
        // descending.
        saveOrientationOrder(mAscendantOrder ? "ASC" : "DESC");
        saveSortColumnIndex(mSortColumnIndex);

        getActivity().invalidateOptionsMenu();
        // Restart the loader with the new sort order = new query
        getLoaderManager().restartLoader(R.id.loader_content, null, this);
    }

    /**
     * retrieveInfoFromBundle reads these entries back on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(CONTENT_URI_KEY, mContentUri);
        if (!TextUtils.isEmpty(mParentClassName) && mParentSavedState != null) {
            outState.putString(PARENT_CLASS_NAME, mParentClassName);
            outState.putParcelable(PARENT_SAVED_STATE_KEY, mParentSavedState);
        }
        if (!TextUtils.isEmpty(mFilterText)) {
            outState.putString(QUERY, mFilterText);
        }
    }

    protected ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * A listener, when set, decides how the title is refreshed; otherwise the fields go straight
     * to the action bar.
     */
    protected void onActionBarTitleChanged() {
        if (getActivity() != null) {
            if (mChangeFragmentListener != null) {
                mChangeFragmentListener.refreshTitleIfNeeded(this);
            } else {
                generateTitleAndSubtitle(getActionBar());
            }
        }
    }

    /**
     * Builds a dark rounded background whose top arrow is centred arrowCenter pixels from the
     * left.
     */
    protected Drawable getPopupBackground(int arrowCenter) {
        ArrowPopupDrawable drawable = new ArrowPopupDrawable();
        drawable.setArrowGravity(Gravity.TOP);
        drawable.setArrowHeight(getResources().getDimensionPixelSize(R.dimen.popup_arrow_size));
        drawable.setArrowCenter(arrowCenter);
        drawable.setRoundedCorners(getResources().getDimensionPixelSize(R.dimen.popup_rounded_corners));
        drawable.setBackgroundColor(getActivity().getResources()
                .getColor(android.support.design.R.color.background_material_dark));

        return drawable;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * setHasOptionsMenu, the title and the loader run in that order once the activity exists.
     * initLoader reuses an existing loader with this id rather than starting a new query.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Create the options menu in the actionbar
        setHasOptionsMenu(true);

        //Change the title and subtitle
        onActionBarTitleChanged();

        //Initialize the loader used to fetch the songs
        this.getLoaderManager().initLoader(R.id.loader_content, null, this);
    }

    protected abstract int getDefaultSearchHintRes();

    /**
     * Each menu section is guarded by its flag. A NullPointerException anywhere is caught and
     * printed, which leaves the menu partly built.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        try {
            if (!isAdded() || getActivity() == null) {
                // Leave early as this fragment is not currently attached to the activity.
                return;
            }

            super.onCreateOptionsMenu(menu, inflater);
            // Place an action bar item for searching.

            if (mHasSearchOptions) {
                inflater.inflate(R.menu.search_menu, menu);
                final MenuItem searchItem = menu.findItem(R.id.action_search);
                mSearchView = (SearchView) searchItem.getActionView();

                // The hint comes from the subclass's string resource.
                mSearchView.setQueryHint(this.getString(getDefaultSearchHintRes()));

                // A restored filter reopens the search field with its text. setQuery does not
                // submit, and the listener is attached only afterwards, so restoring the text does
                // not restart the loader.
                if (!TextUtils.isEmpty(mFilterText)) {
                    menu.findItem(R.id.action_search).expandActionView();
                    mSearchView.setQuery(mFilterText, false);
                }

                mSearchView.setOnQueryTextListener(mOnQueryTextListener);
            }

            if (mHasSortOrderOptions) {

                // Fetched again here in case onCreate got null.
                if (mSortColumns == null) {
                    mSortColumns = getSortColumns();
                }

                // Don't allow sort order made with no sort columns
                if (mSortColumns == null) {
                    // Returning here also skips the analysis item below.
                    Log.e("CrossDJ", "Cannot have sortOrderOptions without sort columns !");
                    return;
                }

                if (mSortColumnIndex >= mSortColumns.length) {
                    mSortColumnIndex = 0;
                }

                inflater.inflate(R.menu.sort_order_menu, menu);
                final TextView sortBtn = (TextView) menu.findItem(R.id.sort_item).getActionView();

                // The label is the presentable column name plus the direction arrow, the same form
                // used in the popup.
                sortBtn.setText(mSortColumns[mSortColumnIndex].columnPresentableNameIndex + (mAscendantOrder ? " \u2191" : " \u2193"));
                sortBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displaySortOrderPopupWindow(v);
                    }
                });


            }

            if (mHasAnalysisOptions) {
                inflater.inflate(R.menu.analysis_action_menu, menu);
            }

        } catch (NullPointerException ignored) {
            ignored.printStackTrace();
        }


    }

    protected abstract SortColumnItem[] getSortColumns();

    /**
     * Default yields null; subclasses return the query that AnalysisActivity receives under
     * "analysis_info_key".
     */
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        return null;
    }

    /**
     * Reports the analysis item as handled only when analysis options are on; every other item
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handleByParent = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_analysis:
                if (mHasAnalysisOptions) {
                    Intent analysisIntent = new Intent(getActivity(), AnalysisActivity.class);
                    analysisIntent.putExtra("analysis_info_key", computeAnalysisQuery());
                    startActivity(analysisIntent);
                    handleByParent = true;
                }
                break;

        }

        return handleByParent || super.onOptionsItemSelected(item);
    }

    /**
     * ArrayAdapter displays toString, so each popup row shows columnPresentableNameIndex.
     */
    public static class SortColumnItem {
        public String columnDBName;

        public String columnPresentableNameIndex;

        @Override
        public String toString() {
            return columnPresentableNameIndex;
        }
    }


    /**
     * Keeps the ad view in step with the fragment lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    /**
     * Final, so every subclass shows exactly mTitle and mSubtitle.
     */
    @Override
    public final void generateTitleAndSubtitle(ActionBar actionBar) {
        actionBar.setTitle(mTitle);
        actionBar.setSubtitle(mSubtitle);
    }


    /**
     * Only keys that are present overwrite fields. onCreate calls this for saved state and then
     * for arguments, so where both carry a key, such as QUERY, the argument value wins.
     */
    private void retrieveInfoFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("titleName")) {
            mTitle = savedInstanceState.getString("titleName");
        }
        if (savedInstanceState.containsKey(CONTENT_URI_KEY)) {
            mContentUri = savedInstanceState.getParcelable(CONTENT_URI_KEY);
        }
        if (savedInstanceState.containsKey(PARENT_SAVED_STATE_KEY)) {
            mParentSavedState = savedInstanceState.getParcelable(PARENT_SAVED_STATE_KEY);
        }
        if (savedInstanceState.containsKey(PARENT_CLASS_NAME)) {
            mParentClassName = savedInstanceState.getString(PARENT_CLASS_NAME);
        }
        if (savedInstanceState.containsKey(QUERY)) {
            mFilterText = savedInstanceState.getString(QUERY);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default URI is set first so a bundle entry can override it.
        mContentUri = getDefaultContentUri();

        if (savedInstanceState != null) {
            retrieveInfoFromBundle(savedInstanceState);
        }

        Bundle arguments = getArguments();

        if (arguments != null) {
            retrieveInfoFromBundle(arguments);
        }

        if(mSortColumns == null) {
            mSortColumns = getSortColumns();
        }

        // An empty preference name means the choice is not persisted. The index then stays 0 and
        // the direction stays ascending, and the preference defaults are also 0 and "ASC".
        if(!TextUtils.isEmpty(getSortColumnIndexPrefName())) {
            mSortColumnIndex = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(getSortColumnIndexPrefName(), 0);
        }

        if(!TextUtils.isEmpty(getSortOrientationPrefName())) {
            mAscendantOrder = TextUtils.equals("ASC", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                    getSortOrientationPrefName(),"ASC"
            ));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return createMainView(inflater, container);
    }

    protected abstract View createMainView(LayoutInflater inflater, ViewGroup container);

    protected abstract Uri getDefaultContentUri();

    protected abstract String getSortColumnIndexPrefName();

    protected abstract String getSortOrientationPrefName();

    /**
     * commit writes synchronously; an empty preference name skips saving, matching what onCreate
     * reads.
     */
    protected void saveOrientationOrder(String orderOrientation) {
        if(!TextUtils.isEmpty(getSortOrientationPrefName())) {
            SharedPreferences.Editor tracksEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            tracksEditor.putString(getSortOrientationPrefName(), orderOrientation);
            tracksEditor.commit();
        }
    }

    protected void saveSortColumnIndex(int sortColumnIndex) {
        if(!TextUtils.isEmpty(getSortColumnIndexPrefName())) {
            SharedPreferences.Editor tracksEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            tracksEditor.putInt(getSortColumnIndexPrefName(), sortColumnIndex);
            tracksEditor.commit();
        }
    }

    /**
     * Returns true after handing the host a freshly built parent fragment plus its saved state. It
     * returns false when any of the three pieces is missing, leaving the back press to the caller.
     */
    @Override
    public boolean performBackOperation() {
        if (mParentSavedState != null && mChangeFragmentListener != null && !TextUtils.isEmpty(mParentClassName)) {
            mChangeFragmentListener.onNeedToChangeFragment(this,
                    Fragment.instantiate(getActivity(), mParentClassName),
                    mParentSavedState);
            return true;
        }

        return false;
    }

    @Override
    public int getFirstVisibleIndex() {
        return 0;
    }

    /**
     * Acts on the row that currently holds focus as if it were clicked; with no focused row
     * nothing happens.
     */
    @Override
    public void performLoadInDeck(int value) {
        View v;
        if (getRecyclerView() != null && getRecyclerView().getLayoutManager() != null) {
            v = getRecyclerView().getLayoutManager().getFocusedChild();
            if (v != null) {
                onRecyclerItemClick(getRecyclerView().getChildViewHolder(v),
                        getRecyclerView().getLayoutManager().getPosition(v), v);
            }
        }
    }

    /**
     * Same focused-row click as performLoadInDeck.
     */
    @Override
    public void performSelection(int value) {
        View v;
        if (getRecyclerView() != null && getRecyclerView().getLayoutManager() != null) {
            v = getRecyclerView().getLayoutManager().getFocusedChild();
            if (v != null) {
                onRecyclerItemClick(getRecyclerView().getChildViewHolder(v),
                        getRecyclerView().getLayoutManager().getPosition(v), v);
            }
        }
    }

    @Override
    public void performNavigation(int value) {
        // Zero means no movement; otherwise the sign picks the argument, true for positive and
        // false for negative, given to moveControlledSelection.
        if (!isAdded() || value == 0) {
            return;
        }
        RecyclerView rv = getRecyclerView();
        if (rv instanceof ContextMenuReyclerView) {
            ((ContextMenuReyclerView) rv).moveControlledSelection(value > 0);
        }
    }

    /**
     * Needs the fragment view to exist. When fast scrolling is on, the scroller is linked to the
     * list and its scroll listener added, which onDestroyView removes. When it is off, the
     * scroller view is taken out of the layout.
     */
    protected void handleSectionIndexer(RecyclerView rv) {
        mFastScroller = getView().findViewById(R.id.recycler_fast_scroll);

        if (mHasFastScrollerOptions) {
            if (mFastScroller != null) {
                mFastScroller.setRecyclerView(rv);
                rv.addOnScrollListener(mFastScroller.getOnScrollListener());
            }
        } else if (mFastScroller != null && mFastScroller.getParent() != null){
            // Fast scrolling is disabled: drop the scroller from the layout
            ((ViewGroup) mFastScroller.getParent()).removeView(mFastScroller);
        }
    }

    /**
     * Sets up the fast scroller, a vertical linear layout and this fragment's scroll-state
     * listener on each new recycler view.
     */
    @Override
    protected void onRecyclerViewCreated(RecyclerView rv) {
        super.onRecyclerViewCreated(rv);
        handleSectionIndexer(rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.addOnScrollListener(mRecyclerScrollListener);
    }
}
