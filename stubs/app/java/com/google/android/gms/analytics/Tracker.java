// Stand-in for Google Analytics (out of reach here): nothing is sent.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for Google Analytics' tracker: hits go nowhere.
 */
public class Tracker {

    /**
     * Empty here, whereas the Analytics tracker queues the hit for dispatch.
     */
    public void send(Map<String, String> params) {
    }
}
