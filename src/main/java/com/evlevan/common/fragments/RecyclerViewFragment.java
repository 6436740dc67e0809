/*
 * Hosts a RecyclerView for subclasses, binding it lazily from the fragment's root view and showing
 * either the list or a progress container. ensureRecyclerView is the single binding point: it runs
 * from onViewCreated, getRecyclerView and setRecyclerViewShown, then reapplies the stored adapter,
 * item decorations and scroll listener, so these may be set before or after the view exists.
 * onDestroyView drops view references but keeps adapter and decorations for the next binding. Item
 * clicks pass through one adapter listener that routes them to a popup menu, an outside listener
 * or the subclass hooks.
 */
package com.evlevan.common.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.evlevan.common.adapters.RecyclerViewAdapter;

import java.util.HashSet;
import java.util.Set;

import virtual.dj.mixer.circle.R;

@SuppressLint({"WrongConstant", "ResourceType", "NewApi", "StaticFieldLeak"})
public abstract class RecyclerViewFragment extends Fragment {

    private static final String TAG = "TabRecyclerViewFragment";
    public static final String ARG_DATA_INFO = "data_info";


    // Lets a host intercept item clicks before the fragment's own onRecyclerItemClick hook;
    // returning true skips that hook.
    public interface ItemClickFromFragmentListener{
        /**
         * @return true if the event is consumed, false otherwise
         */
        boolean onRecyclerItemClick(RecyclerViewFragment fromFragment, RecyclerView.ViewHolder viewHolder, int position, View itemView);
    }

    protected ItemClickFromFragmentListener mItemClickFromFragmentListener;

    public void setItemClickFromFragmentListener(ItemClickFromFragmentListener itemClickListener) {
        this.mItemClickFromFragmentListener = itemClickListener;
    }


    protected RecyclerViewAdapter<?> mAdapter;

    protected View mEmptyView;

    // Kept apart from the view so ensureRecyclerView can re-add them after the view is rebuilt; as
    // a set, adding the same decoration twice has no effect.
    protected Set<RecyclerView.ItemDecoration> mItemDecorations = new HashSet<>();
    private ViewGroup mRecyclerViewContainer;
    private RecyclerView.OnScrollListener mScrollListener;

    // May return null when called before the fragment's view exists, since ensureRecyclerView then
    // only logs.
    public RecyclerView getRecyclerView() {
        ensureRecyclerView();
        return mRecyclerView;
    }

    private RecyclerView mRecyclerView;
    private ViewGroup mProgressContainer;
    private boolean mRecyclerViewShown;
    // Installed on every adapter this fragment attaches, both in setRecyclerAdapter and in
    // ensureRecyclerView.
    private RecyclerViewAdapter.OnItemClickListener mOnItemClickListener = new RecyclerViewAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(final RecyclerView.ViewHolder viewHolder, final int position, View v) {
            // A click on the row's menu button opens a popup filled and handled by the subclass
            // hooks; the position captured at click time is passed unchanged to the menu callback.
            if (v.getId() == R.id.item_menu_image_button) {
                PopupMenu popup = new PopupMenu(getActivity(), v, Gravity.CENTER);
                onPopulatePopupMenu(popup.getMenuInflater(),popup.getMenu(),viewHolder,position);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onPopupMenuItemSelected(item,viewHolder,position);
                    }
                });
                popup.show();
            }else{
                // Any other click goes first to the outside listener; the subclass hook runs only
                // when there is no listener or it returns false.
                boolean alreadyHandled = false;
                if (mItemClickFromFragmentListener != null) {
                    alreadyHandled = mItemClickFromFragmentListener.onRecyclerItemClick(RecyclerViewFragment.this, viewHolder, position, v);
                }
                if (!alreadyHandled){
                    onRecyclerItemClick(viewHolder, position, v);
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Pending callbacks on the view's handler are removed and all view references nulled so a
        // later onViewCreated binds the new view; mAdapter and mItemDecorations survive and are
        // reapplied then.
        if (mRecyclerView != null) {
            if (mRecyclerView.getHandler() != null)
                mRecyclerView.getHandler().removeCallbacksAndMessages(null);
            mRecyclerView = null;
        }
        mRecyclerViewShown = false;
        mRecyclerViewContainer = null;
        mProgressContainer = null;
        mEmptyView = null;
        super.onDestroyView();
    }

    public void setRecyclerAdapter(RecyclerViewAdapter<?> recyclerAdapter) {

        // hadAdapter is read before mAdapter is replaced; without a view the adapter is only
        // stored and attached later by ensureRecyclerView.
        boolean hadAdapter = mAdapter != null;
        mAdapter = recyclerAdapter;
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(recyclerAdapter);
            mAdapter.setOnItemClickListener(mOnItemClickListener);
            // Only the first adapter on a hidden list reveals it, fading in when the view is
            // already attached to a window and switching instantly otherwise.
            if (!mRecyclerViewShown && !hadAdapter) {
                boolean animate = false;
                if (getView().getWindowToken() != null) {
                    animate = true;
                }
                setRecyclerViewShown(true, animate);
            }
        }
    }

    public RecyclerViewAdapter<?> getRecyclerViewAdapter() {
        return mAdapter;
    }

    public boolean changeRecyclerLayoutManager(RecyclerView.LayoutManager layoutManager) {
        if (mRecyclerView == null) {
            return false;
        }
        mRecyclerView.setLayoutManager(layoutManager);
        // The recycled pool is cleared so views from the old layout are not reused; decorations
        // are removed and forgotten too, so callers must add again any they still want.
        mRecyclerView.getRecycledViewPool().clear();
        for (RecyclerView.ItemDecoration decor : mItemDecorations) {
            mRecyclerView.removeItemDecoration(decor);
        }
        mItemDecorations.clear();
        return true;
    }

    public void addRecyclerItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        // Set.add returns false for a decoration already present, which keeps it from being added
        // to the view twice; without a view it is added once one is bound.
        boolean hasBeenChanged = mItemDecorations.add(itemDecoration);
        if (mRecyclerView != null && hasBeenChanged) {
            mRecyclerView.addItemDecoration(itemDecoration);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureRecyclerView();
    }

    public void setRecyclerViewShown(boolean shown) {
        setRecyclerViewShown(shown, true);
    }

    public void setRecyclerViewShownNoAnimation(boolean shown) {
        setRecyclerViewShown(shown, false);
    }

    public RecyclerView.ViewHolder findViewHolderForPosition(int position) {
        return mRecyclerView.findViewHolderForPosition(position);
    }

    // Swaps visibility between the progress container and the list container. Returns early when
    // detached from an activity, when the layout has no progress container (as when the root
    // itself is the RecyclerView), or when already in the requested state.
    private void setRecyclerViewShown(boolean shown, boolean animate) {
        ensureRecyclerView();
        if (getActivity() == null) {
            return;
        }
        if (mProgressContainer == null) {
            Log.e(TAG, "Can't be used without progressContainer");
            return;
        }
        if (mRecyclerViewShown == shown) {
            return;
        }
        mRecyclerViewShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
                mRecyclerViewContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
            } else {
                mProgressContainer.clearAnimation();
                mRecyclerViewContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.GONE);
            mRecyclerViewContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
                mRecyclerViewContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
            } else {
                mProgressContainer.clearAnimation();
                mRecyclerViewContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            mRecyclerViewContainer.setVisibility(View.GONE);
        }
    }

    public void setRecyclerScrollListener(RecyclerView.OnScrollListener listener) {
        this.mScrollListener = listener;
        if (mRecyclerView != null) {
            mRecyclerView.setOnScrollListener(mScrollListener);
        }
    }

    // A layout without android.R.id.empty leaves mEmptyView null, making this a no-op.
    public void manageEmptyView(boolean isRecyclerViewEmpty) {
        if (mEmptyView != null)
            mEmptyView.setVisibility(isRecyclerViewEmpty ? View.VISIBLE : View.GONE);
    }

    // Binds mRecyclerView at most once per view and returns true only on the call that does the
    // binding; false means it was already bound or the view is not created yet. A root lacking
    // R.id.recycler_view throws.
    private boolean ensureRecyclerView() {
        if (mRecyclerView != null) {
            return false;
        }
        View root = getView();
        if (root == null) {
            Log.e(TAG, "Content View not yet created.");
            return false;
        }
        // A bare RecyclerView root has no empty, progress or list containers, so those fields stay
        // null and the show/hide and empty-view calls do nothing.
        if (root instanceof RecyclerView) {
            mRecyclerView = (RecyclerView) root;
        } else {
            mRecyclerView = root.findViewById(R.id.recycler_view);
            if (mRecyclerView == null) {
                throw new RuntimeException("Your content must have a RecyclerView whose id attribute is" +
                        " 'R.id.recycler_view'");
            }
            mEmptyView = root.findViewById(android.R.id.empty);
            mProgressContainer = root.findViewById(R.id.progress_container);
            mRecyclerViewContainer= root.findViewById(R.id.recycler_container);
        }

        // Set before the adapter check: the nested setRecyclerViewShown call below compares
        // against it, and finds mRecyclerView already set so its own ensureRecyclerView returns
        // without recursing. With no adapter yet, the progress container stays visible until
        // setRecyclerAdapter supplies one.
        mRecyclerViewShown = true;
        if (mAdapter != null) {
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.setOnItemClickListener(mOnItemClickListener);
        } else {
            if (mProgressContainer != null)
                setRecyclerViewShown(false, false);
        }
        if (!mItemDecorations.isEmpty()) {
            for (RecyclerView.ItemDecoration decor : mItemDecorations) {
                mRecyclerView.addItemDecoration(decor);
            }
        }
        // Attaches the stored scroll listener, which may be null, then hands the view to
        // onRecyclerViewCreated last so subclasses find adapter and decorations already in place.
        mRecyclerView.setOnScrollListener(mScrollListener);
        registerForContextMenu(mRecyclerView);
        onRecyclerViewCreated(mRecyclerView);
        return true;
    }

    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View view) { }

    protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu menu, RecyclerView.ViewHolder itemViewHolder, int itemPosition) { }
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder itemViewHolder, int itemPosition){return false;}

    // Defaults to a vertical linear list; skipped when the fragment has no activity, leaving the
    // view without a layout manager.
    protected void onRecyclerViewCreated(RecyclerView rv) {
        if (getActivity() != null) {
            rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
    }

}
