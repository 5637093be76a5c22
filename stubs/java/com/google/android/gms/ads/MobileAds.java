// Stand-in for the Google Mobile Ads SDK (not served by any registry): there is no ad service here, so a web view has nothing to register with.
package com.google.android.gms.ads;

import android.webkit.WebView;

public final class MobileAds {
    private MobileAds() {
    }

    public static void registerWebView(WebView webView) {
    }
}
