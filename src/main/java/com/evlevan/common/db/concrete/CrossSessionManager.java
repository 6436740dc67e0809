/*
 * Records DJ play history in content-provider tables. A session row is inserted when a session
 * starts. Each track then gets a row holding its start time and an end time of -1. When the track
 * stops, that row is either deleted (under 10 seconds of play, unless the session is finishing) or
 * given an end time. finishSession closes the tracks on every listener, deletes a session row that
 * has no tracks left, and resets historySessionId to -1. For a recording, finishRecordingSession
 * also builds tracklist text, has the media scanner index the file, and links the new mix row to
 * the history row through its record id, which preparedUpload later follows to list the tracks for
 * upload.
 */
package com.evlevan.common.db.concrete;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Concrete SessionManager implementation for Evlevan Cross
 */
public class CrossSessionManager extends SessionManager  {

    /**
     * Instances come from CrossSessionManagerFactory.create, which passes the Context straight to
     * SessionManager.
     */
    protected CrossSessionManager(final Context c) {
        super(c);
    }

    /**
     * Holds the content Uris used below; both track-table lookups ignore their arguments and
     * return the same parsed Uri, and myMixUri and historyUri are read directly by the insert,
     * query and update calls.
     */
    public static class FakeCrossStore  {

        public static Uri getContentUriHistoryTracks(long historySessionId, Uri currentTableUri) {
            return Uri.parse("Uri");
        }

        public static Uri getContentUriHistoryTracks(long historySessionId) {
            return Uri.parse("Uri");
        }

        public static Uri myMixUri;
        public static Uri historyUri;
    }

    /**
     * Column names used as ContentValues keys and in selections, plus cursor column indexes read
     * with getLong and getString.
     */
    public interface FakeColumns  {
        String REF_ID = "ref_id";
        String START_TIME = "start";
        String END_TIME = " end ";
        String HISTORY_ID = null;
        String CREATION_TIME = "creation";
        String NAME = "name";
        int ARTIST_COL = 0;
        int START_TIME_COL = 0;
        int TITLE_COL = 0;
        String _ID = null;
        String HISTORY_FAKE_RECORD_ID = "record_id";
    }

    /**
     * Keys for the mix row written once a recorded file has been scanned.
     */
    public interface FakeMyMixColumns  {
        String TITLE = null;
        String DATA = null;
        String DURATION = null;
        String DESC = null;
    }

    public static class CrossSessionManagerFactory implements SessionManagerFactory {

        @Override
        public SessionManager create(final Context c) {
            return new CrossSessionManager(c);
        }

    }


    /**
     * Maps MediaInfo.sourceType to a table Uri: 0 local, 1 my-mix, 2 remote; any other value
     * throws IllegalArgumentException, which escapes from both history update methods.
     */
    Uri getUriFromSourceType(int type) {
        Uri retUri;
        switch (type) {
            case 0:
                retUri = Uri.parse("Local");
                break;
            case 1:
                retUri = Uri.parse("MyMix");
                break;
            case 2:
                retUri = Uri.parse("Remote");
                break;
            default:
                throw new IllegalArgumentException("Cannot retrieve the correct uri");
        }
        return retUri;
    }

    @Override
    protected final boolean updateHistorySessionWithNewMediaInfo(MediaInfo currentMedia, long startTime) {
        // The track table is picked from the session id and the media's source type, so a bad
        // sourceType throws before anything is written.
        Uri currentTableUri = FakeCrossStore.getContentUriHistoryTracks(historySessionId, getUriFromSourceType(currentMedia.sourceType));
        boolean insertSuccess = false;

        ContentValues historyTracksContent = new ContentValues();
        historyTracksContent.put(FakeColumns.REF_ID, currentMedia.mvUniqueId);
        historyTracksContent.put(FakeColumns.START_TIME, startTime);
        // An end time of -1 marks the track as still playing until
        // updateHistorySessionWithEndingMediaInfo stamps it or deletes the row.
        historyTracksContent.put(FakeColumns.END_TIME, -1);

        final ContentResolver cr = mContext.getContentResolver();
        Uri resultUri = cr.insert(currentTableUri, historyTracksContent);

        // Success needs a non-null Uri that differs from the table Uri itself; getting back the
        // bare table Uri counts as a failed insert.
        insertSuccess = resultUri != null && !currentTableUri.equals(resultUri);
        return insertSuccess;
    }

    @Override
    protected final void updateHistorySessionWithEndingMediaInfo(MediaInfo currentMedia, boolean finishingSession) {
        Uri currentTableUri = FakeCrossStore.getContentUriHistoryTracks(historySessionId, getUriFromSourceType(currentMedia.sourceType));

        ContentResolver cr = mContext.getContentResolver();
        // Only the first row with this mvUniqueId is read, but the delete and update below use the
        // same selection, so they act on every row with that ref id.
        Cursor c = cr.query(currentTableUri, new String[]{FakeColumns.START_TIME}, FakeColumns.REF_ID + "=?",
                new String[]{String.valueOf(currentMedia.mvUniqueId)}, null);

        if (c != null) {
            if(c.moveToFirst()) {
                // Play time is elapsedRealtime minus creationTimeStamp minus the stored start: for
                // example 100000 - 85000 - 8000 = 7000 ms, which is under 10000, so the row is
                // deleted unless finishingSession is true.
                long startTime = c.getLong(FakeColumns.START_TIME_COL);
                //if user hasn't listened the piece at least 10s we delete the entry
                if (SystemClock.elapsedRealtime() - creationTimeStamp - startTime < 10 * 1000
                        && !finishingSession) { // when the session is finishing the entry is always stored
                    cr.delete(currentTableUri, FakeColumns.REF_ID + "=?", new String[]{String.valueOf(currentMedia.mvUniqueId)});
                } else {
                    ContentValues historyTracksContent = new ContentValues();
                    // The end time is wall-clock millis from Calendar, a different clock from the
                    // elapsedRealtime arithmetic above.
                    historyTracksContent.put(FakeColumns.END_TIME, Calendar.getInstance().getTimeInMillis());
                    cr.update(currentTableUri, historyTracksContent, FakeColumns.REF_ID + "=?",
                            new String[]{String.valueOf(currentMedia.mvUniqueId)});
                }
            }
            c.close();
        }
    }

    @Override
    protected long startNewSessionInternal(boolean isRecording, String title) {
        // Stays -1 when the insert returns null or the last path segment of the Uri is not a
        // number.
        long idToRet = -1;
        ContentResolver cr = mContext.getContentResolver();
        ContentValues historyContents = new ContentValues();

        Date d = new Date();
        historyContents.put(FakeColumns.CREATION_TIME, d.getTime());
        if (title == null) {
            // hh is a 12-hour field and no AM/PM marker is added, so morning and evening sessions
            // with the same clock reading get the same name.
            historyContents.put(FakeColumns.NAME, "DJ Session ( " +
                    new SimpleDateFormat("yyyy/MM/dd - hh:mm:ss", Locale.US).format(d) + " )");
        } else {
            historyContents.put(FakeColumns.NAME, title);
        }

        Uri insertedHistoryUri = cr.insert(FakeCrossStore.historyUri, historyContents);
        if (insertedHistoryUri != null) {
            try {
                idToRet = Long.parseLong(insertedHistoryUri.getLastPathSegment());
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        return idToRet;
    }

    @Override
    public void startRecordingSession() {
        // Here we need to stop all previous session in case the user perform a rec without stopping
        finishSession();
        // start a new session
        if (startNewSession(true)) {
            // We retrieve all the track currently on the engine and create track entry with them
            for (int i = 0; i < NUMBER_OF_MEDIA_LISTENERS; i++) {
                // Only listeners whose wrapper reports isPlaying get a track row when the
                // recording starts.
                if (mediaInfoSessionWrappers[i].isPlaying) {
                    updateHistorySessionWithNewTrack(i);
                }
            }
        }
    }

    @Override
    public void finishRecordingSession(final File recFile) {
        // Captured before finishSession resets historySessionId to -1, so the tracklist and the
        // later history link still point at the session that was just recorded.
        final long recordingSessionId = historySessionId;
        finishSession();
        /* We want to generate track list just after end session */
        final String tracklist = (recordingSessionId >= 0) ?
                    processTrackList(recordingSessionId)
                    : null;

        // Tell the media scanner about the new file so that it is
        // immediately available to the user.
        MediaScannerConnection.scanFile(mContext, new String[] { recFile.getPath() }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // A null Uri means the scan failed, so no mix row is created and no
                        // history link is made.
                        if (uri != null) {
                            final ContentResolver contentResolver = mContext.getContentResolver();
                            String titleOfMix;
                            String durationMs;
                            // The title and duration read back from MediaStore fill the mix row;
                            // the duration is read as a string.
                            Cursor c = contentResolver.query(uri, new String[]{MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.DURATION},
                                    null, null, null);
                            if (c != null) {
                                if (c.moveToFirst()) {
                                    // Both branches close the cursor, and this branch closes it
                                    // before the values are built.
                                    titleOfMix = c.getString(0);
                                    durationMs = c.getString(1);
                                    c.close();
                                    final ContentValues newValues = new ContentValues();
                                    newValues.put(FakeMyMixColumns.TITLE, titleOfMix);
                                    newValues.put(FakeMyMixColumns.DURATION, durationMs);
                                    newValues.put(FakeMyMixColumns.DATA, recFile.getPath());
                                    if (tracklist != null) {
                                        newValues.put(FakeMyMixColumns.DESC, tracklist);
                                    }
                                    // The insert and the history update are posted to the main
                                    // looper, so they run later, after this callback has returned.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            final ContentResolver cr = contentResolver;
                                            Uri insertUri = cr.insert(FakeCrossStore.myMixUri, newValues);
                                            long recID = -1;
                                            // recID stays -1 unless the result differs from
                                            // myMixUri and its last segment matches \\d*.
                                            if (!FakeCrossStore.myMixUri.equals(insertUri) && insertUri != null) {
                                                final String lastPathId = insertUri.getLastPathSegment();
                                                if (lastPathId.matches("\\d*")) {
                                                    recID = Long.parseLong(lastPathId);
                                                }
                                            }
                                            if (recID >= 0) {
                                                ContentValues newRecContent = new ContentValues();
                                                // The mix row id is stored on the history row whose
                                                // HISTORY_ID equals the recorded session;
                                                // retrieveHistoryIdWithRecordId follows this link.
                                                newRecContent.put(FakeColumns.HISTORY_FAKE_RECORD_ID, recID);
                                                cr.update(FakeCrossStore.historyUri, newRecContent, FakeColumns.HISTORY_ID + " =?",
                                                        new String[]{String.valueOf(recordingSessionId)});
                                            }
                                        }
                                    });
                                } else {
                                    c.close();
                                }
                            }
                        }
                    }
                }
        );
    }

    @Override
    public void preparedUpload(DjMixRemoteMedia.RemoteServices serv, long recordId, String title, String desc,
                               String filePath, String token, String tags){
        // Upload details are created before the history lookup, so they exist even when no linked
        // history is found and no track entries get added.
        MixSession.getInstance().remoteMedia().createUploadDetails(serv,
                filePath,title,desc,token, tags);
        long historyId = retrieveHistoryIdWithRecordId(recordId);
        if (historyId < 0) {
            Log.w("Upload Mix", "Cannot retrieve linked history");
        } else {
            Cursor c = mContext.getContentResolver().query(FakeCrossStore.getContentUriHistoryTracks(historyId), null, null, null, null);
            if (c != null) {
                // Each row in the session's track table adds one entry (artist, title, start
                // time), in cursor order.
                while (c.moveToNext()) {
                    MixSession.getInstance().remoteMedia().addTrackEntry(c.getString(FakeColumns.ARTIST_COL),
                            c.getString(FakeColumns.TITLE_COL),
                            c.getLong(FakeColumns.START_TIME_COL));
                }
                c.close();
            }
        }
    }

    @Override
    protected long retrieveHistoryIdWithRecordId(long recordId) {
        // Stays -1 when the cursor is null or no row has this record id; only the first match is
        // used.
        long historyId = -1;
        Cursor cursor = mContext.getContentResolver().
                query(FakeCrossStore.historyUri, new String[]{FakeColumns.HISTORY_ID}, FakeColumns.HISTORY_FAKE_RECORD_ID + " =?",
                        new String[]{String.valueOf(recordId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                historyId = cursor.getLong(0);
            }
            cursor.close();
        }
        return historyId;
    }

    @Override
    protected String processTrackList(long sessionId) {
        String toRet = null;
        Cursor cursor = mContext.getContentResolver().
                query(FakeCrossStore.getContentUriHistoryTracks(sessionId), null, null, null, null);
        if (cursor != null) {
            // For example, two rows give "Tracklist:\n\n1. A - B\n2. C - D\n" followed by the
            // footer; an empty table still returns the header and footer, and a null cursor
            // returns null.
            StringBuilder trackList = new StringBuilder("Tracklist:\n\n");
            int pos = 1; // track number
            while (cursor.moveToNext()) {
                trackList.append(String.valueOf(pos)).append(". ")
                        .append(cursor.getString(FakeColumns.ARTIST_COL)).append(" - ")
                        .append(cursor.getString(FakeColumns.TITLE_COL))
                        .append("\n");
                pos++;
            }
            cursor.close();
            trackList.append("\nPerformed with Evlevan Cross DJ for Android");
            toRet = trackList.toString();
        }
        return toRet;
    }

    @Override
    public void finishSession() {
        // A negative id means no session is open, so a second call in a row does nothing.
        if (historySessionId >= 0) {
            for (int i = 0; i < NUMBER_OF_MEDIA_LISTENERS; i++) {
                // Tracks on every listener are closed before the count below, so the count
                // reflects only the rows that survive this pass.
                updateHistorySessionWithEndingTrack(i, true);
            }
            ContentResolver cr = mContext.getContentResolver();
            Cursor cursor = cr.query(FakeCrossStore.getContentUriHistoryTracks(historySessionId), new String[]{FakeColumns._ID}, null, null, null);
            if (cursor != null) {
                // A session left with no track rows is removed from the history table, so empty
                // sessions leave no record.
                if (cursor.getCount() <= 0) {
                    cr.delete(FakeCrossStore.historyUri, FakeColumns.HISTORY_ID + " =? ", new String[]{String.valueOf(historySessionId)});
                }
                cursor.close();
            }
            // Resetting to -1 marks the session closed for later calls to finishSession and
            // finishRecordingSession.
            historySessionId = -1;
        }
    }

    @Override
    public MediaInfo getLastPlayedMediaInfo() {
        // Always returns null, so this manager never supplies a last-played track.
        return null;
    }

}
