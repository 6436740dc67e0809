/*
 * Application object that registers the session and collection factories, creates the automix
 * engine and acts as its listener. Automix callbacks record, in static fields of
 * CollectionActivity, which track is loaded on each deck, which is playing and which have been
 * played. automixTrackStarted reads the id stored by automixTrackLoaded for the same deck, so a
 * track must be reported loaded before it is reported started. It also gives a data directory that
 * prefers app-specific external storage, and starts activities with a rebuilt back stack when no
 * mix session exists.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.evlevan.common.app.MvApplication;
import com.evlevan.common.db.MvCollectionController;
import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.db.CrossCollectionController;
import com.evlevan.crossdj.db.CrossSessionManager;
import com.evlevan.crossdj.utils.ThemeUtils;

import java.io.File;

import virtual.dj.mixer.circle.R;

public class CrossDJApplication extends MvApplication implements AutomixEngine.AutomixListener {

    public static String sRegId;
    public AutomixEngine automixEngine = null;

    @Override
    protected void instantiateSingletons() {
        // Both factories are registered before SessionManager.getInstance is first called here.
        SessionManager.setFactory(new CrossSessionManager.CrossSessionManagerFactory());
        MvCollectionController.setFactory(new CrossCollectionController.CrossCollectionControllerFactory());
        SessionManager.getInstance(this);
    }

    public void automixTrackLoaded(int leftOrRight, String trackIdStr) {
        // Deck 0 is player A; any other value is treated as player B.
        if (leftOrRight == 0)
            CollectionActivity.trackLoadedPlayerAStr = trackIdStr;
        else
            CollectionActivity.trackLoadedPlayerBStr = trackIdStr;
    }

    public void automixTrackStarted(int leftOrRight) {
        String leadTrackIdStr;
        if (leftOrRight == 0)
            leadTrackIdStr = CollectionActivity.trackLoadedPlayerAStr;
        else
            leadTrackIdStr = CollectionActivity.trackLoadedPlayerBStr;

        CollectionActivity.trackAutomixPlayingStr = leadTrackIdStr;
        CollectionActivity.trackPlayed.add(leadTrackIdStr);
    }

    public void automaticStopAutomix() {
        AutomixController.getInstance().stopPlaylist();
        automixEngine.stopAutoMix();
        CollectionActivity.trackAutomixPlayingStr = null;
    }

    public String getApplicationName() {
        return getResources().getString(R.string.app_name);
    }

    public static File getApplicationDataDir(Context aContext) {
        File file = null;
        if (aContext != null) {
            String path = null;

            // External storage is used when it is mounted or is not removable; if
            // getExternalFilesDir returns null, the app's internal data directory is used instead.
            // A null context gives null.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    || !Environment.isExternalStorageRemovable()) {
                File externalStorage = aContext.getExternalFilesDir(null);
                if (externalStorage != null)
                    path = externalStorage.getPath();
            }

            if (path == null)
                path = aContext.getApplicationInfo().dataDir;

            if (path != null)
                file = new File(path);
        }
        return file;
    }

    public void finalize() {
        MixSession.destroy();
    }

    protected void activityHidden(Activity activity) {
        // The splash screen is kept out of the base class's shown and hidden tracking.
        if (activity instanceof SplashScreenActivity)
            return;
        super.activityHidden(activity);
    }

    protected void activityShown(Activity activity) {
        if (activity instanceof SplashScreenActivity)
            return;
        super.activityShown(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Themes are set up and singletons registered before the automix engine is built, and the
        // engine gets this object as its listener.
        ThemeUtils.initPlayerThemes(this);

        final String packageName = getPackageName();
        if (packageName != null) {
            if (!packageName.contains("free")) {
            }
        }

        instantiateSingletons();

        // automix
        automixEngine = new AutomixEngine(this);
        automixEngine.setAutomixListener(this);
    }

    /**
     * The activity class is looked up by name, so an unknown name throws ClassNotFoundException
     * before anything starts.
     */
    private void launchActivity(String activityName, String path, boolean isAdvRecording)
            throws ClassNotFoundException {

        Intent intent = new Intent(getApplicationContext(), Class.forName(activityName));
        if (path != null)
            intent.putExtra("additionalData", path);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // if the session has ended
        if (MixSession.getInstance() == null) {
            Log.i("notif", "create new stack");
            TaskStackBuilder builder = TaskStackBuilder.create(getApplicationContext());
            builder.addNextIntentWithParentStack(
                    new Intent(getApplicationContext(), CrossDJActivity.class));
            builder.addNextIntentWithParentStack(intent);
            builder.startActivities();
        } else {
            startActivity(intent);
        }
    }
}
