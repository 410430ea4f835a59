/*
 * Builds the parts of a report request. The info object comes from the config text and the action
 * becomes JSON. The data string is that JSON's UTF-8 bytes in Base64, and the sign is the MD5 hex
 * of the data string.
 */
package com.baidu.mobads.action;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 上报请求的数据组装与编码
 */
public class DataUtils {

    /**
     * configInfo 为空时得到空的 info
     */
    public static JSONObject buildInfo(String configInfo) throws JSONException {
        if (TextUtils.isEmpty(configInfo)) {
            return new JSONObject();
        }
        // Text that is not a valid JSON object makes the constructor throw JSONException to the
        // caller.
        return new JSONObject(configInfo);
    }

    public static JSONObject toJson(ActionData action) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("action_type", action.getActionType());
        return json;
    }

    /**
     * 请求中的 data 字段：JSON 文本的 UTF-8 字节做 Base64（不换行）
     */
    public static String encrypt(JSONObject json) {
        // NO_WRAP keeps the output on one line; for example, the JSON text {} becomes e30=.
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * 请求中的 sign 字段：data 的 MD5，小写十六进制
     */
    public static String sign(String data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] hash = md.digest(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            // Masking with 0xff stops negative bytes from sign-extending, and %02x pads, so the
            // result is always 32 characters; for example, byte 0x0A gives 0a.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
