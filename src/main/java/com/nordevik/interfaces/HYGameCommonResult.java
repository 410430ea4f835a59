/*
 * Callback reporting success or failure, each with a message string.
 */
package com.nordevik.interfaces;

/**
 * 通用结果回调：成功或失败，各带一段信息
 */
public interface HYGameCommonResult {
    public void onSuccess(String msg);

    public void onFailed(String msg);
}
