/*
 * Runs a WeChat sign-in from a fragment: the button sends a SendAuth request through the WeChat
 * SDK, and the result comes back through the callback registered on HYGameImp in onCreateView. The
 * auth code is exchanged with the web API for account credentials. A response of type "1" goes
 * through startBindTourist, which fetches a random account, binds it with an MD5-signed request,
 * saves a credential picture and logs in. Any other type logs in directly through
 * dealWeiXinLoginResult. Both paths store the user locally, send heart data, notify the game
 * callback and post what=1 to the handler, which dismisses the shared loading dialog and finishes
 * the host activity.
 */
package com.nordevik.views;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.interfaces.HYGameWebResult;
import com.nordevik.interfaces.HYGameWxLoginCallBack;
import com.nordevik.tools.HYGameMD5;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.tools.UserDBManager;
import com.nordevik.utils.HYGameImp;
import com.nordevik.utils.HYGameUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentWeiXinLogin extends Fragment {

    private Button nordevik_weixin_login_bt;
    private IWXAPI api;
    /**
     * Empty until onCreateView reads the manifest meta-data; it stays empty if that lookup fails.
     */
    private String WX_APP_ID = "";
    /**
     * Shared by every callback below, so each path either reuses or replaces it before showing it,
     * and every failure branch dismisses whichever instance is current.
     */
    private HYGameLoadingDialog dialog;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
     * what=1 posted from delayTwoSeconds' background thread is handled there; other codes are
     * ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                dialog.dismiss();
                getActivity().finish();
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view ids are resolved by name at runtime through getIdentifier, so a
        // misspelled name yields id 0 rather than a compile error.
        View view = inflater.inflate(getIdentifier("nordevik_weixin_login_view", "layout"), null);
        try {
            // The app id comes from the GGOD_WX_APPID meta-data entry; a NameNotFoundException is
            // only logged, leaving WX_APP_ID empty for the SDK calls below.
            ApplicationInfo appInfo = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            WX_APP_ID = appInfo.metaData.getString("GGOD_WX_APPID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        api = WXAPIFactory.createWXAPI(getContext(), WX_APP_ID, true);
        api.registerApp(WX_APP_ID);

        // The code returned by the SendAuth request arrives here through the HYGameImp instance,
        // not through this fragment directly.
        HYGameImp.instance().setHYGameWxLoginCb(new HYGameWxLoginCallBack() {
            @Override
            public void onLoginSuccess(String code) {
                Log.d("kxd","WX onLoginSuccess, code = " + code);
                // Created lazily only on this path; a dialog left by an earlier attempt is shown
                // again as is.
                if (dialog == null)
                    dialog = new HYGameLoadingDialog(getActivity(), getActivity().getResources().getString(getActivity().getResources().getIdentifier("nordevik_start_to_login", "string", getActivity().getPackageName())));
                dialog.show();
                // Sends the game app id, the WeChat app id and the one-time auth code; the reply
                // carries the account credentials.
                HYGameWebApi.getInstance().nordevikWeiXinLogin(HYGameImp.instance().getAppId(), WX_APP_ID, code, new HYGameWebResult() {
                    @Override
                    public void result(String res) {
                        try {
                            JSONObject json = new JSONObject(res);
                            // An "error" key marks failure, and its value is shown to the user as
                            // is.
                            if (json.has("error")) {
                                dialog.dismiss();
                                Toast.makeText(getActivity(), json.getString("error"), Toast.LENGTH_SHORT).show();
                            } else {
                                String username = json.optString("username");
                                String password = json.optString("password");
                                String userid = json.optString("id");
                                // Only the exact string "1" selects binding; any other value,
                                // including a missing type (optString gives ""), logs in directly.
                                if (json.optString("type").equals("1")) {
                                    startBindTourist(userid, username, password);
                                } else {
                                    dealWeiXinLoginResult(userid, username, password);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onLoginFail(String msg) {
                Log.d("kxd","WX onLoginFail, msg = " + msg);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        });

        nordevik_weixin_login_bt = (Button) view.findViewById(getIdentifier("nordevik_weixin_login_bt", "id"));
        nordevik_weixin_login_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no WeChat client installed, a toast is shown and no request is sent.
                if (!api.isWXAppInstalled()) {
                    Toast.makeText(getActivity(), "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
                } else {
                    SendAuth.Req req = new SendAuth.Req();
                    // snsapi_userinfo asks for profile access; the state value is returned with
                    // the WeChat response.
                    req.scope = "snsapi_userinfo";
                    req.state = "ufile_wx_login";
                    api.sendReq(req);
                }
            }
        });

        return view;
    }


    /**
     * Chains three asynchronous steps: fetch a random account, bind it to uname, then log in as
     * it. Each step's error branch dismisses the dialog and shows the server or login message.
     */
    private void startBindTourist(final String uid, final String uname, final String pwd) {
        // Replaces the dialog field with a new one carrying the bind message.
        dialog = new HYGameLoadingDialog(getActivity(), getActivity().getResources().getString(getActivity().getResources().getIdentifier("nordevik_start_to_bind", "string", getActivity().getPackageName())));
        dialog.show();
        HYGameWebApi.getInstance().nordevikGetRandomAccount(new HYGameWebResult() {
            @Override
            public void result(String res) {
                try {
                    JSONObject json = new JSONObject(res);
                    if (json.has("error")) {
                        dialog.dismiss();
                        Toast.makeText(getActivity(), json.getString("error"), Toast.LENGTH_SHORT).show();
                    } else {
                        // This reply uses the keys userName and passWord, unlike the
                        // id/username/password keys of the WeChat exchange.
                        final String new_name = json.optString("userName");
                        final String new_pwd = json.optString("passWord");

                        String clientId = HYGameImp.instance().getAppKey();
                        // The new password goes to the bind call only as its uppercase MD5 hex.
                        String passwordMd5 = HYGameMD5.upperCaseMd5(new_pwd);
                        String privateKey = HYGameImp.instance().getAppPrivateKey();
                        // Private key followed by name/value pairs in alphabetical order of name;
                        // with privateKey "K", hash "H", new_name "a", clientId "c" and uname "b"
                        // this gives "Kbind_passwordHbind_usernameaclient_idcusernameb". Any
                        // change to order or names changes the signature.
                        String unsign = privateKey + "bind_password" + passwordMd5 + "bind_username" + new_name + "client_id" + clientId + "username" + uname;
                        String sign = HYGameMD5.upperCaseMd5(unsign);
                        HYGameWebApi.getInstance().nordevikBindAccount(uname, new_name, passwordMd5, HYGameImp.instance().getAppKey(), sign, new HYGameWebResult() {
                            @Override
                            public void result(String res) {
                                try {
                                    JSONObject json = new JSONObject(res);
                                    if (json.has("error")) {
                                        dialog.dismiss();
                                        Toast.makeText(getActivity(), json.getString("error"), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Runs before the login attempt, so the picture is saved
                                        // even if the login below fails.
                                        createPic(new_name, new_pwd);
                                        HYGameUtils.sjLogin(new_name, new_pwd, false, new HYGameCommonResult() {
                                            @Override
                                            public void onSuccess(String info) {
                                                try {
                                                    JSONObject obj = new JSONObject(info);
                                                    // Stores the new account with its plain password and
                                                    // the isidentity flag from the login reply.
                                                    UserDBManager.getInstance().addNormalUserInfo(new_name, new_pwd, "0", "1", "0", obj.optString("isidentity"));
                                                    // The heart-data reply is ignored.
                                                    HYGameWebApi.getInstance().nordevikSendHeartData(obj.getString("userid"), getActivity().getPackageName(), new HYGameWebResult() {
                                                        @Override
                                                        public void result(String res) {

                                                        }
                                                    });
                                                    // The game receives the full login JSON, including
                                                    // userid.
                                                    HYGameImp.instance().getHYGameCb().onLoginSuccess(obj);
                                                    dialog.dismiss();
                                                    // Finishes the activity two seconds later rather
                                                    // than at once, as dealWeiXinLoginResult does.
                                                    delayTwoSeconds();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    dialog.dismiss();
                                                }
                                            }

                                            @Override
                                            public void onFailed(String info) {
                                                dialog.dismiss();
                                                Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Logs in with the credentials from the WeChat exchange, records the user, notifies the game
     * and closes the activity at once.
     */
    private void dealWeiXinLoginResult(final String uid, final String uname, final String pwd) {
        dialog = new HYGameLoadingDialog(getActivity(), getActivity().getResources().getString(getIdentifier("nordevik_start_to_login", "string")));
        dialog.show();
        HYGameUtils.sjLogin(uname, pwd, false, new HYGameCommonResult() {
            @Override
            public void onSuccess(String info) {
                try {
                    JSONObject obj = new JSONObject(info);
                    UserDBManager.getInstance().addNormalUserInfo(uname, pwd, "0", "1", "0", obj.optString("isidentity"));
                    // Called once with the name passed in and once with the username from the
                    // login reply, which may differ.
                    HYGameUtils.createFile(getActivity(), "", uname);
                    HYGameUtils.createFile(getActivity(), "", obj.getString("username"));
                    HYGameWebApi.getInstance().nordevikSendHeartData(obj.getString("userid"), getActivity().getPackageName(), new HYGameWebResult() {
                        @Override
                        public void result(String res) {

                        }
                    });
                    HYGameImp.instance().getHYGameCb().onLoginSuccess(obj);

                    // Posting through the handler runs dismiss and finish on the handler's thread,
                    // whichever thread calls onSuccess.
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String info) {
                dialog.dismiss();
                Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Draws a 400x400 white bitmap with a title and the account and password lines, writes it as a
     * PNG into the app's private files directory, then adds it to the media store and shows a
     * notice.
     */
    private void createPic(String name, String pwd) {
        Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint _paint = new Paint();
        _paint.setColor(Color.BLACK);
        _paint.setStrokeWidth(20);
        _paint.setTextSize(50);
        canvas.drawColor(Color.WHITE);
        //绘制文字
        canvas.drawText("微信绑定账号", 50, 50, _paint);
        _paint.setColor(Color.BLACK);
        _paint.setStrokeWidth(20);
        _paint.setTextSize(25);
        canvas.drawText("帐号：" + name, 10, 150, _paint);
        canvas.drawText("密码：" + pwd, 10, 250, _paint);

        //生成图片名字
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        String imgname = formatter.format(curDate);
        String fname = "sjhy_微信绑定账号_" + imgname + ".png";
        String fileName = getActivity().getFilesDir().getAbsolutePath() + "/" + fname;
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(fileName);
            // PNG is lossless, so the quality value 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A write failure skips the gallery insert, the scan broadcast and the toast.
            return;
        }
        File file = new File(fileName);
        try {
            // Copies the file into the device's image store; a FileNotFoundException is only
            // logged and the broadcast still follows.
            MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), file.getAbsolutePath(), fname, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Uri uri = Uri.fromFile(file);
        getActivity().sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

        Toast toast = Toast.makeText(getActivity(), "帐号信息截图已保存到相册中，帐号丢失可以查看截图找回，请妥善保管!" + "\n" + "为了您的帐号安全，请前往个人中心绑定手机和邮箱！", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * Sleeps on a new thread so the UI thread stays free, then posts what=1; an interrupt is
     * logged and the message is still sent.
     */
    private void delayTwoSeconds() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // sleep is static, so this pauses the new thread whatever instance it is
                    // called on.
                    Thread.currentThread().sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }).start();
    }



    /**
     * Resources.getIdentifier returns 0 when no resource has that name and type.
     */
    private int getIdentifier(String str, String type) {
        return getActivity().getResources().getIdentifier(str, type, getActivity().getPackageName());
    }
}
