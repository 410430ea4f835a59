/*
 * Measures how long the app's activities stay in the foreground and passes the totals and
 * device-info results to a Reporter. The constructor registers this object for every activity's
 * lifecycle callbacks. The first onActivityCreated starts device-info collection, whose result
 * comes back through onCollected. onActivityResumed opens a record keyed by the activity's
 * hashCode and starts the timer. onActivityPaused and each onTimeout close or settle that record
 * in finishRecord, which adds to totalForegroundTime and recordLog. onTimeout and endSession,
 * which runs when the last activity is destroyed, send those totals through reportSession.
 * endSession then calls resetState, so the next created activity starts a fresh session.
 */
package com.elsavia.service.detect;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;

import com.elsavia.tool.LogUtil;

/**
 * Activity 生命周期回调处理类；
 * 调用{@link #startCollecting(boolean)}开始数据采集过程，采集过程中的
 * 数据会通过{@link #reporter}回调接口上报，该上报过程完全由调用者控制。
 */
public final class ActivityLifecycleTracker
        implements Application.ActivityLifecycleCallbacks, DeviceInfoCollector.Callback, TimerHandler.Callback {
    /**
     * 已创建且尚未销毁的 Activity 计数；创建 Activity 时如果计数为0，
     * 则调用{@link #startCollecting(boolean)}并传入true
     */
    public int activityCount = 0;
    /**
     * APP 启动时间戳，在{@link #startCollecting(boolean)}方法执行时设置
     */
    private long sessionStartTime = 0;
    /**
     * Android 上下文对象
     */
    private Context appContext;
    /**
     * app生命周期中，活跃的Activity 记录保存器，以Activity的hashcode为键，
     * 可以保存多个Activity的详细记录
     */
    private SparseArray<ActivityRecord> activeRecords = new SparseArray<>();

    /**
     * 当前正在活跃的Activity的hashcode id值，在{@link #onActivityResumed(Activity)}方法中设置，
     * 在{@link #resetState()}方法中清零
     */
    public volatile int currentActivityId = 0;
    /**
     * 数据上报回调接口
     */
    public Reporter reporter;
    /**
     * 数据采集是否已经开始的判断标识；在{@link #startCollecting(boolean)}中启动
     * {@link DeviceInfoCollector#collect(long, DeviceInfoCollector.Callback)}时设置为true，
     * 后续通知不需要重复执行；在{@link #resetState()}方法中重置为false，
     * 可以等待下次数据采集的启动
     */
    private volatile boolean initialized = false;
    /**
     * app生命周期内统计的前台时间，该值会不断记录每个活跃Activity的叠加时长，
     * 细节信息在{@link #recordLog}参数中
     * <pre>
     *     [1]在{@link #finishRecord(int, boolean)}方法中会更新该值，总时长是
     *     每次调用{@link #finishRecord(int, boolean)}时，本次记录的生效时长的叠加
     *     [2]在{@link #resetRecords()}方法中会清零该变量
     * </pre>
     */
    private long totalForegroundTime;
    /**
     * 每个活跃的Activity在前台的时长记录，和{@link #totalForegroundTime}一起在
     * {@link #finishRecord(int, boolean)}方法中更新，在{@link #resetRecords()}方法中清零；
     * 每条记录格式为：类名:时长:首次resume时间戳|
     */
    private StringBuffer recordLog;
    /**
     * 定时器，在{@link #onActivityResumed(Activity)}中启动，在{@link #endSession()}中停止，
     * 超时时回调{@link #onTimeout()}
     */
    public TimerHandler timerHandler;
    /**
     * 数据采集器，由{@link #startCollecting(boolean)}启动采集
     */
    private DeviceInfoCollector deviceInfoCollector;

    /** Activity记录类，每个该对象记录了某一个Activity的活跃日志 */
    final class ActivityRecord {
        String name;
        /**
         * Starts at 0 on resume and rises by one each time a timer tick settles and reopens the
         * record; it is not written to recordLog.
         */
        int count;
        /**
         * Stays at the first resume time across timer settlements, so every recordLog entry for
         * one visit carries the same timestamp.
         */
        long startTime;
        /**
         * Moves to the time of each settlement, so the next settlement counts only the span since
         * the previous one.
         */
        long endTime;

        public ActivityRecord(String name, int count, long startTime, long endTime) {
            this.name = name;
            this.count = count;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /**
     * 构造方法，需要传入app的Application对象，在处理完后续的一系列赋值操作后，会将当前对象
     * 注册为全局Activity生命周期回调，实际的采集过程在{@link #startCollecting(boolean)}
     * 方法中执行
     */
    public ActivityLifecycleTracker(Application application) {
        // Keeps the application context rather than an activity; it is used later for the
        // permission check and the collector.
        this.appContext = application.getApplicationContext();
        this.deviceInfoCollector = new DeviceInfoCollector(this.appContext);
        // The handler runs on the main looper, the thread that also delivers lifecycle callbacks,
        // so onTimeout and onActivityPaused never run finishRecord at the same time.
        this.timerHandler = new TimerHandler(Looper.getMainLooper(), this);
        // Only activities created after this registration reach onActivityCreated and feed
        // activityCount.
        application.registerActivityLifecycleCallbacks(this);
        // Besides zeroing the session fields, this creates recordLog through resetRecords; without
        // it the first finishRecord would append to a null buffer.
        resetState();
    }

    /**
     * 重置初始化状态，此方法有两个作用：
     * [1]本对象实例化后，需要设置一些参数；
     * [2]每次数据采集周期结束后，调用{@link #endSession()}方法，此阶段会调用此初始化方法，
     * 会清空缓冲的数据集合，等待下次数据采集
     */
    private void resetState() {
        this.currentActivityId = 0;
        // Dropping open records means a pause or tick arriving after a reset finds no record, and
        // finishRecord returns false for it.
        this.activeRecords.clear();
        this.resetRecords();
        this.initialized = false;
        // A zero start time lets the next startCollecting stamp a new session start.
        this.sessionStartTime = 0;
    }

    /**
     * {@link #totalForegroundTime}归零，以及{@link #recordLog}重新实例化，
     * 准备搜集下一批次的数据；在{@link #reportSession()}和{@link #resetState()}方法中执行
     */
    private void resetRecords() {
        this.totalForegroundTime = 0;
        this.recordLog = new StringBuffer();
    }

    /**
     * 如果统计出来的前台总时长大于0，则调用{@link #reporter}的回调接口上报，之后清空记录
     */
    private void reportSession() {
        // A period with no accumulated time sends nothing, but the records are still reset below.
        if (reporter != null && totalForegroundTime > 0) {
            reporter.reportForegroundTime(totalForegroundTime, sessionStartTime, recordLog.toString());
        }
        // Resetting after every call makes each report cover only the time since the previous
        // report or reset.
        resetRecords();
    }

    /**
     * 更新应用前台时长记录表；两个入口：
     * [1]onPause阶段，结束当前Activity的计时；
     * [2]定时器超时阶段，结算当前Activity的时长并重新开始计时
     *
     * @param pausedActivityId 要结束计时的Activity的hashcode
     * @param isResuming       告诉该方法，是否需要保留记录并递增Activity的count值
     */
    public final boolean finishRecord(int pausedActivityId, boolean isResuming) {
        // This is the settlement time. It closes the elapsed span and becomes the new endTime when
        // the record is kept.
        long lastResumeTime = System.currentTimeMillis();
        // 如果状态尚未更新，则不再执行数据更新操作
        ActivityRecord oldRecord = activeRecords.get(pausedActivityId);
        // Fails if the activity has no open record or its last settlement lies after now. A
        // settlement in the same millisecond adds nothing, so onPause and a timer tick landing
        // together count no time twice, and a pause still closes the record.
        if (oldRecord == null || oldRecord.endTime > lastResumeTime) {
            return false;
        }
        // On the pause path the record is only removed. On the timer path it is re-added with
        // endTime moved to now, so the next tick starts counting from here.
        activeRecords.remove(pausedActivityId);
        if (isResuming) {
            activeRecords.append(pausedActivityId,
                    new ActivityRecord(oldRecord.name, oldRecord.count + 1,
                            oldRecord.startTime, lastResumeTime));
        }
        // Example: resume at 1000, tick at 31000 adds 30000 and logs "MainActivity:30000:1000|". A
        // pause at 40000 then adds 9000 and logs "MainActivity:9000:1000|".
        long foregroundTime = lastResumeTime - oldRecord.endTime;
        this.totalForegroundTime += foregroundTime;
        this.recordLog.append(oldRecord.name)
                .append(":")
                .append(foregroundTime)
                .append(":")
                .append(oldRecord.startTime)
                .append("|");
        return true;
    }

    /**
     * 第一个Activity创建时（{@link #activityCount}为0），调用{@link #startCollecting(boolean)}方法，
     * 之后递增计数
     */
    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The count is 0 only for the first activity after construction or after endSession, so
        // collection is attempted once per session. It needs the phone-state permission.
        if (this.activityCount == 0) {
            startCollecting(true);
        }
        this.activityCount++;
        LogUtil.log("onActivityCreated: " + this.activityCount);
    }

    /**
     * 空实现
     */
    @Override
    public final void onActivityStarted(Activity activity) {
        // empty
    }

    /**
     * 检测到一个Activity进入前台后，为其开始计时；
     * 同时设置{@link #currentActivityId}表示该Activity活跃，并启动定时器
     */
    @Override
    public final void onActivityResumed(Activity activity) {
        long resumedTime = System.currentTimeMillis();
        // Later ticks settle this id. A second resume of the same activity replaces its record
        // with count 0 and both times set to now.
        this.currentActivityId = activity.hashCode();
        this.activeRecords.append(this.currentActivityId,
                new ActivityRecord(activity.getClass().getName(),
                        0, resumedTime, resumedTime));
        TimerHandler timerHandler = this.timerHandler;
        // The started flag keeps a resume that arrives while the timer runs from queuing a second
        // delayed message.
        if (!timerHandler.started) {
            LogUtil.logWithTag("TimerHandler", "start");
            timerHandler.started = true;
            timerHandler.sendEmptyMessageDelayed(1, timerHandler.interval);
        }
        LogUtil.log("onActivityResumed: " + activeRecords.size());
    }

    /**
     * 一个Activity失活，将其记录值写入，做数据统计
     */
    @Override
    public final void onActivityPaused(Activity activity) {
        // The result is ignored, and currentActivityId is left unchanged. A tick before the next
        // resume finds no record, so onTimeout stops the timer.
        finishRecord(activity.hashCode(), false);
        LogUtil.log("onActivityPaused: " + activeRecords.size());
    }

    /** 暂不引用，满足父接口 */
    @Override
    public final void onActivityStopped(Activity activity) {
        // empty
    }

    /** 暂不引用，满足父接口 */
    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // empty
    }

    /**
     * Activity 销毁后，其计数会减一，如果总体计数化为0，则说明当前生命周期停止，
     * 做对应的结算上报处理逻辑，{@link #endSession()}方法
     */
    @Override
    public final void onActivityDestroyed(Activity activity) {
        this.activityCount--;
        // Reaching zero means no tracked activity remains, which closes the session.
        if (activityCount == 0) {
            endSession();
        }
        LogUtil.log("onActivityDestroyed: " + this.activityCount);
    }

    /** 采集完成回调，转交给{@link #reporter} */
    @Override
    public final void onCollected(long sessionStartTime, boolean permissionDenied, boolean isFirstRun) {
        // Without a reporter the collection result is dropped.
        if (this.reporter != null) {
            this.reporter.reportCollected(sessionStartTime, permissionDenied, isFirstRun);
        }
    }

    /**
     * 定时器超时回调：结算{@link #currentActivityId}对应的前台时长并继续计时，
     * 结算失败时停止定时器；之后执行{@link #reportSession()}方法，上报当前数据
     */
    @Override
    public final void onTimeout() {
        // Settlement fails when the current activity has no open record, for example after its
        // pause or a session reset. Only then is the timer stopped.
        if (!finishRecord(currentActivityId, true)) {
            timerHandler.stop();
        }
        // Runs even when settlement failed, so time closed by earlier pauses is still reported on
        // this tick.
        reportSession();
    }

    /**
     * 本方法为数据集上报流程的结算阶段，该逻辑处理完成后，App后续需要重新做统计；详细流程如下：
     * [1]关闭定时器；
     * [2]上报当前的数据集；
     * [3]执行上下文初始化，重置{@link #initialized}及其它参数等；
     * **/
    public final void endSession() {
        // Stopping the timer first keeps a tick from landing between the report and the reset.
        timerHandler.stop();
        reportSession();
        // Must follow reportSession, because resetState discards the totals through resetRecords.
        resetState();
    }

    /**
     * 开始数据采集：尚未开始时记录{@link #sessionStartTime}，并在满足权限条件时
     * 将{@link #initialized}设置为true，启动数据采集
     * （调用{@link DeviceInfoCollector#collect(long, DeviceInfoCollector.Callback)}），
     * 采集完成后会触发{@link #onCollected(long, boolean, boolean)}回调；
     * @param requirePermission 为true时，只有已获得读取手机状态权限才会启动采集
     */
    final void startCollecting(boolean requirePermission) {
        // Once collection has started, further calls do nothing until resetState clears the flag.
        if (!this.initialized) {
            // The first attempt's time is kept even when the permission check fails, so a later
            // successful call reports that original start.
            if (sessionStartTime == 0) {
                sessionStartTime = System.currentTimeMillis();
            }
            if (!requirePermission || hasPhoneStatePermission()) {
                this.initialized = true;
                // Passes this object as the callback, so the result returns through onCollected.
                this.deviceInfoCollector.collect(sessionStartTime,
                        this);
            }
        }
    }

    /**
     * 权限检测：如果手机系统>= 23（Android 6.0），就需要用户允许读取手机状态的权限；
     * 本方法用来检测用户是否给予了读取手机状态权限的授权，如果没有，则返回false；用在
     * {@link #startCollecting(boolean)}方法中
     */
    private boolean hasPhoneStatePermission() {
        // Below API 23 (M), permissions are granted at install time, so there is nothing to check
        // at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return appContext.checkSelfPermission(
                Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED;
    }
}
