/*
 * Keeps one shared queue of tracks stored under a playlist URI, moves a playback index through it
 * and tells registered listeners about each change. Callers get the shared object from
 * getInstance(Context), which builds it once, either directly or through an optional Factory.
 * Adds, removals and edits to mix positions, lengths and transitions are stored through
 * PlaylistManager at the queue URI. They are also copied onto the media loaded in the two decks of
 * MixSession. TrackIndexManager holds the current index, wraps it at both ends and, in shuffle,
 * draws random unvisited indexes.
 */
package com.evlevan.common.media;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.BeatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Class that handles the Queue and play it.<br/>
 * Use only 1 instance of this, else sync issue might occurs
 */
public class MediaQueue extends MediaPlaylist {

    /**
     * SHUFFLE only changes how TrackIndexManager picks the next index, while SHUFFELIZE_QUEUE asks
     * PlaylistManager to reorder the stored queue; REPEAT_ONETRACK keeps getNext and the
     * playable-media walks on the same track.
     */
    public enum QueueMode {
        NORMAL, LOOPED, SHUFFLE, REPEAT_ONETRACK, SHUFFELIZE_QUEUE
    }

    /**
     * Null until getInstance(Context) first runs; after that both getInstance overloads return
     * this same object.
     */
    protected static MediaQueue mInstance;
    /**
     * Read once, when the constructor hands it to the base playlist, so it has to hold the queue
     * URI before the first getInstance(Context).
     */
    public static Uri MEDIA_QUEUE_URI = null;
	/**
	 * Replaced each time the constructor runs; the queue reads the playing queue index and deck
	 * from it.
	 */
	public static CurrentMedia currentMedia = null;

    protected TrackIndexManager indexManager = new TrackIndexManager();

    /**
     * Starts as LOOPED; setMode ignores a request for the mode already set.
     */
    private QueueMode queueMode = QueueMode.LOOPED;

    /**
     * A synchronized set still needs a manual lock while iterating, which is why every
     * notification loop holds synchronized(listeners); registering the same listener twice stores
     * it once.
     */
    private Set<QueueListener> listeners = Collections.synchronizedSet(new HashSet<QueueListener>());


    /**
     * Only consulted when the instance is first built, so it must be set before the first
     * getInstance(Context).
     */
    private static Factory sFactory;

    protected static interface Factory {
        MediaQueue createInstance(Context context);
    }

    /**
     * Callbacks run on the thread that changed the queue while the listener set is locked, so a
     * listener should not block for long.
     */
    public static interface QueueListener {
        void positionHasChanged(MediaQueue instance);

        void queueReset(MediaQueue instance);

        void mediaAdded(MediaQueue instance, int startPosition, int numTracksAdded);

        void mediaRemoved(MediaQueue instance, List<Pair<Integer, Integer>> removedPositions);

        void mediaMoved(MediaQueue instance, int start, int end);

        void queueModeHasChanged(MediaQueue instance, QueueMode newQueueMode);
    }

    /**
     * Uses the application context so the long-lived singleton holds no reference to a
     * shorter-lived context.
     */
    protected MediaQueue(final Context context) {
        super(context.getApplicationContext(), MEDIA_QUEUE_URI);

		currentMedia = new CurrentMedia(context.getApplicationContext());
    }

    public static MediaQueue getInstance(Context context) {
        if (mInstance != null)
            return mInstance;
        else {
            if (sFactory == null) {
                mInstance = new MediaQueue(context);
            } else {
                mInstance = sFactory.createInstance(context);
            }
            return mInstance;
        }
    }

    /**
     * Returns null if getInstance(Context) has not yet been called.
     */
    public static MediaQueue getInstance() {
        return mInstance;
    }

    /**
     * Add a factory method for the Singleton
     */
    public static void setFactory(Factory f) {
        sFactory = f;
    }

    /**
     * Works out where new tracks start and notifies listeners. By default they are taken to be
     * appended: with 10 tracks after the refresh and 3 added, start is 7. A "Position" query
     * parameter of 0 or more overrides this, and a non-numeric value makes parseInt throw.
     */
    public void notifyMediaHasBeenAddedToQueue(Uri playlistUri, int numTracksAdded) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Log.e("MvLib", "Queue change should not be called on the main looper !");
        }

        // The track count must be refreshed first, since the default start position is derived
        // from it.
        updateNumTracksFromDB();

        String offsetPositionArgs = playlistUri.getQueryParameter("Position");
        int startPosition = mNumTracks - numTracksAdded;
        if(startPosition < 0) {
            Log.e("MvLib", " Media has been added, but the numTracksAdded excess the numTracks in Queue.");
            startPosition = 0;
        }

        if(!TextUtils.isEmpty(offsetPositionArgs)) {
            int argsPosition = Integer.parseInt(offsetPositionArgs);
            if(argsPosition >= 0) {
                startPosition = argsPosition;
            }
        }

        synchronized (listeners) {
            for (QueueListener listener : listeners) {
                listener.mediaAdded(this, startPosition, numTracksAdded);
            }
        }
    }

    /**
     * A URI carrying reset=true notifies no listeners and only clears the index when the queue is
     * now empty; any other removal passes the given ranges to every listener unchanged.
     */
    public void notifyMediaHasBeenRemovedFromQueue(Uri queueUri, List<Pair<Integer, Integer>> mediaRemovedRange) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Log.e("MvLib", "Queue change should not be called on the main looper !");
        }

        updateNumTracksFromDB();

        if(queueUri.getBooleanQueryParameter("reset", false)) {
            if(mNumTracks <= 0) {
                indexManager.reset();
            }
        } else {
            synchronized (listeners) {
                for (QueueListener listener : listeners) {
                    listener.mediaRemoved(this, mediaRemovedRange);
                }
            }
        }
    }

    /**
     * Marks the insert as random only in SHUFFLE mode; if there was no current index yet (-1 after
     * reset) the queue moves to position 0.
     */
    private void internalAdd(PlaylistManager.AddPlaylistParameter parameter, QueueMode mode) {
        parameter.isRandomlyAdded = mode == QueueMode.SHUFFLE;

        super.add(parameter);

        if (getCurrentIndex() < 0) {
            setCurrentIndex(0);
        }
    }

    public void add(PlaylistManager.AddPlaylistParameter parameter, QueueMode mode) {
        internalAdd(parameter, mode);
    }

    public void addSetOfTracks(Set<Long> mediaDbIds) {
        PlaylistManager.getInstance(mContext).addSetOfTracks(mPlaylistUri, mediaDbIds);
    }

    /**
     * Inserts right after the track now playing, e.g. playing queue index 4 gives offset 5.
     */
    public void addNext(PlaylistManager.AddPlaylistParameter parameter, QueueMode mode) {
        parameter.positionOffset = currentMedia.getCurrentQueueIndex() + 1;
        internalAdd(parameter, mode);
    }

    public void addAtStart(PlaylistManager.AddPlaylistParameter parameter, QueueMode mode) {
        parameter.positionOffset = 0;
        internalAdd(parameter, mode);
    }

    public boolean removeMediaAtPosition(int zeroBasedPosition) {
        return PlaylistManager.getInstance(mContext).removeFromPlaylistAtPosition(zeroBasedPosition, mPlaylistUri);
    }

    /**
     * Stores the new transition, then applies it live to the auto-mix engine only when the deck
     * holding that queue position is the current deck.
     */
    public void changeTransition(int position, int transitionId) {
        PlaylistManager.getInstance(mContext).updateTransitionIndexAtPosition(MEDIA_QUEUE_URI, position, transitionId);

        for(int i = 0 ; i < 2 ; i++) {
            MediaInfo info = MixSession.getInstance().mediaLoader().getMedia(i);
            if(info != null && info.tmpQueueIndex == position && currentMedia.getCurrentDeck() == i) {
                MixSession.getInstance().autoMixEngine().changeTransition(transitionId);
            }
        }
    }

    /**
     * Applies to the track now playing, updating the stored row, the in-memory media and the
     * player for the current deck, in that order.
     */
    public void changeMixInPos(double mixInPosMs) {
        PlaylistManager.getInstance(mContext)
                .updateMixInPosAtPosition(MEDIA_QUEUE_URI, currentMedia.getCurrentQueueIndex(), mixInPosMs);
        currentMedia.getCurrentMedia().mixInTransitionArea.mixPos = mixInPosMs;
        MixSession.getInstance().player().setPlayerMixInPos(currentMedia.getCurrentDeck(), mixInPosMs, true);
    }

    public void changeMixOutPos(double mixOutPosMs) {
        PlaylistManager.getInstance(mContext)
                .updateMixOutPosAtPosition(MEDIA_QUEUE_URI, currentMedia.getCurrentQueueIndex(), mixOutPosMs);
        currentMedia.getCurrentMedia().mixOutTransitionArea.mixPos = mixOutPosMs;
        MixSession.getInstance().player().setPlayerMixOutPos(currentMedia.getCurrentDeck(), mixOutPosMs, true);
    }

    /**
     * Stores the length in beats, then updates each loaded deck media at that position. For the
     * current deck it converts beats to milliseconds with that track's BPM for mix-out. It
     * converts with the next deck's BPM for mix-in. A BPM of 0 or less returns from the whole
     * method, so any deck not yet checked is left untouched.
     */
    public void changeTransitionLength(int position, int transitionLengthBeats) {
        PlaylistManager.getInstance(mContext)
                .updateTransitionLengthAtPosition(MEDIA_QUEUE_URI, position, transitionLengthBeats);

        for(int i = 0 ; i < 2 ; i++) {
            MediaInfo info = MixSession.getInstance().mediaLoader().getMedia(i);
            if(info != null && info.tmpQueueIndex == position) {
                info.transitionLength = transitionLengthBeats;
                if (currentMedia.getCurrentDeck() == i) {
                    if (info.Bpm <= 0L) {
                        return;
                    }
                    double mixOutLengthMs = BeatUtils.convertMixLengthBeatsIntoMs(info.Bpm, transitionLengthBeats);
                    MediaInfo nextInfo = MixSession.getInstance().mediaLoader().getMedia(currentMedia.getNextDeck());
                    MixSession.getInstance().player().setPlayerMixOutLength(i, mixOutLengthMs, false);
                    if (nextInfo != null) {
                        double mixInLengthMs = BeatUtils.convertMixLengthBeatsIntoMs(
                                nextInfo.Bpm,
                                transitionLengthBeats);
                        MixSession.getInstance().player()
                                .setPlayerMixInLength(currentMedia.getNextDeck(), mixInLengthMs, true);
                    }
                }
            }
        }
    }

    public void applyMixLengthAndTransitionNearMediaId(long mediaId, double mixInLengthMs, double mixOutLengthMs,
            float analysedBPM, PlaylistManager.TransitionMixCallback callback) {
        PlaylistManager.getInstance(mContext)
                .applyMixLengthAndTransitionNearMediaId(MEDIA_QUEUE_URI, mediaId, mixInLengthMs, mixOutLengthMs,
                        analysedBPM, callback);
    }


    /**
     * After the base move, shifts each deck's stored queue index the way moving one row shifts the
     * others. Moving from 2 to 5 turns index 4 into 3 and index 2 into 5, while index 1 stays.
     * Listeners hear about it only if some deck index changed.
     */
    @Override
    public void move(int from, int to) {
        super.move(from, to);

        boolean notifyListener = false;

        int currentQueueIndex = getCurrentIndex();

        for(int i = 0 ; i < 2 ; i++) {
            MediaInfo info = MixSession.getInstance().mediaLoader().getMedia(i);
            if(info != null) {
                int tmpIndex = info.tmpQueueIndex;
                if (tmpIndex >= 0) {
                    if (tmpIndex > from && tmpIndex <= to) {
                        tmpIndex--;
                    } else if (tmpIndex < from && tmpIndex >= to) {
                        tmpIndex++;
                    } else if (tmpIndex == from) {
                        tmpIndex = to;
                    }

                    if (tmpIndex != info.tmpQueueIndex) {
                        // When the current index sat two past a deck's old index, it is kept two
                        // past the new one, e.g. deck at 3 and current 5, moved to 6, gives
                        // current 8 (wrapped by setIndex if past the end).
                        if (currentQueueIndex == info.tmpQueueIndex + 2) {
                            setCurrentIndex(tmpIndex + 2);
                        }
                        info.tmpQueueIndex = tmpIndex;
                        notifyListener = true;
                    }
                }
            }
        }

        if(notifyListener) {
            synchronized (listeners) {
                for (QueueListener listener : listeners) {
                    listener.mediaMoved(this, from, to);
                }
            }
        }
    }

    /**
     * Stamps the queried position on the returned media; move, changeTransition and
     * changeTransitionLength match decks to queue rows through this value.
     */
    @Override
    public MediaInfo getMediaInfo(int position) {
        MediaInfo mediaInfo = super.getMediaInfo(position);
        if(mediaInfo != null) {
            mediaInfo.tmpQueueIndex = position;
        }

        return mediaInfo;
    }

    /**
     * Applies the mode in a fixed order. Shuffle is only staged here and takes effect on the next
     * indexManager.next(). PlaylistManager reorders the stored queue for SHUFFELIZE_QUEUE, and a
     * negative result leaves the playing index as it was. The manager index then syncs to the
     * playing index, and listeners get mediaMoved from the old index and then queueModeHasChanged.
     */
    public void setMode(QueueMode mode) {
        if(queueMode != mode) {
            queueMode = mode;
            indexManager.setShuffle(mode == QueueMode.SHUFFLE);

            // is the mode compatible with reordering the database order, if so do it
			final int actualTmpTrackIndex = currentMedia.getCurrentQueueIndex();
            int newTmpTrackIndex = PlaylistManager.getInstance(mContext).setRandomOrderAndGiveNewIndex(mode == QueueMode.SHUFFELIZE_QUEUE, actualTmpTrackIndex);

            if(newTmpTrackIndex >= 0)
				currentMedia.updateCurrentQueueIndex(newTmpTrackIndex);

			final int itemSelected = currentMedia.getCurrentQueueIndex();
			setCurrentIndex(itemSelected);
			// This next() is what activates the staged shuffle flag; in REPEAT_ONETRACK the index
			// stays on the playing track.
			if (queueMode != QueueMode.REPEAT_ONETRACK) indexManager.next();

            if (itemSelected >= 0) {
                synchronized (listeners) {
                    for (QueueListener listener : listeners) {
                        listener.mediaMoved(this, actualTmpTrackIndex, itemSelected);
                    }
                }
            }

            synchronized (listeners) {
                for (QueueListener listener : listeners) {
                    listener.queueModeHasChanged(this, queueMode);
                }
            }

        }
    }

    public QueueMode getMode() {
        return queueMode;
    }

    void save() {
    }

    void open() {
    }


    public MediaInfo getCurrent() {
        return getMediaInfo(indexManager.currentIndex);
    }

    /**
     * Advances first so listeners read the new position.
     */
    public void changeQueueToNextPositionAndStart() {
        indexManager.next();
        synchronized (listeners) {
			for (QueueListener listener : listeners) {
				listener.positionHasChanged(this);
			}
        }
    }

    /**
     * Returns the media at the current index and advances past it, skipping entries not playable
     * in the current mix mode. In NORMAL mode with 3 tracks and current 2, it returns item 2, the
     * index wraps to 0 (not above 2), and reset makes later calls return null. REPEAT_ONETRACK
     * puts the index back on the returned track.
     */
    public MediaInfo getNext() {
        MediaInfo result = null;
        if (indexManager.currentIndex >= 0 && getNumPlayableTracks() > 0) {
            int index = -1;
            int tmpIndex = indexManager.currentIndex;
            do {
                index = indexManager.currentIndex;
                result = getMediaInfo(indexManager.currentIndex);
                indexManager.next();
            } while (!isPlayableInCurrentMode(result));

            // in NORMAL mode the queue stops once it wrapped around
            if (queueMode == QueueMode.NORMAL && indexManager.currentIndex <= tmpIndex) {
                indexManager.reset();
            }

            if (queueMode == QueueMode.REPEAT_ONETRACK) {
                this.setCurrentIndex(index);
            }
        }
        return result;
    }

    /**
     * -1 makes the walk start from the playing queue index.
     */
    public MediaInfo getPrev() {
        return getPrevPlayableMedia(-1);
    }


    /**
     * Outside NORMAL mix mode, online tracks are left out of the count, matching
     * isPlayableInCurrentMode.
     */
    public int getNumPlayableTracks() {
        int numTracks = getCount();

        if(MixSession.getCurrentMode() != MixSession.Mode.NORMAL) {
            numTracks -= mNumOnlineTracks;
        }

        return numTracks;
    }

    /**
     * A null entry counts as playable, so the search loops stop on it instead of walking past it.
     */
    public boolean isPlayableInCurrentMode(final MediaInfo info) {
        return info == null || MixSession.getCurrentMode() == MixSession.Mode.NORMAL
                || info.sourceType != MediaInfo.srcType_Rdio;
    }

    public boolean isPlayableInCurrentMode(int queuePos) {
        return isPlayableInCurrentMode(getMediaInfo(queuePos));
    }

    public void addQueueListener(QueueListener listener) {
        listeners.add(listener);
    }

    public void removeQueueListener(QueueListener listener) {
        listeners.remove(listener);
    }

    /**
     * Clears the index to -1 before deleting every queue row, then notifies listeners.
     */
    public void reset() {
        indexManager.reset();
        PlaylistManager.getInstance(mContext).removeAll(mPlaylistUri);
        synchronized (listeners) {
            for (QueueListener listener : listeners) {
                listener.queueReset(this);
            }
        }
    }

    /**
     * setIndex wraps the value: negative becomes the last index, and anything past the end becomes
     * 0.
     */
    public void changeQueuePositonAndStart(int queuePos) {
        this.setCurrentIndex(queuePos);
        synchronized (listeners) {
            for (QueueListener listener : listeners) {
                listener.positionHasChanged(this);
            }
        }
    }

    public void addSuggestedTracks(int numTracksToLoad) {
        PlaylistManager.getInstance(mContext).addSuggestedTracks(mPlaylistUri, numTracksToLoad);
    }


    // ___ track index manager

    public void setCurrentIndex(int index) {
        this.indexManager.setIndex(index);
    }

    private int getCurrentIndex() {
        return this.indexManager.currentIndex;
    }

    public void incIndex() {
        this.indexManager.next();
    }

    public void decIndex() {
        this.indexManager.previous();
    }


    /**
     * Always steps linearly, even in shuffle: with 5 tracks, index 4 gives 0.
     */
    public int getIndexAfter(final int index) {
        int result = index + TrackIndexManager.DELAY_FOR_NEXT;

        if (result >= getCount()) {
            result = 0;
        }
        return result;
    }

    /**
     * With 5 tracks, index 0 gives 4; with an empty queue it gives -1.
     */
    public int getIndexBefore(final int index) {
        int result = index - TrackIndexManager.DELAY_FOR_NEXT;

        if (result < 0) {
            result = getCount() - 1;
        }
        return result;
    }


    /**
     * Starts from the playing queue index when the argument is negative and, unless
     * REPEAT_ONETRACK, steps one ahead before searching. With 5 tracks from 3, if item 4 is not
     * playable, it checks 4, then 0, returns 0 and leaves the index at 1. In REPEAT_ONETRACK
     * getIndexBefore steps back so the stored index is the found track.
     */
    public MediaInfo getNextPlayableMedia(int fromQueueIndex) {
		MediaInfo mediaInfo = null;
        if (getNumPlayableTracks() > 0) {
            int index = fromQueueIndex < 0
                              ? currentMedia.getCurrentQueueIndex()
                              : fromQueueIndex;

            if (index >= 0) {
                if (getMode() != QueueMode.REPEAT_ONETRACK) {
                    index = getIndexAfter(index);
                }
                do {
                    mediaInfo = getMediaInfo(index);
                    index = getIndexAfter(index);
                } while (!isPlayableInCurrentMode(mediaInfo));

                setCurrentIndex(getMode() == QueueMode.REPEAT_ONETRACK ? getIndexBefore(index) : index);
            }
        }
        return mediaInfo;
    }

    /**
     * @param fromDeckIndex The queue index we start from, set it to -1 to start from the current index in queue.
     */
    public MediaInfo getPrevPlayableMedia(int fromDeckIndex) {
		MediaInfo mediaInfo = null;
        if (getNumPlayableTracks() > 0) {
            int index = fromDeckIndex < 0
                              ? currentMedia.getCurrentQueueIndex()
                              : fromDeckIndex;
            if (index >= 0) {
                do {
                    index = getIndexBefore(index);
                    mediaInfo = getMediaInfo(index);
                } while (!isPlayableInCurrentMode(mediaInfo));

                if (getMode() != QueueMode.REPEAT_ONETRACK) {
                    index = getIndexAfter(index);
                }
                setCurrentIndex(index);
            }
        }
        return mediaInfo;
    }




    /**
     * currentIndex -1 means no position; every bound comes from the outer queue's getCount, so it
     * follows the live track count.
     */
    protected final class TrackIndexManager {
        public final static int DELAY_FOR_NEXT = 1;

        /**
         * In shuffle mode, remainingIndex holds the queue indexes not yet picked.
         * Once it is empty it is refilled with every index except the current one.
         */

        TrackIndexManager() {
            // Starts with no position selected.
            reset();
        }

        public int currentIndex;
        private Random random = new Random();
        private ArrayList<Integer> remainingIndex = null;
        private boolean shuffle = false;

        /**
         * Staged by setShuffle and copied into shuffle only at the start of next().
         */
        private boolean newShuffleValue = false;

        /**
         * With 5 tracks, -1 becomes 4 and 5 becomes 0; with an empty queue any negative value
         * stays -1.
         */
        public final void setIndex(int index) {
            if (index < 0) {
                index = getCount() - 1;
            }
            currentIndex = index >= getCount() ? 0 : index;
        }

        public void setShuffle(boolean shuffle) {
            newShuffleValue = shuffle;

        }

        public void previous() {
            setIndex(currentIndex - DELAY_FOR_NEXT);
        }

        /**
         * Applying a staged shuffle-on starts a fresh empty pool, and turning it off drops the
         * pool. In shuffle, each index is visited once per round in random order. With a single
         * track the refill adds nothing, so the index stays where it is.
         */
        public void next() {
            if (newShuffleValue != shuffle) {
                shuffle = newShuffleValue;
                if (shuffle) {
                    remainingIndex = new ArrayList<Integer>(getCount());
                } else {
                    remainingIndex = null;
                }
            }

            if (shuffle) {
                if (remainingIndex.size() == 0) {
                    for (Integer i = 0; i < getCount(); i++) {
                        if (i != currentIndex) {
                            remainingIndex.add(i);
                        }
                    }
                }

                if (remainingIndex.size() > 0) {
                    int randomIndex = random.nextInt(remainingIndex.size());
                    setIndex(remainingIndex.get(randomIndex));
                    remainingIndex.remove(randomIndex);
                }
            } else {
                setIndex(currentIndex + DELAY_FOR_NEXT);
            }
        }

        /**
         * Leaves any shuffle pool in place, so a round in progress continues after reset.
         */
        public void reset() {
            currentIndex = -1;
        }
    }
}
