// Stand-in for the BlueConic SDK (not served by any registry): keeps the profile on the device and logs events instead of sending them.
package com.blueconic.impl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.blueconic.BlueConicClient;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

public class BlueConicClientImpl implements BlueConicClient {
    private final SharedPreferences mPreferences;
    private Activity mActivity;
    private boolean mEnabled = true;

    public BlueConicClientImpl(Context context) {
        mPreferences = context.getSharedPreferences("blueconic-stand-in", Context.MODE_PRIVATE);
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /** A profile id made once per installation. */
    @Override
    public synchronized String getProfileId() {
        String id = mPreferences.getString("profile-id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            mPreferences.edit().putString("profile-id", id).apply();
        }
        return id;
    }

    @Override
    public synchronized Collection<String> getProfileValues(String property) {
        String value = mPreferences.getString("property-" + property, null);
        return value != null ? Collections.singletonList(value) : Collections.emptyList();
    }

    @Override
    public synchronized void setProfileValue(String property, String value) {
        mPreferences.edit().putString("property-" + property, value).apply();
    }

    /** Nothing is sent while the client is disabled (no consent). */
    public void createEventWithData(String eventName, HashMap<String, String> properties, Activity activity) {
        if (mEnabled) {
            Log.d("BlueConic", "Event " + eventName + " " + properties);
        }
    }
}
