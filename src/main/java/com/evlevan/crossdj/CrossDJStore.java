/*
 * Full-screen list of in-app items, loaded in the background by InAppLoader and shown through
 * InAppArrayAdapter. A progress panel and the list container take turns being visible: the
 * loader's creation shows the progress panel, and its result fills the adapter and fades the list
 * in. setListShown holds the visibility state in mListShown, and onDestroy drops the view
 * references so later calls do nothing.
 */
package com.evlevan.crossdj;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evlevan.crossdj.adapters.InAppArrayAdapter;
import com.evlevan.crossdj.loaders.InAppLoader;
import com.evlevan.crossdj.objects.InAppDesc;
import com.squareup.picasso.Picasso;

import java.util.List;

import virtual.dj.mixer.circle.R;

public class CrossDJStore extends ListActivity implements LoaderManager.LoaderCallbacks<List<InAppDesc>> {

    private InAppArrayAdapter mAdapter = null;
    private FrameLayout mListContainer = null;
    /**
     * Starts true to match the list-visible layout, so the first setListShown(false, …) from
     * onCreateLoader does switch to the progress panel.
     */
    private boolean mListShown = true;
    private LinearLayout mProgressContainer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.crossdj_store);

        mProgressContainer = findViewById(R.id.progressContainer);
        mListContainer = findViewById(R.id.listContainer);

        // Loader id 0 with no arguments; this activity receives the loader callbacks.
        getLoaderManager().initLoader(0, null, this);

        ((Button) findViewById(R.id.crossDJStoreCloseButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAdapter = new InAppArrayAdapter(this, R.layout.list_inapp);
        this.setListAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The notification is shown again each time the store returns to the foreground.
        CrossDJActivity.displayNotification(this);
    }

    @Override
    public Loader<List<InAppDesc>> onCreateLoader(int i, Bundle bundle) {
        // The progress panel appears at once without animation while items load.
        setListShown(false, false);

        return new InAppLoader(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Redraws the list after a returned result, so items whose state changed are shown again.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadFinished(Loader<List<InAppDesc>> columnLoader, List<InAppDesc> shopElements) {
        // A null result keeps the current items, but the list is still revealed so the progress
        // panel does not stay up.
        if (shopElements != null) {
            mAdapter.clear();
            mAdapter.addAll(shopElements);
        }

        setListShown(true, true);
    }

    @Override
    public void onLoaderReset(Loader<List<InAppDesc>> columnLoader) {
    }

    /**
     * Does nothing when the views are gone or the requested state is already shown; otherwise it
     * swaps visibility, cross-fading when animate is true and clearing running animations when it
     * is false.
     */
    private void setListShown(boolean shown, boolean animate) {
        if (mProgressContainer != null && mListContainer != null) {
            if (mListShown != shown) {
                mListShown = shown;
                if (shown) {
                    if (animate) {
                        mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                                this, R.anim.fade_out));
                        mListContainer.startAnimation(AnimationUtils.loadAnimation(
                                this, R.anim.fade_in));
                    } else {
                        mProgressContainer.clearAnimation();
                        mListContainer.clearAnimation();
                    }
                    mProgressContainer.setVisibility(View.GONE);
                    mListContainer.setVisibility(View.VISIBLE);
                } else {
                    if (animate) {
                        mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                                this, R.anim.fade_in));
                        mListContainer.startAnimation(AnimationUtils.loadAnimation(
                                this, R.anim.fade_out));
                    } else {
                        mProgressContainer.clearAnimation();
                        mListContainer.clearAnimation();
                    }
                    mProgressContainer.setVisibility(View.VISIBLE);
                    mListContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Picasso loads the drawable resource into the view, which must be an ImageView or the cast
     * throws.
     */
    public void loadImage(int resId, View aV) {
        Picasso.with(this).load(resId).into((ImageView) aV);
    }

    @Override
    public void onDestroy() {
        // Resets the state and view references so setListShown becomes a no-op after destruction.
        mListShown = true;
        mProgressContainer = null;
        mListContainer = null;
        super.onDestroy();
    }
}
