/*
 * Callback with a result string on success and an int code on failure.
 */
package com.nordevik.interfaces;

/**
 * 实名认证回调，失败时带错误码
 */
public interface HYGameSmrzResult {
    public void onSuccess(String result);

    public void onFailed(int code);
}
