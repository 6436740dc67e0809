// Stand-in for a phone vendor's DRM manager (not public): plain, this machine has no vendor DRM.
package com.tct.drm.api;

import android.content.Context;

public class TctDrmManager {
    public TctDrmManager(Context context) {
    }

    public static boolean isDrmEnabled() {
        return false;
    }

    // No file is protected by a vendor DRM that is not there.
    public boolean isDrm(String path) {
        return false;
    }

    public boolean isRightValid(String path) {
        return !isDrm(path);
    }
}
