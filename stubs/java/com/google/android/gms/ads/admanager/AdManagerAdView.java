// Stand-in for the Google Mobile Ads SDK (not served by any registry): a banner view. It asks the stand-in
// ad server on this machine (port: system property standin.port or variable STANDIN_PORT) for an ad of its
// unit and shows no creatives: 204 is "no fill", no answer a network error, anything else an internal error.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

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

    /** Asks the ad server off the main thread and answers there, as the real SDK does. */
    public void loadAd(AdManagerAdRequest request) {
        StringBuilder sizes = new StringBuilder();
        for (AdSize size : mAdSizes) sizes.append(sizes.length() == 0 ? "" : "|").append(size);
        String port = System.getProperty("standin.port", System.getenv().getOrDefault("STANDIN_PORT", ""));
        String url = "http://127.0.0.1:" + port + "/gampad/ads?iu=" + URLEncoder.encode(String.valueOf(mAdUnitId), StandardCharsets.UTF_8)
                + "&sz=" + URLEncoder.encode(sizes.toString(), StandardCharsets.UTF_8);
        new Thread(() -> {
            int code;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                code = connection.getResponseCode() == 204 ? LoadAdError.ERROR_CODE_NO_FILL : LoadAdError.ERROR_CODE_INTERNAL_ERROR;
                connection.disconnect();
            } catch (IOException e) {
                code = LoadAdError.ERROR_CODE_NETWORK_ERROR;
            }
            int error = code;
            mMainHandler.post(() -> {
                if (!mDestroyed && mAdListener != null) {
                    mAdListener.onAdFailedToLoad(new LoadAdError(error, error == LoadAdError.ERROR_CODE_NO_FILL ? "No fill." : "Ad request failed.",
                            "com.google.android.gms.ads"));
                }
            });
        }, "ad-request").start();
    }

    public void recordManualImpression() {
    }

    public void destroy() {
        mDestroyed = true;
        mAdListener = null;
    }
}
