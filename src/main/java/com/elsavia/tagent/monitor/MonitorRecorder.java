package com.elsavia.tagent.monitor;

import java.util.HashMap;
import java.util.List;

/**
 * Adds saved and loaded work to the {@link MonitorStats} counters.
 */
public class MonitorRecorder {
    /** One file saved holding the given distinct events. */
    public static void recordSaved(HashMap<String, Integer> events) {
        // Each count is read from its file, increased and rewritten. For example, 5 plus a save of
        // 3 distinct events gives 8.
        MonitorStats.writeCount("on_event.log", MonitorStats.getEventCount() + events.size());
        MonitorStats.writeCount("save_file.log", MonitorStats.getSaveCount() + 1);
    }

    public static void recordLoaded(List<String> files) {
        // Adds the number of files loaded, not events.
        MonitorStats.writeCount("get_file.log", MonitorStats.getGetCount() + files.size());
    }
}
