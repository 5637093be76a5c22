// Stand-in for the BlueConic SDK (not served by any registry): hands out the one client of the app.
package com.blueconic;

import android.app.Activity;

import com.blueconic.impl.BlueConicClientImpl;

public final class BlueConicClientFactory {
    private static BlueConicClientImpl sInstance;

    private BlueConicClientFactory() {
    }

    /** The client remembers the latest activity it was asked for. */
    public static synchronized BlueConicClient getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new BlueConicClientImpl(activity.getApplicationContext());
        }
        sInstance.setActivity(activity);
        return sInstance;
    }
}
