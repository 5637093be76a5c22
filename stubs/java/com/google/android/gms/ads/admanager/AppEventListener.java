// Stand-in for the Google Mobile Ads SDK (not served by any registry): app events sent by ad creatives.
package com.google.android.gms.ads.admanager;

public interface AppEventListener {
    void onAppEvent(String name, String info);
}
