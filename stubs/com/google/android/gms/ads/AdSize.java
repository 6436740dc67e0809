// Stand-in for the Google Mobile Ads SDK (not served here): an ad size in dp.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int mHeight;

    public AdSize(int width, int height) {
        mHeight = height;
    }

    public int getHeight() {
        return mHeight;
    }
}
