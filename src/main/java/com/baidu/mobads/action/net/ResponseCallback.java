/*
 * HttpTask.execute makes exactly one of these calls for each request.
 */
package com.baidu.mobads.action.net;

/**
 * HttpTask 的结果回调，在主线程调用
 */
public interface ResponseCallback {

    void onResponse(ServerResponse response);

    void onError(Throwable t);
}
