/*
 * Single-method callback that receives the server's reply as one string.
 */
package com.nordevik.interfaces;

/**
 * 网络请求回调，res 为服务器返回的内容
 */
public interface HYGameWebResult {
    public void result(String res);
}
