package com.elsavia.tagent;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Posts the stored event files, with the base info, to the upload address.
 */
public class EventUploader {
    /** Told how many files went out after each successful upload. */
    public interface Listener {
        void onUploadSuccess(int size);
    }

    /** Told when an upload ends, whether it succeeded or not. */
    public interface Callback {
        void onUploadFinished();
    }

    private final List<Listener> listeners = new ArrayList<>();
    Callback callback;
    /** Upload address. */
    String config;
    Context context;
    boolean uploading;

    /**
     * hub is not kept.
     */
    public EventUploader(TagentHub hub) {
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Base info fields plus "data", the stored files in order. */
    JSONObject buildRequest(List<String> files) throws JSONException {
        JSONObject request = new JSONObject();
        // putBaseInfo and prepare are static synchronized, so they hold this same lock. The copy
        // never sees a half-updated map.
        synchronized (TagentEnv.class) {
            for (Map.Entry<String, String> entry : TagentEnv.baseInfo.entrySet()) {
                request.put(entry.getKey(), entry.getValue());
            }
        }
        // Base fields with null values are left out. A base key named data is replaced. Example:
        // {app_key:"k"} plus one file "abc" gives {"app_key":"k","data":["abc"]}.
        return request.put("data", new JSONArray(files));
    }

    /** Sends the request; a 200 reply tells every listener. */
    void upload(JSONObject request) throws Exception {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(config).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Only 200 tells the listeners. Any other status, 2xx or not, leaves the files in
            // place.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // size is the number of files in data.
                int size = request.getJSONArray("data").length();
                for (Listener listener : listeners) {
                    listener.onUploadSuccess(size);
                }
            }
            connection.disconnect();
        } finally {
            // Runs on success, on any status and on an exception. An exception still propagates
            // after it. callback must be set before upload.
            callback.onUploadFinished();
        }
    }
}
