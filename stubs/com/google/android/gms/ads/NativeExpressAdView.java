// Stand-in for the Google Mobile Ads SDK (not served here): a native express ad view that never fills.
package com.google.android.gms.ads;

import android.content.Context;

public final class NativeExpressAdView extends BaseAdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }
}
