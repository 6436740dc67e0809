/*
 * Keeps one process-wide DrmManagerClient built on the application context. createInstance does
 * nothing if a client already exists, and deleteInstance releases it and clears the field so that
 * a later call can create a new one.
 */
package com.evlevan.common.utils;

import android.content.Context;
import android.drm.DrmManagerClient;

/**
 * Holds the platform DRM client while the music service lives.
 */
public class DRMHelper {

    private static DrmManagerClient sDrmManagerClient;

    public static void createInstance(Context context) {
        if (sDrmManagerClient == null) {
            sDrmManagerClient = new DrmManagerClient(context.getApplicationContext());
        }
    }

    public static void deleteInstance() {
        if (sDrmManagerClient != null) {
            sDrmManagerClient.release();
            sDrmManagerClient = null;
        }
    }
}
