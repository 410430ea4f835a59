/*
 * Tests HIOSDK's event reporting against a local JDK HTTP server that records each posted JSON
 * body and answers with whatever status the test has set. setUp starts that server, sets the
 * velretia.sdk.url property to its /event address, and only then initialises the SDK singleton
 * with an activity, an app id, a token and a fixed OAID supplier. tearDown stops the server and
 * clears the property. One test checks the device fields of a posted event. The other makes a post
 * fail so the event is cached, then checks that the cache is flushed and a stale entry dropped.
 */
package com.velretia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;
import com.velretia.sdk.security.LocalCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HIOSDKTest {
    private HttpServer server;
    /**
     * The server's handler thread adds to this list while the test thread reads it, so it needs a
     * thread-safe list.
     */
    private final List<JSONObject> bodies = new CopyOnWriteArrayList<>();
    /**
     * The handler thread reads this on every request. It is volatile so that a change made by the
     * test is seen there.
     */
    private volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            try {
                // A body that is not JSON throws out of the handler before any response is sent.
                bodies.add(new JSONObject(out.toString("utf-8")));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("velretia.sdk.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/event");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HIOSDK.getInstance().init(activity, "app1", "tok1", () -> "oaid-1");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("velretia.sdk.url");
    }

    private void sendLogin() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("user_id", "u7");
        HIOSDK.getInstance().onEvent("USER_LOGIN", params);
    }

    /**
     * Polls every 50 ms until the condition holds or the given time runs out. The final check lets
     * a condition met right at the deadline still count.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    @Test
    public void onEventPostsEventWithDeviceFields() throws Exception {
        sendLogin();
        // onEvent returns before the post arrives, so the test polls for up to 5 s.
        assertTrue(waitFor(() -> !bodies.isEmpty(), 5000));
        JSONObject event = bodies.get(0);
        assertEquals("USER_LOGIN", event.getString("event"));
        assertEquals("app1", event.getString("app_id"));
        assertEquals("tok1", event.getString("token"));
        assertEquals("u7", event.getJSONObject("params").getString("user_id"));
        assertEquals("oaid-1", event.getString("oaid"));
        assertEquals("1.0", event.getString("app_version"));
        assertTrue(event.has("imei"));
        assertFalse(event.getString("device_id").isEmpty());
        assertFalse(event.getString("model").isEmpty());
        assertTrue(event.getString("screen_size").contains("*"));
        assertFalse(event.getString("hardware_code").isEmpty());
    }

    @Test
    public void failedEventIsCachedThenUploadedAndStaleOneDropped() throws Exception {
        LocalCache cache = LocalCache.getInstance(SdkApplication.getAppContext());
        JSONObject stale = new JSONObject().put("event", "STALE")
                .put("saveTime", System.currentTimeMillis() - 73L * 60 * 60 * 1000);
        cache.put(new JSONArray().put(stale).toString());
        // A 500 makes the post fail, so the event goes into the cache.
        status = 500;
        sendLogin();
        assertTrue(waitFor(() -> cache.get().contains("USER_LOGIN"), 5000));
        // Two entries: the stale one plus the failed login.
        assertEquals(2, new JSONArray(cache.get()).length());
        status = 200;
        // the uploader's 10 s passes: drop the stale item, then post the cached event
        assertTrue(waitFor(() -> cache.get().equals("[]"), 35000));
        // The failed first post was recorded before its 500 was sent, so a count of two means it
        // plus one retry, with the stale event never posted.
        assertEquals(2, bodies.size());
        assertEquals("USER_LOGIN", bodies.get(1).getString("event"));
        // The retried body is the cached copy, so it still carries the saveTime stamp.
        assertTrue(bodies.get(1).has("saveTime"));
    }
}
