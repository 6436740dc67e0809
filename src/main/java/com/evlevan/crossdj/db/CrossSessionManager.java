/*
 * Keeps a per-session log of which tracks each deck played, stored through the content provider.
 * startNewSessionInternal inserts a History row and returns its id. Each track start inserts a
 * history-track row with end_time -1. Each track end later fills in end_time, or deletes the row
 * when the track ran under ten seconds and the session is finishing. finishSession ends every
 * deck's track, then drops the session if no tracks remain and resets historySessionId to -1. A
 * recording session also builds a text track list; once the media scanner has indexed the recorded
 * file, it inserts a mix row and links it back through the History row's record_id, which
 * preparedUpload later follows.
 */
package com.evlevan.crossdj.db;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.adapters.HistorySongsAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records DJ play history through the content provider: per-track writes go through an
 * AsyncQueryHandler, while session creation, track-list reads and the removal of short tracks
 * found when a session finishes are synchronous.
 */
public final class CrossSessionManager extends SessionManager {

    /**
     * Extends Handler, so its callbacks run on the looper of the thread that built it. Only
     * onQueryComplete is overridden, so inserts, updates and deletes go unchecked.
     */
    private final AsyncQueryHandler mHistoryAsyncWorker;
    /**
     * Ten seconds in milliseconds, compared against end time minus start_time, so both must be
     * measured from the same base for the difference to be a play length.
     */
    private static final long MIN_TRACK_PLAY_DURATION = 10*1000;
    /**
     * Tokens passed with every async call; onQueryComplete acts only on QUERY_END_MEDIA_INFO and
     * QUERY_NUM_TRACKS_IN_SESSION, and the rest are labels.
     */
    private static final int INSERT_NEW_MEDIA_INFO = 0;
    private static final int QUERY_END_MEDIA_INFO = 1;
    private static final int DELETE_MEDIA_INFO = 2;
    private static final int UPDATE_MEDIA_INFO = 3;
    private static final int QUERY_NUM_TRACKS_IN_SESSION = 4;
    private static final int DELETE_SESSION = 5;

    /**
     * Protected, so instances come through CrossSessionManagerFactory.
     */
    protected CrossSessionManager(Context context) {
        super(context);
        mHistoryAsyncWorker = new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor c) {
                // For end-of-track queries the cookie is the container filled by
                // updateHistorySessionWithEndingMediaInfo, and column 0 is start_time.
                if (token == QUERY_END_MEDIA_INFO) {
                    EndMediaInfoContainer endMedia = (EndMediaInfoContainer) cookie;
                    if (c != null) {
                        // Only the first matching row is used. With start_time 5000 and endTime
                        // 12000 the track ran 7000 ms, so it is deleted if the session is
                        // finishing; otherwise end_time is written. When finishing, the
                        // synchronous check has usually removed short rows already, so this branch
                        // handles rows that query did not return.
                        if (c.moveToFirst()) {
                            // Tracks played too briefly are dropped when the session ends
                            if (endMedia.endTime - c.getLong(0) < MIN_TRACK_PLAY_DURATION
                                    && endMedia.isFinishingSession) {
                                mHistoryAsyncWorker.startDelete(DELETE_MEDIA_INFO, null,
                                        endMedia.historyTracksUri,
                                        "ref_id" + " = ?",
                                        new String[]{String.valueOf(endMedia.mediaMvUniqueId)});
                            }else {
                                ContentValues historyTracksContent = new ContentValues();
                                historyTracksContent.put("end_time", endMedia.endTime);
                                mHistoryAsyncWorker.startUpdate(UPDATE_MEDIA_INFO, null,
                                        endMedia.historyTracksUri,
                                        historyTracksContent,
                                        "ref_id" + " = ?",
                                        new String[]{String.valueOf(endMedia.mediaMvUniqueId)});
                            }
                        }
                        c.close();
                    }
                }else if (token == QUERY_NUM_TRACKS_IN_SESSION) {
                    // The cookie is the session id boxed by finishSession, and String.valueOf
                    // turns it back into the id text.
                    if (c!=null) {
                        // Remove sessions that ended up without any track
                        if (c.getCount() <= 0) {
                            String historyIdStr = String.valueOf(cookie);
                            mHistoryAsyncWorker.startDelete(DELETE_SESSION, null,
                                    CrossMediaStore.History.CONTENT_URI,
                                    "_id = ?", new String[]{historyIdStr});
                        }
                        c.close();
                    }
                }
            }
        };
    }

    /**
     * Works out which source table the track belongs to, then queues the insert. It returns true
     * even when the source type matches none of the three cases and nothing is written.
     */
    @Override
    protected boolean updateHistorySessionWithNewMediaInfo(MediaInfo currentMedia,
                                                           long startTimeStamp){
        // The per-session history-track URI also carries the source table's URI, so later queries
        // on the same track must build it the same way.
        Uri historyTracksUri = CrossMediaStore.HistoryTracks.getContentUri(historySessionId,
                CrossMediaStore.getUriFromSourceType(currentMedia.sourceType).toString());
        //Insert new track
        String tableName = null;
        // Only local, my-mix and cloud tracks have a ref_table name; any other source leaves
        // tableName null and is not recorded.
        switch (currentMedia.sourceType) {
            case MediaInfo.srcType_Local:
                tableName = "collection";
                break;
            case MediaInfo.srcType_MyMix:
                tableName = "myMixes";
                break;
            case MediaInfo.srcType_Soundcloud:
                tableName = "collectionCloud";
                break;
        }
        if (tableName != null) {
            ContentValues historyTracksContent = new ContentValues();
            historyTracksContent.put("ref_id", currentMedia.Id);
            historyTracksContent.put("ref_table", tableName);
            historyTracksContent.put("start_time", startTimeStamp);
            // -1 marks a track still playing until its end is recorded.
            historyTracksContent.put("end_time", -1);
            mHistoryAsyncWorker.startInsert(INSERT_NEW_MEDIA_INFO, null, historyTracksUri,
                    historyTracksContent);
        }
        return true;
    }

    /**
     * Captures everything the later callback needs in a container, because finishSession resets
     * historySessionId before an async query completes.
     */
    @Override
    protected void updateHistorySessionWithEndingMediaInfo(MediaInfo currentMedia,
                                                           boolean isFinishingSession) {
        EndMediaInfoContainer endMediaContainer = new EndMediaInfoContainer();
        Uri currentTableUri = CrossMediaStore.getUriFromSourceType(currentMedia.sourceType);
        // Milliseconds since creationTimeStamp on the elapsedRealtime clock.
        endMediaContainer.endTime = SystemClock.elapsedRealtime() - creationTimeStamp;
        endMediaContainer.historyTracksUri =
                CrossMediaStore.HistoryTracks.getContentUri(historySessionId,
                        currentTableUri.toString());
        endMediaContainer.isFinishingSession = isFinishingSession;
        // ref_id holds the row id the track was inserted with.
        endMediaContainer.mediaMvUniqueId = String.valueOf(currentMedia.Id);

        // When the session is finishing, the short-track check runs synchronously.
        if (isFinishingSession) {
            ContentResolver resolver = mContext.getContentResolver();
            Cursor c = resolver.query(endMediaContainer.historyTracksUri,
                    new String[]{"start_time"},
                    "ref_id" + "= ?",
                    new String[]{endMediaContainer.mediaMvUniqueId}, null);
            if (c != null) {
                // A missing row counts as not short, so it falls through to the async path below.
                boolean isShortTrack = c.moveToFirst()
                        && endMediaContainer.endTime - c.getLong(0) < MIN_TRACK_PLAY_DURATION;
                c.close();
                if (isShortTrack) {
                    // Removed before finishSession counts the session's tracks and before the
                    // recording track list is read.
                    resolver.delete(endMediaContainer.historyTracksUri,
                            "ref_id" + " = ?",
                            new String[]{endMediaContainer.mediaMvUniqueId});
                    return;
                }
            }
        }

        // Reached for ordinary track ends, and for finishing ends whose track was long enough or
        // not found; the callback then updates end_time or deletes the row.
        mHistoryAsyncWorker.startQuery(QUERY_END_MEDIA_INFO, endMediaContainer,
                endMediaContainer.historyTracksUri,
                new String[]{"start_time"},
                "ref_id" + "= ?",
                new String[]{String.valueOf(endMediaContainer.mediaMvUniqueId)}, null);
    }

    /**
     * Inserts the History row synchronously and returns its id, or -1 when the insert returns no
     * URI or its last segment is not a number. For example, an inserted URI ending in /42 yields
     * 42.
     */
    @Override
    protected long startNewSessionInternal(boolean isRecordingSession, String sessionName) {
        long locHistorySessionId = -1;
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues historyContents = new ContentValues();
        Date currentDate = new Date();
        // Wall-clock milliseconds, unlike the elapsedRealtime-based track times.
        historyContents.put("creation_time", currentDate.getTime());
        if (sessionName == null) {
            // The default name uses hh, a 12-hour clock with no AM/PM marker, and the US locale so
            // digits do not vary with the device language.
            historyContents.put("name",
                    "DJ Session ( " +
                            new SimpleDateFormat("yyyy/MM/dd - hh:mm:ss", Locale.US)
                                    .format(currentDate) +
                            " )");
        }else {
            historyContents.put("name", sessionName);
        }
        Uri insertedUri = resolver.insert(CrossMediaStore.History.CONTENT_URI, historyContents);
        if (insertedUri != null) {
            try {
                locHistorySessionId = Long.parseLong(insertedUri.getLastPathSegment());
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        return locHistorySessionId;
    }

    /**
     * Closes any open session, opens a recording one, and re-registers each deck that is already
     * playing so the recording's track list includes them from the start.
     */
    @Override
    public void startRecordingSession() {
        finishSession();
        if (startNewSession(true)) {
            for (int i = 0; i < NUMBER_OF_MEDIA_LISTENERS; ++i) {
                if (mediaInfoSessionWrappers[i].isPlaying) {
                    updateHistorySessionWithNewTrack(i);
                }
            }
        }
    }

    /**
     * Builds the track list right after the session closes, then hands the recorded file to the
     * media scanner and creates the mix row only once the scan has produced a media-store URI.
     */
    @Override
    public void finishRecordingSession(final File fileToInsert) {
        //Save current History session id, finishSession() resets it
        final long recordingSessionId = historySessionId;
        finishSession();
        final String trackList;
        // With no open session there is nothing to list, and the mix is saved without comments.
        if (recordingSessionId >= 0) {
            trackList = processTrackList(recordingSessionId);
        }else trackList = null;
        MediaScannerConnection.scanFile(mContext, new String[]{fileToInsert.getPath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (uri != null) {
                            Cursor c = mContext.getContentResolver().query(uri,
                                    new String[]{"title", "duration"},
                                    null, null, null);
                            if (c != null) {
                                // Title and duration come from the scanner's media-store row;
                                // duration is copied as a string.
                                if (c.moveToFirst()) {
                                    String titleOfMix = c.getString(0);
                                    String durationMs = c.getString(1);
                                    c.close();

                                    final ContentValues newValues = new ContentValues();
                                    newValues.put("title", titleOfMix);
                                    newValues.put("duration", durationMs);
                                    newValues.put("_data", fileToInsert.getPath());
                                    if (trackList != null) {
                                        newValues.put("comments", trackList);
                                    }
                                    // The insert and the History link are posted to the main
                                    // looper rather than run in the scan callback.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ContentResolver contentResolver = mContext.getContentResolver();
                                            Uri uriMix = contentResolver.insert(CrossMediaStore.MyMixes.CONTENT_URI
                                                    , newValues);
                                            long recordId = -1;
                                            // The mix id is taken from the last segment of the
                                            // returned URI only when that URI is neither null nor
                                            // the bare table URI.
                                            if (!CrossMediaStore.MyMixes.CONTENT_URI.equals(uriMix) && uriMix != null) {
                                                String lastSegment = uriMix.getLastPathSegment();
                                                if (lastSegment.matches("\\d*"))
                                                    recordId = Long.parseLong(lastSegment);
                                            }
                                            // Writing record_id on the recording's History row is
                                            // what retrieveHistoryIdWithRecordId later matches
                                            // against.
                                            if (recordId >= 0) {
                                                ContentValues recordIdContent
                                                        = new ContentValues();
                                                recordIdContent.put("record_id", recordId);
                                                contentResolver.update(CrossMediaStore.History.CONTENT_URI, recordIdContent, "_id =?",
                                                        new String[]{String.valueOf(recordingSessionId)});
                                            }
                                        }
                                    });
                                }else {
                                    c.close();
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public MediaInfo getLastPlayedMediaInfo() {
        return null;
    }

    /**
     * Registers the upload, then follows the mix's record_id back to its History row and adds one
     * track entry per history track with its title, artist and start time. If no linked History
     * row is found, it logs a warning and adds no track entries.
     */
    @Override
    public void preparedUpload(DjMixRemoteMedia.RemoteServices service, long mixId, String title, String description, String mixPath,
                               String artwork, String tags) {
        MixSession.getInstance().remoteMedia().createUploadDetails(service,mixPath,
                title, description, artwork, tags);
        long historyId = retrieveHistoryIdWithRecordId(mixId);
        if(historyId < 0) {
            Log.w("Upload Mix", "Cannot retrieve linked history");
            return;
        }
        Uri historyTracksUri = CrossMediaStore.HistoryTracks.getContentUri(historyId);
        // A projection of history track columns only gets the provider's UNION layout, whose
        // columns the HistorySongsAdapter indexes name.
        Cursor historyTracksCursor = mContext.getContentResolver().query(historyTracksUri,
                new String[]{"track_number", "ref_id", "start_time"}, null, null, null);
        if (historyTracksCursor != null) {
            while (historyTracksCursor.moveToNext()) {
                MixSession.getInstance().remoteMedia()
                        .addTrackEntry(historyTracksCursor.getString(HistorySongsAdapter.TITLE_COL_INDEX)
                                , historyTracksCursor.getString(HistorySongsAdapter.ARTIST_COL_INDEX)
                                , historyTracksCursor.getLong(HistorySongsAdapter.START_TIME_COL_INDEX));
            }
            historyTracksCursor.close();
        }
    }

    /**
     * Returns the _id of the first History row whose record_id equals mixId, or -1 when the query
     * fails or nothing matches.
     */
    @Override
    protected long retrieveHistoryIdWithRecordId(long mixId) {
        long historyId = -1;
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor historyCursor = contentResolver.query(CrossMediaStore.History.CONTENT_URI,
                new String[]{"_id"},"record_id =?", new String[]{String.valueOf(mixId)}, null);
        if (historyCursor == null) return historyId;
        if (historyCursor.moveToFirst()) {
            historyId = historyCursor.getLong(0);
        }
        historyCursor.close();
        return historyId;
    }

    /**
     * Builds numbered "title - artist" lines between a header and a closing line. For two rows
     * this gives "Tracklist:\n\n1. A - X\n2. B - Y\n\n" followed by the closing line. It returns
     * null only when the query fails; a session with no rows still gets the header and closing
     * line.
     */
    @Override
    protected String processTrackList(long recordingSessionId) {
        String trackList = null;
        Cursor c = mContext.getContentResolver().query(CrossMediaStore.HistoryTracks.getContentUri(recordingSessionId),
                new String[]{"track_number", "ref_id", "start_time"}, null, null, null);
        if(c != null) {
            StringBuilder trackListBuilder = new StringBuilder("Tracklist:\n\n");
            int trackIndex = 1;
            while (c.moveToNext()) {
                trackListBuilder.append(String.valueOf(trackIndex)).append(". ")
                        .append(c.getString(HistorySongsAdapter.TITLE_COL_INDEX))
                        .append(" - ").append(c.getString(HistorySongsAdapter.ARTIST_COL_INDEX))
                        .append("\n");
                ++trackIndex;
            }
            c.close();
            trackListBuilder.append("\nPerformed with Evlevan Cross DJ for Android");
            trackList = trackListBuilder.toString();
        }
        return trackList;
    }

    @Override
    public void finishSession() {
        // A negative id means no session is open, so repeated calls do nothing.
        if (historySessionId >= 0) {
            for (int i=0; i<NUMBER_OF_MEDIA_LISTENERS; ++i) {
                // The true flag makes each deck's short track be deleted synchronously, before the
                // track count below is queried.
                updateHistorySessionWithEndingTrack(i, true);
            }
            Uri historyUri = CrossMediaStore.HistoryTracks.getContentUri(historySessionId);
            // The session id rides along as the cookie so the callback can delete the right
            // History row after the field has been reset.
            mHistoryAsyncWorker.startQuery(QUERY_NUM_TRACKS_IN_SESSION,
                    historySessionId, historyUri,
                    new String[]{"_id"},
                    null,
                    null,
                    null);
            // Marks no session open; finishRecordingSession saves the id before calling this.
            historySessionId = -1;
        }
    }

    /**
     * Values captured at track end and handed to the async callback as its cookie.
     */
    private static final class EndMediaInfoContainer {
        public long endTime;
        public Uri historyTracksUri;
        public String mediaMvUniqueId;
        public boolean isFinishingSession;
    }

    /**
     * Lets SessionManager code create this subclass without access to its protected constructor.
     */
    public static class CrossSessionManagerFactory implements SessionManagerFactory {
        @Override
        public SessionManager create(Context context) {
            return new CrossSessionManager(context);
        }
    }
}
