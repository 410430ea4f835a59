/*
 * Drives JuHeSdkContainer_NordeVik the way the aggregator does: each test inits it on a fresh
 * Robolectric activity, then calls its doChannel methods and checks three places. Callbacks append
 * short strings to heard. Requests to GameServer.shared() are read back with lastRequest. HIO
 * events are posted as JSON to a local HttpServer, whose address reaches the SDK through the
 * velretia.sdk.url system property. Login, pay and real-name steps go through the
 * ContainerActivity screens the container starts, which nextScreen rebuilds from the started
 * intent.
 */
package com.gartavia.container;

import static com.nordevik.sdk.TestGame.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;

import com.gartavia.callback.OnAppExitCallBack;
import com.gartavia.callback.OnChannelLoginCallback;
import com.gartavia.callback.OnPayCallBack;
import com.gartavia.container.hioutils.SPUtils;
import com.gartavia.utils.ChannelUserInfo;
import com.gartavia.utils.JuHeConstants;
import com.gartavia.utils.JuHeGameData;
import com.gartavia.utils.JuHePayInfo;
import com.gartavia.utils.JuHeUtils;
import com.melrazo.txtf.R;
import com.nordevik.sdk.HYGameSdk;
import com.nordevik.views.HYGameFloatDialog;
import com.nordevik.views.activitys.ContainerActivity;
import com.sun.net.httpserver.HttpServer;
import com.velretia.sdk.HIOSDK;

import gameserver.GameServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The aggregator's part: it loads the container into its game activity and records what it hears. */
@RunWith(RobolectricTestRunner.class)
public class JuHeSdkContainer_NordeVikTest {
    private final GameServer server = GameServer.shared();
    /**
     * Every callback line the aggregator hears, in order, such as "init null", "login <id>
     * <token>", "logout success", "paid", "payFailed <code> <msg>" and "smrz <result>"; tests
     * compare its toString or its last entry.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * One JSONObject per HIO post, appended from the HttpServer's own thread while waitFor reads
     * on the test thread, which a CopyOnWriteArrayList allows without locking.
     */
    private final List<JSONObject> hio = new CopyOnWriteArrayList<>();
    /**
     * Given to doChannelLogin; the logout and switch-account calls later pass null, yet "logout
     * success" still arrives here, so the container keeps this callback for later logout messages.
     */
    private final OnChannelLoginCallback lcb = new OnChannelLoginCallback() {
        public void onLoginSuccess(ChannelUserInfo u) { heard.add("login " + u.getChannel_userid() + " " + u.getChannel_token()); }
        public void onLoginFailed(String c, String m, String e) { heard.add("loginFailed"); }
        public void onLogoutSuccess(String m) { heard.add(m); }
    };
    /**
     * Given to doChannelPay by pay(); closing an unpaid order arrives here as "payFailed -1 pay
     * fail".
     */
    private final OnPayCallBack pcb = new OnPayCallBack() {
        public void onPaySuccess(String info) { heard.add("paid"); }
        public void onPayFailed(String c, String m, String e) { heard.add("payFailed " + c + " " + m); }
    };
    private HttpServer hioServer;
    private Activity game;
    private JuHeSdkContainer_NordeVik container;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL; a
        // backlog of 0 means the system default.
        hioServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hioServer.createContext("/", ex -> {
            try {
                // A body that is not JSON throws here, so nothing is added to hio and the 200
                // below is never sent.
                hio.add(new JSONObject(new String(ex.getRequestBody().readAllBytes(), "utf-8")));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // A length of -1 sends the 200 with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        hioServer.start();
        // Set before doChannelInit so the HIO posts made after init reach the handler above.
        System.setProperty("velretia.sdk.url", "http://127.0.0.1:" + hioServer.getAddress().getPort() + "/");
        // Clears the SDK instance left by earlier tests so the init below starts from scratch;
        // HYGameSdkTest shows a null imp reporting version "0".
        HYGameSdk.imp = null;
        game = Robolectric.buildActivity(Activity.class).setup().get();
        container = new JuHeSdkContainer_NordeVik();
        container.doChannelInit(game, new com.gartavia.callback.OnInitCallBack() {
            public void onInitSuccess(Object info) { heard.add("init " + info); }
            public void onInitFailed(String c, String m, String e) { heard.add("initFailed"); }
        });
        // The aggregator's init info is null, hence "init null"; the result is not asserted, so a
        // missing init shows up later as failed checks.
        waitFor(() -> heard.contains("init null"));
    }

    @After
    public void tearDown() {
        // Frees the port and drops the property so the next setUp points the SDK at its own new
        // server.
        hioServer.stop(0);
        System.clearProperty("velretia.sdk.url");
    }

    /** Params of the HIO event of that name once it arrives, checking it came from the channel's HIO app. */
    private JSONObject hioEvent(String name) throws Exception {
        // Not asserted: if the event never arrives within 5 s, findFirst().get() below throws
        // NoSuchElementException.
        waitFor(() -> hio.stream().anyMatch(e -> e.optString("event").equals(name)));
        JSONObject e = hio.stream().filter(x -> x.optString("event").equals(name)).findFirst().get();
        // Every event read through this helper must carry the channel's app_id.
        assertEquals("hio-app-1", e.getString("app_id"));
        return e.getJSONObject("params");
    }

    private ContainerActivity nextScreen() {
        // Consumes the intent the container last started from the game activity and brings that
        // ContainerActivity up to resumed.
        return Robolectric.buildActivity(ContainerActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** A player logs in on the SDK's account tab; returns the "login id token" the aggregator heard. */
    private String login() {
        // nanoTime modulo 100000000 leaves at most 8 digits, so a nanoTime of 123456789012 gives
        // "jh56789012", a name new to the shared server on each run.
        String name = "jh" + System.nanoTime() % 100000000;
        // addUser returns the server's user id, which the aggregator later hears as the channel
        // user id; the empty third argument leaves the account with no phone.
        String id = server.addUser(name, "secret1", "");
        // doChannelLogin starts the login screen from the game activity, and nextScreen picks it
        // up.
        container.doChannelLogin(lcb);
        ContainerActivity screen = nextScreen();
        ((TabHost) screen.findViewById(R.id.nordevik_default_login_tabhost)).getTabWidget().getChildAt(1).performClick();
        // Runs pending main-looper work so the tab switch from the click lands before the fields
        // are filled.
        shadowOf(screen.getMainLooper()).idle();
        type(screen, R.id.nordevik_defaultlogin_et_user, name);
        type(screen, R.id.nordevik_defaultlogin_et_pwd, "secret1");
        screen.findViewById(R.id.nordevik_defaultlogin_bt_login).performClick();
        // The success line must carry this account's id.
        assertTrue(waitFor(() -> heard.stream().anyMatch(h -> h.startsWith("login " + id + " "))));
        // Returns the first login line, which is this one because every test calls login() at most
        // once.
        return heard.stream().filter(h -> h.startsWith("login ")).findFirst().get();
    }

    private static boolean floatShown() {
        // Looks only at the newest dialog, so a dismissed float and one covered by a later dialog
        // both read as not shown.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof HYGameFloatDialog && d.isShowing();
    }

    @Test
    public void initTellsTheAggregatorAndStartsHioWithTheFrameworksOaid() {
        // heard holds only the init line from setUp.
        assertEquals("[init null]", heard.toString());
        // The oaid is set after init, yet HIO's listener returns it, so the listener reads the
        // field on each call.
        JuHeUtils.oaid = "framework-oaid";
        assertEquals("framework-oaid", HIOSDK.getInstance().oaidListener.getOAID());
    }

    @Test
    public void loginGivesUserAndTokenShowsTheFloatAndPostsUserLogin() throws Exception {
        // Split into ["login", id, token].
        String[] login = login().split(" ");
        assertFalse(login[2].isEmpty());
        assertTrue(floatShown());
        // The check_phone request made after login carries the channel token as access_token.
        assertTrue(waitFor(() -> server.lastRequest("user/check_phone") != null
                && login[2].equals(server.lastRequest("user/check_phone").get("access_token"))));
        assertEquals(login[1], hioEvent("USER_LOGIN").getString("user_id"));
    }

    @Test
    public void logoutAndSwitchAccountTellTheAggregatorAndHideTheFloat() {
        String id = login().split(" ")[1];
        // Even with a null callback here, "logout success" reaches lcb and the float is hidden.
        container.doChannelLogout(null);
        assertTrue(waitFor(() -> heard.contains("logout success")));
        assertFalse(floatShown());
        // The server's logout request names the user by id in its username field.
        assertEquals(id, server.lastRequest("oauth2/logout").get("username"));
        // Shows the float again so the switch-account call has one to hide.
        container.doChannelShowFloat();
        container.doChannelSwitchAccount(null);
        // Two logout lines in all: one from doChannelLogout, one from doChannelSwitchAccount.
        assertTrue(waitFor(() -> heard.stream().filter("logout success"::equals).count() == 2));
        assertFalse(floatShown());
    }

    @Test
    public void eachGameDataTypeReachesItsReportAndCreateRoleReachesHio() throws Exception {
        String id = login().split(" ")[1];
        // Each data type goes to its own endpoint: create role to data/create_role, level-up to
        // data/level, role login to data/login; the gateways s1, s2 and s3 tell the reports apart.
        container.doChannelSubmitGameData(new JuHeGameData("r1", "hero", "1", "s1", "zone 1"), JuHeConstants.JUHE_DATA_CREATE_ROLE);
        container.doChannelSubmitGameData(new JuHeGameData("r1", "hero", "7", "s2", "zone 2"), JuHeConstants.JUHE_DATA_ROLE_LEVELUP);
        container.doChannelSubmitGameData(new JuHeGameData("r1", "hero", "7", "s3", "zone 3"), JuHeConstants.JUHE_DATA_ROLE_LOGIN);
        // Waiting for gateway s3 on data/login makes sure the last of the three reports has
        // landed.
        assertTrue(waitFor(() -> server.lastRequest("data/create_role") != null && server.lastRequest("data/level") != null
                && server.lastRequest("data/login") != null && "s3".equals(server.lastRequest("data/login").get("gateway"))));
        assertEquals("s1", server.lastRequest("data/create_role").get("gateway"));
        assertEquals(id, server.lastRequest("data/create_role").get("user_id"));
        assertEquals("7", server.lastRequest("data/level").get("level"));
        assertEquals("zone 2", server.lastRequest("data/level").get("server_name"));
        // Of the three reports, only role creation is also sent to HIO.
        JSONObject created = hioEvent("CREATE_ROLE");
        assertEquals(id, created.getString("user_id"));
        assertEquals("s1", created.getString("server_id"));
    }

    /** Pays one order on the pay screen; paid says whether the player paid before closing it. */
    private void pay(String order, boolean paid) {
        // The fourth argument, "6", comes back as USER_PAY's pay_amount.
        container.doChannelPay(new JuHePayInfo(order, "Gems", "p1", "6"), pcb);
        ContainerActivity screen = nextScreen();
        WebView page = screen.findViewById(R.id.nordevik_function_webview);
        // A loaded URL shows the order was created and the pay page opened.
        assertTrue(waitFor(() -> shadowOf(page).getLastLoadedUrl() != null));
        if (paid) {
            // Marks the order paid before the close, so the check made on closing finds it paid.
            server.markPaid(order);
        }
        // The close adds exactly one pay result to heard, which the caller reads as the last
        // entry.
        int before = heard.size();
        screen.findViewById(R.id.nordevik_function_bt_close).performClick();
        assertTrue(waitFor(() -> heard.size() > before));
        // In either case the close also finishes the pay screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void payWithTheCachedRoleReportsUnpaidAndPaidOrdersAndPostsUserPay() throws Exception {
        String id = login().split(" ")[1];
        // "other" matches none of the JuHeConstants types, yet the role it carries (r9, level 12,
        // server s9) is what both orders below send, so any submit caches the role.
        container.doChannelSubmitGameData(new JuHeGameData("r9", "hero", "12", "s9", "zone 9"), "other");
        // nanoTime keeps the order id new on the shared server for each run.
        String unpaid = "jo" + System.nanoTime();
        pay(unpaid, false);
        // An order closed unpaid gives code -1 and message "pay fail".
        assertEquals("payFailed -1 pay fail", heard.get(heard.size() - 1));
        assertEquals(unpaid, server.lastRequest("pay/create_order_new").get("app_order_id"));
        assertEquals("s9", server.lastRequest("pay/create_order_new").get("gateway"));
        assertEquals("r9", server.lastRequest("pay/create_order_new").get("role_id"));
        assertEquals("12", server.lastRequest("pay/create_order_new").get("role_level"));
        assertEquals(id, server.lastRequest("pay/create_order_new").get("user_id"));
        String paid = "jo" + System.nanoTime();
        // The second order is marked paid before the close, so the aggregator hears "paid" and HIO
        // gets USER_PAY for this order only.
        pay(paid, true);
        assertEquals("paid", heard.get(heard.size() - 1));
        JSONObject event = hioEvent("USER_PAY");
        assertEquals(paid, event.getString("order_no"));
        assertEquals("6", event.getString("pay_amount"));
        assertEquals("s9", event.getString("server_id"));
    }

    /** The real-name screen for flag, filled with a name and the ID number. */
    private void realName(int flag, String idNumber) {
        // The callback adds "smrz <result>"; for some flags the aggregator hears a login line
        // through lcb instead.
        container.doChannelShiMing(flag, result -> heard.add("smrz " + result));
        ContainerActivity screen = nextScreen();
        type(screen, R.id.nordevik_smrz_et_name, "张三");
        type(screen, R.id.nordevik_smrz_et_numbers, idNumber);
        // Clears earlier toasts so only a refusal from this confirm can end the wait below.
        ShadowToast.reset();
        screen.findViewById(R.id.nordevik_smrz_bt_confirm).performClick();
        // the screen closes on success and toasts the server's refusal
        assertTrue(waitFor(() -> screen.isFinishing() || ShadowToast.getLatestToast() != null));
    }

    @Test
    public void realNameReportsALoginForFlagsOneAndThreeAndTheResultForTwoAndFour() {
        String login = login();
        // Leaves only what the five real-name calls produce.
        heard.clear();
        realName(1, "11010519491231002X");
        realName(2, "11010519491231002X");
        realName(3, "11010519491231002X");
        realName(4, "110105194912310021");
        realName(3, "110105194912310021");
        // Traced call by call: flag 1 with the accepted number repeats the login line, flag 2
        // gives "smrz success", flag 3 the login line, flag 4 with the refused number "smrz fail",
        // and flag 3 with the refused number adds nothing.
        assertEquals("[" + login + ", smrz success, " + login + ", smrz fail]", heard.toString());
        // The float is still up after all five screens.
        assertTrue(floatShown());
    }

    @Test
    public void exitAsksThePlayerWithAnActivityAndLeavesItToTheGameWithout() {
        List<String> exits = new CopyOnWriteArrayList<>();
        OnAppExitCallBack exit = new OnAppExitCallBack() {
            public void ChannelSDKExit() { exits.add("sdk"); }
            public void GameExit() { exits.add("game"); }
        };
        // This container was inited with the game activity, so it asks with an alert dialog first.
        container.doChannelAppExit(exit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("确认现在结束游戏吗？", shadowOf(dialog).getMessage().toString());
        // Confirming closes the dialog but neither finishes the game activity nor calls either
        // exit callback.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(game.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(game.isFinishing());
        assertTrue(exits.isEmpty());
        // A new container that never ran doChannelInit shows no dialog and calls GameExit straight
        // away.
        new JuHeSdkContainer_NordeVik().doChannelAppExit(exit);
        assertEquals("[game]", exits.toString());
    }

    @Test
    public void oaidIsAskedOfTheDeviceAndSavedThenTakenFromTheCache() {
        // The first call starts the device query; its return is not checked, only that a value
        // gets saved under "oaid".
        container.getoaid();
        assertTrue(waitFor(() -> SPUtils.getString(game, "oaid", null) != null));
        String saved = SPUtils.getString(game, "oaid", null);
        assertFalse(saved.isEmpty());
        // Once saved, getoaid returns the cached value.
        assertEquals(saved, container.getoaid());
        SPUtils.saveString(game, "oaid", "saved-oaid");
        // A new container whose onCreate runs with the game activity returns whatever is cached,
        // here a value written by hand, rather than the device's.
        assertEquals("saved-oaid", new JuHeSdkContainer_NordeVik() {{ onCreate(game); }}.getoaid());
    }

    @Test
    public void versionAndTheFloatShownAndHidden() {
        // Reports the same version as HYGameSdk.getSDKVersion after init.
        assertEquals("V3.9.9", container.getChannelSdkVersion());
        container.doChannelShowFloat(game);
        assertTrue(floatShown());
        container.doChannelHideFloat();
        assertFalse(floatShown());
    }
}
