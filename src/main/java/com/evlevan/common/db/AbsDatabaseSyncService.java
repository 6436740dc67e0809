package com.evlevan.common.db;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Base for a service that runs database sync work on its own background looper. Subclasses supply
 * the content observer and the handling of each message. Binding is not supported, since onBind
 * returns null.
 */
public abstract class AbsDatabaseSyncService extends Service {

    protected static int ROW_LIMIT = 1000;
    protected volatile Looper mServiceLooper;
    protected MediaSyncHandler mSyncHandler;
    protected Object syncLock = new Object();
    protected ContentObserver mContentObserver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set-up the content observer in the abstract method implementation
        createAndConfigureContentObserver(new Handler(Looper.getMainLooper()));

        // The Service will be run in a background thread
        HandlerThread mediaSyncThread = new HandlerThread("DatabaseSyncService");
        // The thread must be started first, because getLooper waits for a started thread's looper
        // to exist.
        mediaSyncThread.start();

        mServiceLooper = mediaSyncThread.getLooper();
        // Everything else like sync or request will be done by messages
        mSyncHandler = new MediaSyncHandler(mServiceLooper);
    }

    @Override
    public void onDestroy() {
        // Subclasses may choose not to create an observer, so it can be null here.
        if (mContentObserver != null)
            getContentResolver().unregisterContentObserver(mContentObserver);
        // Quitting ends the background thread, and any sync messages still queued are dropped.
        mServiceLooper.quit();
        super.onDestroy();
    }

    /**
     * The Service will create (or not) the correct ContentObserver implementation
     *
     * @param handler handler on the main looper for the observer callbacks
     */
    protected abstract void createAndConfigureContentObserver(Handler handler);

    /**
     * the implementing part must determine the action to update the database depending on
     * the received Message
     *
     * @param msg the received sync message
     */
    protected abstract void onSyncMessage(Message msg);

    protected class MediaSyncHandler extends Handler {
        public MediaSyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message runs while holding syncLock, so other code using the same lock never
            // overlaps a sync step.
            synchronized (syncLock) {
                onSyncMessage(msg);
            }
        }
    }
}
