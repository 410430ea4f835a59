/*
 * Callback contract a game implements to hear the outcomes of init, login, payment and logout:
 * successes carry a JSONObject, failures a code, message and data string, and logout carries
 * nothing.
 */
package com.nordevik.interfaces;

import org.json.JSONObject;

public interface HYGameCallBack {
    public void onInitSuccess(JSONObject object);

    public void onInitFailed(String code,String message,
                             String data);

    public void onLoginSuccess(JSONObject object);

    public void onLoginFailed(String code,String message,
                              String data);

    public void onPaySuccess(JSONObject object);

    public void onPayFailed(String code,String message,
                            String data);

    public void onLogoutSuccess();
}
