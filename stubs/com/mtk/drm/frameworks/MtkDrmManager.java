// Stand-in for a chip vendor's DRM framework (not public): plain, this machine has none.
package com.mtk.drm.frameworks;

import android.content.Context;

public class MtkDrmManager {
    private MtkDrmManager() {
    }

    // No vendor DRM framework here: callers fall back to the media store's IS_DRM flag.
    public static MtkDrmManager getInstance(Context context) {
        return null;
    }

    public boolean isRightValid(String path) {
        return true;
    }
}
