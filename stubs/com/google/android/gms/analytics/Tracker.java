// Stand-in for the analytics service's Tracker: logs each hit and sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    static final String LOG_TAG = "Analytics";
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Ignored here; the real tracker turns advertising ID collection on or off.
     */
    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void send(Map<String, String> hit) {
        Log.i(LOG_TAG, trackingId + " " + hit);
    }
}
