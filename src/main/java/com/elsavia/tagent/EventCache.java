package com.elsavia.tagent;

import java.util.HashMap;

/**
 * Event counts by event text, kept in memory until a flush saves them. Used on the worker
 * thread only.
 */
public class EventCache {
    /**
     * getEvents returns this same map, so changes through it change the cache.
     */
    final HashMap<String, Integer> events = new HashMap<>();
    /** Count at which a full cache may be cleared for a repeated event. */
    int maxCount = 1000;

    public int size() {
        return events.size();
    }

    public HashMap<String, Integer> getEvents() {
        return events;
    }
}
