package com.elsavia.service.detect;

/**
 * 数据上报回调接口，由调用者实现并设置到{@link ActivityLifecycleTracker#reporter}
 */
public interface Reporter {
    /**
     * 上报前台时长
     *
     * @param total        本次结算的前台总时长
     * @param sessionStart APP 启动时间戳
     * @param log          每个Activity的记录，格式为：类名:时长:首次resume时间戳|
     */
    void reportForegroundTime(long total, long sessionStart, String log);

    /** 上报设备信息采集结果，参数同{@link DeviceInfoCollector.Callback#onCollected} */
    void reportCollected(long sessionStartTime, boolean permissionDenied, boolean isFirstRun);
}
