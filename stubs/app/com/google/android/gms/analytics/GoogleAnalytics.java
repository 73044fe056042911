// Stand-in for Google Analytics (play-services-analytics) com.google.android.gms.analytics.GoogleAnalytics,
// which is not served: only the members the app calls; no network, it logs what it is asked.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    public Tracker newTracker(int configResId) {
        Log.i("GoogleAnalytics", "newTracker config=" + configResId);
        return new Tracker();
    }
}
