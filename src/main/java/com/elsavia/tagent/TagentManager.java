/*
 * Counts app events in memory, writes them encrypted to a file store and uploads stored files,
 * with all of this done in tasks on one background HandlerThread. The constructor builds the
 * thread, cache, store and uploader and wires their listeners. init must run before anything else:
 * onEvent and dispatchAction both return early until configured is true. onEvent turns each event
 * into a text key and counts repeats in EventCache. dispatchAction(1) writes the cache to a file,
 * and dispatchAction(2) loads stored files and uploads them. onUploadSuccess records the upload as
 * a "monitor" event through the same onEvent path.
 */
package com.elsavia.tagent;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.elsavia.tool.LogUtil;
import com.elsavia.tool.PrefUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

public class TagentManager implements TagentApi, EventFileStore.Listener, EventUploader.Listener,
        EventUploader.Callback {
    private EventFileStore fileStore;
    private EventUploader uploader;
    EventCache eventCache;
    Handler workerHandler;
    private HandlerThread workerThread;

    private Context context;
    private boolean configured = false;
    /**
     * Read from preferences and cleared by needUploadCheck on the first upload, so the
     * first-upload wait happens at most once while the stored flag persists.
     */
    private volatile boolean firstUpload = true;
    /**
     * Delay in milliseconds before flushRunnable fires after the cache gets its first distinct
     * key.
     */
    long timeLimit;
    int eventLimit;

    /**
     * A single shared instance, so removeCallbacks can cancel the pending flush before a new one
     * is posted. It only posts the flush as a further task.
     */
    Runnable flushRunnable = new Runnable() {
        @Override
        public final void run() {
            dispatchAction(1);
        }
    };


    public TagentManager(Context context, TagentHub hub) {
        this.context = context;
        this.workerThread = new HandlerThread("TagentManager", Process.THREAD_PRIORITY_DEFAULT);
        // The thread must be started before getLooper, which waits for the thread's looper to be
        // ready.
        this.workerThread.start();
        this.workerHandler = new Handler(this.workerThread.getLooper());
        this.eventCache = new EventCache();
        this.fileStore = new EventFileStore(context, hub);
        this.uploader = new EventUploader(hub);
        // The uploader notifies both this manager and the file store, and the store reports back
        // to this manager through its listener field.
        this.uploader.addListener(this);
        this.uploader.addListener(this.fileStore);
        this.fileStore.listener = this;
        this.uploader.callback = this;
        // Defaults to true when the key is missing, so a fresh install is treated as not yet
        // having uploaded.
        firstUpload = PrefUtil.getPreferences(this.context).getBoolean("cf79c465b621", true);
    }

    @Override
    public final void init(Context context, TagentConfig config) {
        if (workerHandler == null) {
            return;
        }
        // A second init is ignored, so the first configuration stays in force.
        if (configured) {
            return;
        }
        if (TagentDebug.enabled) {
            Log.d("TagentManager", config.toString());
        }
        this.fileStore.config = config.fileConfig;
        this.uploader.config = config.uploadConfig;
        this.uploader.context = context;
        TagentEnv.init(context);
        TagentEnv.setChannel(config.channel);
        TagentEnv.setAppVersion(config.appVersion);
        TagentEnv.setSdkVersion(config.sdkVersion);
        TagentEnv.setExtraInfo(config.extraInfo);
        TagentEnv.setAppKey(config.appKey);
        this.eventLimit = config.eventLimit;
        this.timeLimit = config.timeLimit;
        if (TagentDebug.enabled) {
            com.elsavia.tagent.monitor.MonitorStats.init(context);
        }
        // Set last, so events and actions are accepted only after every configuration value is in
        // place.
        this.configured = true;


    }

    @Override
    public final void onEvent(String eventKey, HashMap<String, String> extra) {
        if ((workerHandler == null) || !configured) {
            return;
        }
        // Posting to the worker keeps every change to the cache on one thread, in arrival order.
        workerHandler.post(new Runnable() {
            String eventModel;

            {
                // The initializer runs on the caller's thread and fixes the model then. extra
                // itself is captured by reference and iterated later on the worker thread.
                this.eventModel = (extra != null && extra.containsKey("ev_ct")) ? extra.get("ev_ct") : "nm";
            }

            @Override
            public final void run() {
                if (TagentDebug.enabled) {
                    Log.d("TagentManager", "event model " + this.eventModel);
                }
                HashMap<String, String> map = new HashMap<>();
                map.put("base_md", "ext_data");
                TagentEnv.putBaseInfo(map);
                EventCache eventCache = TagentManager.this.eventCache;
                // The limits are read again for every event rather than taken from init.
                int count = TagentEnv.getMaxCacheSize();
                int interval = TagentEnv.getClearInterval();
                int limit = TagentEnv.getFlushThreshold();
                // Models "nm" and "monitor" are always accepted. Any other model, for example
                // "ad", is dropped unless the extended-model switch in TagentEnv is on.
                if (!(eventModel.equals("nm") || eventModel.equals("monitor") || TagentEnv.isExtModelEnabled())) {
                    if (TagentDebug.enabled) {
                        Log.d("TagentModel", "event model not enable " + this.eventModel);
                    }
                    return;
                }
                // Key format: event name, "mi_tp=", model and a backtick, then each extra as
                // key=value with a backtick. For "open" with {ev_ct=x} this gives
                // "openmi_tp=x`ev_ct=x`". Pair order follows HashMap iteration.
                StringBuilder sb = new StringBuilder().append(eventKey).append("mi_tp=").append(this.eventModel).append("`");
                if (extra != null && !extra.isEmpty()) {
                    for (Entry<String, String> entry : extra.entrySet()) {
                        sb.append(entry.getKey()).append("=").append(entry.getValue()).append("`");
                    }
                }
                String event = sb.toString();
                // With a positive interval and more distinct keys than the cache size limit, a new
                // key or a key already at maxCount clears the whole cache. Counts not yet flushed
                // are lost.
                if (interval > 0 && eventCache.size() > count && (eventCache.events.get(event) == null || (eventCache.events.containsKey(event) && eventCache.events.get(event) >= eventCache.maxCount))) {
                    eventCache.events.clear();
                }
                // With the cache full, the summed counts are compared with the flush threshold.
                // Example: 3 keys counted 5, 4 and 2 give 11, which flushes when the threshold is
                // 10 or less.
                if (eventCache.size() >= count) {
                    int eventCount = 0;
                    for (String key : eventCache.events.keySet()) {
                        eventCount += eventCache.events.get(key);
                    }
                    if (eventCount >= limit) {
                        // The flush is posted behind this task, so the current event is still
                        // counted against the full cache first.
                        dispatchAction(1);
                    }
                }
                Integer num = eventCache.events.get(event);
                // An existing key is always incremented. A new key is dropped while the cache is
                // full, and that return also skips rearming the flush.
                if (num != null) {
                    eventCache.events.put(event, num + 1);
                } else {
                    if (eventCache.size() >= count) {
                        return;
                    }
                    eventCache.events.put(event, 1);
                }
                // The delayed flush is armed by the first event and rearmed only while the cache
                // has exactly one distinct key.
                if (eventCache.size() == 1) {
                    // Removing first leaves at most one pending flush. It fires timeLimit ms after
                    // the event that made the cache hold one key.
                    workerHandler.removeCallbacks(TagentManager.this.flushRunnable);
                    workerHandler.postDelayed(TagentManager.this.flushRunnable, TagentManager.this.timeLimit);
                }
                if (TagentDebug.enabled) {
                    Log.d("TagentManager", "onEvent " + this.eventModel);
                }
            }
        });
    }

    @Override
    public final void onUploadFinished() {}

    /**
     * 首次上传时清除首次标记；系统为 Android 10 及以上且设备标识为空时返回true，
     * 表示需要等待后再上传
     */
    private boolean needUploadCheck() {
        boolean needCheck = false;
        // The flag is cleared in memory and in preferences on the first call, so later calls
        // return false.
        if (this.firstUpload) {
            this.firstUpload = false;
            PrefUtil.getPreferences(this.context).edit().putBoolean("cf79c465b621", false).apply();
            // The wait is requested only on API 29 (Q) and above, and only when the device id is
            // empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && TextUtils.isEmpty(TagentUtils.getDeviceId(this.context))) {
                needCheck = true;
            }
        }
        return needCheck;
    }

    public final void dispatchAction(final int action) {
        if ((workerHandler == null) || !configured) {
            return;
        }
        // Actions run in posting order on the worker thread, behind any queued events.
        workerHandler.post(new Runnable() {
            @Override
            public final void run() {
                switch (action) {
                    case 1:
                        if (TagentDebug.enabled) {
                            Log.d("TagentManager", "action flush");
                        }
                        // The lock is the class object, so flushes and uploads are serialized
                        // across all instances.
                        synchronized (TagentManager.class) {
                            boolean saved = false;
                            EventFileStore store = TagentManager.this.fileStore;
                            HashMap<String, Integer> events = TagentManager.this.eventCache.getEvents();
                            if (events.isEmpty()) {
                                LogUtil.logWithTag("TagentModel", "begin save to file but cache empty, quit");
                            } else {
                                // One timestamp is shared by every line written in this batch.
                                String time = TagentUtils.currentTimeString();
                                StringBuilder stringBuilder = new StringBuilder();
                                for (String key : events.keySet()) {
                                    // Each line is the event key followed by
                                    // "ev_vl=<count>`stm=<time>`". For example, a key counted 3
                                    // times gives "openmi_tp=nm`ev_vl=3`stm=<time>`".
                                    stringBuilder.append(key).append("ev_vl=").append(events.get(key)).append("`stm=").append(time).append("`").append("\n");
                                }
                                if (TagentDebug.enabled) {
                                    Log.d("TagentModel", "save to file " + stringBuilder.toString());
                                }
                                String content = stringBuilder.toString();
                                // The whole batch is encrypted as one string. A null or empty
                                // result counts as not saved.
                                String encrypted = store.cipher.encrypt(content);
                                LogUtil.logWithTag("TagentModel", "encrypted upload content: ".concat(String.valueOf(encrypted)));
                                if (!TextUtils.isEmpty(encrypted)) {
                                    saved = store.save(encrypted.getBytes());
                                    LogUtil.logWithTag("TagentModel", "save file result : ".concat(String.valueOf(saved)));
                                    if (saved && TagentDebug.enabled) {
                                        com.elsavia.tagent.monitor.MonitorRecorder.recordSaved(events);
                                    }
                                }
                            }
                            // The cache is cleared only after a successful save, so a failed flush
                            // keeps its counts for the next attempt.
                            if (saved) {
                                TagentManager.this.eventCache.events.clear();
                            } else {
                                if (TagentDebug.enabled) {
                                    Log.e("TagentManager", "save to file fail!!!");
                                }
                            }
                        }
                        return;
                    case 2:
                        if (TagentDebug.enabled) {
                            Log.d("TagentManager", "action upload");
                        }
                        synchronized (TagentManager.class) {
                            TagentUtils.refresh(TagentManager.this.uploader.context);
                            // A set uploading flag makes this upload request return without doing
                            // anything.
                            if (TagentManager.this.uploader.uploading) {
                                if (TagentDebug.enabled) {
                                    Log.d("TagentManager", "limit by time or uploading now");
                                }
                                return;
                            }
                            TagentManager.this.uploader.uploading = true;
                            // On the first upload under the conditions in needUploadCheck, the
                            // worker sleeps 2 seconds before loading files. Queued events wait
                            // behind it.
                            if (TagentManager.this.needUploadCheck()) {
                                LogUtil.logWithTag("TagentManager", "upload checking...");
                                try {
                                    Thread.sleep(2000);
                                } catch (Throwable ignored) {
                                }
                            }
                            List<String> list = TagentManager.this.fileStore.loadAll();
                            if (list != null && !list.isEmpty()) {
                                if (TagentDebug.enabled) {
                                    com.elsavia.tagent.monitor.MonitorRecorder.recordLoaded(list);
                                }
                                EventUploader eventUploader = TagentManager.this.uploader;
                                // Exceptions from preparing, building or sending are swallowed, so
                                // the uploading flag below is still cleared.
                                try {
                                    TagentEnv.prepare();
                                    eventUploader.upload(eventUploader.buildRequest(list));
                                } catch (Throwable ignored) {
                                }
                            } else if (TagentDebug.enabled) {
                                Log.d("TagentManager", "upload list from file is empty");
                            }
                            TagentManager.this.uploader.uploading = false;
                        }
                        return;
                    default:
                }
                return;
            }
        });
    }

    @Override
    public final void onUploadSuccess(int size) {
        // rst and size become extra pairs, so uploads of different sizes produce different cache
        // keys.
        final HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("rst", "1");
        hashMap.put("size", String.valueOf(size));
        if (TagentDebug.enabled) {
            int eventCount = com.elsavia.tagent.monitor.MonitorStats.getEventCount();
            int saveCount = com.elsavia.tagent.monitor.MonitorStats.getSaveCount();
            int getCount = com.elsavia.tagent.monitor.MonitorStats.getGetCount();
            int cacheCount = eventCache.size();
            Log.d("TagentManager", "event count " + eventCount + " save count " + saveCount + " get count " + getCount + "cache count " + cacheCount);
            // The detailed counters are added only when saves are at least as many as loads.
            if (saveCount >= getCount) {
                hashMap.put("ev_cnt", String.valueOf(eventCount));
                hashMap.put("sv_cnt", String.valueOf(saveCount));
                hashMap.put("get_cnt", String.valueOf(getCount));
                hashMap.put("cch_cnt", String.valueOf(cacheCount));
                com.elsavia.tagent.monitor.MonitorStats.appendLog("upl_suc.log", String.valueOf(eventCount) + "," + saveCount + "," + getCount + "," + cacheCount);
            }
            com.elsavia.tagent.monitor.MonitorStats.writeCount("on_event.log", cacheCount);
            com.elsavia.tagent.monitor.MonitorStats.writeCount("save_file.log", 0);
            com.elsavia.tagent.monitor.MonitorStats.writeCount("get_file.log", 0);
        }
        // Model "monitor" makes onEvent accept this event even when extended models are disabled.
        hashMap.put("ev_ct", "monitor");
        hashMap.put("ev_ac", "upSuc");
        onEvent("upload", hashMap);
    }
}
