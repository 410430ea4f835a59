/*
 * Robolectric tests for the register screen reached from the login screen's account tab: account
 * registration with its suggested name, the order of its validation toasts, the fallback to the
 * phone tab when the server has account registration closed, phone registration with an SMS code,
 * and the agreement and privacy links. openRegister records the intent that started the register
 * screen so a test can send its result back and check that the login screen finishes too. Success
 * is read from the last TestGame event, which holds the login JSON.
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

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TabHost;

import com.melrazo.txtf.R;
import com.nordevik.sdk.HYGameSdk;
import com.nordevik.views.activitys.ContainerActivity;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegisterScreensTest {
    /**
     * Shared across tests; the switch changed in one test is restored in a finally block for that
     * reason.
     */
    private final GameServer server = GameServer.shared();
    private Activity loginScreen;
    private Intent regIntent;

    /** login() without a saved account, the account tab, then its register link. */
    private ContainerActivity openRegister() {
        Activity game = initSdk();
        HYGameSdk.login();
        loginScreen = next(game);
        ((TabHost) loginScreen.findViewById(R.id.nordevik_default_login_tabhost)).getTabWidget().getChildAt(1).performClick();
        loginScreen.findViewById(R.id.nordevik_defaultlogin_tv_register).performClick();
        // The intent is peeked before next() consumes it, so receiveResult can later match the
        // request by this same intent.
        regIntent = shadowOf(loginScreen).peekNextStartedActivity();
        ContainerActivity reg = next(loginScreen);
        // Waits for the suggested user name to be filled in; its result is not asserted here.
        waitFor(() -> text(reg, R.id.nordevik_account_register_et_user).length() > 0);
        return reg;
    }

    private static void register(Activity reg, String[] c) {
        type(reg, R.id.nordevik_account_register_et_user, c[0]);
        type(reg, R.id.nordevik_account_register_et_pwd1, c[1]);
        type(reg, R.id.nordevik_account_register_et_pwd2, c[2]);
        reg.findViewById(R.id.nordevik_account_register_bt_register).performClick();
    }

    private String loggedIn() {
        // The most recent TestGame event, which after a successful register is the login JSON.
        return events.get(events.size() - 1);
    }

    @Test
    public void accountRegisterWithTheRandomNameLogsInAndClosesTheLoginScreen() {
        ContainerActivity reg = openRegister();
        String name = text(reg, R.id.nordevik_account_register_et_user);
        // The suggested name is "yx" followed by 8 digits, and registering it unchanged succeeds
        // with result code 10.
        assertTrue(name.matches("yx[0-9]{8}"));
        reg.findViewById(R.id.nordevik_account_register_bt_register).performClick();
        assertTrue(waitFor(reg::isFinishing));
        assertEquals(10, shadowOf(reg).getResultCode());
        // Registering also writes exactly one file whose name has that prefix into the app's files
        // directory.
        assertEquals(1, reg.getFilesDir().listFiles((d, n) -> n.startsWith("sjhy_注册_")).length);
        assertTrue(loggedIn(), loggedIn().contains("\"username\":\"" + name + "\""));
        shadowOf(loginScreen).receiveResult(regIntent, 10, new Intent());
        assertTrue(loginScreen.isFinishing());
    }

    @Test
    public void registerRulesToastInOrderAndAClosedAccountRegisterSwitchesToThePhoneTab() {
        ContainerActivity reg = openRegister();
        // Unticking the agreement blocks registration with its toast; the second click ticks it
        // again before the field cases run.
        reg.findViewById(R.id.nordevik_account_register_bt_agree).performClick();
        reg.findViewById(R.id.nordevik_account_register_bt_register).performClick();
        assertEquals(reg.getString(R.string.nordevik_agree_toast), ShadowToast.getTextOfLatestToast());
        reg.findViewById(R.id.nordevik_account_register_bt_agree).performClick();
        // Each row holds user, password, repeat and the name of the expected string resource; the
        // toast compared is the one for the first rule broken, checked in this order. The 11-digit
        // phone-like name still fails as all digits.
        String[][] cases = {
                {"", "abc123", "abc123", "nordevik_no_account"},
                {"abc123", "", "", "nordevik_no_password"},
                {"abc123", "abc123", "abc124", "nordevik_password_diff"},
                {"abc_123", "abc123", "abc123", "nordevik_username_have_wrong_element"},
                {"123456", "abc123", "abc123", "nordevik_username_cannot_be_number"},
                {"abc12", "abc123", "abc123", "nordevik_username_length_too_short"},
                {"13800138000", "abc123", "abc123", "nordevik_username_cannot_be_number"},
                {"abcdef", "abc12", "abc12", "nordevik_password_length_too_short"}};
        for (String[] c : cases) {
            register(reg, c);
            // The resource is looked up by name at run time, and the user value is used as the
            // assertion message.
            assertEquals(c[0], reg.getString(reg.getResources().getIdentifier(c[3], "string", reg.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
        }
        TabHost tabs = reg.findViewById(R.id.nordevik_register_tabhost);
        // With account registration closed, a valid account register is expected to switch to tab
        // 1, the phone tab, and show the closed toast.
        server.accountRegisterOpen = false;
        try {
            register(reg, new String[]{"abcdef1", "abc123", "abc123"});
            assertTrue(waitFor(() -> tabs.getCurrentTab() == 1));
        } finally {
            server.accountRegisterOpen = true;
        }
        assertEquals("帐号注册已关闭，请使用手机注册", ShadowToast.getTextOfLatestToast());
        assertNotNull(reg.findViewById(R.id.nordevik_phone_register_et_phone));
    }

    @Test
    public void phoneRegisterChecksThePhoneSendsACodeRegistersAndLogsIn() {
        ContainerActivity reg = openRegister();
        ((TabHost) reg.findViewById(R.id.nordevik_register_tabhost)).getTabWidget().getChildAt(1).performClick();
        // Builds an 11-digit number from the low 8 digits of nanoTime, e.g. nanoTime 12345678901
        // gives 45678901 and the number 13745678901; registering it to an account makes it the
        // taken case.
        String taken = "137" + String.format("%08d", System.nanoTime() % 100000000);
        server.addUser("p" + taken, "secret1", taken);
        type(reg, R.id.nordevik_phone_register_et_phone, taken);
        reg.findViewById(R.id.nordevik_phone_register_bt_getCode).performClick();
        assertTrue(waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast())));
        // For a number that is already registered, the screen shows the taken toast and no code is
        // sent.
        assertNull(server.lastSmsCode(taken));

        String phone = "139" + String.format("%08d", System.nanoTime() % 100000000);
        type(reg, R.id.nordevik_phone_register_et_phone, phone);
        reg.findViewById(R.id.nordevik_phone_register_bt_getCode).performClick();
        assertTrue(waitFor(() -> server.lastSmsCode(phone) != null));
        type(reg, R.id.nordevik_phone_register_et_code, server.lastSmsCode(phone));
        type(reg, R.id.nordevik_phone_register_et_pwd, "pw1234");
        reg.findViewById(R.id.nordevik_phone_register_bt_register).performClick();
        assertTrue(waitFor(reg::isFinishing));
        assertEquals(10, shadowOf(reg).getResultCode());
        // The new account's user name is the phone number itself.
        assertTrue(loggedIn(), loggedIn().contains("\"username\":\"" + phone + "\""));
    }

    @Test
    public void agreementAndPrivacyLinksOpenTheirPagesAndCloseFinishes() {
        ContainerActivity reg = openRegister();
        List<String> urls = new ArrayList<>();
        // Both links open a page screen from the register screen; each page's loaded URL is
        // recorded and its close button must finish it.
        for (int link : new int[]{R.id.nordevik_account_register_tv_agree2, R.id.nordevik_account_register_tv_yinsi}) {
            reg.findViewById(link).performClick();
            ContainerActivity page = next(reg);
            urls.add(shadowOf((WebView) page.findViewById(R.id.nordevik_argeement_webview)).getLastLoadedUrl());
            page.findViewById(R.id.nordevik_argeement_close).performClick();
            assertTrue(page.isFinishing());
        }
        assertEquals("[https://game.example/public/webnew/XY-2.html, https://game.example/yinsi/index]", urls.toString());
    }
}
