/*
 * Tests TagentManager's event pipeline, partly against a local HttpServer. Events are expected to
 * be counted on the worker thread, dispatchAction(1) to write the cache to an encrypted file under
 * files/tagent, and dispatchAction(2) to upload the stored files and delete them. sync posts a
 * latch to the worker handler so each check runs after all earlier work. tearDown restores the
 * static TagentDebug and TagentEnv settings that tests change, because statics persist across
 * tests in one JVM.
 */
package com.elsavia.tagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class TagentManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TagentDebug.enabled = false;
        TagentEnv.maxCacheSize = 100;
    }

    /**
     * Builds a new manager with app key key, whose MD5 the first test uses as the AES key, the
     * given upload URL and flush time limit, then runs init.
     */
    private TagentManager start(String url, long timeLimit) {
        TagentManager manager = new TagentManager(context, new TagentHub());
        TagentConfig config = new TagentConfig();
        config.appKey = "key";
        config.uploadConfig = url;
        config.timeLimit = timeLimit;
        manager.init(context, config);
        return manager;
    }

    /** Waits until the worker thread has run everything posted so far. */
    private static void sync(TagentManager manager) throws Exception {
        // The handler runs posts in order, so the latch counts down only after everything queued
        // before it; the 20 s bound fails the test instead of hanging it.
        CountDownLatch latch = new CountDownLatch(1);
        manager.workerHandler.post(latch::countDown);
        assertTrue(latch.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void countsFlushesEncryptedAndUploads() throws Exception {
        TagentDebug.enabled = true;
        StringBuilder body = new StringBuilder();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            body.append(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        TagentManager manager = start("http://127.0.0.1:" + server.getAddress().getPort() + "/up", 30000);
        manager.onEvent("login", null);
        manager.onEvent("login", null);
        manager.onEvent("show", new HashMap<>(Map.of("ev_ct", "ad")));
        sync(manager);
        // The two identical login events share one key with count 2.
        assertEquals(Map.of("loginmi_tp=nm`", 2), manager.eventCache.events);

        manager.dispatchAction(1);
        sync(manager);
        assertEquals(0, manager.eventCache.size());
        File dir = new File(context.getFilesDir(), "tagent");
        // Reads the first file in the directory; only the one just flushed is expected there.
        String stored = new String(Files.readAllBytes(dir.listFiles()[0].toPath()));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is the 16-byte MD5 of the app key, so this is AES-128 in ECB mode with PKCS5
        // padding over Base64 text; flag 0 is Base64.DEFAULT.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest("key".getBytes()), "AES"));
        // The plaintext must start with the cache key, then ev_vl=2, matching the count of two,
        // then stm=.
        assertTrue(new String(cipher.doFinal(Base64.decode(stored, 0))).startsWith("loginmi_tp=nm`ev_vl=2`stm="));

        manager.dispatchAction(2);
        sync(manager);
        server.stop(0);
        // org.json escapes / as \/, and Base64 text can contain /, so the body is unescaped before
        // searching it for the stored text.
        assertTrue(body.toString().replace("\\/", "/").contains(stored));
        // A successful upload must delete the stored file and leave a success marker under
        // tagent_monitor.
        assertEquals(0, dir.listFiles().length);
        assertTrue(new File(context.getFilesDir(), "tagent_monitor/upl_suc.log").exists());
    }

    @Test
    public void onlyFirstInitApplies() throws Exception {
        TagentManager manager = new TagentManager(context, new TagentHub());
        // An event sent before init must not be kept, and the second init with timeLimit 5 must be
        // ignored, leaving 30000 from the first config.
        manager.onEvent("early", null);
        manager.init(context, new TagentConfig());
        TagentConfig second = new TagentConfig();
        second.timeLimit = 5;
        manager.init(context, second);
        sync(manager);
        assertEquals(0, manager.eventCache.size());
        assertEquals(30000, manager.timeLimit);
    }

    @Test
    public void fullCacheDropsNewEventsButCountsKnownOnes() throws Exception {
        // With room for one key: a is stored, b is a new key and is dropped, and a again is a
        // known key and is counted, leaving a with count 2.
        TagentEnv.maxCacheSize = 1;
        TagentManager manager = start(null, 30000);
        manager.onEvent("a", null);
        manager.onEvent("b", null);
        manager.onEvent("a", null);
        sync(manager);
        assertEquals(Map.of("ami_tp=nm`", 2), manager.eventCache.events);
    }

    @Test
    public void firstEventsAreFlushedAfterTheTimeLimit() throws Exception {
        TagentManager manager = start(null, 30000);
        manager.onEvent("a", null);
        manager.onEvent("b", null);
        sync(manager);
        // Advancing the worker looper's clock by the 30000 ms limit runs the delayed flush, which
        // must empty the cache.
        shadowOf(manager.workerHandler.getLooper()).idleFor(Duration.ofMillis(30000));
        sync(manager);
        assertEquals(0, manager.eventCache.size());
    }

    @Test
    public void uploadSuccessIsRecordedAsMonitorEvent() throws Exception {
        TagentManager manager = start(null, 30000);
        // onUploadSuccess records an event of its own, so the cache's single key must carry the
        // monitor type and the upload count 3.
        manager.onUploadSuccess(3);
        sync(manager);
        String key = manager.eventCache.events.keySet().iterator().next();
        assertTrue(key, key.startsWith("uploadmi_tp=monitor`") && key.contains("size=3`"));
    }
}
