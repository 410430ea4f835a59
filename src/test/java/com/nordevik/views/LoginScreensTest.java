/*
 * Drives the SDK's login screens, each a ContainerActivity picked by its FUNCTION_CODE extra,
 * reached from HYGameSdk.login or opened directly with open(code). Accounts are created on
 * GameServer.shared() with unique names and phone numbers, and saved through UserDBManager when a
 * test needs a remembered account. On the game's side, a successful login appears in
 * TestGame.events as "login " followed by its JSON. Screens started for result, such as device
 * verification, are built by hand and their results fed back with receiveResult.
 */
package com.nordevik.views;

import static com.nordevik.sdk.TestGame.events;
import static com.nordevik.sdk.TestGame.initSdk;
import static com.nordevik.sdk.TestGame.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melrazo.txtf.R;
import com.nordevik.sdk.HYGameSdk;
import com.nordevik.tools.UserDBManager;
import com.nordevik.utils.HYGameConstants;
import com.nordevik.views.activitys.ContainerActivity;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.ThreadLocalRandom;

@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {
    static final GameServer server = GameServer.shared();

    static ContainerActivity start(Intent intent) {
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    /** The screen that from started last (startActivity records it in both lists). */
    static ContainerActivity next(Activity from) {
        // Drains the for-result record first, so a later getNextStartedActivityForResult sees only
        // screens started after this one.
        shadowOf(from).getNextStartedActivityForResult();
        return start(shadowOf(from).getNextStartedActivity());
    }

    static ContainerActivity open(int code) {
        // Starts the screen straight from the application with the given code, with no game
        // activity in between.
        return start(new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtra("FUNCTION_CODE", code));
    }

    /** The account tab of the login screen (login type 3: WeChat, account). */
    static ContainerActivity accountTab(ContainerActivity a) {
        ((TabHost) a.findViewById(R.id.nordevik_default_login_tabhost)).setCurrentTab(1);
        return a;
    }

    static JSONObject login() throws Exception {
        for (String e : events) {
            if (e.startsWith("login ")) {
                // Drops the 6-character "login " prefix and parses the rest; the first login line
                // wins, so tests clear events before a second login.
                return new JSONObject(e.substring(6));
            }
        }
        return null;
    }

    static boolean loggedIn() {
        return events.stream().anyMatch(e -> e.startsWith("login "));
    }

    static String name() {
        return "u" + System.nanoTime();
    }

    static String phone() {
        // 100000000 plus a value below 900000000 always has 9 digits, so 23456789 gives 123456789
        // and the phone "13123456789", 11 digits in all.
        return "13" + (100000000 + ThreadLocalRandom.current().nextInt(900000000));
    }

    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static int code(Intent i) {
        // 0 when the extra is missing.
        return i.getIntExtra("FUNCTION_CODE", 0);
    }

    static void save(String name, String pwd) {
        // The same flags for every saved account; re-saving a name replaces its row, as
        // UserDBManagerTest shows.
        UserDBManager.getInstance().addNormalUserInfo(name, pwd, "0", "1", "0", "0");
    }

    @Test
    public void autoLoginCountsDownTwoSecondsThenLogsInTheSavedAccount() throws Exception {
        Activity game = initSdk();
        String name = name();
        String uid = server.addUser(name, "pw1234", "");
        save(name, "pw1234");
        long start = System.currentTimeMillis();
        HYGameSdk.login();
        // peek leaves the intent for next() to consume; code 7 is the screen showing the saved
        // account's countdown.
        assertEquals(7, code(shadowOf(game).peekNextStartedActivity()));
        ContainerActivity a = next(game);
        assertEquals("帐号：" + name, text(a, R.id.nordevik_auto_login_account));
        // The countdown reads 2 then 1 seconds; either matches.
        assertTrue(waitFor(() -> text(a, R.id.nordevik_auto_login_tv).matches("[12]秒后自动登录")));
        assertTrue(waitFor(LoginScreensTest::loggedIn));
        // At least 1.9 s from the login call to the callback, allowing timer slack on the
        // two-second countdown.
        assertTrue(System.currentTimeMillis() - start >= 1900);
        assertEquals(uid, login().getString("userid"));
        assertEquals(name, login().getString("username"));
        assertFalse(login().getString("accesstoken").isEmpty());
        assertTrue(waitFor(a::isFinishing));
    }

    @Test
    public void autoLoginGoesToTheLoginScreenOnSwitchOrAWrongSavedPassword() {
        Activity game = initSdk();
        // With no saved account, the code-7 screen closes at once and starts screen 1.
        ContainerActivity none = open(7);
        assertTrue(waitFor(none::isFinishing));
        assertEquals(1, code(shadowOf(none).getNextStartedActivity()));

        String name = name();
        server.addUser(name, "pw1234", "");
        save(name, "pw1234");
        HYGameSdk.login();
        ContainerActivity a = next(game);
        // Switching user leaves the countdown for screen 1 without logging in.
        click(a, R.id.nordevik_auto_login_iv_switchuser);
        assertTrue(waitFor(a::isFinishing));
        assertEquals(1, code(shadowOf(a).getNextStartedActivity()));
        assertFalse(loggedIn());

        // Re-saving the same name replaces the stored password with one the server rejects.
        save(name, "wrong1");
        HYGameSdk.login();
        ContainerActivity b = next(game);
        assertTrue(waitFor(b::isFinishing));
        assertEquals(1, code(shadowOf(b).getNextStartedActivity()));
        assertEquals("用户名或密码错误", toast());
        // The failed attempt resets the saved password to "0".
        assertEquals("0", UserDBManager.getInstance().getAllNormalUserInfo().get(0).getPassword());
        assertFalse(loggedIn());
    }

    @Test
    public void autoLoginLogsInWhenThePhoneCheckAnswersNoJson() {
        Activity game = initSdk();
        String name = name();
        server.addUser(name, "pw1234", "");
        save(name, "pw1234");
        // A non-JSON answer from oauth2/checkphone does not stop the auto-login.
        server.replies.put("oauth2/checkphone", "busy");
        try {
            HYGameSdk.login();
            next(game);
            assertTrue(waitFor(LoginScreensTest::loggedIn));
        } finally {
            server.replies.clear();
        }
    }

    @Test
    public void loginScreenShowsTheTabsOfTheLoginType() {
        Activity game = initSdk();
        HYGameSdk.login();
        TabHost tabs = next(game).findViewById(R.id.nordevik_default_login_tabhost);
        // By default, two tabs with the WeChat tab selected.
        assertEquals(2, tabs.getTabWidget().getTabCount());
        assertEquals("微信登录", tabs.getCurrentTabTag());

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // GGOD_LOGINTYPE is read at init, so the SDK is inited again before the next login screen.
        shadowOf(pm).getInternalMutablePackageInfo("com.melrazo.txtf").applicationInfo.metaData.putString("GGOD_LOGINTYPE", "2");
        game = initSdk();
        HYGameSdk.login();
        tabs = next(game).findViewById(R.id.nordevik_default_login_tabhost);
        assertEquals(1, tabs.getTabWidget().getTabCount());
        assertEquals("帐号登录", tabs.getCurrentTabTag());
    }

    @Test
    public void accountLoginByNameOrPhoneSavesTheAccount() throws Exception {
        Activity game = initSdk();
        String name = name();
        String uid = server.addUser(name, "pw1234", "");
        HYGameSdk.login();
        ContainerActivity a = accountTab(next(game));
        click(a, R.id.nordevik_defaultlogin_bt_login);
        // The empty account is reported before the empty password.
        assertEquals("请输入帐号", toast());
        type(a, R.id.nordevik_defaultlogin_et_user, name);
        click(a, R.id.nordevik_defaultlogin_bt_login);
        assertEquals("请输入密码", toast());
        type(a, R.id.nordevik_defaultlogin_et_pwd, "pw1234");
        click(a, R.id.nordevik_defaultlogin_bt_login);
        assertTrue(waitFor(LoginScreensTest::loggedIn));
        assertEquals(uid, login().getString("userid"));
        // The logged-in account becomes the first saved entry.
        assertEquals(name, UserDBManager.getInstance().getAllNormalUserInfo().get(0).getUsername());
        assertTrue(waitFor(a::isFinishing));

        events.clear();
        String name2 = name(), phone = phone();
        server.addUser(name2, "pw5678", phone);
        // Opened straight at code 1, since the earlier screen has finished.
        ContainerActivity b = accountTab(open(1));
        // A phone number in the account field logs into the account bound to it; the callback and
        // the saved entry carry the account name, not the phone.
        type(b, R.id.nordevik_defaultlogin_et_user, phone);
        type(b, R.id.nordevik_defaultlogin_et_pwd, "pw5678");
        click(b, R.id.nordevik_defaultlogin_bt_login);
        assertTrue(waitFor(LoginScreensTest::loggedIn));
        assertEquals(name2, login().getString("username"));
        assertEquals(name2, UserDBManager.getInstance().getAllNormalUserInfo().get(0).getUsername());
    }

    @Test
    public void savedAccountListFillsAndDeletesAndTheEyeShowsThePassword() throws Exception {
        initSdk();
        save("older1", "p1");
        Thread.sleep(5);
        save("newer2", "p2");
        ContainerActivity a = accountTab(open(1));
        // The newest saved account fills both fields on open.
        assertEquals("newer2", text(a, R.id.nordevik_defaultlogin_et_user));
        assertEquals("p2", text(a, R.id.nordevik_defaultlogin_et_pwd));
        ListView list = a.findViewById(R.id.nordevik_defaultlogin_userlist);
        click(a, R.id.nordevik_defaultlogin_iv_arrow);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Row 1 is the older account, as the list is newest first.
        list.performItemClick(null, 1, 0);
        assertEquals("older1", text(a, R.id.nordevik_defaultlogin_et_user));
        assertEquals("p1", text(a, R.id.nordevik_defaultlogin_et_pwd));

        // Row 1's delete button removes older1 from both the adapter and the database, and the
        // fields go back to the remaining account.
        list.getAdapter().getView(1, null, list).findViewById(R.id.nordevik_default_login_list_delete_user).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, UserDBManager.getInstance().getAllNormalUserInfo().size());
        assertEquals("newer2", text(a, R.id.nordevik_defaultlogin_et_user));

        TextView pwd = a.findViewById(R.id.nordevik_defaultlogin_et_pwd);
        assertSame(PasswordTransformationMethod.getInstance(), pwd.getTransformationMethod());
        // Each tap of the eye swaps between the password and plain-text transformations.
        click(a, R.id.nordevik_defaultlogin_iv_eye);
        assertSame(HideReturnsTransformationMethod.getInstance(), pwd.getTransformationMethod());
        click(a, R.id.nordevik_defaultlogin_iv_eye);
        assertSame(PasswordTransformationMethod.getInstance(), pwd.getTransformationMethod());
    }

    @Test
    public void quickGameRegistersARandomAccountOrLogsInTheNewest() throws Exception {
        Activity game = initSdk();
        HYGameSdk.login();
        // With no saved accounts, fast login registers a new "yx" account.
        click(accountTab(next(game)), R.id.nordevik_defaultlogin_bt_fastlogin);
        assertTrue(waitFor(LoginScreensTest::loggedIn));
        String name = login().getString("username");
        assertTrue(name.startsWith("yx"));
        assertEquals(name, UserDBManager.getInstance().getAllNormalUserInfo().get(0).getUsername());
        // One picture of the new account is written to app files, and none to external storage.
        File[] pics = RuntimeEnvironment.getApplication().getFilesDir().listFiles((d, n) -> n.startsWith("sjhy_快速游戏账号_"));
        assertEquals(1, pics.length);
        String[] shared = Environment.getExternalStorageDirectory().list((d, n) -> n.startsWith("sjhy_"));
        assertTrue(shared == null || shared.length == 0);

        events.clear();
        String newest = name();
        String uid = server.addUser(newest, "pw1234", "");
        // With a saved account, fast login logs that account in rather than registering.
        save(newest, "pw1234");
        click(accountTab(open(1)), R.id.nordevik_defaultlogin_bt_fastlogin);
        assertTrue(waitFor(LoginScreensTest::loggedIn));
        assertEquals(uid, login().getString("userid"));

        events.clear();
        // Keeps this save later than the one above, so the account with password "0" is the
        // newest.
        Thread.sleep(5);
        save(name(), "0");
        click(accountTab(open(1)), R.id.nordevik_defaultlogin_bt_fastlogin);
        // With the newest password "0", fast login only toasts and the game hears nothing.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nordevik_no_password), toast());
        assertTrue(events.isEmpty());
    }

    /** The account tab after init with the server's device protection on, name and password typed, login tapped. */
    static ContainerActivity protectedLogin(String name) {
        // The protection flag is read at init, so it stays in force for the login below after the
        // server flag is reset.
        server.deviceProtection = true;
        try {
            initSdk();
        } finally {
            server.deviceProtection = false;
        }
        ContainerActivity a = accountTab(open(1));
        type(a, R.id.nordevik_defaultlogin_et_user, name);
        type(a, R.id.nordevik_defaultlogin_et_pwd, "pw1234");
        click(a, R.id.nordevik_defaultlogin_bt_login);
        return a;
    }

    @Test
    public void deviceProtectionAsksTheBoundPhoneForACode() throws Exception {
        String name = name(), phone = phone();
        String uid = server.addUser(name, "pw1234", phone);
        ContainerActivity a = protectedLogin(name);
        // Screen 10 is started for result once the server finds a bound phone.
        assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null));
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(10, code(r.intent));
        ContainerActivity cancel = start(r.intent);
        click(cancel, R.id.nordevik_device_verification_bt_close);
        // Closing the verification screen gives result code 40.
        assertEquals(40, shadowOf(cancel).getResultCode());
        // The two screens are built separately, so the result is handed back by hand; 40 dismisses
        // the loading dialog with no login.
        shadowOf(a).receiveResult(r.intent, 40, new Intent());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(loggedIn());

        // Tapping login again asks for verification once more.
        click(a, R.id.nordevik_defaultlogin_bt_login);
        assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null));
        r = shadowOf(a).getNextStartedActivityForResult();
        ContainerActivity v = start(r.intent);
        assertTrue(text(v, R.id.nordevik_device_verification_tv_phone).contains(phone));
        click(v, R.id.nordevik_device_verification_bt_getCode);
        // lastSmsCode gives the code the server sent to that phone, null until one is sent.
        assertTrue(waitFor(() -> server.lastSmsCode(phone) != null));
        type(v, R.id.nordevik_device_verification_et_code, "x");
        click(v, R.id.nordevik_device_verification_bt_confirm);
        assertTrue(waitFor(() -> "验证码错误".equals(toast())));
        type(v, R.id.nordevik_device_verification_et_code, server.lastSmsCode(phone));
        click(v, R.id.nordevik_device_verification_bt_confirm);
        assertTrue(waitFor(v::isFinishing));
        // The right code finishes the screen with 30, which, fed back, completes the login.
        assertEquals(30, shadowOf(v).getResultCode());
        shadowOf(a).receiveResult(r.intent, 30, new Intent());
        assertTrue(waitFor(LoginScreensTest::loggedIn));
        assertEquals(uid, login().getString("userid"));
    }

    @Test
    public void deviceProtectionLetsInAnAccountWithNoPhoneOrKnownOnThisDevice() {
        String name = name();
        server.addUser(name, "pw1234", "");
        ContainerActivity a = protectedLogin(name);
        assertTrue(waitFor(LoginScreensTest::loggedIn));
        // With no phone, the player gets a toast and is logged in with no verification screen.
        assertTrue(ShadowToast.showedToast("该帐号未绑定手机，无法进行设备验证"));
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        String known = name();
        server.addUser(known, "pw1234", phone());
        // An account already saved on this device skips verification.
        save(known, "pw1234");
        a = protectedLogin(known);
        assertTrue(waitFor(LoginScreensTest::loggedIn));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void deviceProtectionClosesTheLoadingDialogWhenTheBindCheckAnswersAnError() {
        String name = name(), phone = phone();
        server.addUser(name, "pw1234", phone);
        // The bind check answers with an error field, whose text is toasted.
        server.replies.put("internal/checkPhoneIsBind", "{\"error\":\"busy\"}");
        try {
            protectedLogin(name);
            assertTrue(waitFor(() -> "busy".equals(toast())));
            // The loading dialog is closed, not left up.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            ShadowToast.reset();
            // Screen 4, the phone-and-password login, takes the same path and shows the same
            // error.
            ContainerActivity p = open(4);
            type(p, R.id.nordevik_phone_login_by_pwd_et_phone, phone);
            type(p, R.id.nordevik_phone_login_by_pwd_et_pwd, "pw1234");
            click(p, R.id.nordevik_phone_login_by_pwd_bt_login);
            assertTrue(waitFor(() -> "busy".equals(toast())));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server.replies.clear();
        }
        // Neither attempt logs in.
        assertFalse(loggedIn());
    }

    @Test
    public void forgotPasswordLinksOpenTheFindPasswordPage() {
        Activity game = initSdk();
        HYGameSdk.login();
        ContainerActivity a = accountTab(next(game));
        click(a, R.id.nordevik_defaultlogin_tv_forgetpwd);
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // Screen 5 loads FORGET_PASSWORD_URL in its web view.
        assertEquals(5, code(r.intent));
        ContainerActivity page = start(r.intent);
        WebView web = page.findViewById(R.id.nordevik_argeement_webview);
        assertEquals(HYGameConstants.FORGET_PASSWORD_URL, shadowOf(web).getLastLoadedUrl());

        ContainerActivity p = open(4);
        click(p, R.id.nordevik_phone_login_by_pwd_tv_forgetpwd);
        // Both tabs of screen 4 link to the same screen 5.
        assertEquals(5, code(shadowOf(p).getNextStartedActivityForResult().intent));
        ((TabHost) p.findViewById(R.id.nordevik_phone_login_tabhost)).setCurrentTab(1);
        click(p, R.id.nordevik_phone_login_by_code_tv_forgetpwd);
        assertEquals(5, code(shadowOf(p).getNextStartedActivityForResult().intent));
    }
}
