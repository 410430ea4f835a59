/*
 * Robolectric tests for the HTTP classes. An in-process HttpServer answers on a free loopback
 * port, send runs one HttpTask and pumps the main looper until its callback fires, and the tests
 * check the status, the parsed body code and message, and the transport failure. Further tests pin
 * down the request builder's header rules and the log lines ServerResponse writes for known and
 * unknown codes.
 */
package com.baidu.mobads.action.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.mobads.action.util.Logger;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class NetTest {

    /**
     * Returns whatever the callback received, a ServerResponse or a Throwable, or null after 500
     * rounds of idling plus 10 ms sleep (about 5 s) with no callback; a null result then makes the
     * test fail.
     */
    private static Object send(String url) throws Exception {
        final Object[] result = new Object[1];
        new HttpTask(new HttpRequest.Builder().setUrl(url).setBody("{}".getBytes()).build())
                .execute(new ResponseCallback() {
                    @Override
                    public void onResponse(ServerResponse response) {
                        result[0] = response;
                    }

                    @Override
                    public void onError(Throwable t) {
                        result[0] = t;
                    }
                });
        for (int i = 0; i < 500 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }

    @Test
    public void httpTaskHandsOnRepliesAndFailures() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] b = "{\"code\":100,\"msg\":\"ok\"}".getBytes();
            boolean ok = ex.getRequestURI().getPath().equals("/ok");
            // Only /ok gets a body; other paths get 404 with length -1, which in HttpServer means
            // no body is sent.
            ex.sendResponseHeaders(ok ? 201 : 404, ok ? b.length : -1);
            if (ok) {
                ex.getResponseBody().write(b);
            }
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            ServerResponse ok = (ServerResponse) send(base + "/ok");
            assertEquals(201, ok.getHttpCode());
            assertEquals(100, ok.getCode());
            assertEquals("ok", ok.getMessage());
            ServerResponse missing = (ServerResponse) send(base + "/none");
            assertEquals(404, missing.getHttpCode());
            // With no body to parse, the code is expected to stay -1 and the message to be the
            // HTTP reason phrase for 404.
            assertEquals(-1, missing.getCode());
            assertEquals("Not Found", missing.getMessage());
        } finally {
            server.stop(0);
        }
        // Binding port 0 and closing it yields a port that is very likely free, so the connection
        // is refused and onError must deliver a Throwable.
        ServerSocket s = new ServerSocket(0);
        s.close();
        assertTrue(send("http://127.0.0.1:" + s.getLocalPort() + "/") instanceof Throwable);
    }

    @Test
    public void builderHeaderRules() {
        HttpRequest.Builder b = new HttpRequest.Builder().addHeader("Content-Type", "text/plain");
        HttpRequest r = b.setBody(new byte[3]).addHeader("X-A", "1").addHeader("X-A", "2").build();
        // The Content-Type set first is overridden to application/json, Content-Length equals the
        // body length (3), and the repeated X-A keeps its last value, 2.
        assertEquals("application/json", r.getHeaders().get("Content-Type"));
        assertEquals("3", r.getHeaders().get("Content-Length"));
        assertEquals("2", r.getHeaders().get("X-A"));
        // Each row holds a name, a value and the exact IllegalArgumentException message; fail
        // throws AssertionError, which the catch does not take, so an accepted header fails the
        // test with that message.
        String[][] bad = {{null, "v", "name == null"}, {"", "v", "name is empty"}, {"X", null, "value == null"},
                {"é", "v", "Unexpected char 0xe9 at 0 in header name: é"},
                {"X", "a\nb", "Unexpected char 0x0a at 1 in X value: a\nb"}};
        for (String[] c : bad) {
            try {
                b.addHeader(c[0], c[1]);
                fail(c[2]);
            } catch (IllegalArgumentException e) {
                assertEquals(c[2], e.getMessage());
            }
        }
    }

    @Test
    public void logResultKnownAndUnknownCodes() {
        ServerResponse known = new ServerResponse(200);
        known.parseBody("{\"code\":500,\"msg\":\"busy\"}");
        known.logResult();
        ServerResponse unknown = new ServerResponse(200);
        unknown.parseBody("{\"code\":7}");
        unknown.logResult();
        // ShadowLog keeps every line logged in this test, so the first item under the tag is the
        // known code's line and the last is the unknown code's line, logged at WARN.
        ShadowLog.LogItem[] items = ShadowLog.getLogsForTag(Logger.TAG).toArray(new ShadowLog.LogItem[0]);
        assertEquals("server response: 500 and get: busy", items[0].msg);
        assertEquals("unknown server response: 7, msg: null", items[items.length - 1].msg);
        assertEquals(android.util.Log.WARN, items[items.length - 1].type);
    }
}
