/*
 * Indents JSON object text by two spaces for logs, and returns the input unchanged on any parse
 * failure.
 */
package com.baidu.mobads.action.util;

import org.json.JSONObject;

/**
 * 调试日志用：把 JSON 文本缩进成易读的多行
 */
public class JsonFormatter {

    /**
     * 不是 JSON 对象的文本原样返回
     */
    public static String format(String json) {
        try {
            return new JSONObject(json).toString(2);
        } catch (Exception e) {
            return json;
        }
    }
}
