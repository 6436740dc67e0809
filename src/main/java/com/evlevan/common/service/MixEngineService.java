/*
 * Runs a DJ mix session as an Android service and mirrors its state to everything outside the app.
 * onCreate builds the mix session, the media queue and a media session, or a remote control client
 * on older systems, and then subscribes to mode, automix, player and current-media events.
 * Intents, media-session callbacks and the IPC binder all turn into MixSession play, pause, skip
 * or seek requests. The resulting events go through publishAppState to the media session, the
 * notification and the widget. The same events reach remote callbacks through mHandler, or system
 * broadcasts when no callback applies. Subclasses supply the allowed modes, the queue mode logic,
 * the widget class and the session initializer.
 */
package com.evlevan.common.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.common.app.MvApplication;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixAutoEngine;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.utils.AudioFocusManager;
import com.evlevan.common.utils.DRMHelper;
import com.evlevan.common.utils.RemoteControlClientManager;
import com.evlevan.common.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import virtual.dj.mixer.circle.R;

/**
 * Abstract base. Each listener interface it implements leads back to publishAppState or
 * setServiceBackground, so app background changes, automix state, mode switches and current-media
 * events all update the same published state.
 */
@SuppressLint({"WrongConstant", "ResourceType", "NewApi", "StaticFieldLeak"})
public abstract class MixEngineService extends Service implements MvApplication.AppBackgroundListener, MixAutoEngine.AutomixStateListener, MixSession.ModeListener, CurrentMedia.Listener {

    // One id is shared by the startForeground path and the NotificationManager path, so either can
    // replace or cancel the other's notification. It is also the request code of the
    // notification's content PendingIntent.
    private static final int ONGOING_NOTIFICATION_ID = 1;

    // These are the message codes understood by mHandler. POSITION_HAS_CHANGED is accepted there
    // but forwards nothing.
    private static final int TRACK_HAS_CHANGED = 1;
    private static final int STATE_HAS_CHANGED = 2;
    private static final int POSITION_HAS_CHANGED = 3;

    protected final boolean shouldHideNotificationWhenAppIsInBackground = true;

    // This is true only between a startForeground made for an ongoing notification and the
    // matching stopForeground. cancelNotification reads it to choose between stopForeground and
    // NotificationManager.cancel.
    private boolean foregroundService = false;

    // These actions are dispatched by handleIntent. Notification buttons carry them through
    // createPendingAction. Matching ignores case.
    public static final String ACTION_QUEUE_MODE = "action_queue_mode";
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_STOP = "action_stop";

    public static final String ACTION_PLAY_PAUSE = "action_play_pause";

    // These external actions never start playback here. handleIntent only sets or clears
    // externalPlayback from their id extras.
    private static final String EXTERNAL_ACTION_PLAYLIST = "com.alcatel.music5.PLAY_PLAYLIST";
    private static final String EXTERNAL_ACTION_PLAY = "com.alcatel.music5.PLAY_TRACK";
    public static final String ACTION_REWIND = "action_rewind";
    public static final String ACTION_FAST_FORWARD = "action_fast_foward";

    // This is the fallback title used by TrackInfoHelper when no media is current. It is static
    // because the helper is a static class, and onCreate sets it to the application name.
    public static String currentTrackTitle = null;

    public static final String ACTION_QUIT = "action_quit";

    // This is the activity opened when the notification is tapped. While it is null,
    // buildNotification returns null, so no notification is shown.
    protected Class<?> activityClass;

    // These actions are sent with sendBroadcast when no IPC callback can be used. They carry
    // title/artist/album or started extras.
    private static final String CALLBACK_TRACK_HAS_CHANGED = "com.alcatel.music5.TRACK_HAS_CHANGED";
    private static final String CALLBACK_STATE_HAS_CHANGED = "com.alcatel.music5.STATE_HAS_CHANGED";

    public static final int REQUESTCODE_WIDGET_OFFSET = 3;

    public static final int REQUESTCODE_QUIT = 4;

    // Static dispatcher for IPC callbacks. Each broadcast is bracketed by beginBroadcast and
    // finishBroadcast, which RemoteCallbackList requires before another broadcast can begin.
    private static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            int N;
            // In MANUAL mode every message is dropped, including unknown codes that would
            // otherwise reach super.handleMessage.
            if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
                switch (what) {
                    case STATE_HAS_CHANGED: {
                        // The play state is read once and the same value goes to every callback,
                        // so clients cannot see different states within one broadcast.
                        boolean isStarted = MixSession.isAnythingPlaying();
                        // beginBroadcast snapshots the registered callbacks and returns their
                        // count. Registrations made during the loop apply only to the next
                        // broadcast.
                        N = mCallbacks.beginBroadcast();
                        for(int i=0; i < N; i++) {
                            try {
                                mCallbacks.getBroadcastItem(i).stateHasChanged(isStarted);
                            } catch (RemoteException e) {
                                // The RemoteCallbackList will take care of removing
                                // the dead object for us.
                            }
                        }
                        mCallbacks.finishBroadcast();
                    }
                    break;

                    case TRACK_HAS_CHANGED: {
                        // The array is sized by NUM_INFOS and indexed with the TrackInfoHelper
                        // constants that getCurrentTrackInfo fills in.
                        String[] infos = new String[TrackInfoHelper.NUM_INFOS];
                        TrackInfoHelper.getCurrentTrackInfo(infos);
                        N = mCallbacks.beginBroadcast();
                        for(int i=0; i < N; i++) {
                            try {
                                mCallbacks.getBroadcastItem(i).trackHasChanged(infos[TrackInfoHelper.TITLE],
                                        infos[TrackInfoHelper.ARTIST], infos[TrackInfoHelper.ALBUM]);
                            } catch (RemoteException e) {
                                // The RemoteCallbackList will take care of removing
                                // the dead object for us.
                            }
                        }
                        mCallbacks.finishBroadcast();
                    }
                    break;

                    case POSITION_HAS_CHANGED:
                        break;

                    default:
                        super.handleMessage(msg);
                }
            }
        }
    };

    // This handler is created in onCreate, so it is bound to the main looper. Until then it is
    // null, and runOnUiThread would throw.
    private Handler uiThreadHandler;

    /*
* Helper that fills in the current track information.
*/
    private static class TrackInfoHelper {
        /**
         * Fills infos with title, artist and album, and returns the current MediaInfo, or null, so
         * callers can also read the duration. infos needs at least NUM_INFOS slots.
         */
        static MediaInfo getCurrentTrackInfo(String[] infos) {
            MediaInfo mediaInfo = null;
            if (MediaQueue.currentMedia != null) {
                mediaInfo = MediaQueue.currentMedia.getCurrentMedia();
            }
            // Example: with no current media the result is {application name, "", ""}, because
            // onCreate stored the application name in currentTrackTitle.
            infos[TITLE] = mediaInfo != null ? mediaInfo.title : currentTrackTitle;
            infos[ARTIST] = mediaInfo != null ? mediaInfo.artist : "";
            infos[ALBUM] = mediaInfo != null ? mediaInfo.album : "";
            return mediaInfo;
        }

        /**
         * These are slot indexes into the array filled by getCurrentTrackInfo. NUM_INFOS is the
         * required array length.
         */
        static final int TITLE = 0;
        static final int ARTIST = 1;
        static final int ALBUM = 2;
        static final int NUM_INFOS = 3;

    }

    /*
* Broadcast fallback, used when no IPC callback can be notified.
*/
    private void broadcastTrackHasChanged() {
        String[] infos = new String[TrackInfoHelper.NUM_INFOS];
        TrackInfoHelper.getCurrentTrackInfo(infos);

        // Receivers read the keys "title", "artist" and "album". Unlike sendMessage, this is a
        // system-wide broadcast, not a local one.
        Intent broadcast = new Intent(CALLBACK_TRACK_HAS_CHANGED);
        broadcast.putExtra("title", infos[TrackInfoHelper.TITLE]);
        broadcast.putExtra("artist", infos[TrackInfoHelper.ARTIST]);
        broadcast.putExtra("album", infos[TrackInfoHelper.ALBUM]);
        sendBroadcast(broadcast);
    }
/*
* Broadcast fallback, used when no IPC callback can be notified.
*/
    private void broadcastStateHasChanged() {
        boolean isStarted = MixSession.isAnythingPlaying();

        Intent broadcast = new Intent(CALLBACK_STATE_HAS_CHANGED);
        broadcast.putExtra("started", isStarted);
        sendBroadcast(broadcast);
    }

    // Builds an explicit service intent carrying the action, so a tap ends up in onStartCommand
    // and then handleIntent. FLAG_UPDATE_CURRENT reuses a matching PendingIntent with the same
    // request code instead of creating a second one.
    public static PendingIntent createPendingAction(String action, Context context, int requestCode, Class<? extends MixEngineService> cls) {
        final Intent i = new Intent(context.getApplicationContext(), cls);
        i.setAction(action);
        return PendingIntent.getService(context.getApplicationContext(),
                requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        uiThreadHandler = new Handler();

        // The DRM helper lives exactly as long as the service; onDestroy deletes it.
        DRMHelper.createInstance(this);

        //We need to initialize First the session class, then MediaQueue, and then session instance
        DjMixSession.DjMixInitializer djMixInitializer = getDjMixInitializer();
        djMixInitializer.initMixSessionClass();
        MediaQueue.getInstance(this);

        // The session is created before initMediaSession because publishAppState, called there,
        // queries MixSession for mode and play state.
        MixSession.create(this, getMixSessionModesAllowedMode(), djMixInitializer);

        initMediaSession();
        djMixInitializer.initMixSessionInstance();

        // Mode changes arrive as modeWillChange and modeHasChanged, which move the listeners from
        // the old mode's mixer, players and engine to the new ones.
        MixSession.registerModeListener(this);
        registerQueueListeners();

        MvApplication application = (MvApplication) getApplication();
        application.registerAppBackgroundListener(this);

        // Starts in foreground state: activityClass is cleared and any notification is cancelled.
        // The call returns early if the automix engine does not exist yet.
        setServiceBackground(false, null);

        // Set after initialization so track info shows the application name until a media item
        // becomes current.
        currentTrackTitle = DjMixSession.getApplicationName();
    }

    public abstract MixSession.Mode[] getMixSessionModesAllowedMode();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // initMediaSession already ran in onCreate, so this normally skips. It only re-initializes
        // if that flag was never set.
        if (!mediaSessionInited) {
            initMediaSession();
        }
        handleIntent(intent);
        // START_NOT_STICKY means the system will not recreate the service after killing it unless
        // a new intent arrives.
        return START_NOT_STICKY;
    }

    /*
		 * Called when app is removed from recents
		 * @see android.app.Service#onTaskRemoved(android.content.Intent)
		 */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // stopSelf leads to onDestroy, which ends the whole process.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        ((MvApplication) getApplication()).unRegisterAppBackgroundListener(this);
        MixSession.unRegisterModeListener(this);
        unRegisterQueueListeners();

        cancelNotification();
        deinitMediaSession();

        // The queue index is saved while the current media still exists; it is cleared further
        // down.
        MediaQueue.currentMedia.saveQueueIndex();

        getDjMixInitializer().exitMixSessionInstance();
        MixSession.destroy();

        DRMHelper.deleteInstance();

        MediaQueue.currentMedia.clearCurrentMedia();
        mCurrentMediaPosition = 0;
        // kill unregisters every remote callback, so later sends find none.
        mCallbacks.kill();
        super.onDestroy();

        // The process is ended after super.onDestroy, so every static field in this class starts
        // from its initializer on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /*
	 * The IPC based binder.
	 */
    private final IMusicService.Stub mIPCBinder = new IMusicService.Stub() {

        ///////////////////////////////////////////////////////////////////
        // From IMusicService interface
        ///////////////////////////////////////////////////////////////////
        @Override
        public boolean isPlaying() throws RemoteException {
            // Reports whether anything in the mix session is playing, not whether a single deck
            // is.
            return MixSession.isAnythingPlaying();
        }

        @Override
        public void pause() throws RemoteException {
            handlePauseRequest();
        }

        @Override
        public void play() throws RemoteException {
            handlePlayRequest();
        }

        @Override
        public void prev() throws RemoteException {
            MixSession.handlePrevRequest();
        }

        @Override
        public void next() throws RemoteException {
            MixSession.handleNextRequest();
        }

        @Override
        public long duration() throws RemoteException {
            MediaInfo mediaInfo = null;
            if (MediaQueue.currentMedia != null) {
                mediaInfo = MediaQueue.currentMedia.getCurrentMedia();
            }
            // The result is 0 when there is no queue or no current media. Otherwise it is the
            // media duration in milliseconds, cast to long.
            return mediaInfo != null ? (long) mediaInfo.durationMs : 0L;
        }

        @Override
        public long position() throws RemoteException {
            // MANUAL mode always reports 0. Other modes report the last value from
            // onCurrentMediaPositionChanged, truncated, so 12345.7 ms becomes 12345.
            if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
                return 0;
            }
            return (long) mCurrentMediaPosition;
        }

        @Override
        public void seek(long position) throws RemoteException {
            // Seeks are ignored in MANUAL mode.
            if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
                MediaQueue.currentMedia.setCurrentPosition(position);
            }
        }

        @Override
        public String getAlbumName() throws RemoteException {
            MediaInfo mediaInfo = null;

            if (MediaQueue.currentMedia != null) {
                mediaInfo = MediaQueue.currentMedia.getCurrentMedia();
            }
            return mediaInfo != null ? mediaInfo.album : null;
        }

        @Override
        public String getArtistName() throws RemoteException {
            MediaInfo mediaInfo = null;
            if (MediaQueue.currentMedia != null) {
                mediaInfo = MediaQueue.currentMedia.getCurrentMedia();
            }
            return mediaInfo != null ? mediaInfo.artist : null;
        }

        @Override
        public String getPath() throws RemoteException {
            MediaInfo mediaInfo = null;
            if (MediaQueue.currentMedia != null) {
                mediaInfo = MediaQueue.currentMedia.getCurrentMedia();
            }
            return mediaInfo != null ? mediaInfo.filePath : null;
        }

        @Override
        public Bitmap getAlbumCover() throws RemoteException {
            MediaInfo mediaInfo = null;
            if (MediaQueue.currentMedia != null) {
                mediaInfo = MediaQueue.currentMedia.getCurrentMedia();
            }
            // Decodes the artwork file on every call. The result is null when there is no current
            // media, and BitmapFactory also returns null for a file it cannot decode.
            return mediaInfo != null ? BitmapFactory.decodeFile(mediaInfo.artworkPath) : null;
        }

        @Override
        public Bitmap getIcon() throws RemoteException {
            // Decodes the launcher icon anew on each call.
            return BitmapFactory
                    .decodeResource(getResources(), R.mipmap.ic_launcher);
        }

        /*
		 * 	Register/unregister a callback to/from the service.
		 */
        @Override
        public void registerCallback(IMusicServiceCallback cb) throws RemoteException {
            // Null callbacks are ignored. RemoteCallbackList drops entries whose process dies.
            if (cb != null) {
                mCallbacks.register(cb);
            }

        }

        @Override
        public void unregisterCallback(IMusicServiceCallback cb) throws RemoteException {
            if (cb != null) {
                mCallbacks.unregister(cb);
            }
        }

        @Override
        public void setRepeatMode(int repeatmode) throws RemoteException {
            // The client's repeat mode value goes straight to the subclass queue-mode setter.
            setCurrentQueueMode(repeatmode);
        }

        @Override
        public int getRepeatMode() throws RemoteException {

            return getCurrentQueueMode();
        }
    };

    /*
	 * We need to keep a list of callbacks for each process that will be using the IPC based interface.
	 */
    final static RemoteCallbackList<IMusicServiceCallback> mCallbacks = new RemoteCallbackList<IMusicServiceCallback>();


    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the IPC binder, whatever the intent says. LocalBinder is not returned
        // from here.
        return mIPCBinder;
    }

    //ui thread runner
    public void runOnUiThread(Runnable r) {
        // Always posts to the main looper, so the runnable runs later even when the caller is
        // already on the main thread.
        uiThreadHandler.post(r);
    }

    // Returns before touching appIsInBackground when the session or automix engine is missing.
    // Going to background ignores the activity argument, so the notification opens the activity
    // recorded by the last foreground call. Example: foreground with activity X stores X, and
    // going to background then shows a notification that opens X.
    protected void setServiceBackground(boolean inBackground, Activity activity) {
        if (MixSession.getInstance() == null || MixSession.getInstance().autoMixEngine() == null) {
            return;
        }

        //if service comes to background and need to show notification we do it
        appIsInBackground = inBackground;
        if (inBackground) {
            updateNotification();
        } else {
            //set current activity to resume when notification will be pressed.
            if (activity != null) {
                activityClass = activity.getClass();
            } else {
                activityClass = null;
            }
            //when app comes to foreground we don't need notification anymore
            cancelNotification();
        }
    }

    // Local, in-process broadcast whose action is the given string, with a fixed extra "message" =
    // "data".
    public void sendMessage(String message) {
        Intent intent = new Intent(message);
        intent.putExtra("message", "data");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    // This flag gates updateNotification, so the notification appears only while the app is in the
    // background.
    protected boolean appIsInBackground = false;

    // Gives in-process callers direct access to this service instance.
    public class LocalBinder extends Binder {
        public MixEngineService getService() {
            // Return this instance so clients can call public methods
            return MixEngineService.this;
        }
    }

    // The name must match the string passed in modeHasChanged. A Toast is shown on the main thread
    // only for a positive peer count; zero or negative values do nothing.
    public void ablPeersNumberListener(final int value) {
        if (value > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MixEngineService.this, getString(R.string.abl_peers_connection, value), Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    @Override
    public void modeWillChange() {
        MixSession.getInstance().mixer().unRegisterListener(this);
        MixSession.getInstance().player().unRegisterListener(IMixPlayer.PLAYER_A, this);
        MixSession.getInstance().player().unRegisterListener(IMixPlayer.PLAYER_B, this);
        MixSession.getInstance().autoMixEngine().unRegisterAutomixStateListener(this);
    }

    @Override
    public void modeHasChanged() {
        MixSession.getInstance().autoMixEngine().registerAutomixStateListener(this);

        // ABL peer counts, and the play states of both decks, are registered by method name. The
        // strings must match the public methods below.
        MixSession.getInstance().mixer().registerListener(IMixMixer.ListenableParam.ABL_PEERS_NUMBER, "ablPeersNumberListener", this);
        // Decks played from the screen report here too, so the media session and the audio focus follow them.
        MixSession.getInstance().player().registerListener(IMixPlayer.PLAYER_A, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListener", this);
        MixSession.getInstance().player().registerListener(IMixPlayer.PLAYER_B, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListener", this);
    }

    // Ignores the state value and republishes the full app state on the main thread.
    public void playStateListener(int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                publishAppState(false);
            }
        });
    }


    private void registerQueueListeners() {

        // The queue is created here if needed, so currentMedia is non-null before the listener is
        // registered.
        if (MediaQueue.currentMedia == null) {
            MediaQueue.getInstance(this);
        }
        MediaQueue.currentMedia.registerListener(this);
    }

    private void unRegisterQueueListeners() {

        if (MediaQueue.currentMedia != null) {
            MediaQueue.currentMedia.unRegisterListener(this);
        }
    }

    protected abstract void setCurrentQueueMode(int position);

    protected abstract int getCurrentQueueMode();

    // The order is media session, then notification, then widget. Position-only updates skip
    // rebuilding the notification. Example: a position tick updates the media session and the
    // widget only.
    private void publishAppState(boolean isPositionChanged) {
        updateMediaSessionState();
        if (!isPositionChanged) {
            updateNotification();
        }
        updateWidget();
    }

    private void updateNotification() {
        // only show the notification while the app is in background
        if (MixSession.getInstance() == null || MixSession.getInstance().autoMixEngine() == null || !appIsInBackground)
            return;
        // May be null, for example when activityClass is unset, in which case nothing is posted or
        // changed.
        Notification noti = buildNotification();
        if (noti != null) {

            // An ongoing notification promotes the service to the foreground. The base
            // buildNotification sets no ongoing flag, so this branch depends on a subclass
            // notification that sets it.
            if ((noti.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
                startForeground(ONGOING_NOTIFICATION_ID, noti);
                foregroundService = true;
            } else {
                // Leaving the foreground: the new notification is posted through startForeground,
                // then stopForeground(false) leaves it visible while the service stops being
                // foreground.
                if (foregroundService) {
                    startForeground(ONGOING_NOTIFICATION_ID, noti);
                    stopForeground(false);
                    foregroundService = false;
                } else {
                    // Not foreground: a plain notify under the same id replaces any earlier
                    // notification.
                    NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notifyManager.notify(ONGOING_NOTIFICATION_ID, noti);
                }

            }
        }
    }

    private void cancelNotification() {

        // A foreground notification must be removed with stopForeground(true). Otherwise it is
        // cancelled by id.
        if (foregroundService) {
            stopForeground(true);
            foregroundService = false;
        } else {
            NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notifyManager.cancel(ONGOING_NOTIFICATION_ID);
        }

    }

    /**
     * This method used to update the widget providing it the current playback position.
     */
    private void updateWidget() {
        // Looks up a public static updateWidget(Context, double) on the subclass widget class and
        // invokes it with a null target and the position in milliseconds. Reflection errors are
        // printed and swallowed, so a missing method only shows in the log.
        final Class<? extends AppWidgetProvider> widgetClass = getWidgetClass();
        if (widgetClass != null) {

            try {
                Method updateWidget = widgetClass.getMethod("updateWidget", Context.class, double.class);
                if (updateWidget != null) {
                    updateWidget.invoke(null, MixEngineService.this, mCurrentMediaPosition);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    private void updateMediaSessionState() {

        String[] infos = new String[TrackInfoHelper.NUM_INFOS];
        MediaInfo mediaInfo = TrackInfoHelper.getCurrentTrackInfo(infos);

        // One play-state reading feeds the audio focus manager and the pre-Lollipop path.
        boolean isPlaying = MixSession.isAnythingPlaying();

        // Set-up the AudioFocusManager to save the current playing state.
        audioFocusManager.setPlaybackState(isPlaying);

        // The rate is used only by the pre-Lollipop client. The Lollipop state below always uses
        // 1.0f.
        float rate = currentTrackSpeed;
        long duration = mediaInfo != null ? (long) mediaInfo.durationMs : 0;

        if (Utils.hasLollipop()) {

            int state = (MixSession.isAnythingPlaying()) ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;

            // Example: playing in a non-manual mode yields
            // PLAY_PAUSE|PAUSE|FAST_FORWARD|REWIND|SKIP_TO_PREVIOUS|SKIP_TO_NEXT. Paused in MANUAL
            // mode yields PLAY_PAUSE|PLAY|FAST_FORWARD|REWIND.
            long actions = PlaybackState.ACTION_PLAY_PAUSE;

            actions |= (state == PlaybackState.STATE_PLAYING) ? PlaybackState.ACTION_PAUSE : PlaybackState.ACTION_PLAY;
            actions |= PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND;

            if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
                actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT;
            }

            // The position plus the elapsedRealtime timestamp let controllers extrapolate progress
            // at speed 1.0 between updates.
            PlaybackState playbackState = new PlaybackState.Builder().setActions(actions)
                    .setState(state, (long) (mCurrentMediaPosition), 1.0f, SystemClock.elapsedRealtime())
                    .build();

            mMediaSession.setPlaybackState(playbackState);

            MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
            // Artist and album are "" and the title is the fallback when no media is current. The
            // duration is then 0.
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, infos[TrackInfoHelper.ARTIST]);
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, infos[TrackInfoHelper.ALBUM]);
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, infos[TrackInfoHelper.TITLE]);
            metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
            mMediaSession.setMetadata(metadataBuilder.build());

        } else {
            // Older systems get the same metadata and state through the remote control client,
            // using the track speed as the rate.
            remoteControlClientManager.updateMetadata(infos[TrackInfoHelper.TITLE],
                    infos[TrackInfoHelper.ARTIST], infos[TrackInfoHelper.ALBUM], duration);

            remoteControlClientManager.setPlaybackState(isPlaying,
                    (long) (mCurrentMediaPosition), rate);
        }
    }

    // This static speed is read only as the remote control client's playback rate. It defaults to
    // normal speed.
    static float currentTrackSpeed = 1;

    // Returns null until an activity class is known. The title falls back to the application name
    // and the artist to null. The buttons are previous, then play or pause depending on current
    // state, then next.
    protected Notification buildNotification() {

        Notification noti = null;
        if (getApplicationContext() != null) {
            MediaInfo infoMedia = null;
            if (MediaQueue.currentMedia != null) {
                infoMedia = MediaQueue.currentMedia.getCurrentMedia();
            }

            if (activityClass != null) {
                String itemTitle = infoMedia != null ? infoMedia.title : DjMixSession.getApplicationName();
                String itemArtist = infoMedia != null ? infoMedia.artist : null;

                Context applicationContext = getApplicationContext();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(itemTitle)
                        .setContentText(itemArtist)
                        .setContentIntent(PendingIntent.getActivity(applicationContext,
                                ONGOING_NOTIFICATION_ID, new Intent(applicationContext, activityClass),
                                PendingIntent.FLAG_IMMUTABLE));

                // Button intents target this.getClass(), so taps reach the running subclass's
                // onStartCommand. The button labels are empty strings.
                builder.addAction(generateAction(android.R.drawable.ic_media_previous, "",
                        ACTION_PREVIOUS, REQUESTCODE_PREV_BUTTON));
                if (MixSession.isAnythingPlaying()) {
                    builder.addAction(generateAction(android.R.drawable.ic_media_pause, "",
                            ACTION_PAUSE, REQUESTCODE_PLAYPAUSE_BUTTON));
                } else {
                    builder.addAction(generateAction(android.R.drawable.ic_media_play, "",
                            ACTION_PLAY, REQUESTCODE_PLAYPAUSE_BUTTON));
                }
                builder.addAction(generateAction(android.R.drawable.ic_media_next, "",
                        ACTION_NEXT, REQUESTCODE_NEXT_BUTTON));


                noti = builder.build();
            }
        }

        return noti;
    }

    // Each button uses a distinct request code, so its PendingIntent is kept separate and not
    // replaced by another button's.
    public static final int REQUESTCODE_PLAYPAUSE_BUTTON = 1;
    public static final int REQUESTCODE_NEXT_BUTTON = 2;
    public static final int REQUESTCODE_PREV_BUTTON = 3;

    protected NotificationCompat.Action generateAction(int icon, String title, String intentAction, int requestCode) {
        NotificationCompat.Action action;
        // The PendingIntent is built from this service's own runtime class and the given request
        // code.
        action = new NotificationCompat.Action.Builder(icon, title, createPendingAction(
                intentAction, this, requestCode, this.getClass())).build();

        return action;
    }

    private void handleIntent(Intent intent) {
        // A null intent or one without an action is ignored. Every action is also ignored until
        // MixSession has an instance.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();

        if (MixSession.getInstance() != null) {
            if (action.equalsIgnoreCase(ACTION_PLAY_PAUSE)) {
                MixSession.handlePlayPauseRequest();
            } else if (action.equalsIgnoreCase(ACTION_PLAY)) {
                handlePlayRequest();
            } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
                handlePauseRequest();
            } else if (action.equalsIgnoreCase(ACTION_PREVIOUS)) {
                MixSession.handlePrevRequest();
            } else if (action.equalsIgnoreCase(ACTION_NEXT)) {
                MixSession.handleNextRequest();
            } else if (ACTION_QUEUE_MODE.equalsIgnoreCase(action)) {
                setNextQueueMode();
            }
            else if(EXTERNAL_ACTION_PLAY.equalsIgnoreCase(action))
            {
                // Example: trackId 42 while nothing plays sets externalPlayback. A missing or zero
                // id clears it. A non-zero id while media plays leaves it unchanged.
                long trackId = intent.getLongExtra("trackId", 0);
                if (trackId != 0) {
                    if (!CurrentMedia.isPlaying()) {
                        externalPlayback = true;
                    }
                } else {
                    if (externalPlayback) {
                        externalPlayback = false;
                    }
                }
            }
            else if(EXTERNAL_ACTION_PLAYLIST.equalsIgnoreCase(action))
            {
                // This works the same as the track action but reads playlistId.
                long trackId = intent.getLongExtra("playlistId", 0);
                if (trackId != 0) {
                    if (!CurrentMedia.isPlaying()) {
                        externalPlayback = true;
                    }
                } else {
                    if (externalPlayback) {
                        externalPlayback = false;
                    }
                }
            }

            else if (action.equalsIgnoreCase(ACTION_QUIT)) {
                // Quitting stops the service, and through onDestroy the process.
                stopSelf();
            }
        }
    }

    // This static flag is changed here only by the external play and playlist intents.
    public static boolean externalPlayback = false;

    protected abstract void setNextQueueMode();


    private void handlePauseRequest() {
        // State is republished here only in MANUAL mode. In other modes publishAppState runs when
        // a listener such as automixStateChanged or playStateListener fires.
        MixSession.handlePauseRequest();
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            publishAppState(false);
        }

    }

    private void handlePlayRequest() {
        MixSession.handlePlayRequest();
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            publishAppState(false);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void automixStateChanged(boolean automixStarted) {
        // IPC callbacks are used on Jelly Bean MR1 and newer when at least one is registered.
        // Example: with zero callbacks, CALLBACK_STATE_HAS_CHANGED is broadcast with the "started"
        // extra instead.
        publishAppState(false);

        if (Utils.hasJellyBeanMr1() && mCallbacks.getRegisteredCallbackCount() > 0) {
            mHandler.sendMessage(mHandler.obtainMessage(STATE_HAS_CHANGED));
        } else {
            broadcastStateHasChanged();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onCurrentMediaChanged(MediaInfo media, int deckIndex) {
        // A track change republishes everything, then notifies IPC clients or falls back to the
        // CALLBACK_TRACK_HAS_CHANGED broadcast.
        publishAppState(false);

        if (Utils.hasJellyBeanMr1() && mCallbacks.getRegisteredCallbackCount() > 0) {
            mHandler.sendMessage(mHandler.obtainMessage(TRACK_HAS_CHANGED));
        } else {
            broadcastTrackHasChanged();
        }
    }

    @Override
    public void onCurrentMediaIsPreparing(MediaInfo media, int deckIndex) {

    }

    @Override
    public void onCurrentMediaPlayStateChanged(boolean isPlaying) {

    }

    // Both values are in milliseconds. The second holds the position at the last publish and
    // drives the throttle below.
    private double mCurrentMediaPosition = 0;
    private double mLastSentCurrentMediaPosition = 0;

    @Override
    public void onCurrentMediaPositionChanged(double currentPositionMs) {
        mCurrentMediaPosition = currentPositionMs;
        // Publishes only when the position has moved more than 1000 ms from the last publish, in
        // either direction. Example: last 5000 and now 5800 does nothing; 6100 publishes and
        // becomes the new last value; a seek back to 3000 also publishes.
        if (Math.abs(mCurrentMediaPosition - mLastSentCurrentMediaPosition) > 1000) {
            publishAppState(true);
            mLastSentCurrentMediaPosition = mCurrentMediaPosition;
        }
    }

    // This is created only on Lollipop and newer. Older systems use remoteControlClientManager
    // instead.
    private MediaSession mMediaSession;

    // Set to true at the end of initMediaSession, which lets onStartCommand skip
    // re-initialization.
    boolean mediaSessionInited = false;
    private AudioFocusManager audioFocusManager = new AudioFocusManager();

    private RemoteControlClientManager remoteControlClientManager = RemoteControlClientManager.instance;

    @SuppressLint("NewApi")
    private void initMediaSession() {
        // Audio focus is initialized on every system version, before the platform-specific
        // controls are set up.
        audioFocusManager.init(this);

        if (Utils.hasLollipop()) {
            mMediaSession = new MediaSession(getApplicationContext(), "MixEngineService");
            mMediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();
                    Log.i("MixEngineService", "onPlay");
                    // Media buttons and controllers reach the same handlers as intents and IPC.
                    // onStop below pauses rather than stopping the service.
                    handlePlayRequest();
                }

                @Override
                public void onPause() {
                    super.onPause();
                    Log.i("MixEngineService", "onPause");
                    handlePauseRequest();
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    Log.i("MixEngineService", "onSkipToNext");
                    MixSession.handleNextRequest();
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    Log.i("MixEngineService", "onSkipToPrevious");
                    MixSession.handlePrevRequest();
                }

                @Override
                public void onFastForward() {
                    super.onFastForward();
                    Log.i("MixEngineService", "onFastForward");
                    MixSession.handleFastForward();

                }

                @Override
                public void onRewind() {
                    super.onRewind();
                    Log.i("MixEngineService", "onRewind");
                    MixSession.handleRewind();
                }

                @Override
                public void onStop() {
                    super.onStop();
                    Log.i("MixEngineService", "onStop");
                    handlePauseRequest();
                }

                @Override
                public void onSeekTo(long pos) {
                    // Seek and rating requests go only to the base callback; this service does not
                    // act on them.
                    super.onSeekTo(pos);
                }

                @Override
                public void onSetRating(Rating rating) {
                    super.onSetRating(rating);
                }
            });

            // These flags route media buttons and transport controls to this session.
            mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setActive(true);

            // Publishes at once so controllers see the initial state and metadata.
            publishAppState(false);

        } else if (remoteControlClientManager != null) {
            // On older systems, media buttons come through a receiver registered with a high
            // priority and the package name as a category.
            IntentFilter buttonFilter = new IntentFilter(
                    Intent.ACTION_MEDIA_BUTTON);
            //Give the receiver a high priority
            buttonFilter.setPriority(10000);
            buttonFilter.addCategory(getApplication().getPackageName());
            registerReceiver(remoteControlClientManager, buttonFilter);

            remoteControlClientManager
                    .registerMediaControlClient(this);
        }

        // Set on both paths, including when neither branch ran because the remote control client
        // was null.
        mediaSessionInited = true;
    }

    @SuppressLint("NewApi")
    private void deinitMediaSession() {
        // Mirrors initMediaSession: audio focus first, then the same platform branch that was set
        // up.
        audioFocusManager.deinit();
        if (Utils.hasLollipop()) {
            mMediaSession.release();
        } else if (remoteControlClientManager != null) {
            unregisterReceiver(remoteControlClientManager);

            remoteControlClientManager.unRegisterMediaControlClient(this);
        }
    }

    @Override
    public void appGoToBackground(Activity activityGoingBackground) {
        // When nothing is playing, changeAudioOutState(true) is called before the background
        // notification is shown.
        if (!MixSession.isAnythingPlaying()) {
            MixSession.getInstance().engine().changeAudioOutState(true);
        }
        setServiceBackground(true, activityGoingBackground);

    }

    @Override
    public void appComeToForeground(Activity activityComingForeground) {
        // Coming to the foreground always passes false when a session exists, then records the
        // activity and cancels the notification.
        if (MixSession.getInstance() != null)
            MixSession.getInstance().engine().changeAudioOutState(false);
        setServiceBackground(false, activityComingForeground);
    }

    // A null widget class disables widget updates.
    protected abstract Class<? extends AppWidgetProvider> getWidgetClass();

    // Supplies the initializer whose init, instance-init and exit steps onCreate and onDestroy
    // call in a fixed order.
    protected abstract DjMixSession.DjMixInitializer getDjMixInitializer();
}
