// Stand-in for Google Analytics' Tracker (an analytics service): every hit sent is kept in one list that tests read.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final List<Map<String, String>> sentHits =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * The hits sent by all trackers, oldest first. Each carries its builder's fields plus
     * "trackingId" and, once set, the tracker's "screenName".
     */
    public static List<Map<String, String>> sentHits() {
        return sentHits;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("trackingId", trackingId);
        if (screenName != null)
            hit.put("screenName", screenName);
        sentHits.add(hit);
    }
}
