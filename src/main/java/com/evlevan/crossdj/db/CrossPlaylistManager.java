/*
 * Implements PlaylistManager over two stores, chosen per call by isQueue. The media queue uri
 * works on the in-memory list, and any other uri is treated as a media store members uri reached
 * through the ContentResolver. Queue changes are made while holding the mQueue lock, and
 * MediaQueue listeners are told afterwards, outside it. Members rows carry only audio ids, so
 * reading a track looks its id up in the collection table and builds the MediaInfo through
 * MvLibPortUtils. The nested factory is how PlaylistManager obtains instances.
 */
package com.evlevan.crossdj.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Playlists.Members;
import android.util.Pair;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.utils.MvLibPortUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Playlists are the media store playlists, addressed by their members uri
 * (.../audio/playlists/<id>/members). The media queue (MediaQueue.MEDIA_QUEUE_URI) has no table: its
 * tracks are kept in memory, and MediaQueue is told of each change.
 */
public class CrossPlaylistManager extends PlaylistManager {

    private final ContentResolver mResolver;
    /**
     * The queue's tracks in play order. The list is also the lock every queue read and write
     * takes, and its MediaInfo objects are handed out and edited in place.
     */
    private final List<MediaInfo> mQueue = new ArrayList<>();

    protected CrossPlaylistManager(Context context) {
        super(context);
        mResolver = context.getContentResolver();
    }

    /**
     * Compared by equality with the queue uri, so a queue uri carrying query parameters (like the
     * notification uris built below) is not taken as the queue.
     */
    private static boolean isQueue(Uri uri) {
        return uri != null && uri.equals(MediaQueue.MEDIA_QUEUE_URI);
    }

    /**
     * Reads the segment before "members": .../audio/playlists/42/members gives 42.
     */
    private static long getPlaylistId(Uri membersUri) {
        List<String> segments = membersUri.getPathSegments();
        return Long.parseLong(segments.get(segments.size() - 2));
    }

    /**
     * Columns 0 _id, 1 audio_id, 2 play_order, in playlist order.
     */
    private Cursor queryMembers(Uri membersUri) {
        // Sorting by play_order makes cursor positions the zero-based playlist positions the other
        // methods move to.
        return mResolver.query(membersUri, new String[]{Members._ID, Members.AUDIO_ID, Members.PLAY_ORDER},
                null, null, Members.PLAY_ORDER);
    }

    /**
     * An unavailable cursor gives an empty list, not null.
     */
    private List<MediaInfo> queryCollection(String selection, String[] selectionArgs, String sortOrder) {
        List<MediaInfo> result = new ArrayList<>();
        Cursor c = mResolver.query(CrossMediaStore.Collection.CONTENT_URI, null, selection, selectionArgs, sortOrder);
        if (c != null) {
            while (c.moveToNext()) {
                result.add(MvLibPortUtils.getMediaInfoFromCursor(c));
            }
            c.close();
        }
        return result;
    }

    @Override
    public boolean doesPlaylistExist(String name, Uri playlistContainerUri) {
        // Any row in the container with this exact name counts; no cursor is read as not existing.
        Cursor c = mResolver.query(playlistContainerUri, new String[]{Members._ID}, "name = ?", new String[]{name}, null);
        if (c == null) return false;
        boolean exists = c.getCount() > 0;
        c.close();
        return exists;
    }

    @Override
    public Uri createNewPlaylist(ContentValues values, Uri playlistContainerUri) {
        Uri playlistUri = mResolver.insert(playlistContainerUri, values);
        // A null insert result, or one equal to the container, is returned unchanged.
        if (playlistUri == null || playlistUri.equals(playlistContainerUri)) return playlistUri;
        // Otherwise the new id becomes its members uri on the external volume, the form the other
        // methods expect: .../playlists/7 becomes .../playlists/7/members.
        return Members.getContentUri("external", ContentUris.parseId(playlistUri));
    }

    @Override
    public int getNumTracks(Uri playlistUri) {
        if (isQueue(playlistUri)) {
            synchronized (mQueue) {
                return mQueue.size();
            }
        }
        Cursor c = queryMembers(playlistUri);
        if (c == null) return 0;
        int count = c.getCount();
        c.close();
        return count;
    }

    @Override
    public int getNumTracks(Uri playlistUri, int srcType) {
        if (!isQueue(playlistUri)) {
            // media store playlists hold local tracks only
            return srcType == MediaInfo.srcType_Local ? getNumTracks(playlistUri) : 0;
        }
        int count = 0;
        synchronized (mQueue) {
            // A queue of two local tracks and one SoundCloud track gives 1 for srcType_Soundcloud.
            for (MediaInfo info : mQueue) {
                if (info.sourceType == srcType) count++;
            }
        }
        return count;
    }

    @Override
    public MediaInfo getTrackFromPlaylist(Uri playlistUri, int oneBasedPosition) {
        if (isQueue(playlistUri)) {
            synchronized (mQueue) {
                // Unlike the other position arguments here, this one is one-based: 1 is the first
                // entry, and 0 or anything past the size gives null.
                return oneBasedPosition > 0 && oneBasedPosition <= mQueue.size() ? mQueue.get(oneBasedPosition - 1) : null;
            }
        }
        MediaInfo info = null;
        Cursor c = queryMembers(playlistUri);
        if (c != null) {
            // Column 1 holds the audio id, looked up as track_id in the collection; a member whose
            // track is gone gives null.
            if (c.moveToPosition(oneBasedPosition - 1)) {
                List<MediaInfo> tracks = queryCollection("track_id = ?", new String[]{c.getString(1)}, null);
                if (!tracks.isEmpty()) info = tracks.get(0);
            }
            c.close();
        }
        return info;
    }

    @Override
    public void moveWithinPlaylist(Uri playlistUri, int from, int to) {
        if (isQueue(playlistUri)) {
            synchronized (mQueue) {
                // Both indices are zero-based and must be inside the list. Because the item is
                // removed first, to is counted in the list without it.
                mQueue.add(to, mQueue.remove(from));
            }
        } else {
            Members.moveItem(mResolver, getPlaylistId(playlistUri), from, to);
        }
    }

    @Override
    public void swapWithinPlaylist(Uri playlistUri, int pos1, int pos2) {
        int first = Math.min(pos1, pos2);
        int last = Math.max(pos1, pos2);
        // For [A,B,C,D], swapping 1 and 3 moves 1 to 3 giving [A,C,D,B], then 2 to 1 giving
        // [A,D,C,B]. Equal positions change nothing.
        if (first != last) {
            // the first item goes to the last place, which moves the last item one place up
            moveWithinPlaylist(playlistUri, first, last);
            moveWithinPlaylist(playlistUri, last - 1, first);
        }
    }

    @Override
    public void addTo(Uri playlistUri, AddPlaylistParameter parameter) {
        int position = parameter.positionOffset;
        int numTracks = parameter.mediaInfos.size();
        if (isQueue(playlistUri)) {
            synchronized (mQueue) {
                // A negative offset or one past the end appends, and the notification reports
                // where the block actually went.
                if (position < 0 || position > mQueue.size()) position = mQueue.size();
                mQueue.addAll(position, parameter.mediaInfos);
            }
            // Listeners hear of one block of numTracks at position; an empty add sends nothing.
            if (numTracks > 0) {
                MediaQueue.getInstance().notifyMediaHasBeenAddedToQueue(playlistUri.buildUpon()
                        .appendQueryParameter("Position", String.valueOf(position)).build(), numTracks);
            }
            return;
        }
        Cursor c = queryMembers(playlistUri);
        if (c == null) return;
        int count = c.getCount();
        // New rows take play orders after the last one (column 2), or start at 1 in an empty
        // playlist.
        int playOrder = c.moveToLast() ? c.getInt(2) + 1 : 1;
        c.close();
        for (MediaInfo info : parameter.mediaInfos) {
            // appended, then moved to its place
            ContentValues values = new ContentValues();
            // mvUniqueId must parse as a long, since it is stored as the audio id.
            values.put(Members.AUDIO_ID, Long.parseLong(info.mvUniqueId));
            values.put(Members.PLAY_ORDER, playOrder++);
            mResolver.insert(playlistUri, values);
            // With position inside the old list, the row just appended (index count) moves to
            // position, and position advances so the block keeps its order. For tracks X,Y added
            // at 1 to a,b,c, the result is a,X,Y,b,c. Any other position leaves the rows appended.
            if (position >= 0 && position < count) {
                Members.moveItem(mResolver, getPlaylistId(playlistUri), count, position++);
            }
            count++;
        }
    }

    @Override
    public void addSetOfTracks(Uri playlistUri, Set<Long> mediaIds) {
        StringBuilder placeholders = new StringBuilder();
        List<String> args = new ArrayList<>();
        // One "?" per id passes the ids as arguments, matched against track_id.
        for (Long id : mediaIds) {
            placeholders.append(args.isEmpty() ? "?" : ",?");
            args.add(String.valueOf(id));
        }
        AddPlaylistParameter parameter = new AddPlaylistParameter();
        parameter.mediaInfos = queryCollection("track_id IN (" + placeholders + ")", args.toArray(new String[0]), null);
        addTo(playlistUri, parameter);
    }

    @Override
    public void addSuggestedTracks(Uri playlistUri, int numTracksToAdd) {
        // tracks of the collection picked at random
        List<MediaInfo> tracks = queryCollection(null, null, "RANDOM()");
        AddPlaylistParameter parameter = new AddPlaylistParameter();
        // At most numTracksToAdd tracks; a smaller collection gives all of it.
        parameter.mediaInfos = tracks.subList(0, Math.min(numTracksToAdd, tracks.size()));
        addTo(playlistUri, parameter);
    }

    /**
     * Removes the queue entries of the given media ids and reports the removed ranges.
     */
    private boolean removeFromQueue(Collection<String> mediaIds) {
        // Each pair is a run of consecutive removed positions, inclusive, counted in the queue
        // before removal. Removing b, c and e from [a,b,c,d,e] gives (1,2) and (4,4).
        List<Pair<Integer, Integer>> ranges = new ArrayList<>();
        synchronized (mQueue) {
            List<MediaInfo> kept = new ArrayList<>();
            for (int i = 0; i < mQueue.size(); i++) {
                if (!mediaIds.contains(mQueue.get(i).mvUniqueId)) {
                    kept.add(mQueue.get(i));
                } else if (!ranges.isEmpty() && ranges.get(ranges.size() - 1).second == i - 1) {
                    ranges.set(ranges.size() - 1, new Pair<>(ranges.get(ranges.size() - 1).first, i));
                } else {
                    ranges.add(new Pair<>(i, i));
                }
            }
            // The queue is rebuilt only after the scan, so the indices recorded above are those of
            // the old list.
            mQueue.clear();
            mQueue.addAll(kept);
        }
        // Nothing matched: no notification, false.
        if (ranges.isEmpty()) return false;
        MediaQueue.getInstance().notifyMediaHasBeenRemovedFromQueue(MediaQueue.MEDIA_QUEUE_URI, ranges);
        return true;
    }

    @Override
    public boolean removeFromPlaylist(long playlistMemberId, Uri playlistUri) {
        // The queue has no member ids, so the value is taken as a media id and compared with
        // mvUniqueId.
        if (isQueue(playlistUri)) return removeMediaIdFromPlaylist(playlistMemberId, playlistUri);
        return mResolver.delete(playlistUri, Members._ID + " = ?", new String[]{String.valueOf(playlistMemberId)}) > 0;
    }

    @Override
    public boolean removeFromPlaylist(Uri playlistUri, String selection, String[] selectionArgs) {
        if (!isQueue(playlistUri)) return mResolver.delete(playlistUri, selection, selectionArgs) > 0;
        // the selection applies to the collection tracks of the queue
        Set<String> mediaIds = new HashSet<>();
        for (MediaInfo info : queryCollection(selection, selectionArgs, null)) {
            mediaIds.add(info.mvUniqueId);
        }
        return removeFromQueue(mediaIds);
    }

    @Override
    public boolean removeMediaIdFromPlaylist(long mediaId, Uri playlistUri) {
        if (isQueue(playlistUri)) return removeFromQueue(Collections.singleton(String.valueOf(mediaId)));
        // Deletes every member row with this audio id, so a track listed twice goes from both
        // places.
        return mResolver.delete(playlistUri, Members.AUDIO_ID + " = ?", new String[]{String.valueOf(mediaId)}) > 0;
    }

    @Override
    public boolean removeFromPlaylistAtPosition(int position, Uri playlistUri) {
        if (isQueue(playlistUri)) {
            synchronized (mQueue) {
                // Out-of-range positions change nothing and notify nobody.
                if (position < 0 || position >= mQueue.size()) return false;
                mQueue.remove(position);
            }
            List<Pair<Integer, Integer>> ranges = new ArrayList<>();
            ranges.add(new Pair<>(position, position));
            MediaQueue.getInstance().notifyMediaHasBeenRemovedFromQueue(playlistUri, ranges);
            return true;
        }
        // position is zero-based in play order; the row's _id (column 0) then selects what to
        // delete.
        boolean removed = false;
        Cursor c = queryMembers(playlistUri);
        if (c != null) {
            if (c.moveToPosition(position)) removed = removeFromPlaylist(c.getLong(0), playlistUri);
            c.close();
        }
        return removed;
    }

    @Override
    public void removeAll(Uri playlistUri) {
        if (isQueue(playlistUri)) {
            synchronized (mQueue) {
                mQueue.clear();
            }
            // The reset parameter with no ranges tells listeners the whole queue was emptied.
            MediaQueue.getInstance().notifyMediaHasBeenRemovedFromQueue(playlistUri.buildUpon()
                    .appendQueryParameter("reset", "true").build(), new ArrayList<Pair<Integer, Integer>>());
        } else {
            mResolver.delete(playlistUri, null, null);
        }
    }

    /**
     * The transition values belong to the queue; media store playlists have no place for them.
     */
    private MediaInfo getQueueEntry(Uri queueUri, int position) {
        synchronized (mQueue) {
            // Null for a media store uri or a position outside the queue, so the update methods
            // below then do nothing.
            return isQueue(queueUri) && position >= 0 && position < mQueue.size() ? mQueue.get(position) : null;
        }
    }

    @Override
    public void updateTransitionIndexAtPosition(Uri queueUri, int position, int transitionId) {
        MediaInfo entry = getQueueEntry(queueUri, position);
        // Written straight on the entry held in the queue, so later reads of that position see it.
        if (entry != null) entry.transitionId = transitionId;
    }

    @Override
    public void updateMixInPosAtPosition(Uri queueUri, int position, double mixInPosMs) {
        MediaInfo entry = getQueueEntry(queueUri, position);
        if (entry != null) entry.mixInTransitionArea.mixPos = mixInPosMs;
    }

    @Override
    public void updateMixOutPosAtPosition(Uri queueUri, int position, double mixOutPosMs) {
        MediaInfo entry = getQueueEntry(queueUri, position);
        if (entry != null) entry.mixOutTransitionArea.mixPos = mixOutPosMs;
    }

    @Override
    public void updateTransitionLengthAtPosition(Uri queueUri, int position, int transitionLengthBeats) {
        MediaInfo entry = getQueueEntry(queueUri, position);
        if (entry != null) entry.transitionLength = transitionLengthBeats;
    }

    @Override
    public void applyMixLengthAndTransitionNearMediaId(Uri queueUri, long mediaId, double mixInLengthMs,
                                                       double mixOutLengthMs, float analysedBPM,
                                                       TransitionMixCallback callback) {
        // Distance is measured from the index of the media now playing, or from 0 when nothing is
        // current.
        int current = MediaQueue.currentMedia != null ? MediaQueue.currentMedia.getCurrentQueueIndex() : 0;
        int nearest = -1;
        MediaInfo entry;
        synchronized (mQueue) {
            if (!isQueue(queueUri)) return;
            for (int i = 0; i < mQueue.size(); i++) {
                // Strict less-than keeps the earlier of two equally near entries: with current 5
                // and matches at 3 and 7, 3 is picked.
                if (mQueue.get(i).Id == mediaId && (nearest < 0 || Math.abs(i - current) < Math.abs(nearest - current))) {
                    nearest = i;
                }
            }
            // Not the queue, or no entry with this media id: nothing changes and the callback is
            // not called.
            if (nearest < 0) return;
            entry = mQueue.get(nearest);
            entry.mixInTransitionArea.mixLength = mixInLengthMs;
            entry.mixOutTransitionArea.mixLength = mixOutLengthMs;
            // a length not set on the entry comes from the mix out length, in beats
            if (entry.transitionLength <= 0 && analysedBPM > 0) {
                // Beats = ms × BPM / 60000, rounded: 8000 ms at 120 BPM gives 16.
                entry.transitionLength = (int) Math.round(mixOutLengthMs * analysedBPM / 60000.0);
            }
        }
        // Called after the lock is released, with the chosen index and the entry's transition id
        // and length.
        callback.onTransitionComputed(nearest, entry.transitionId, entry.transitionLength);
    }

    @Override
    public int setRandomOrderAndGiveNewIndex(boolean shuffle, int currentIndex) {
        // -1 means no new index; with shuffle off the order stays.
        if (!shuffle) return -1;
        synchronized (mQueue) {
            // With no valid current index the whole queue is shuffled and -1 is returned.
            if (currentIndex < 0 || currentIndex >= mQueue.size()) {
                Collections.shuffle(mQueue);
                return -1;
            }
            // the current track leads the shuffled queue
            MediaInfo current = mQueue.remove(currentIndex);
            Collections.shuffle(mQueue);
            mQueue.add(0, current);
            return 0;
        }
    }

    public static class CrossPlaylistManagerFactory implements PlaylistManager.PlaylistManagerFactory {
        @Override
        public PlaylistManager create(Context context) {
            return new CrossPlaylistManager(context);
        }
    }
}
