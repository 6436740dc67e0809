/*
 * Shows a toast and an ongoing progress notification for each upload that the mix engine starts,
 * and lets the user cancel an upload from that notification. The engine calls taskStarted,
 * taskTerminated and taskCancelled by method name once registerNativeListeners has run. Each start
 * creates an UploadNotificationTask, registers it for progress callbacks and stores it in
 * mUploadNotifMap under the task name. An end or cancel event detaches it, marks the notification
 * finished or canceled, and removes it from the map. Mode changes tear down all listeners and
 * notifications, then register them again.
 */
package com.evlevan.crossdj.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;

import java.util.HashMap;
import java.util.Map;

import virtual.dj.mixer.circle.R;

public class UploadService extends Service implements MixSession.ModeListener {


    /**
     * Used as the notification channel id, the intent extra key and the URI scheme of cancel
     * intents.
     */
    private static final String UPLOAD_KEY = "upload_key";
    private static final String CANCEL_UPLOAD_KEY = "cancel_upload";
    /**
     * Created in onCreate; lets toasts reach the main thread when an event arrives on another
     * thread.
     */
    Handler mainHandler;

    /**
     * Owns one upload's notification; the upload key doubles as the notification tag, so each
     * upload keeps its own entry.
     */
    public static class UploadNotificationTask {
        private final String mServiceName;
        private final String mTitleName;

        private final NotificationManager mNotificationManager;
        private final Notification.Builder mBuilder;
        private final String mUploadKey;
        private final Context mContext;

        public UploadNotificationTask(Context context, String serviceName, String titleName, String uploadKey) {
            mServiceName = serviceName;
            mTitleName = titleName;
            mUploadKey = uploadKey;
            mContext = context;
            mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

            // Recreating a channel with an existing id does not add a second channel, so building
            // one task per upload is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationManager.createNotificationChannel(new NotificationChannel(UPLOAD_KEY, context.getString(R.string.upload_channel_name), NotificationManager.IMPORTANCE_LOW));
                mBuilder = new Notification.Builder(context, UPLOAD_KEY);
            } else {
                mBuilder = new Notification.Builder(context);
            }

            mBuilder.setContentTitle(context.getResources().getString(R.string.upload_file_to_service, mTitleName, mServiceName));
            mBuilder.setContentText(context.getString(R.string.upload_in_progress));

            Intent cancelIntent = new Intent(context, UploadService.class);
            cancelIntent.setAction(CANCEL_UPLOAD_KEY);
            cancelIntent.putExtra(UPLOAD_KEY, mUploadKey);
            // Without this per-upload URI, cancel intents for different uploads would match under
            // Intent.filterEquals, and FLAG_UPDATE_CURRENT would overwrite earlier uploads' extras
            // with the newest key.
            cancelIntent.setData(Uri.fromParts(UPLOAD_KEY, mUploadKey, null));
            // Tapping the action delivers CANCEL_UPLOAD_KEY to onStartCommand, which cancels the
            // upload named by the extra.
            mBuilder.addAction(R.drawable.inseted_picto_cancel, context.getString(R.string.cancel_upload), PendingIntent.getService(mContext.getApplicationContext(), 1, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            mBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default);
            // Ongoing keeps the user from swiping the notification away while the upload runs; the
            // finished and canceled updates clear it.
            mBuilder.setOngoing(true);
        }

        /**
         * Invoked by the engine through the "(F)V" registration in taskStarted, so renaming it or
         * changing its float parameter breaks progress updates.
         */
        private void taskProgress(float value) {
            Intent cancelIntent = new Intent(CANCEL_UPLOAD_KEY);
            cancelIntent.putExtra(UPLOAD_KEY, mUploadKey);

            // The value is read as a percentage and truncated: 42.7 shows as 42 of 100.
            mBuilder.setProgress(100, (int) value, false);
            mNotificationManager.notify(mUploadKey, 0, mBuilder.build());
        }

        /**
         * A 0/0 progress removes the bar while the same tag and id replace the running
         * notification.
         */
        public void notifiyTaskFinished() {
            mBuilder.setProgress(0, 0, false);
            mBuilder.setContentText(mContext.getString(R.string.upload_finished));
            mBuilder.setOngoing(false);
            mNotificationManager.notify(mUploadKey, 0, mBuilder.build());
        }

        public void notifiyTaskCanceled() {
            mBuilder.setProgress(0, 0, false);
            mBuilder.setContentText(mContext.getString(R.string.upload_canceled));
            mBuilder.setOngoing(false);
            mNotificationManager.notify(mUploadKey, 0, mBuilder.build());
        }
    }

    /**
     * Keyed by the full upload task name; holds only uploads that have started and not yet ended
     * or been canceled.
     */
    private Map<String, UploadNotificationTask> mUploadNotifMap = new HashMap<>();


    /**
     * Called by the engine by name; the task name must look like "service:file:title".
     */
    protected void taskStarted(final String uploadTaskName) {
        showToastTaskDesc(uploadTaskName, R.string.upload_file_to_service_started);

        // For "svc:song.mp3:My Mix" the service is "svc" and the title is "My Mix"; with no second
        // colon, indexOf gives -1, so the title is the whole remainder.
        int indexSeparator = uploadTaskName.indexOf(":");
        String service = uploadTaskName.substring(0, indexSeparator);
        String fileNameAndTitle = uploadTaskName.substring(indexSeparator + 1);
        String title = fileNameAndTitle.substring(fileNameAndTitle.indexOf(":") + 1);
        UploadNotificationTask uploadNotif = new UploadNotificationTask(this, service, title, uploadTaskName);
        // The class name is converted to slash form and the method is given by name with the JNI
        // signature "(F)V", so the engine can call taskProgress on this instance.
        MixSession.getDjMixInstance().remoteMedia().registerListenerToUploadTask(uploadTaskName, "upload_progress",
                uploadNotif.getClass().getName().replace('.', '/'), "taskProgress", "(F)V", uploadNotif);
        // A repeated start for the same name replaces the stored task without unregistering the
        // earlier one.
        mUploadNotifMap.put(uploadTaskName, uploadNotif);
    }

    protected void taskCancelled(String uploadTaskName) {
        showToastTaskDesc(uploadTaskName, R.string.upload_file_to_service_cancelled);

        detachAndRemoveUploadNotif(uploadTaskName, true);
    }

    protected void taskTerminated(String uploadTaskName) {
        showToastTaskDesc(uploadTaskName, R.string.upload_file_to_service_terminated);
        detachAndRemoveUploadNotif(uploadTaskName, false);
    }

    /**
     * Parses the task name the same way as taskStarted and formats the message with title first,
     * then service.
     */
    private void showToastTaskDesc(final String uploadTaskName, final int descResId) {
        int indexSeparator = uploadTaskName.indexOf(":");
        String service = uploadTaskName.substring(0, indexSeparator);
        String fileNameAndTitle = uploadTaskName.substring(indexSeparator + 1);
        String title = fileNameAndTitle.substring(fileNameAndTitle.indexOf(":") + 1);

        final String desc = getString(descResId, title, service);
        // Toasts must be shown on the main thread, so calls from other threads are posted through
        // mainHandler.
        if ( Looper.myLooper() == getMainLooper() ) {
            Toast.makeText(UploadService.this, desc, Toast.LENGTH_LONG).show();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(UploadService.this, desc, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Names with no stored task, such as an event arriving after a mode change cleared the map,
     * are ignored.
     */
    private void detachAndRemoveUploadNotif(String uploadTaskName, boolean isCanceled) {
        UploadNotificationTask uploadNotif = mUploadNotifMap.get(uploadTaskName);
        if (uploadNotif != null) {
            MixSession.getDjMixInstance().remoteMedia().unRegisterListenerFromUploadTask(uploadTaskName, uploadNotif);
            if (isCanceled) {
                uploadNotif.notifiyTaskCanceled();
            } else {
                uploadNotif.notifiyTaskFinished();
            }
            mUploadNotifMap.remove(uploadTaskName);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Native upload listeners are registered only when modeHasChanged fires, not here.
        MixSession.registerModeListener(this);
        mainHandler = new Handler(getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int flag = super.onStartCommand(intent, flags, startId);
        // Action from the notification's cancel button; the intent may be null when the system
        // restarts the service.
        if (intent != null && TextUtils.equals(intent.getAction(), CANCEL_UPLOAD_KEY)) {
            String keyUpload = intent.getStringExtra(UPLOAD_KEY);
            // Without a current session there is no upload to cancel, so the request is dropped.
            if (MixSession.getDjMixInstance() != null) {
                MixSession.getDjMixInstance().remoteMedia().cancelUpload(keyUpload);
            }
        }
        return flag;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MixSession.unRegisterModeListener(this);
    }


    private void registerNativeListeners() {
        MixSession.getDjMixInstance().remoteMedia().registerListener(DjMixRemoteMedia.ListenableParam.GLOBAL_UPLOAD_STARTED,
                "taskStarted", this);
        MixSession.getDjMixInstance().remoteMedia().registerListener(DjMixRemoteMedia.ListenableParam.GLOBAL_UPLOAD_TERMINATED,
                "taskTerminated", this);
        MixSession.getDjMixInstance().remoteMedia().registerListener(DjMixRemoteMedia.ListenableParam.GLOBAL_UPLOAD_CANCELLED,
                "taskCancelled", this);
    }

    /**
     * Every tracked upload is detached and its notification marked canceled before the map is
     * cleared.
     */
    private void unRegisterNativeListeners() {
        MixSession.getDjMixInstance().remoteMedia().unRegisterListener(this);
        for (Map.Entry<String, UploadNotificationTask> entryUpload : mUploadNotifMap.entrySet()) {
            MixSession.getDjMixInstance().remoteMedia().unRegisterListenerFromUploadTask(entryUpload.getKey(), entryUpload.getValue());
            entryUpload.getValue().notifiyTaskCanceled();
        }
        mUploadNotifMap.clear();
    }

    @Override
    public void modeWillChange() {
        unRegisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        registerNativeListeners();
    }
}
