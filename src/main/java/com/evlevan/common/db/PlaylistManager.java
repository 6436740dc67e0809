package com.evlevan.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.evlevan.common.media.MediaInfo;

import java.util.List;
import java.util.Set;

/**
 * Process-wide singleton that stores playlists and the media queue. The application sets the factory
 * of its concrete manager before the first getInstance call.
 * Positions are zero-based except for getTrackFromPlaylist, which is one-based.
 */
public abstract class PlaylistManager {
    private static PlaylistManagerFactory sFactory;
    private static PlaylistManager sPlaylistManagerInstance;

    protected final Context mContext;

    protected PlaylistManager(Context context) {
        mContext = context;
    }

    public static void setFactory(PlaylistManagerFactory factory) {
        sFactory = factory;
    }

    /**
     * Lazy singleton. It stays null until a factory is set.
     */
    public static synchronized PlaylistManager getInstance(Context context) {
        if (sPlaylistManagerInstance == null && sFactory != null)
            sPlaylistManagerInstance = sFactory.create(context.getApplicationContext());
        return sPlaylistManagerInstance;
    }

    public interface PlaylistManagerFactory {
        PlaylistManager create(Context context);
    }

    /**
     * Tracks to add; a negative positionOffset appends them at the end.
     */
    public static class AddPlaylistParameter {
        public List<MediaInfo> mediaInfos;
        public boolean isRandomlyAdded;
        public int positionOffset = -1;
    }

    public interface TransitionMixCallback {
        void onTransitionComputed(int mediainfoId, int transitionId, int length);
    }

    public abstract boolean doesPlaylistExist(String name, Uri playlistContainerUri);

    /**
     * Returns the new playlist's uri, or null when it could not be created.
     */
    public abstract Uri createNewPlaylist(ContentValues values, Uri playlistContainerUri);

    public abstract int getNumTracks(Uri playlistUri);

    public abstract int getNumTracks(Uri playlistUri, int srcType);

    public abstract MediaInfo getTrackFromPlaylist(Uri playlistUri, int oneBasedPosition);

    /**
     * Hook for actions a store defines beyond the ones below; the base store has none.
     */
    public void callSpecificAction(Uri playlistUri, int actionType, Bundle actionBundle) {
    }

    public abstract void moveWithinPlaylist(Uri playlistUri, int from, int to);

    public abstract void swapWithinPlaylist(Uri playlistUri, int pos1, int pos2);

    public abstract void addTo(Uri playlistUri, AddPlaylistParameter parameter);

    public abstract void addSetOfTracks(Uri playlistUri, Set<Long> mediaIds);

    public abstract void addSuggestedTracks(Uri playlistUri, int numTracksToAdd);

    public abstract boolean removeFromPlaylist(long playlistMemberId, Uri playlistUri);

    public abstract boolean removeFromPlaylist(Uri playlistUri, String selection, String[] selectionArgs);

    public abstract boolean removeMediaIdFromPlaylist(long mediaId, Uri playlistUri);

    public abstract boolean removeFromPlaylistAtPosition(int position, Uri playlistUri);

    public abstract void removeAll(Uri playlistUri);

    public abstract void updateTransitionIndexAtPosition(Uri queueUri, int position, int transitionId);

    public abstract void updateMixInPosAtPosition(Uri queueUri, int position, double mixInPosMs);

    public abstract void updateMixOutPosAtPosition(Uri queueUri, int position, double mixOutPosMs);

    public abstract void updateTransitionLengthAtPosition(Uri queueUri, int position, int transitionLengthBeats);

    /**
     * Stores the mix lengths on the queue entry of mediaId nearest to the current one and reports its
     * position, transition and transition length (in beats) to the callback.
     */
    public abstract void applyMixLengthAndTransitionNearMediaId(Uri queueUri, long mediaId, double mixInLengthMs,
                                                                double mixOutLengthMs, float analysedBPM,
                                                                TransitionMixCallback callback);

    /**
     * Shuffles the queue when asked; returns the new index of the current track, or -1 when it kept its
     * position.
     */
    public abstract int setRandomOrderAndGiveNewIndex(boolean shuffle, int currentIndex);
}
