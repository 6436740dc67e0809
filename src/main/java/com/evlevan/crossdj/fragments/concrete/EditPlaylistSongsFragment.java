/*
 * Shows the songs of one playlist in play order and lets the user reorder them by drag and drop or
 * remove them by swiping a row sideways. A loader delivers the cursor to the adapter. The drag
 * listener switches the adapter's floating state and commits the final move to mPlaylist. The item
 * touch listener turns a horizontal gesture into a swipe, moves the row with the finger and, on
 * release, either slides it off and removes the member or springs it back. onCreate must run
 * first, since it builds mPlaylist and reads the slop, fling and animation settings the listeners
 * use.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.media.MediaPlaylist;
import com.evlevan.common.widgets.DragAndDropRecyclerView;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.adapters.EditPlaylistSongsAdapter;
import com.evlevan.crossdj.cursors.MappedCursor;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.loaders.PlaylistSongsLoader;

import virtual.dj.mixer.circle.R;

@SuppressWarnings("ResourceType")
@SuppressLint({"NewApi", "StaticFieldLeak"})
public final class EditPlaylistSongsFragment extends AbstractSongsFragment<Cursor> {

	// Built in onCreate on mContentUri; every reorder and removal made in this screen goes through
	// it.
	MediaPlaylist mPlaylist;

	private String mPlaylistName;

	// Horizontal travel in pixels, read from a dimension resource, before a touch becomes a swipe;
	// a value of zero or less turns swiping off.
	private float mSlop;

	// Read from the RecyclerView on the first handled touch while still 0; the half-width and 20%
	// removal thresholds depend on it.
	private int mRecyclerViewWidth = 0;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	private long mAnimationTime;

	private DragAndDropRecyclerView.OnMoveElementListener mOnMoveListener = new DragAndDropRecyclerView.OnMoveElementListener() {
		@Override
		public void startMove(int startPosition) {
			((EditPlaylistSongsAdapter) mAdapter).setElementsAreFloating(true, startPosition);
		}

		@Override
		public void onElementMoved(int startPosition, int fingerPosition) {
			((EditPlaylistSongsAdapter) mAdapter).updateFloatingElements(startPosition, fingerPosition);
		}

		@Override
		public void endMove(int from, int to) {
			// The move is applied only when both positions are non-negative; otherwise neither the
			// adapter nor the playlist is changed.
			if (from >= 0 && to >= 0) {
				((EditPlaylistSongsAdapter) mAdapter).setElementsAreFloating(false, -1);
				mPlaylist.move(from, to);
			}
		}
	};

	private RecyclerView.OnItemTouchListener mOnTouchListener = new RecyclerView.OnItemTouchListener() {

		// The row picked by onInterceptTouchEvent, which onTouchEvent then translates and
		// manageEndSwipe removes or restores.
		View swipingView;

		float initialXPosition;
		VelocityTracker velocityTracker;

		boolean cellIsMobile = false;

		// Runs on ACTION_UP: it measures the release velocity and distance, then decides between
		// removing the row and animating it back to 0.
		private void manageEndSwipe(RecyclerView rv, MotionEvent event) {

			if (velocityTracker != null) {
				velocityTracker.addMovement(event);
				// Velocities come out in pixels per second, in the same units as the scaled fling
				// limits from ViewConfiguration.
				velocityTracker.computeCurrentVelocity(1000);
				float velX = Math.abs(velocityTracker.getXVelocity());
				float velY = Math.abs(velocityTracker.getYVelocity());
				// The tracker is released and nulled so the next swipe obtains a fresh one in
				// onTouchEvent.
				velocityTracker.clear();
				velocityTracker.recycle();
				velocityTracker = null;
				// With a 1000 px wide list, a drag of 501 px removes the row at any speed, while a
				// 250 px drag removes it only if the horizontal speed is within the fling limits
				// and above the vertical speed.
				float xAxisOffset = Math.abs(initialXPosition - event.getRawX());

				// Remove the item when swiped past half the width, or flung far enough horizontally
				if (xAxisOffset > mRecyclerViewWidth / 2
						|| (mMinFlingVelocity <= velX && velX <= mMaxFlingVelocity
						&& velY < velX && xAxisOffset >= mRecyclerViewWidth * 0.2F)) {
					int position = rv.getChildViewHolder(swipingView).getPosition();
					// Kept final so the animation listener can remove this playlist member once
					// the slide ends.
					final long memberId = ((MappedCursor) ((EditPlaylistSongsAdapter) mAdapter).getCursorAtAdapterPosition(position)).getPlaylistMemberId();
					ViewPropertyAnimatorCompat animator = ViewCompat.animate(swipingView);

					// The row leaves toward the side it was dragged to: zero or negative
					// translation sends it one full width left.
					float tX = swipingView.getTranslationX() <= 0 ? -swipingView.getWidth() : swipingView.getWidth();

					swipingView.clearAnimation();
					animator.translationX(tX)
							.setDuration(300l)
							.setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.overshoot))
							.setListener(new ViewPropertyAnimatorListener() {

								// Set on cancel so that onAnimationEnd puts the row back instead
								// of removing the member.
								boolean hasBeenCanceled = false;

								@Override
								public void onAnimationStart(View view) {

								}

								@Override
								public void onAnimationEnd(View view) {
									if (hasBeenCanceled) {
										view.setTranslationX(0);
									} else {
										mPlaylist.removeMedia(
												memberId
										);
									}
								}

								@Override
								public void onAnimationCancel(View view) {
									hasBeenCanceled = true;
								}
							})
							.start();
				} else {
					ViewCompat.animate(swipingView).translationX(0)
							.setDuration(mAnimationTime)
							.setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.bounce))
							.start();
				}
			}
		}

		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
			// Swipes are only considered while the list is not scrolling, so vertical scrolling is
			// not taken over.
			if (rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						initialXPosition = event.getRawX();
						break;
					case MotionEvent.ACTION_MOVE:
						float xAxisCurrentPosition = event.getRawX();
						float xAxisOffset = Math.abs(initialXPosition - xAxisCurrentPosition);
						if (mSlop <= 0) {
							return false;
						}
						if (xAxisOffset > mSlop) {
							cellIsMobile = true;
							// The row under the finger becomes the swipe target; if there is none,
							// the gesture stays with the list.
							swipingView = rv.findChildViewUnder(event.getX(), event.getY());
							if (swipingView == null) {
								cellIsMobile = false;
							}
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						cellIsMobile = false;
						break;
				}
				// Returning true takes over the gesture, so the remaining events go to
				// onTouchEvent.
				return cellIsMobile;
			}
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent event) {
			if (swipingView != null) {
				if (velocityTracker == null) {
					velocityTracker = VelocityTracker.obtain();
				}
				if (mRecyclerViewWidth <= 0) {
					mRecyclerViewWidth = rv.getWidth();
				}
				switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						float xAxisCurrentPosition = event.getRawX();
						// Signed, unlike in the intercept check, so the row follows the finger in
						// either direction.
						float xAxisOffset = xAxisCurrentPosition - initialXPosition;
						velocityTracker.addMovement(event);

						swipingView.setTranslationX(xAxisOffset);
						break;
					case MotionEvent.ACTION_UP:
						cellIsMobile = false;
						manageEndSwipe(rv, event);
						break;
					case MotionEvent.ACTION_CANCEL:
						cellIsMobile = false;
						// On cancel nothing is removed: the tracker is released and the row slides
						// back to rest.
						velocityTracker.recycle();
						velocityTracker = null;
						ViewCompat.animate(swipingView).translationX(0)
								.setDuration(mAnimationTime)
								.start();
						break;
				}
			}
		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The analysis, search and sort options are off, which matches the sort getters below
		// returning null.
		setHasAnalysisOptions(false);
		setHasSearchOptions(false);
		setHasSortOrderOptions(false);
		Bundle args = getArguments();
		if (args != null) {
			mPlaylistName = args.getString("playlist_name");
		}

		if (!TextUtils.isEmpty(mPlaylistName)) {
			// Without a playlist name the title stays as set by the base class.
			mTitle = getString(R.string.edit_stuff, mPlaylistName);
		}

		mPlaylist = new MediaPlaylist(getActivity(), mContentUri);

		mSlop = getResources().getDimension(R.dimen.min_swipe_touch_slop);

		ViewConfiguration vc = ViewConfiguration.get(getActivity());
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mAnimationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	// Rows are ordered by play_order, so adapter positions line up with the from and to indices
	// that endMove passes to mPlaylist.move.
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		//noinspection WrongConstant
		return new PlaylistSongsLoader(getActivity(),
				mContentUri,
				null,
				null,
				null,
				"play_order",
				false,
				null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The first load creates the adapter; later loads only swap its cursor.
		if (mAdapter == null) {
			setRecyclerAdapter(new EditPlaylistSongsAdapter(getActivity(), data));
		} else {
			((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor reference when the loader's data goes away.
		if (mAdapter != null) {
			((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
		}
	}

	// No sort preferences are kept, since sorting is disabled in onCreate.
	@Override
	protected String getSortColumnIndexPrefName() {
		return null;
	}

	@Override
	protected String getSortOrientationPrefName() {
		return null;
	}

	@Override
	protected AbstractSongsFragment.SortColumnItem[] getSortColumns() {
		return null;
	}

	@Override
	protected View createMainView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.edit_playlist_songs_fragment, container, false);
	}

	@Override
	protected Uri getDefaultContentUri() {
		return CrossMediaStore.Collection.CONTENT_URI;
	}

	@Override
	protected int getDefaultSearchHintRes() {
		return R.string.search_for_tracks;
	}

	@Override
	protected void onRecyclerViewCreated(RecyclerView rv) {
		super.onRecyclerViewCreated(rv);
		// The cast below requires the edit_playlist_songs_fragment layout to provide a
		// DragAndDropRecyclerView.
		rv.setHasFixedSize(true);
		((DragAndDropRecyclerView) rv).setOnMoveListener(mOnMoveListener);
		rv.addOnItemTouchListener(mOnTouchListener);
	}
}
