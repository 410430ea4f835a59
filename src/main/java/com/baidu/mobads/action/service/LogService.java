/*
 * Reports a failed tracking request to a log endpoint. reportError packs the throwable's stack
 * trace and the failed actions under biz code 1001 together with the device info. It then encrypts
 * that JSON with DataUtils, signs the encrypted string, wraps both in a versioned envelope with
 * the SDK id and sends it through HttpTask.
 */
package com.baidu.mobads.action.service;

import com.baidu.mobads.action.DataUtils;
import com.baidu.mobads.action.SdkConfig;
import com.baidu.mobads.action.net.HttpRequest;
import com.baidu.mobads.action.net.HttpTask;
import com.baidu.mobads.action.net.ResponseCallback;
import com.baidu.mobads.action.net.ServerResponse;
import com.baidu.mobads.action.util.JsonFormatter;
import com.baidu.mobads.action.util.Logger;

import org.json.JSONObject;

public class LogService {

    /**
     * Renders each frame on its own line with a trailing newline; a null array gives an empty
     * string.
     */
    private static String toStr(StackTraceElement[] stackTrace) {
        if (stackTrace == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : stackTrace) {
            sb.append(element.toString()).append("\n");
        }
        return sb.toString();
    }

    public static void reportError(Throwable throwable, JSONObject info, JSONObject actions) {
        try {
            JSONObject biz = new JSONObject();
            biz.put("biz_code", 1001);
            biz.put("a", toStr(throwable.getStackTrace()));
            biz.put("b", actions);
            JSONObject body = new JSONObject();
            // putOpt skips null values, so a null info leaves the key out rather than failing.
            body.putOpt("info", info);
            body.putOpt("biz", biz);
            Logger.debug("加密前：\n" + JsonFormatter.format(body.toString()));
            String data = DataUtils.encrypt(body);
            Logger.debug("加密后：\n" + data);
            // The signature is taken over the encrypted string, not over the plain JSON.
            String sign = DataUtils.sign(data);
            JSONObject request = new JSONObject();
            request.putOpt("v", "1.0");
            request.putOpt("id", SdkConfig.getInstance().getId());
            request.putOpt("data", data);
            request.putOpt("sign", sign);
            Logger.debug("正式请求：\n" + JsonFormatter.format(request.toString()));
            HttpRequest httpRequest = new HttpRequest.Builder()
                    .setUrl("https://ads-api.example/ocpcapi/app/log")
                    .setBody(request.toString().getBytes())
                    .build();
            new HttpTask(httpRequest).execute(new ResponseCallback() {
                @Override
                public void onResponse(ServerResponse response) {
                    // A reply is only logged; nothing is retried.
                    response.logResult();
                }

                @Override
                public void onError(Throwable t) {
                    Logger.warn("LogService send error log request encounter error: " + t.getMessage());
                }
            });
        } catch (Exception e) {
            // Any exception while building the payload, including a null throwable failing at
            // getStackTrace, is logged here and no request is sent.
            Logger.warn("LogService proceed error log request data encounter error" + e);
        }
    }
}
