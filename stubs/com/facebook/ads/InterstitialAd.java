// Stand-in for Facebook Audience Network (not served here): an interstitial that never fills, so it is never shown.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private InterstitialAdListener mAdListener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        mAdListener = listener;
    }

    // No ad server is reached: the load fails with no fill on the main thread, as the SDK reports it.
    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onError(InterstitialAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    // Nothing is ever loaded, so nothing is shown.
    public boolean show() {
        return false;
    }
}
