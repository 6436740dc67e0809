/*
 * Shows upload progress for one file, with one child row per remote service, found by a tag equal
 * to the service name. For each of the first two remote services it builds a task key from the
 * service name and the file path, wires that row's cancel button, and registers this view and the
 * row's progress bar as listeners on the upload task. The taskStarted, taskTerminated and
 * taskCancelled callbacks then show or hide the matching row on the UI thread. Listeners are
 * registered on attach and after a path change, and unregistered on detach and before the path is
 * replaced. Registration passes class path, method name and JNI signature strings that name these
 * callbacks, so they have to change together.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;

import virtual.dj.mixer.circle.R;

public class MixUploadLayout extends RelativeLayout {

    /**
     * Null until setFilePath; while it is null, registering and unregistering do nothing.
     */
    String mFilePath;

    public MixUploadLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MixUploadLayout(Context context) {
        super(context);
    }

    public MixUploadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unregisters with the old key before the path changes, so the old task's listeners are not
     * left bound to this view.
     */
    public synchronized void setFilePath(String filePath) {
        // clear listener for old filepath
        manageNativeListeners(false);
        mFilePath = filePath;
        // register listener for new filepath
        manageNativeListeners(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        manageNativeListeners(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        manageNativeListeners(false);
    }

    private void manageNativeListeners(boolean shouldRegister) {
        if (mFilePath != null) {
            // Services are taken by position from the enum values, so the enum must hold at least
            // two values.
            for (int i = 0; i < 2 /*TO DO Use something better*/; i++) {
                String serviceName = MixSession.getDjMixInstance().remoteMedia().getServiceName(DjMixRemoteMedia.RemoteServices.values()[i]);
                final String uploadTaskKey = serviceName + ":" + mFilePath;
                // The layout must contain a child tagged with each service name, since
                // findViewWithTag returns null and the next line dereferences the result.
                RelativeLayout uploadProgressLayout = (RelativeLayout) findViewWithTag(serviceName);
                View uploadProgressBar = uploadProgressLayout.findViewById(R.id.uploadProgressBar);

                // The cancel handler is installed on every call, including unregistering, and
                // captures this round's key.
                uploadProgressLayout.findViewById(R.id.uploadCancelBtn).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MixSession.getDjMixInstance().remoteMedia().cancelUpload(uploadTaskKey);

                    }
                });

                if (uploadProgressBar != null) {

                    if (!shouldRegister) {
                        // Both listeners added below are removed: the progress bar's and this
                        // view's.
                        MixSession.getDjMixInstance().remoteMedia().unRegisterListenerFromUploadTask(uploadTaskKey, uploadProgressBar);
                        MixSession.getDjMixInstance().remoteMedia().unRegisterListenerFromUploadTask(uploadTaskKey, this);
                    } else {

                        // The boolean result of the first registration decides the rest: true
                        // shows the row and adds the progress, start, cancel and finish listeners;
                        // false hides the row.
                        if (MixSession.getDjMixInstance().remoteMedia().registerListenerToUploadTask(uploadTaskKey,
                                "upload_started", "widgets/MixUploadLayout", "taskStarted", "(Ljava/lang/String;)V",
                                this)) {

                            uploadProgressLayout.setVisibility(RelativeLayout.VISIBLE);

                            // update progress
                            MixSession.getDjMixInstance().remoteMedia().registerListenerToUploadTask(uploadTaskKey,
                                    "upload_progress", "widgets/UploadProgressBar", "taskProgressListener", "(F)V",
                                    (UploadProgressBar) uploadProgressBar);

                            MixSession.getDjMixInstance().remoteMedia().registerListenerToUploadTask(uploadTaskKey,
                                    "upload_started", "widgets/UploadProgressBar", "taskStarted", "(Ljava/lang/String;)V",
                                    (UploadProgressBar) uploadProgressBar);

                            // upload cancelled
                            MixSession.getDjMixInstance().remoteMedia().registerListenerToUploadTask(uploadTaskKey,
                                    "upload_cancelled", "widgets/MixUploadLayout", "taskCancelled", "(Ljava/lang/String;)V",
                                    this);

                            // upload terminated == finished
                            MixSession.getDjMixInstance().remoteMedia().registerListenerToUploadTask(uploadTaskKey,
                                    "upload_terminated", "widgets/MixUploadLayout", "taskTerminated", "(Ljava/lang/String;)V",
                                    this);
                        } else {
                            // no upload task in progress so hide upload progress bar
                            uploadProgressLayout.setVisibility(GONE);
                        }
                    }
                }
            }
        }
    }

    // event received from pending uploads
    protected void taskStarted(final String serviceName) {
        // serviceName selects the row by tag; a name with no matching row is ignored.
        final String finalServiceName = serviceName;
        final RelativeLayout uploadProgressLayout = (RelativeLayout) findViewWithTag(serviceName);
        if (uploadProgressLayout != null) {
            // The visibility and text updates are posted to the UI thread. getContext() must be an
            // Activity for the cast.
            final TextView textView = uploadProgressLayout.findViewById(R.id.uploadDescription);

            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadProgressLayout.setVisibility(VISIBLE);
                    textView.setText("Uploading to "+finalServiceName);
                }
            });


        }
    }

    /**
     * Finished upload: hides the row on the UI thread, which likewise needs an Activity context
     * for the cast.
     */
    protected void taskTerminated(String serviceName) {
        final RelativeLayout uploadProgressLayout = (RelativeLayout) findViewWithTag(serviceName);
        if (uploadProgressLayout != null) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadProgressLayout.setVisibility(GONE);
                }
            });
        }
    }

    /**
     * Cancelled upload: logs, then hides the row on the UI thread the same way as a finished one.
     */
    protected void taskCancelled(String serviceName) {
        Log.i("Upload", "Task Cancelled ");

        final RelativeLayout uploadProgressLayout = (RelativeLayout) findViewWithTag(serviceName);
        if (uploadProgressLayout != null) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadProgressLayout.setVisibility(GONE);
                }
            });
        }

    }
}
