package com.elsavia.tagent;

/**
 * Debug switch: verbose logs and the monitor counters.
 */
public class TagentDebug {
    /**
     * Off unless set to true.
     */
    public static boolean enabled = false;
}
