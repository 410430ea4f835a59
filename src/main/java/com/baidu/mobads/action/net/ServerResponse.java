/*
 * Holds the outcome of one HTTP call: the transport status in httpCode plus the application code
 * and message parsed from a JSON reply body.
 */
package com.baidu.mobads.action.net;

import android.text.TextUtils;

import com.baidu.mobads.action.util.Logger;

import org.json.JSONObject;

public class ServerResponse {

    private int httpCode;

    /**
     * Stays -1 when no JSON body was parsed or it lacked an integer code.
     */
    private int code = -1;

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ServerResponse(int httpCode) {
        this.httpCode = httpCode;
    }

    public int getCode() {
        return code;
    }

    public void parseBody(String body) {
        if (!TextUtils.isEmpty(body)) {
            try {
                JSONObject json = new JSONObject(body);
                code = json.optInt("code", -1);
                // getString throws when msg is missing, but code was already set above, so only
                // the message is lost.
                message = json.getString("msg");
            } catch (Exception e) {
                Logger.warn(e.getMessage());
            }
        }
    }

    public int getHttpCode() {
        return httpCode;
    }


    public void logResult() {
        // Codes 0, 100, 101 and 500 log at debug level; every other code, including -1, logs a
        // warning.
        switch (code) {
            case 0:
            case 100:
            case 101:
            case 500:
                Logger.debug("server response: " + code + " and get: " + message);
                break;
            default:
                Logger.warn("unknown server response: " + code + ", msg: " + message);
                break;
        }
    }
}
