// Stand-in for the Rdio streaming bridge (the service is defunct): plain, it gives no player.
package com.evlevan.common.remote;

import android.content.Context;
import android.media.MediaPlayer;

import com.evlevan.common.media.MediaInfo;

public final class RdioPlayerFactory {
    private RdioPlayerFactory() {
    }

    // The service is gone, so no track can be streamed through it.
    public static MediaPlayer getRdioPlayer(Context context, MediaInfo mediaInfo, boolean autoPlay) {
        return null;
    }

    // The app keeps the service's own track id as its unique id.
    public static String getTrackUniqueId(String mvUniqueId) {
        return mvUniqueId;
    }
}
