/*
 * Stand-in for Google Analytics' Tracker: keeps the hits it is sent.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private boolean advertisingIdCollection;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        hits.add(hit);
    }

    /**
     * The real Tracker has no such method; hits can be read back only here.
     */
    public List<Map<String, String>> getHits() {
        return hits;
    }
}
