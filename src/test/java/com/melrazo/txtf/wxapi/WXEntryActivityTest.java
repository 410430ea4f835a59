/*
 * Tests WeChat login on Robolectric, where no WeChat app is installed, so pressing the WeChat
 * button only toasts. The app's reply is played by building WXEntryActivity and calling onResp
 * directly. An OK reply with a fresh code binds a new account and logs it in, and the same code
 * again logs that account in; cancel and send failure only toast. TestGame.events counts the
 * game's callbacks, starting with the init line.
 */
package com.melrazo.txtf.wxapi;

import static com.nordevik.sdk.TestGame.events;
import static com.nordevik.sdk.TestGame.initSdk;
import static com.nordevik.sdk.TestGame.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.melrazo.txtf.R;
import com.nordevik.sdk.HYGameSdk;
import com.nordevik.views.activitys.ContainerActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /** The WeChat app's part: it opens WXEntryActivity with its answer to the login request. */
    private static void weChatAnswers(int errCode, String code) {
        // errCode picks the branch in onResp; code is the auth code, null on the error replies.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.onResp(resp);
        // Every reply, success or not, finishes the entry activity.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void weChatTabSaysWeChatIsMissingAndTheAppsAnswerBindsThenLogsInOrFails() {
        Activity game = initSdk();
        HYGameSdk.login();
        ContainerActivity login = Robolectric.buildActivity(ContainerActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.nordevik_weixin_login_bt).performClick();
        // The login screen stays open after the toast, so it can finish once the reply below
        // arrives.
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());

        String code = "c" + System.nanoTime();
        // Two events: the init line plus one login line.
        weChatAnswers(BaseResp.ErrCode.ERR_OK, code);
        assertTrue(waitFor(() -> events.size() == 2));
        assertTrue(waitFor(login::isFinishing));
        // Pulls the username out of the login JSON, so a line holding "username":"yx12345678"
        // gives yx12345678; without a match replaceAll returns the whole line and the next check
        // fails with it as message.
        String bound = events.get(1).replaceAll(".*\"username\":\"(\\w+)\".*", "$1");
        assertTrue(events.get(1), bound.matches("yx[0-9]{8}"));
        // One picture of the bound account is saved in app files.
        assertEquals(1, login.getFilesDir().listFiles((d, n) -> n.startsWith("sjhy_微信绑定账号_")).length);

        // Replaying the same code logs in the account bound above.
        weChatAnswers(BaseResp.ErrCode.ERR_OK, code);
        assertTrue(waitFor(() -> events.size() == 3));
        assertTrue(events.get(2), events.get(2).contains("\"username\":\"" + bound + "\""));

        weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertEquals("用户取消授权登录", ShadowToast.getTextOfLatestToast());
        weChatAnswers(BaseResp.ErrCode.ERR_SENT_FAILED, null);
        assertEquals("微信登录失败", ShadowToast.getTextOfLatestToast());
        // Neither failure adds a callback.
        assertEquals(3, events.size());
    }
}
