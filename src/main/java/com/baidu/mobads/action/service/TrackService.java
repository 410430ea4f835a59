/*
 * Sends one user action to the tracking endpoint and reacts to the reply. track passes the stored
 * config info from SdkConfig to sendTrack, which builds a device info object and an action object,
 * encrypts them together, signs the result and posts the versioned envelope via HttpTask. A
 * successful activation reply logs a hint when no hashed IMEI was collected. Errors reported
 * through onError go to LogService.reportError with the same info and action objects.
 */
package com.baidu.mobads.action.service;

import android.text.TextUtils;

import com.baidu.mobads.action.ActionData;
import com.baidu.mobads.action.DataUtils;
import com.baidu.mobads.action.SdkConfig;
import com.baidu.mobads.action.net.HttpRequest;
import com.baidu.mobads.action.net.HttpTask;
import com.baidu.mobads.action.net.ResponseCallback;
import com.baidu.mobads.action.net.ServerResponse;
import com.baidu.mobads.action.util.JsonFormatter;
import com.baidu.mobads.action.util.Logger;

import org.json.JSONObject;

/**
 * 上报行为数据
 */
public class TrackService {

    /**
     * 数据上报
     */
    public static void track(ActionData action) {
        sendTrack(action, SdkConfig.getInstance().configInfo);
    }

    private static void sendTrack(final ActionData action, String configInfo) {
        try {
            // Declared final so the callbacks can read info and actions after sendTrack has
            // returned.
            final JSONObject info = DataUtils.buildInfo(configInfo);
            final JSONObject actions = DataUtils.toJson(action);
            JSONObject data = new JSONObject();
            data.putOpt("info", info);
            data.putOpt("actions", actions);
            Logger.debug("TrackService#track" +
                    "\ndata加密前：\n" + JsonFormatter.format(data.toString()));
            String encData = DataUtils.encrypt(data);
            Logger.debug("data加密后：\n" + encData);
            String sign = DataUtils.sign(encData);
            Logger.debug("sign加密后：\n" + sign);
            JSONObject body = new JSONObject();
            body.putOpt("v", "1.0");
            // The envelope layout of v, id, data and sign matches the one LogService builds for
            // error reports.
            body.putOpt("id", SdkConfig.getInstance().getId());
            body.putOpt("data", encData);
            body.putOpt("sign", sign);
            Logger.debug("正式请求：\n" + JsonFormatter.format(body.toString()));

            HttpRequest httpRequest = new HttpRequest.Builder()
                    .setUrl("https://ads-api.example/rhine/app/sdk")
                    .setBody(body.toString().getBytes())
                    .build();
            HttpTask httpTask = new HttpTask(httpRequest);
            httpTask.execute(new ResponseCallback() {
                @Override
                public void onResponse(ServerResponse response) {
                    response.logResult();
                    // Code 0 is treated as success; the IMEI check runs only for ACTIVATE_APP, and
                    // an empty hash_imei logs a list of permission and OAID checks to try.
                    if (response.getCode() == 0 && "ACTIVATE_APP".equals(actions.optString("action_type"))) {
                        Logger.info("激活行为上报成功");
                        String imei = info.optString("hash_imei");
                        if (TextUtils.isEmpty(imei)) {
                            Logger.info("imei为空，检查项：\n"
                                    + "1、是否申请READ_PHONE_STATE权限，且申请之后调用Acme的权限回调接口。\n"
                                    + "2、android10及以上设备，且target sdk版本使用28及以上，请使用oaid。\n"
                                    + "3、是否READ_PHONE_STATE权限选择了拒绝。\n");
                        }
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    Logger.error("上报行为数据时发生错误：" + throwable.getMessage());
                    // Errors passed to onError are forwarded with the same info and actions, so
                    // the report shows what failed to send.
                    LogService.reportError(throwable, info, actions);
                }
            });
        } catch (Exception e) {
            // Failures while building or encrypting the payload are only logged here and are not
            // sent to LogService.
            Logger.error("处理行为数据请求时发生错误：" + e.getMessage());
        }
    }
}
