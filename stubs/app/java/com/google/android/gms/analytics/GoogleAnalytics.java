// Stand-in for Google Analytics (out of reach here): nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics, which can't be had here: it hands out trackers that send
 * nothing.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        // The resource id is ignored here, unlike Google Analytics, which configures the tracker
        // from that resource.
        return new Tracker();
    }
}
