/*
 * Checks HYGameSdk's static entry points against GameServer.shared(), using TestGame's callback
 * and initSdk. Results are read from TestGame.events or from the server's last request on a path
 * through param. Shared state a test changes (deviceProtection, canned replies,
 * HYGameConstants.SERVER_URL_USE) is put back in finally blocks, since later tests see the same
 * server and statics.
 */
package com.nordevik.sdk;

import static com.nordevik.sdk.TestGame.events;
import static com.nordevik.sdk.TestGame.initSdk;
import static com.nordevik.sdk.TestGame.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;

import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.utils.HYGameConstants;
import com.nordevik.utils.HYGameImp;
import com.nordevik.utils.HYGameUtils;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HYGameSdkTest {
    private final GameServer server = GameServer.shared();

    /**
     * Null when the server has had no request on that path yet, so it can be polled inside
     * waitFor.
     */
    private String param(String path, String key) {
        Map<String, String> p = server.lastRequest(path);
        return p == null ? null : p.get(key);
    }

    @Test
    public void initPicksTheStandInReadsTheFlagsAndTellsTheGame() {
        // With no SDK instance, getSDKVersion reports "0".
        HYGameSdk.imp = null;
        assertEquals("0", HYGameSdk.getSDKVersion());
        // Protection is on only while init runs; the flag init read stays true afterwards, as
        // checked below.
        server.deviceProtection = true;
        try {
            initSdk();
        } finally {
            server.deviceProtection = false;
        }
        assertEquals("[init]", events.toString());
        assertEquals("V3.9.9", HYGameSdk.getSDKVersion());
        // init sets imp to the HYGameImp singleton.
        assertSame(HYGameSdk.imp, HYGameImp.instance());
        // The server URL init settled on.
        assertEquals("http://127.0.0.1:18080/", HYGameConstants.SERVER_URL_USE);
        // data/install names the app by its package.
        assertEquals("com.melrazo.txtf", param("data/install", "gamename"));
        assertEquals("1001", HYGameImp.instance().getAppId());
        assertTrue(HYGameImp.instance().getDeviceVerificationFlag());
        assertTrue(HYGameImp.instance().getUserAgentFlag());
    }

    @Test
    public void initWithNoReachableServerTellsTheGameItFailed() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Points the app's GGOD_SERVER_URL meta-data at port 1, which the test expects nothing to
        // answer.
        shadowOf(pm).getInternalMutablePackageInfo(pkg).applicationInfo.metaData.putString("GGOD_SERVER_URL", "http://127.0.0.1:1/");
        events.clear();
        HYGameSdk.imp = null;
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Called directly because initSdk waits for the init line, which this init never sends.
        HYGameSdk.init(game, TestGame.cb);
        // a second check of the same list, started later, tells when init's check has ended
        List<String> check = new CopyOnWriteArrayList<>();
        HYGameConstants.initHttpsUrl(game, new HYGameCommonResult() {
            public void onSuccess(String url) { check.add("ok " + url); }
            public void onFailed(String url) { check.add("failed"); }
        });
        assertTrue(waitFor(() -> !check.isEmpty()));
        // The repeat check of the same list fails too.
        assertEquals("[failed]", check.toString());
        // After that, the game hears only initFailed and the version stays "0".
        assertTrue(waitFor(() -> events.contains("initFailed")));
        assertEquals("[initFailed]", events.toString());
        assertEquals("0", HYGameSdk.getSDKVersion());
    }

    @Test
    public void loginAndRegisterFailWhenTheServerIsDownOrAnAnswerLacksAField() throws Exception {
        initSdk();
        List<String> failed = new CopyOnWriteArrayList<>();
        HYGameCommonResult result = new HYGameCommonResult() {
            public void onSuccess(String info) { failed.add("success"); }
            public void onFailed(String info) { failed.add(info); }
        };
        try {
            // Only the register call below sees the unreachable address; its failure text contains
            // network_error.
            HYGameConstants.SERVER_URL_USE = "http://127.0.0.1:1/";
            HYGameUtils.register("abcdef1", "abc123", result);
            assertTrue(waitFor(() -> failed.size() == 1));
            assertTrue(failed.get(0), failed.get(0).contains("network_error"));

            HYGameConstants.SERVER_URL_USE = "http://127.0.0.1:18080/";
            // the token answer lacks access_token, then user/me lacks id and name, then the
            // phone-code login lacks the password
            answerAll("{\"code\":\"c\"}");
            HYGameUtils.sjLogin("abcdef1", "abc123", false, result);
            // Each call must add exactly one outcome before the next runs, so the size counts
            // them.
            assertTrue(waitFor(() -> failed.size() == 2));
            answerAll("{\"code\":\"c\",\"access_token\":\"t\"}");
            HYGameUtils.sjLogin("abcdef1", "abc123", false, result);
            assertTrue(waitFor(() -> failed.size() == 3));
            answerAll("{\"code\":\"c\",\"access_token\":\"t\",\"id\":\"1\",\"name\":\"n\"}");
            HYGameUtils.loginByPhoneAndCode(HYGameImp.instance().getActivity(), "13800138000", "1234", result);
            assertTrue(waitFor(() -> failed.size() == 4));
            // All three cut answers fail with json_error rather than network_error.
            assertEquals("[json_error, json_error, json_error]", failed.subList(1, 4).toString());
        } finally {
            // Drops the canned replies so other tests get the server's normal answers.
            server.replies.clear();
            HYGameConstants.SERVER_URL_USE = "http://127.0.0.1:18080/";
        }
    }

    private void answerAll(String body) {
        // The same body for all four paths; a later call replaces the earlier body on each.
        for (String path : new String[]{"oauth2/login", "oauth2/token", "user/me", "oauth2/fastPhoneLogin"}) {
            server.replies.put(path, body);
        }
    }

    @Test
    public void logoutReportsToTheServerThenTellsTheGame() {
        initSdk();
        // The id passed to logout reaches oauth2/logout as username.
        HYGameSdk.logout("10001");
        assertTrue(waitFor(() -> events.contains("logout")));
        assertEquals("10001", param("oauth2/logout", "username"));
    }

    @Test
    public void roleDataReachesTheServer() {
        initSdk();
        // nanoTime makes the user id new, so the matches below can only come from this test.
        String uid = "u" + System.nanoTime();
        HYGameSdk.createRole(uid, "r1", "5", "s1");
        HYGameSdk.roleLogin(uid, "r1", "5", "s2");
        HYGameSdk.roleLevelUp(uid, "r1", "hero", "6", "s3", "zone 3");
        // Waits until all three paths carry this uid, in whatever order they arrive.
        assertTrue(waitFor(() -> uid.equals(param("data/create_role", "user_id"))
                && uid.equals(param("data/login", "user_id")) && uid.equals(param("data/level", "user_id"))));
        assertEquals("s1", param("data/create_role", "gateway"));
        assertEquals("s2", param("data/login", "gateway"));
        assertEquals("6", param("data/level", "level"));
        assertEquals("hero", param("data/level", "role_name"));
        assertEquals("zone 3", param("data/level", "server_name"));
    }

    @Test
    public void heartbeatStopsOnPauseAndRestartsOnResumeAndDestroyDropsTheFloat() throws Exception {
        Activity activity = initSdk();
        String uid = "h" + System.nanoTime();
        HYGameWebApi.getInstance().nordevikSendHeartData(uid, activity.getPackageName(), res -> { });
        // heartThread is a private static field, read by reflection to reach the running thread.
        Field f = HYGameWebApi.class.getDeclaredField("heartThread");
        f.setAccessible(true);
        Thread heart = (Thread) f.get(null);
        // waking the thread stands for its 5-minute sleep running out
        heart.interrupt();
        assertTrue(waitFor(() -> uid.equals(param("data/heart", "user_id"))));

        HYGameSdk.onPause(activity);
        // The map of the last heartbeat before the pause; the checks below compare by reference.
        Map<String, String> last = server.lastRequest("data/heart");
        heart.interrupt();
        // Expected to run the full 5 s, since no heartbeat should go out while paused; its result
        // is unused and the assertSame decides.
        waitFor(() -> last != server.lastRequest("data/heart"));
        assertSame(last, server.lastRequest("data/heart"));

        // After resume, a wake-up sends a new heartbeat.
        HYGameSdk.onResume(activity);
        heart.interrupt();
        assertTrue(waitFor(() -> last != server.lastRequest("data/heart")));

        // showUserCenter shows the float button as the newest dialog.
        HYGameSdk.showUserCenter("token");
        Dialog floatButton = ShadowDialog.getLatestDialog();
        assertTrue(floatButton.isShowing());
        // onDestory dismisses it.
        HYGameSdk.onDestory(activity);
        assertFalse(floatButton.isShowing());
    }
}
