// Stand-in for the Google Mobile Ads SDK (not served by any registry): a banner view; with no ad service every request ends in "no fill".
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

public final class AdManagerAdView extends FrameLayout {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdSize[] mAdSizes = new AdSize[0];
    private boolean mManualImpressionsEnabled;
    private AppEventListener mAppEventListener;
    private AdListener mAdListener;
    private boolean mDestroyed;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        mAdSizes = adSizes.clone();
    }

    public AdSize[] getAdSizes() {
        return mAdSizes.clone();
    }

    /** The size of the loaded ad; null while none is loaded. */
    public AdSize getAdSize() {
        return null;
    }

    public boolean isManualImpressionsEnabled() {
        return mManualImpressionsEnabled;
    }

    public void setManualImpressionsEnabled(boolean enabled) {
        mManualImpressionsEnabled = enabled;
    }

    public AppEventListener getAppEventListener() {
        return mAppEventListener;
    }

    public void setAppEventListener(AppEventListener listener) {
        mAppEventListener = listener;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /** Answers later on the main thread, as the real service does: no ad to show. */
    public void loadAd(AdManagerAdRequest request) {
        mMainHandler.post(() -> {
            if (!mDestroyed && mAdListener != null) {
                mAdListener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill.",
                        "com.google.android.gms.ads"));
            }
        });
    }

    public void recordManualImpression() {
    }

    public void destroy() {
        mDestroyed = true;
        mAdListener = null;
    }
}
