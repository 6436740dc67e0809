/*
 * Keeps a play history by grouping tracks into sessions and passing each track's start and end to
 * subclass storage methods. One lazily built instance, created by the factory given to setFactory,
 * owns three wrappers: one per player deck for MANUAL mode and one that follows the queue's
 * current media in other modes. Around each mode switch, modeWillChange and modeHasChanged move
 * the listener registrations between these sources. Each wrapper's isInserted flag lets a track's
 * start be recorded at most once until its end is recorded.
 */
package com.evlevan.common.db;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;

import java.io.File;

public abstract class SessionManager implements MixSession.ModeListener {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is compared against SystemClock.elapsedRealtime
     * differences, so time the device spends asleep counts toward the limit.
     */
    public static long LIMIT_SESSION_TIME = 24 * 60 * 60 * 1000; // 24h
    private static SessionManagerFactory sFactory;
    private static SessionManager sSessionManagerInstance;

    @Override
    public void modeWillChange() {
        // This runs before the switch, so getCurrentMode still returns the mode being left. It
        // removes exactly what modeHasChanged registered for that mode.
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            MixSession.getInstance().player().unRegisterListener(LISTENER_PLAYER_A, mediaInfoSessionWrappers[LISTENER_PLAYER_A]);
            MixSession.getInstance().player().unRegisterListener(LISTENER_PLAYER_B, mediaInfoSessionWrappers[LISTENER_PLAYER_B]);

            MixSession.getInstance().mediaLoader().unRegisterListener(mediaInfoSessionWrappers[LISTENER_PLAYER_A]);
            MixSession.getInstance().mediaLoader().unRegisterListener(mediaInfoSessionWrappers[LISTENER_PLAYER_B]);
        } else {
            MediaQueue.currentMedia.unRegisterListener(mediaInfoSessionWrappers[LISTENER_CURRENT_TRACK]);
        }
    }

    @Override
    public void modeHasChanged() {
        // This runs after the switch and registers for the new mode. In MANUAL mode, each deck
        // wrapper gets play-state changes from its player and load events from the media loader.
        // In any other mode, only the current-track wrapper listens.
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            MixSession.getInstance().player().registerListener(LISTENER_PLAYER_A, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListener", mediaInfoSessionWrappers[LISTENER_PLAYER_A]);
            MixSession.getInstance().player().registerListener(LISTENER_PLAYER_B, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListener", mediaInfoSessionWrappers[LISTENER_PLAYER_B]);

            MixSession.getInstance().mediaLoader().registerListener(mediaInfoSessionWrappers[LISTENER_PLAYER_A]);
            MixSession.getInstance().mediaLoader().registerListener(mediaInfoSessionWrappers[LISTENER_PLAYER_B]);

        } else {
            MediaQueue.currentMedia.registerListener(mediaInfoSessionWrappers[LISTENER_CURRENT_TRACK]);
        }
    }

    /**
     * This sets the wrapper array's size and the upper bound that both update methods check. The
     * valid indices are the three constants below.
     */
    protected static int NUMBER_OF_MEDIA_LISTENERS = 3;

    private static final int LISTENER_PLAYER_A = 0;
    private static final int LISTENER_PLAYER_B = 1;
    private static final int LISTENER_CURRENT_TRACK = 2;
    /**
     * Holds the elapsedRealtime reading taken when the latest session started, and is 0 before any
     * session exists.
     */
    protected long creationTimeStamp = 0;
    /**
     * A negative value means no session is open, and updateHistorySessionWithNewTrack then starts
     * one.
     */
    protected long historySessionId = -1L;

    public static void setFactory(SessionManagerFactory factory) {
        sFactory = factory;
    }

    /**
     * When neither an instance nor a factory exists, this returns null without caching, so a later
     * setFactory still takes effect. The wrappers are created only after the factory returns, so
     * the subclass constructor cannot use them. Listeners are attached only when modeHasChanged
     * runs.
     */
    public static SessionManager getInstance(Context context) {
        if (sSessionManagerInstance != null)
            return sSessionManagerInstance;
        else{
            if (sFactory == null)
                return null;
            else {
                sSessionManagerInstance = sFactory.create(context.getApplicationContext());
                sSessionManagerInstance.mediaInfoSessionWrappers[LISTENER_PLAYER_A] = sSessionManagerInstance.new MediaInfoSessionWrapper(LISTENER_PLAYER_A);
                sSessionManagerInstance.mediaInfoSessionWrappers[LISTENER_PLAYER_B] = sSessionManagerInstance.new MediaInfoSessionWrapper(LISTENER_PLAYER_B);
                sSessionManagerInstance.mediaInfoSessionWrappers[LISTENER_CURRENT_TRACK] = sSessionManagerInstance.new MediaInfoSessionWrapper(LISTENER_CURRENT_TRACK);

                MixSession.registerModeListener(sSessionManagerInstance);

                return sSessionManagerInstance;
            }
        }
    }


    public interface SessionManagerFactory {
        SessionManager create(Context context);
    }

    /**
     * Follows one source. media is the last track it saw, and isInserted tells whether that
     * track's start is already in the history.
     */
    public class MediaInfoSessionWrapper implements MixMediaLoader.Listener, CurrentMedia.Listener {
        public boolean isInserted = false;
        public boolean isPlaying = false;
        public int mediaListenerType;
        public MediaInfo media;


        MediaInfoSessionWrapper(int mediaListenerType) {
            this.mediaListenerType = mediaListenerType;
        }


        /**
         * Player A reads deck 0 and any other wrapper reads deck 1. A play-state change never ends
         * the previous track. It only records the deck's current media as started, and isInserted
         * keeps pauses and resumes from inserting it again.
         */
        public void playStateListener(int value) {
            isPlaying = value > 0;
            media = MixSession.getInstance().mediaLoader().getMedia(mediaListenerType == LISTENER_PLAYER_A ? 0 : 1);
            updateHistorySessionWithNewTrack(mediaListenerType);
        }


        @Override
        public void onCurrentMediaChanged(MediaInfo media, int deckIndex) {
            // The order matters. The ending is recorded while media still holds the old track, and
            // that step clears isInserted, which lets the new track be inserted next.
            updateHistorySessionWithEndingTrack(mediaListenerType,false);
            this.media = media;
            updateHistorySessionWithNewTrack(mediaListenerType);
        }

        @Override
        public void onCurrentMediaIsPreparing(MediaInfo media, int deckIndex) {
        }

        @Override
        public void onCurrentMediaPlayStateChanged(boolean playing) {
            // Only the flag changes here; the history is not touched.
            isPlaying = playing;
        }

        @Override
        public void onCurrentMediaPositionChanged(double newPositionMs) {
        }

        @Override
        public void onMediaLoaded(int deckIdx, MediaInfo media, boolean ok) {
            // Both deck wrappers receive every load event. deckIdx must equal this wrapper's index
            // (0 for A, 1 for B), and a failed load leaves the current track recorded as it was.
            if (deckIdx == mediaListenerType && ok) {
                updateHistorySessionWithEndingTrack(mediaListenerType,false);
                this.media = media;
                updateHistorySessionWithNewTrack(mediaListenerType);
            }
        }

        @Override
        public void onMediaLoading(int deckId, MediaInfo media) {
        }

        @Override
        public void onAnalyisFinished(int deckId) {
        }
    }

    protected MediaInfoSessionWrapper[] mediaInfoSessionWrappers = new MediaInfoSessionWrapper[NUMBER_OF_MEDIA_LISTENERS];

    protected Context mContext;

    protected SessionManager(Context context) {
        this.mContext = context;
    }

    public long getSessionId() {
        return historySessionId;
    }

    public void fillExtraDetailsForSoundcloud(String tags, String privacy, boolean postTrackListAsComments) {
        MixSession.getInstance().remoteMedia().fillSoundCloudExtraUploadDetails(tags, privacy, postTrackListAsComments);
    }

    /**
     * AsyncTask runs the upload off the calling thread and reports nothing back.
     */
    public void launchUpload(final DjMixRemoteMedia.RemoteServices service) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MixSession.getInstance().remoteMedia().uploadTrack(service);
                return null;
            }
        };
        asyncTask.execute();
    }

    public boolean startNewSession(boolean isRecordingSession) {
        return startNewSession(isRecordingSession, null);
    }

    /**
     * A negative id from the subclass means failure. In that case historySessionId and
     * creationTimeStamp are left unchanged, so any open session stays current. On success the
     * session-age clock restarts.
     */
    public boolean startNewSession(boolean isRecordingSession, String recSessionName) {
        long sessionId = startNewSessionInternal(isRecordingSession, recSessionName);
        if (sessionId < 0) {
            return false;
        } else {
            historySessionId = sessionId;
            creationTimeStamp = SystemClock.elapsedRealtime();
            return true;
        }
    }

    public void updateHistorySessionWithNewTrack(int listenerMediaType) {
        // This returns without action when the index is 3 or more, or when the wrapper's track is
        // already recorded.
        if (listenerMediaType >= NUMBER_OF_MEDIA_LISTENERS || mediaInfoSessionWrappers[listenerMediaType].isInserted)
            return;
        final MediaInfo mediaInfo = mediaInfoSessionWrappers[listenerMediaType].media;
        if (mediaInfo == null) {
            // no track
            return;
        }
        // Example: a session created 25 h ago gives 90,000,000 ms, which exceeds 86,400,000, so a
        // new session is opened.
        long timeSpent = SystemClock.elapsedRealtime() - creationTimeStamp;

        // Because of short-circuiting, startNewSession is called only when a session is needed. If
        // it fails, nothing is recorded and isInserted stays false.
        if ((historySessionId < 0 || timeSpent > LIMIT_SESSION_TIME) && !startNewSession(false)) {
            Log.w("History", "Cannot create a new session");
            return;
        }
        // isInserted is set only on success, so a failed insert is tried again on the next event.
        // The start time counts from the creation of the session the track goes into.
        if (updateHistorySessionWithNewMediaInfo(mediaInfo, SystemClock.elapsedRealtime() - creationTimeStamp)) {
            mediaInfoSessionWrappers[listenerMediaType].isInserted = true;
        }
    }

    /**
     * isInserted is cleared before media is checked, so the wrapper can accept a new insert even
     * when no track is set. Every call in this class passes false for endOfSession.
     */
    public void updateHistorySessionWithEndingTrack(int listenerMediaType, boolean endOfSession) {
        if (listenerMediaType < 0 || listenerMediaType >= NUMBER_OF_MEDIA_LISTENERS || !mediaInfoSessionWrappers[listenerMediaType].isInserted)
            return;
        mediaInfoSessionWrappers[listenerMediaType].isInserted = false;
        final MediaInfo mediaInfo = mediaInfoSessionWrappers[listenerMediaType].media;
        if (mediaInfo == null) {
            // no track
            return;
        }
        updateHistorySessionWithEndingMediaInfo(mediaInfo,endOfSession);
    }

    public abstract void finishSession();


    protected abstract long retrieveHistoryIdWithRecordId(long recordId);

    public abstract void startRecordingSession();

    public abstract void finishRecordingSession(File recordingFile);

    public abstract void preparedUpload(DjMixRemoteMedia.RemoteServices service, long mixId, String title, String description, String mixPath, String artworkPath, String tags);

    public abstract MediaInfo getLastPlayedMediaInfo();

    /**
     * Must return a negative id on failure, because startNewSession treats a negative result as
     * failure.
     */
    protected abstract long startNewSessionInternal(boolean isRecordingSession, String recSessionName);

    /**
     * Returns true only when the track was stored. timeStamp is the milliseconds since the
     * session's creation.
     */
    protected abstract boolean updateHistorySessionWithNewMediaInfo(MediaInfo mediaInfo, long timeStamp);
    protected abstract void updateHistorySessionWithEndingMediaInfo(MediaInfo mediaInfo, boolean isFinishingSession);

    protected abstract String processTrackList(long sessionid);
}
