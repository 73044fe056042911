// Stand-in for Google Analytics (play-services-analytics) com.google.android.gms.analytics.Tracker,
// which is not served: only the members the app calls; no network, it logs what it is asked.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "GoogleAnalytics";

    private String screenName;

    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.i(TAG, "enableAdvertisingIdCollection " + enabled);
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, "send " + hit + " screen=" + screenName);
    }
}
