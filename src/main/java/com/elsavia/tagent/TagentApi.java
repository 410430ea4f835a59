package com.elsavia.tagent;

import android.content.Context;

import java.util.HashMap;

/**
 * Event agent entry: init once with a config, then report events.
 */
public interface TagentApi {
    /**
     * Set up once, before onEvent is used.
     */
    void init(Context context, TagentConfig config);

    void onEvent(String eventKey, HashMap<String, String> extra);
}
