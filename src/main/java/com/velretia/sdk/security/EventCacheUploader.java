/*
 * Uploads cached events from LocalCache, one per tick, on a Timer that fires every 10 seconds
 * after a 10-second delay. Each tick reads the cached JSON array and drops the first entry when it
 * is more than 72 hours old; otherwise it posts that entry as JSON to the SDK URL through
 * HttpManager. When the cache is empty, the task cancels the timer, clears running and nulls the
 * timer reference, so start creates a new Timer before scheduling again.
 */
package com.velretia.sdk.security;

import android.content.Context;
import android.text.TextUtils;

import com.velretia.sdk.SdkApplication;
import com.velretia.sdk.net.HttpManager;
import com.velretia.sdk.net.config.SdkEnvironment;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventCacheUploader {
    /**
     * Lazily created singleton. The Context from the first getInstance call is kept, and contexts
     * passed to later calls are ignored.
     */
    private static EventCacheUploader instance = null;
    private Context context = null;
    public boolean running = false;
    private JSONArray cachedItems;
    private JSONObject cachedItem;
    private Timer timer;
    private EventCacheUploader(Context context) {
        this.timer = new Timer();
        this.context = context;
    }
    private void scheduleUpload(){
        // With a null context nothing is scheduled, even though start has already set running to
        // true.
        if (this.context != null) {
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LocalCache localCache = LocalCache.getInstance(context);
                    String rawString = localCache.get();
                    if (!TextUtils.isEmpty(rawString)) {
                        try {
                            cachedItems = new JSONArray(rawString);
                            if (cachedItems == null || cachedItems.length() == 0) {
                                timer.cancel();
                                running = false;
                                timer = null;
                                return;
                            }
                            cachedItem = (JSONObject) cachedItems.get(0);
                            long saveTime = cachedItem.getLong("saveTime");
                            long currentTime = System.currentTimeMillis();
                            // Counts whole hours since the entry was saved, rounded down. An entry
                            // 72 hours 59 minutes old gives 72 and is still sent, while one 73
                            // hours old is dropped.
                            long interval = (currentTime - saveTime) / (1000 * 60 * 60);
                            if (interval > 72) {
                                // Writing back the shortened array means the next tick looks at
                                // the following entry. Nothing is posted on this tick.
                                cachedItems.remove(0);
                                LocalCache.getInstance(context.getApplicationContext()).put(cachedItems.toString());
                                return;
                            }
                            // The entry sent is always the first in the array, and this tick does
                            // not rewrite the cache after posting.
                            HttpManager.getInstance(SdkApplication.getAppContext()).postJson(SdkEnvironment.getUrl(), cachedItem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        timer.cancel();
                        running = false;
                        timer = null;
                    }
                }
            }, 10 * 1000, 10 * 1000); // repeat every 10 seconds
        }
    }

    public static EventCacheUploader getInstance(Context context){
        if (instance == null) {
            synchronized (EventCacheUploader.class) {
                // Checked again inside the lock, so two threads that both pass the first check
                // create only one instance.
                if(instance==null){
                    instance=new EventCacheUploader(context);
                }
            }
        }
        return instance;
    }

    public void start() {
        // A timer cancelled because the cache was empty has been set to null, so a new one is made
        // here. Each call schedules another repeating task on the current timer, so calling start
        // while already running adds a second uploader task.
        if (this.timer != null) {
            this.running = true;
        } else {
            this.timer = new Timer();
            this.running = true;
        }
        this.scheduleUpload();
    }
}
