/*
 * Posts event JSON to a URL on one background thread and keeps failed posts for retry. The
 * saveTime field is what marks an event as already cached. save and remove each lock the
 * LocalCache instance around a read-modify-write of its whole array, so neither can interleave
 * with other code that locks the same object.
 */
package com.velretia.sdk.net;

import android.content.Context;
import android.text.TextUtils;

import com.velretia.sdk.security.EventCacheUploader;
import com.velretia.sdk.security.LocalCache;
import com.velretia.sdk.security.Logger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpManager {
    private static HttpManager instance = null;
    private Context context;
    /**
     * A single worker runs posts one at a time in submission order, so a slow post delays every
     * post queued behind it.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private HttpManager(Context context) {
        this.context = context;
    }

    /**
     * The first caller's context fixes the instance; contexts passed on later calls are ignored.
     */
    public static HttpManager getInstance(Context context) {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Posts the event off the main thread. A new event whose post fails is kept in LocalCache
     * with its saveTime and EventCacheUploader is started; a cached event (one with a saveTime)
     * that is posted leaves the cache.
     */
    public void postJson(final String url, final JSONObject json) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh event that succeeds and a cached event that fails both leave the cache
                // as it is; the failed cached event stays for a later retry.
                boolean cached = json.has("saveTime");
                boolean ok = post(url, json.toString());
                if (ok && cached) {
                    remove(json);
                } else if (!ok && !cached) {
                    save(json);
                }
            }
        });
    }

    private boolean post(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading are each bounded to 10 000 ms, so an unresponsive server
            // holds the worker thread for up to about 20 s per post.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("utf-8"));
            out.close();
            int code = conn.getResponseCode();
            Logger.logInfo("postJson " + url + " code=" + code);
            // Only status 200 counts as success; any other status, such as 201 or 204, is handled
            // like a network error, so the event is cached or kept.
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Logger.logError("postJson " + url + " " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void save(JSONObject json) {
        LocalCache localCache = LocalCache.getInstance(context);
        try {
            synchronized (localCache) {
                String rawString = localCache.get();
                // An empty or missing cache starts a new array; stored text that is not a JSON
                // array throws JSONException, and this event is then dropped unsaved.
                JSONArray items = TextUtils.isEmpty(rawString) ? new JSONArray() : new JSONArray(rawString);
                // The caller's object itself is stamped, so the copy stored in the cache carries
                // saveTime and is treated as cached when it is posted again.
                json.put("saveTime", System.currentTimeMillis());
                items.put(json);
                localCache.put(items.toString());
            }
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
            return;
        }
        EventCacheUploader uploader = EventCacheUploader.getInstance(context);
        // The uploader is started only when its running flag is false, and only after the event
        // has been stored.
        if (!uploader.running) {
            uploader.start();
        }
    }

    private void remove(JSONObject json) {
        LocalCache localCache = LocalCache.getInstance(context);
        try {
            synchronized (localCache) {
                String rawString = localCache.get();
                // An empty cache has nothing to remove, so nothing is written.
                if (TextUtils.isEmpty(rawString)) {
                    return;
                }
                JSONArray items = new JSONArray(rawString);
                for (int i = 0; i < items.length(); i++) {
                    // Items are matched by serialized text, so an item goes only when its string
                    // form, saveTime included, equals the posted object's; only the first equal
                    // item is removed and any duplicates stay.
                    if (items.get(i).toString().equals(json.toString())) {
                        items.remove(i);
                        break;
                    }
                }
                // Written back even when nothing matched, which leaves the content unchanged.
                localCache.put(items.toString());
            }
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
        }
    }
}
