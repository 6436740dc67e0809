/*
 * Loads media onto the two decks of the shared APMixPlayer and reports when each deck is ready.
 * loadMedia checks DRM rights, clears the deck and saves the media and delegate under the deck
 * index. It then passes a local file path straight to the player, or prepares a remote stream on a
 * background AsyncTask after checking the network policy. The player calls back through
 * mediaIsPreparing and mediaIsPrepared, which read the saved per-deck values, assign the media to
 * the deck and notify listeners. Every array here has two slots, so deckIndex must be 0 or 1.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.remote.RdioPlayerFactory;
import com.evlevan.common.utils.Connectivity;
import com.evlevan.common.utils.DRMUtils;
import com.evlevan.common.utils.Utils;

import virtual.dj.mixer.circle.R;

public class APMixMediaLoader extends MixMediaLoader implements APMixPlayer.Listener {

    /**
     * These are per-deck slots written by loadMedia and read by the player callbacks, and a new
     * load on the same deck overwrites them. The delegate slot is cleared after a successful
     * prepare, but the media slot is kept.
     */
    private LoadingDelegate[] savedLoadingDelegate = new LoadingDelegate[2];
    private MediaInfo[] savedMediaInfo = new MediaInfo[2];
    private APMixPlayer apMixPlayer = (APMixPlayer) MixSession.getAPInstance().player();

    public APMixMediaLoader(Context _context) {
        super(_context);
        apMixPlayer.setListener(APMixMediaLoader.this);
    }


    @Override
    public void loadMedia(final MediaInfo mediaToLoad, final int deckIndex, LoadingDelegate loadingDelegate, boolean loadingDelegateCalledEveryTime) {
        // Null media skips the DRM check. On a DRM failure a toast is posted to the UI thread, the
        // deck is left untouched and the delegate is never called.
        if (mediaToLoad != null && !DRMUtils.isRightValid(context, mediaToLoad.filePath)) {
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Utils.showToast(context, R.string.invalid_drm_file);
                }
            });
        } else {
            if (loadingDelegate != null)
                loadingDelegate.onPreExecuteOnCallingThread();    
            // The deck reports no media from here until mediaIsPrepared assigns it.
            djMixDeck[deckIndex].setMedia(null);
            if (mediaToLoad != null) {
                savedLoadingDelegate[deckIndex] = loadingDelegate;
                savedMediaInfo[deckIndex] = mediaToLoad;
                if (mediaToLoad.sourceType == MediaInfo.srcType_Rdio) {
                    // The property is read on the calling thread. Only the exact value "1" selects
                    // the dedicated MediaPlayer path, and anything else, null included, uses the
                    // URL path.
                    final String isUnlimited = MixSession.getInstance().remoteMedia().getRemoteMediaUserProperty(DjMixRemoteMedia.RemoteServices.RDIO, "isUnlimited");
                    if (canCurrentlyStreamNetwork(true)) {
                        MixSession.getInstance().juce().showNetworkDataUsageWarningIfNeeded();
                        MixSession.getInstance().juce().showRdioWarningIfNeeded();

                        // prepare the remote track off the UI thread
                        new AsyncTask<Void, Void, Boolean>() {
                            String url;

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                // This runs off the calling thread. It returns false only when the
                                // factory yields no player, and success is left for
                                // mediaIsPrepared to report to the delegate.
                                if (isUnlimited != null && isUnlimited.equals("1")) {
                                    MediaPlayer mp = RdioPlayerFactory.getRdioPlayer(context, mediaToLoad, false);
                                    if (mp == null)
                                        return false;
                                    apMixPlayer.setMediaPlayer(deckIndex, mp, true);
                                } else {
                                    url = MixSession.getInstance().remoteMedia().getUrl(DjMixRemoteMedia.RemoteServices.RDIO, RdioPlayerFactory.getTrackUniqueId(mediaToLoad.mvUniqueId));
                                    apMixPlayer.setPlayerTrack(deckIndex, url, null, 0, 0);
                                }
                                return true;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // The delegate is read from the slot, not the captured parameter.
                                // If another load on this deck replaced it in the meantime, the
                                // newer delegate receives the failure.
                                LoadingDelegate delegate = savedLoadingDelegate[deckIndex];
                                if (!result && delegate != null)
                                    delegate.onPostExecuteOnUIThread(false);
                            }
                        }.execute();
                    } else {
                        // When streaming is not allowed, the delegate is told of the failure at
                        // once, though the saved slots stay filled.
                        if (loadingDelegate != null)
                            loadingDelegate.onPostExecuteOnUIThread(false);
                    }
                } else {
                    // Local files go straight to the player, which later reports progress through
                    // the Listener callbacks.
                    apMixPlayer.setPlayerTrack(deckIndex, mediaToLoad.filePath, null, 0, 0);
                }
            }
        }
    }


    @Override
    public void mediaIsPreparing(int playerIndex) {

        // This may be null if loadMedia never stored media for this index.
        MediaInfo mediaLoaded = savedMediaInfo[playerIndex];
        for (MixMediaLoader.Listener listener : listeners)
            listener.onMediaLoading(playerIndex, mediaLoaded);
    }

    @Override
    public void mediaIsPrepared(int playerIndex) {
        MediaInfo mediaLoaded = savedMediaInfo[playerIndex];
        LoadingDelegate loadingDelegate = savedLoadingDelegate[playerIndex];
        djMixDeck[playerIndex].setMedia(mediaLoaded);
        for (MixMediaLoader.Listener listener : listeners)
            listener.onMediaLoaded(playerIndex, mediaLoaded, true);
        if (loadingDelegate != null) {
            // The delegate is called once and then cleared, so a later prepare on the same deck
            // without a new load does not call it again.
            loadingDelegate.onPostExecuteOnUIThread(true);
            savedLoadingDelegate[playerIndex] = null;
        }
    }

    private boolean canCurrentlyStreamNetwork(boolean showDebugToast) {
        boolean canStream = true;
        // off wifi, streaming depends on the wifi-only setting
        if (!Connectivity.isConnectedWifi(context)) {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("stream_via_wifi_only", false)) {
                canStream = false;
            }

            if (!canStream && showDebugToast) {
                MixSession.getInstance().juce().showMessage(context.getString(R.string.dialog_wifi_only_stream_title), context.getString(R.string.dialog_wifi_only_stream_message));
            }
        }

        return canStream;
    }
}
