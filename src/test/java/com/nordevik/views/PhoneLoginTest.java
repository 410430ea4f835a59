/*
 * Robolectric tests for the two tabs of the phone login screen, run against the shared test server
 * through helpers and the server field imported from LoginScreensTest. Each test registers an
 * account with a phone number, checks the toasts for empty fields, then checks what the screen
 * does with a badly formed, an unknown and a known number before logging in. A successful login is
 * detected through LoginScreensTest.loggedIn and login(), and the screen is expected to finish
 * with result code 10.
 */
package com.nordevik.views;

import static com.nordevik.sdk.TestGame.initSdk;
import static com.nordevik.sdk.TestGame.waitFor;
import static com.nordevik.views.LoginScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import com.melrazo.txtf.R;
import com.nordevik.sdk.HYGameSdk;
import com.nordevik.tools.UserDBManager;
import com.nordevik.views.activitys.ContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {

    @Test
    public void phoneLoginByPasswordChecksThePhoneOnFocusThenLogsIn() throws Exception {
        Activity game = initSdk();
        String name = name(), phone = phone();
        // The account has a known phone, while each fresh phone() call gives a number the server
        // does not know, used below as the unregistered case.
        String uid = server.addUser(name, "pw1234", phone);
        HYGameSdk.login();
        ContainerActivity login = accountTab(next(game));
        click(login, R.id.nordevik_defaultlogin_bt_phonelogin);
        // The phone login screen is started for a result, with function code 4, so the result code
        // it sets can later be passed back to the login screen.
        IntentForResult r = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(4, code(r.intent));
        ContainerActivity a = start(r.intent);
        click(a, R.id.nordevik_phone_login_by_pwd_bt_login);
        // With both fields empty, the phone toast comes first; only once a phone is typed does the
        // password toast appear.
        assertEquals("请输入手机号", toast());
        type(a, R.id.nordevik_phone_login_by_pwd_et_phone, phone);
        click(a, R.id.nordevik_phone_login_by_pwd_bt_login);
        assertEquals("请输入密码", toast());

        View phoneField = a.findViewById(R.id.nordevik_phone_login_by_pwd_et_phone);
        View pwdField = a.findViewById(R.id.nordevik_phone_login_by_pwd_et_pwd);
        View notRegistered = a.findViewById(R.id.nordevik_phone_login_by_pwd_rl2);
        type(a, R.id.nordevik_phone_login_by_pwd_et_phone, "12345");
        // Moving focus from the phone field to the password field triggers the phone check, so
        // each case types the phone and then moves focus away.
        pwdField.requestFocus();
        assertTrue(waitFor(() -> "手机号格式不正确".equals(toast())));
        phoneField.requestFocus();
        type(a, R.id.nordevik_phone_login_by_pwd_et_phone, phone());
        pwdField.requestFocus();
        // A well-formed but unknown number shows the not-registered row; the known number hides it
        // again, as INVISIBLE rather than GONE.
        assertTrue(waitFor(() -> notRegistered.getVisibility() == View.VISIBLE));
        phoneField.requestFocus();
        type(a, R.id.nordevik_phone_login_by_pwd_et_phone, phone);
        pwdField.requestFocus();
        assertTrue(waitFor(() -> notRegistered.getVisibility() == View.INVISIBLE));

        type(a, R.id.nordevik_phone_login_by_pwd_et_pwd, "pw1234");
        click(a, R.id.nordevik_phone_login_by_pwd_bt_login);
        assertTrue(waitFor(LoginScreensTest::loggedIn));
        assertEquals(uid, login().getString("userid"));
        // The saved local account is stored under the account name, not the phone number used to
        // log in.
        assertEquals(name, UserDBManager.getInstance().getAllNormalUserInfo().get(0).getUsername());
        assertTrue(a.isFinishing());
        assertEquals(10, shadowOf(a).getResultCode());
        // Passing result 10 back is expected to make the login screen finish as well.
        shadowOf(login).receiveResult(r.intent, 10, new Intent());
        assertTrue(login.isFinishing());
    }

    @Test
    public void phoneLoginByCodeRequestsACodeCountsDownAndLogsIn() throws Exception {
        initSdk();
        String name = name(), phone = phone(), stranger = phone();
        String uid = server.addUser(name, "pw1234", phone);
        // Opens the phone login screen directly with function code 4; tab 1 is the login-by-code
        // tab.
        ContainerActivity a = open(4);
        ((TabHost) a.findViewById(R.id.nordevik_phone_login_tabhost)).setCurrentTab(1);
        Button getCode = a.findViewById(R.id.nordevik_phone_login_by_code_bt_getCode);
        // With every field empty, login asks for the code first, while the get-code button asks
        // for the phone.
        click(a, R.id.nordevik_phone_login_by_code_bt_login);
        assertEquals("请输入验证码", toast());
        getCode.performClick();
        assertEquals("请输入手机号", toast());

        type(a, R.id.nordevik_phone_login_by_code_et_phone, stranger);
        getCode.performClick();
        View notRegistered = a.findViewById(R.id.nordevik_phone_login_by_code_rl2);
        assertTrue(waitFor(() -> notRegistered.getVisibility() == View.VISIBLE));
        // For an unknown number the screen shows the not-registered row and the server never sends
        // a code.
        assertNull(server.lastSmsCode(stranger));

        type(a, R.id.nordevik_phone_login_by_code_et_phone, phone);
        getCode.performClick();
        assertTrue(waitFor(() -> server.lastSmsCode(phone) != null));
        // Once a code is sent, the button is disabled and counts down; the pattern accepts any
        // value from 50 to 59 seconds, since some time passes before the poll sees it.
        assertFalse(getCode.isEnabled());
        assertTrue(waitFor(() -> getCode.getText().toString().matches("5[0-9]秒后重新获取")));

        type(a, R.id.nordevik_phone_login_by_code_et_code, "x");
        click(a, R.id.nordevik_phone_login_by_code_bt_login);
        assertTrue(waitFor(() -> "验证码错误".equals(toast())));
        type(a, R.id.nordevik_phone_login_by_code_et_code, server.lastSmsCode(phone));
        click(a, R.id.nordevik_phone_login_by_code_bt_login);
        assertTrue(waitFor(LoginScreensTest::loggedIn));
        assertEquals(uid, login().getString("userid"));
        assertEquals(10, shadowOf(a).getResultCode());
        // After a successful login the button is enabled again with its original text, and the
        // saved account holds a non-empty password even though none was typed.
        assertTrue(getCode.isEnabled());
        assertEquals("获取验证码", getCode.getText().toString());
        assertFalse(UserDBManager.getInstance().getAllNormalUserInfo().get(0).getPassword().isEmpty());
    }
}
