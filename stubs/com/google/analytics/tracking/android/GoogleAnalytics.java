/*
 * Stand-in for Google Analytics v3 for Android, which no package registry serves: nothing leaves
 * the device; each tracker keeps the hits it would send.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
    private Tracker defaultTracker;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The first tracker made becomes the default one. */
    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            trackers.put(trackingId, tracker);
        }
        if (defaultTracker == null) {
            defaultTracker = tracker;
        }
        return tracker;
    }

    public Tracker getDefaultTracker() {
        return defaultTracker;
    }
}
