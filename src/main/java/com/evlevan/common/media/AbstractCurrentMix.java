package com.evlevan.common.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;

import java.util.HashSet;
import java.util.Set;

/**
 * Provides functional basics for a current mix object. It helps handling all information and transitions between tracks.
 * 
 */

public abstract class AbstractCurrentMix extends MediaQueue implements CurrentMedia.Listener {
	// static constant
	@SuppressWarnings("unused")
	private static final String TAG = "AbstractCurrentMix";

	// MixListener related
	// The following set is the receivers listeners
	protected Set<MixListener> currentMixListeners = new HashSet<>();

	// current mix position (ms) (include track position (ms?) and offset (ms))
	private double mCurrentMixDuration = 0;
	// info of current playing mix
	protected MixInfo mCurrentMixInfo = null;

	// uri to know which mix is loaded
	private Uri mCurrentMixUri = MEDIA_QUEUE_URI;

	// while set, position updates are not forwarded to the listeners
	protected volatile boolean mDirty = false;

	private double mOffsetMixPosition = 0;

	// handler to post Runnable on UIThread
	private Handler mMainThreadHandler;

	protected AbstractCurrentMix(Context context) {
		super(context);

		setMode(QueueMode.NORMAL);

		// Position callbacks are posted through this handler because MixListener methods are
		// @MainThread.
		mMainThreadHandler = new Handler(Looper.getMainLooper());

		currentMedia.registerListener(this);
		// loadMix runs from this base constructor, so a subclass override runs before that
		// subclass's own field initializers.
		loadMix(MEDIA_QUEUE_URI);
	}

	public MixInfo getCurrentMixInfo() {
		return mCurrentMixInfo;
	}

	/**
	 * Retrieves instance of {@link AbstractCurrentMix}.
	 * 
	 * @param context
	 *            The context used to retrieve instance.
	 * @return the unique instance of {@link AbstractCurrentMix}.
	 */
	public static AbstractCurrentMix getInstance(Context context) {
		return (AbstractCurrentMix) MediaQueue.getInstance(context.getApplicationContext());
	}

	/**
	 * Registers a MixListener for monitoring certain datas from the current
	 * track
	 * 
	 * @param listener
	 *            Listener to register.
	 * @param updateListenerCurrentValue
	 *            <code>true</code> or <code>false</code> to update (invoke) the
	 *            listener callback methods with current values, from the state.
	 * @return <code>true</code> if the listener was successfully registered,
	 *         <code>false</code> if it was already registered.
	 */
	@MainThread
	public boolean registerCurrentMixListener(MixListener listener, boolean updateListenerCurrentValue) {
		// A duplicate registration returns false without replaying the current values.
		if (!currentMixListeners.add(listener)) {
			return false;
		}

		if (updateListenerCurrentValue) {
			// be carefull, mCurrentMixInfo could be not updated yet in this
			// context ?
			listener.onCurrentMixChanged(mCurrentMixInfo);

			listener.elapsedTimeChanged((long) mCurrentMixDuration);

		}
		return true;

	}

	/**
	 * UnRegisters a MixListener that was registered using
	 * {@link #registerCurrentMixListener(com.evlevan.common.media.AbstractCurrentMix.MixListener, boolean)}
	 * 
	 * @param listener
	 *            Listener to unRegister.
	 * @return <code>true</code> if the listener was successfully unregistered,
	 *         <code>false</code> if the listener was not previously registered.
	 */
	@MainThread
	public boolean unRegisterCurrentMixListener(MixListener listener) {
		return currentMixListeners.remove(listener);
	}

	// CurrentMedia
	@Override
	public void onCurrentMediaIsPreparing(MediaInfo media, int deckIndex) {

	}

	@Override
	public void onCurrentMediaChanged(MediaInfo media, int deckIndex) {
		if (media != null) {
			if (mCurrentMixInfo != null) {
				// Start of the new track within the whole mix, looked up by its queue index. If no
				// mix info is loaded, the previous track's offset stays in effect.
				mOffsetMixPosition = mCurrentMixInfo.positionInfos.get(media.tmpQueueIndex).positionOffsetMs;
			}
		}
	}

	@Override
	public void onCurrentMediaPlayStateChanged(boolean playState) {

	}

	@Override
	public void onCurrentMediaPositionChanged(double currentMediaPosition) {
		// While dirty, the stored mix position is left unchanged as well, not just the listener
		// updates.
		if (!mDirty) {

			// Mix position is the track's start offset plus its own position, e.g. 180000 + 5000
			// gives 185000.
			mCurrentMixDuration = mOffsetMixPosition + currentMediaPosition;
			// FIXME: very dirty, find something better
			mMainThreadHandler.post(new PositionChangedMixRunnable(mCurrentMixDuration));
		}
	}

	/**
	 * Behaviour when position of curent media changed.
	 */
	private class PositionChangedMixRunnable implements Runnable {

		private long currentMixPosition = 0;

		/**
		 * Handles position change.
		 * 
		 * @param currentMixPosition
		 *            Current position of mix.
		 */
		public PositionChangedMixRunnable(double currentMixPosition) {
			// The value is captured when posted and truncated toward zero, e.g. 185000.9 becomes
			// 185000.
			this.currentMixPosition = (long) currentMixPosition;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			// The HashSet iterator is fail-fast, so a listener that registers or unregisters from
			// inside elapsedTimeChanged throws ConcurrentModificationException.
			for (MixListener listener : currentMixListeners) {
				listener.elapsedTimeChanged(currentMixPosition);
			}
		}
	}

	/**
	 * Update URI to load mix, without changing the index tables.
	 * 
	 * To be used ONLY for async export MAINTAIN KEEPING CURRENT MIX TO NOT
	 * BREAK ANYTHING ! The current mix is restored by
	 * {@link #exportHasFinished()}.
	 * 
	 * @param uri
	 *            the uri to load
	 */

	public void loadMixUriForExportOnly(Uri uri) {
		// not setting current playlistUri because we want to keep track of
		// current one
		MEDIA_QUEUE_URI = uri;
		// mCurrentMixUri is left untouched so exportHasFinished can bring the current mix back.
		mPlaylistUri = MEDIA_QUEUE_URI;
	}

	/**
	 * To be called ONLY when async export finished to unload everything from
	 * the mix that has been exported.
	 */

	public void exportHasFinished() {
		// hack to load current mix cleanly
		MEDIA_QUEUE_URI = mCurrentMixUri;
		mixUriChanged();
	}

	/**
	 * Loads the mix at the given uri.
	 * 
	 * @param uri
	 *            the uri to load (remote or local)
	 */
	public abstract void loadMix(Uri uri);

	/**
	 * Interface used to signal chnage of the current track and its elapsed
	 * time, actual position in ms.
	 * 
	 */
	public interface MixListener {
		@MainThread
		void onCurrentMixChanged(MixInfo mixInfo);

		@MainThread
		void elapsedTimeChanged(long mixElapsedDuration);
	}

	protected void mixUriChanged() {
		// Order matters: the playlist URI is taken from MEDIA_QUEUE_URI first, then recorded as
		// the current mix, and only then are the index tables reset.
		mPlaylistUri = MEDIA_QUEUE_URI;
		mCurrentMixUri = mPlaylistUri;
		indexManager.reset();
	}

	/**
	 * Retrieves mix's infos based on the loaded mix file's cursor.
	 */
	protected abstract MixInfo retrieveMixInfoFromQuery(Cursor cursor);
}
