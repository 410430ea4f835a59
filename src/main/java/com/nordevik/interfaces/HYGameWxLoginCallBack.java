/*
 * Authorization callback: a code string on success, a message string on failure.
 */
package com.nordevik.interfaces;

/**
 * 微信授权回调：成功时带微信返回的code
 */
public interface HYGameWxLoginCallBack {
    public void onLoginSuccess(String code);

    public void onLoginFail(String msg);
}
