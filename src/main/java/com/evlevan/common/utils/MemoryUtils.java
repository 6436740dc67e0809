package com.evlevan.common.utils;

import android.os.Environment;

/**
 * Storage space helpers.
 */
public class MemoryUtils {

    /**
     * Space left to the app on the external storage, in megabytes.
     */
    public static long getAvailableExternalMemorySize() {
        return Environment.getExternalStorageDirectory().getUsableSpace() / (1024 * 1024);
    }
}
