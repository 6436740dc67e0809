package com.evlevan.crossdj.objects;

/**
 * One store item. As with FxView's packs, an item is owned only when it needs no purchase (no SKU);
 * no billing library is used, so nothing with a SKU is ever owned and no price is known.
 */
public class InAppDesc {
    private final String mSku;
    private final int mTitleResId;
    private final int mDescResId;
    private final int mLogoResId;

    public InAppDesc(String sku, int titleResId, int descResId, int logoResId) {
        mSku = sku;
        mTitleResId = titleResId;
        mDescResId = descResId;
        mLogoResId = logoResId;
    }

    public int getInAppTitleResourceId() {
        return mTitleResId;
    }

    public int getInAppDescResourceId() {
        return mDescResId;
    }

    public int getInAppLogoResourceId() {
        return mLogoResId;
    }

    // Null hides the price: no store gives one here.
    public String getInAppPrice() {
        return null;
    }

    public boolean isOwnedByUser() {
        return mSku == null;
    }

    // No item has popup art (0 = none).
    public int getInAppCommercialPopupId() {
        return 0;
    }
}
