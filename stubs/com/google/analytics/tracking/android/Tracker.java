/*
 * Stand-in for Google Analytics v3 for Android, which no package registry serves: keeps the hits
 * it would send, in order.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * send writes &tid into the caller's own map, where Google Analytics copies the map instead.
 */
public class Tracker {
    private final String trackingId;
    private final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        hit.put("&tid", trackingId);
        sent.add(hit);
    }

    public List<Map<String, String>> getSentHits() {
        return sent;
    }
}
