/*
 * Sends one HTTP request described by HttpRequest over HttpURLConnection and turns the outcome
 * into a ServerResponse. execute applies the request's timeout, method, cache flag and headers and
 * writes the body. A 2xx reply has its body read and parsed as JSON. Any other status becomes a
 * response carrying the status message, and any exception becomes a response with http code -1. An
 * opened connection is disconnected in every case.
 */
package com.baidu.mobads.action.net;

import android.text.TextUtils;

import com.baidu.mobads.action.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpClient {

    /**
     * Returns null, not a response, when the request is null or its URL is empty, so callers must
     * check for null.
     */
    public static ServerResponse execute(HttpRequest request) {
        ServerResponse serverResponse = null;
        if (request != null) {
            if (!TextUtils.isEmpty(request.getUrl())) {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(request.getUrl());
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(request.getTimeout());
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod(request.getMethod());
                    conn.setUseCaches(request.isUseCaches());
                    setHeaders(conn, request.getHeaders());
                    conn.getOutputStream().write(request.getBody());
                    int httpCode = conn.getResponseCode();
                    // Integer division groups statuses by class: 204 gives 2 and is read as
                    // success, while 304 and 404 give 3 and 4 and take the error path.
                    if (httpCode / 100 == 2) {
                        serverResponse = readResponse(conn.getInputStream(), httpCode);
                    } else {
                        serverResponse = makeResponse(httpCode, conn.getResponseMessage());
                    }
                } catch (Exception e) {
                    Logger.warn(e.getMessage());
                    // An http code of -1 marks failures that never produced a status, such as a
                    // malformed URL or a connect timeout.
                    serverResponse = makeResponse(-1, e.getMessage());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }
        return serverResponse;
    }

    private static ServerResponse readResponse(InputStream ins, int httpCode) {
        ServerResponse result = new ServerResponse(httpCode);
        if (ins != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[1024];
                int len;
                // Copies the stream in 1 KB chunks until read returns -1 at end of stream.
                while ((len = ins.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                String body = out.toString();
                // An empty body leaves the response with its default code of -1 and no message.
                if (!TextUtils.isEmpty(body)) {
                    result.parseBody(body);
                }
            } catch (IOException e) {
                Logger.debug(e.getMessage());
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.debug(e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * 设置请求头
     */
    private static void setHeaders(HttpURLConnection conn, Map<String, String> headers) {
        if (headers == null || headers.size() == 0) {
            return;
        }
        for (String key : headers.keySet()) {
            conn.setRequestProperty(key, headers.get(key));
        }
    }

    private static ServerResponse makeResponse(int httpCode, String msg) {
        ServerResponse response = new ServerResponse(httpCode);
        response.setMessage(msg);
        return response;
    }
}
