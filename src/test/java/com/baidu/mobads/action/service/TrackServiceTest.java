/*
 * Checks that TrackService.track posts a signed, Base64-wrapped action body and that a transport
 * failure is logged and then reported. SdkConfig is given an id and config JSON, the main looper
 * is pumped until the error report's log line appears, and the logged request text is parsed to
 * check its version, id, signature and the decoded action and info fields.
 */
package com.baidu.mobads.action.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.baidu.mobads.action.ActionData;
import com.baidu.mobads.action.DataUtils;
import com.baidu.mobads.action.SdkConfig;
import com.baidu.mobads.action.util.Logger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class TrackServiceTest {

    /**
     * Returns the text after prefix from the first matching log line under the SDK tag, or null
     * when no line matches.
     */
    private static String log(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
            if (item.msg.startsWith(prefix)) {
                return item.msg.substring(prefix.length());
            }
        }
        return null;
    }

    // The ad server's address is fixed: a local proxy that drops every tunnel keeps the posts on
    // this machine (a proxy that can't be reached would let Java connect directly), so the code's
    // own failure path (onError -> LogService.reportError) is what runs.
    @Test
    public void trackPostsSignedDataAndReportsTransportError() throws Exception {
        ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread proxy = new Thread(() -> {
            try {
                // The loop ends when s is closed in the finally block: accept then throws, and the
                // empty catch lets the thread exit.
                while (true) {
                    s.accept().close();
                }
            } catch (IOException closed) {
            }
        });
        proxy.start();
        // Only the https.* properties are set, so only HTTPS connections are routed through this
        // proxy.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(s.getLocalPort()));
        try {
            SdkConfig.getInstance().setId("42");
            SdkConfig.getInstance().configInfo = "{\"hash_imei\":\"\"}";
            TrackService.track(new ActionData("ACTIVATE_APP"));
            // Waits up to about 5 s (500 rounds of 10 ms) for the error report's line, which is
            // logged after the track failure.
            for (int i = 0; i < 500 && log("LogService send error log") == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertNotNull(log("上报行为数据时发生错误："));
            assertNotNull(log("LogService send error log"));
        } finally {
            s.close();
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // The first posted request logged is the track one; LogService's comes after.
        JSONObject body = new JSONObject(log("正式请求：\n"));
        assertEquals("1.0", body.getString("v"));
        assertEquals("42", body.getString("id"));
        String data = body.getString("data");
        // The signature must equal DataUtils.sign over the still-encoded data string, not over the
        // decoded JSON.
        assertEquals(DataUtils.sign(data), body.getString("sign"));
        // NO_WRAP decodes data written without line breaks; the UTF-8 text inside is JSON holding
        // actions and info objects.
        JSONObject plain = new JSONObject(new String(Base64.decode(data, Base64.NO_WRAP), "UTF-8"));
        assertEquals("ACTIVATE_APP", plain.getJSONObject("actions").getString("action_type"));
        // The empty hash_imei from configInfo must reach the info object unchanged.
        assertEquals("", plain.getJSONObject("info").getString("hash_imei"));
    }
}
