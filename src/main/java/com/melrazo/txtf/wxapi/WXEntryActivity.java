/*
 * Reads the WeChat app id from the manifest meta-data, creates an IWXAPI with it and passes the
 * launching intent to that API. The SDK then calls back onReq or onResp on this activity. onReq
 * only logs. onResp reports the outcome to the login callback and closes the activity.
 */
package com.melrazo.txtf.wxapi;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.nordevik.utils.HYGameImp;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Receives the result of a WeChat login request and hands it to the login callback of HYGameImp.
 * The activity finishes itself on every error code; any code other than the three named ones is
 * a failed login.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivityLog";

    private IWXAPI api;

    public static String WX_APP_ID = "";
    public static String openid, unionId, accessToken, nickname, headImgUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            // Reads the key GGOD_WX_APPID. If the package lookup fails, the static WX_APP_ID keeps
            // its last value, which is the empty string on first launch.
            WX_APP_ID = appInfo.metaData.getString("GGOD_WX_APPID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The third argument asks the SDK to check the app signature.
        api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        // The SDK reads the intent and calls onReq or onResp on this object.
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d(TAG, "onReq: " + baseReq.openId + ", " + baseReq.transaction);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d(TAG, "onResp: " + baseResp.errStr);

        Log.d(TAG, "onResp: 错误码" + baseResp.errCode);
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED://用户拒绝授权
                Toast.makeText(this, "用户拒绝授权登录", Toast.LENGTH_SHORT).show();
                HYGameImp.instance().getHYGameWxLoginCb().onLoginFail("用户拒绝授权登录");
                finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL://用户取消授权
                Toast.makeText(this, "用户取消授权登录", Toast.LENGTH_SHORT).show();
                HYGameImp.instance().getHYGameWxLoginCb().onLoginFail("用户取消授权登录");
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                // The cast holds only when the successful response came from a SendAuth login
                // request.
                String code = ((SendAuth.Resp) baseResp).code;
                Log.d(TAG, "fhws code: " + code);
                // Only the one-time authorization code is handed on. Exchanging it for a token is
                // left to the callback.
                HYGameImp.instance().getHYGameWxLoginCb().onLoginSuccess(code);
                finish();
                break;
            default:
                // Any other error code, such as a send failure, is reported as a generic login
                // failure.
                HYGameImp.instance().getHYGameWxLoginCb().onLoginFail("微信登录失败");
                finish();
                break;
        }
    }
}
