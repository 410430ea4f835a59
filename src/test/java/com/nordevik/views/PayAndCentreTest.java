/*
 * Robolectric tests that drive the SDK's user centre, payment and real-name screens against the
 * shared GameServer test double and, once, a throwaway local HTTP server. Each test first logs in
 * a fresh account through player(), which also stores the game activity; later steps start SDK
 * screens from it and take each one with next(). Page-script calls are made by fetching the Java
 * object the WebView exposes as "android" and calling its methods directly, then idling the main
 * looper so work they post runs. Outcomes are read from the TestGame event list, toasts, started
 * intents and the server's recorded requests.
 */
package com.nordevik.views;

import static com.nordevik.sdk.TestGame.events;
import static com.nordevik.sdk.TestGame.initSdk;
import static com.nordevik.sdk.TestGame.waitFor;
import static com.nordevik.views.LoginScreensTest.next;
import static com.nordevik.views.LoginScreensTest.text;
import static com.nordevik.views.LoginScreensTest.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.melrazo.txtf.R;
import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.interfaces.HYGameSmrzResult;
import com.nordevik.sdk.HYGameSdk;
import com.nordevik.tools.UserDBManager;
import com.nordevik.utils.HYGameConstants;
import com.nordevik.utils.HYGameUtils;
import com.nordevik.views.activitys.ContainerActivity;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayAndCentreTest {
    /**
     * One server instance shared across tests, so any switch a test flips on it must be restored
     * before the test ends.
     */
    private final GameServer server = GameServer.shared();
    /**
     * Set by player(); every later next() and intent check starts from this activity.
     */
    private Activity game;

    /** The SDK initialised and a fresh account (no phone) logged in through HYGameUtils.sjLogin: its login JSON. */
    private JSONObject player() throws Exception {
        game = initSdk();
        // The nanoTime suffix gives each call its own account, so accounts left in the shared
        // server by earlier tests cannot collide with it.
        String name = "u" + System.nanoTime();
        server.addUser(name, "secret1", "");
        // A one-slot array so the anonymous callback can hand its result back; the test then polls
        // it, because the login answer arrives asynchronously.
        String[] info = new String[1];
        HYGameUtils.sjLogin(name, "secret1", false, new HYGameCommonResult() {
            public void onSuccess(String s) { info[0] = s; }
            public void onFailed(String s) { }
        });
        // A failed login leaves the slot null, so this assertion fails rather than letting the
        // JSON parse hit null.
        assertTrue(waitFor(() -> info[0] != null));
        return new JSONObject(info[0]);
    }

    /**
     * Sends a press and a release at (5,5) with nothing run in between, which is the quick tap
     * that the float button treats as a click.
     */
    private static void tap(ImageView v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void floatButtonShowsNotBoundAndOpensTheUserCentreWhosePageScriptRuns() throws Exception {
        JSONObject me = player();
        String name = me.getString("username"), token = me.getString("accesstoken");
        // Saves the account in the local user table with password "secret1", so the logout step at
        // the end can check what happens to that saved row.
        UserDBManager.getInstance().addNormalUserInfo(name, "secret1", "0", "1", "0", "0");
        HYGameSdk.showUserCenter(token);
        Dialog floatDialog = ShadowDialog.getLatestDialog();
        ImageView button = floatDialog.findViewById(R.id.nordevik_floatButton);
        // Polls because the drawable is chosen after an asynchronous check; the not-bound image is
        // expected because player() registered the account with an empty phone.
        assertTrue(waitFor(() -> button.getDrawable() != null
                && shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.nordevik_float_nobind));
        Thread.sleep(2600); // the float's countdown ticks queue up to its end, unrun
        // A press and release with the looper idled in between lets the queued countdown ticks run
        // mid-gesture; the next assertion shows this gesture opens nothing, while the plain tap
        // after it does.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertNull(shadowOf(game).peekNextStartedActivity());
        tap(button);
        ContainerActivity centre = next(game);
        WebView web = centre.findViewById(R.id.nordevik_user_center_webview);
        // The centre page URL is the server base, then "center/index?access_token=", then the
        // token, e.g. base + "center/index?access_token=abc" for token "abc".
        assertEquals(HYGameConstants.SERVER_URL_USE + "center/index?access_token=" + token, shadowOf(web).getLastLoadedUrl());
        // A second showUserCenter call gives a second dialog; the two assertions below show
        // hideUserCenter hides both the first and the second.
        HYGameSdk.showUserCenter(token);
        Dialog second = ShadowDialog.getLatestDialog();
        HYGameSdk.hideUserCenter();
        assertFalse(floatDialog.isShowing());
        assertFalse(second.isShowing());

        // The centre page's script bridge is registered under the name "android", so it is fetched
        // here and called directly in place of real page JavaScript.
        HYGameUserCenterView page = (HYGameUserCenterView) shadowOf(web).getJavascriptInterface("android");
        page.startTitle("{\"title\":\"我的帐号\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("我的帐号", text(centre, R.id.nordevik_user_center_title));

        // WebView runs bridge calls off the main thread, so this one runs on its own thread; the
        // idle that follows lets the work it posts show the confirm dialog.
        Thread bridge = new Thread(() -> page.startCallPhone("{\"phone\":\"4000000000\"}"));
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog first asks for the call permission and starts the system
        // permission request activity; only the granted result below leads to the actual call.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(centre).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(centre).getNextStartedActivity().getAction());
        // The request code passed here is the one the screen itself is expected to use; with the
        // permission granted, the call intent's action and "tel:" data are checked next.
        centre.onRequestPermissionsResult(0x27, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(centre).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:4000000000", call.getAction() + " " + call.getDataString());
        // An empty result (as when the request is cancelled) must start nothing.
        centre.onRequestPermissionsResult(0x27, new String[0], new int[0]);
        assertNull(shadowOf(centre).getNextStartedActivity());

        // Switching user is expected to report a logout to the game; a following login() then
        // starts the SDK screen whose FUNCTION_CODE extra is 1.
        page.startSwitchUser("{}");
        assertEquals("logout", events.get(events.size() - 1));
        HYGameSdk.login();
        assertEquals(1, shadowOf(game).getNextStartedActivity().getIntExtra("FUNCTION_CODE", 0));

        page.startLoginOut("{}");
        // A full logout adds a second "logout" event and, per the next two lines, leaves "0" in
        // the saved password column and finishes the centre screen.
        assertEquals(2, events.stream().filter("logout"::equals).count());
        Cursor saved = UserDBManager.getInstance().searchNormalUserInfoByUserName(name);
        assertEquals("0", saved.getString(saved.getColumnIndex("password")));
        assertTrue(centre.isFinishing());
    }

    /**
     * Starts a payment for the given game order with fixed test values, waits until the pay page
     * loads with a server order id beginning "SO", and checks that the server's create-order
     * request carried the game's order id as app_order_id.
     */
    private ContainerActivity pay(JSONObject me, String gameOrder) throws Exception {
        HYGameSdk.nordevikPay(gameOrder, "gems", "p1", "6", me.getString("userid"), me.getString("accesstoken"), "", "s1", "r1", "10");
        ContainerActivity screen = next(game);
        WebView web = screen.findViewById(R.id.nordevik_function_webview);
        assertTrue(waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(HYGameConstants.SERVER_URL_USE + "nordevik/index?orderId=SO")));
        assertEquals(gameOrder, server.lastRequest("pay/create_order_new").get("app_order_id"));
        return screen;
    }

    @Test
    public void payScreenCreatesTheOrderAndCloseOrBackChecksWhetherItWasPaid() throws Exception {
        JSONObject me = player();
        ContainerActivity unpaid = pay(me, "g" + System.nanoTime());
        // the page's own word does not make the order paid: the server's order check decides
        WebView web = unpaid.findViewById(R.id.nordevik_function_webview);
        ((HYGameFunctionView) shadowOf(web).getJavascriptInterface("android")).payResult("{\"code\":\"0\"}");
        unpaid.findViewById(R.id.nordevik_function_bt_close).performClick();
        // Closing an unpaid order finishes the screen, reports "payFailed" and shows the failure
        // toast.
        assertTrue(waitFor(unpaid::isFinishing));
        assertEquals("payFailed", events.get(events.size() - 1));
        assertEquals(unpaid.getString(R.string.nordevik_function_fail), ShadowToast.getTextOfLatestToast());

        // A fresh order id each time, so markPaid below marks only this order and not the unpaid
        // one above.
        String order = "g" + System.nanoTime();
        ContainerActivity paid = pay(me, order);
        server.markPaid(order);
        paid.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(waitFor(paid::isFinishing));
        // The back key also runs the paid check; a paid order ends with a "pay" event whose JSON
        // begins with status 201 and an order id matching SO followed by digits.
        assertTrue(events.toString(), events.get(events.size() - 1).matches("pay \\{\"status\":201,\"order_id\":\"SO\\d+\".*"));
        assertEquals(paid.getString(R.string.nordevik_function_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void realNameChecksTheFieldsThenTheServersAnswerDecides() throws Exception {
        JSONObject me = player();
        List<String> heard = new ArrayList<>();
        // Collects both outcomes in call order: the text given on success, or the failure code as
        // a string.
        HYGameSmrzResult cb = new HYGameSmrzResult() {
            public void onSuccess(String result) { heard.add(result); }
            public void onFailed(int code) { heard.add(String.valueOf(code)); }
        };
        HYGameSdk.showShiMingRenZhengView(game, 0, me.getString("accesstoken"), cb);
        ContainerActivity screen = next(game);
        // Each row holds a name, an ID number and the toast expected: the first three fail local
        // checks in field order, and the 17-digit ID fails its format check; the 18-digit ID
        // passes locally, so only the server's rejection produces the last toast.
        String[][] cases = {{"", "", "请输入姓名！"}, {"张三", "", "请输入身份证号码！"},
                {"张三", "11010519491231002", "身份证号码输入有误！"}, {"张三", "110105194912310021", "姓名或身份证号码有误"}};
        for (String[] c : cases) {
            type(screen, R.id.nordevik_smrz_et_name, c[0]);
            type(screen, R.id.nordevik_smrz_et_numbers, c[1]);
            screen.findViewById(R.id.nordevik_smrz_bt_confirm).performClick();
            assertTrue(c[1], waitFor(() -> c[2].equals(ShadowToast.getTextOfLatestToast())));
        }
        // Only the last row reaches the server, and its rejection is the sole callback so far.
        assertTrue(waitFor(() -> heard.size() == 1));

        // a reply that is no JSON, from a server answering with a page
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("busy".getBytes());
            ex.close();
        });
        busy.start();
        String base = HYGameConstants.SERVER_URL_USE;
        // Points the SDK at that server; the finally block restores the real base URL and stops
        // the server, since the field is static and shared with other tests.
        HYGameConstants.SERVER_URL_USE = "http://127.0.0.1:" + busy.getAddress().getPort() + "/";
        try {
            screen.findViewById(R.id.nordevik_smrz_bt_confirm).performClick();
            // The unparseable reply must still end in a failure callback rather than leave the
            // screen waiting.
            assertTrue(waitFor(() -> heard.size() == 2));
        } finally {
            HYGameConstants.SERVER_URL_USE = base;
            busy.stop(0);
        }

        HYGameSdk.showShiMingRenZhengView(game, 0, me.getString("accesstoken"), cb);
        ContainerActivity second = next(game);
        // This types into the first screen, which still holds the name from the last case; its
        // success finishes that screen while the newly opened second one stays open.
        type(screen, R.id.nordevik_smrz_et_numbers, "11010519491231002X");
        screen.findViewById(R.id.nordevik_smrz_bt_confirm).performClick();
        assertTrue(waitFor(() -> heard.size() == 3));
        // The recorded order traces the three server answers: -1002 for the rejected ID, -1001 for
        // the non-JSON reply, then success.
        assertEquals("[-1002, -1001, success]", heard.toString());
        assertTrue(screen.isFinishing());
        assertFalse(second.isFinishing());
    }
}
