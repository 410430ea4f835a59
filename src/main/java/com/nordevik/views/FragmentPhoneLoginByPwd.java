/*
 * Implements a phone-number-and-password login screen as a support Fragment whose layout, views
 * and strings are all looked up by resource name at runtime. When the password field gains focus,
 * two chained web calls first validate the number and then check that it is registered, showing or
 * hiding a layout group. A login tap calls HYGameUtils.loginByPhoneAndPwd and keeps the returned
 * JSON in loginInfo. If the device verification flag is on, checkDevice may open a verification
 * screen whose outcome comes back through onActivityResult. Every successful path ends in
 * dealLoginSuccessResult, which saves the user, notifies the SDK callback and finishes the host
 * activity.
 */
package com.nordevik.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.interfaces.HYGameWebResult;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.tools.UserDBManager;
import com.nordevik.utils.HYGameImp;
import com.nordevik.utils.HYGameUtils;
import com.nordevik.views.activitys.ContainerActivity;
import com.nordevik.views.zdy.HYGameEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPhoneLoginByPwd extends Fragment {
    /**
     * 标识对应的editview和button
     */
    private HYGameEditText nordevik_phone_login_by_pwd_et_phone;//手机号
    private HYGameEditText nordevik_phone_login_by_pwd_et_pwd;//密码
    private Button nordevik_phone_login_by_pwd_bt_login;//登录按钮
    private TextView nordevik_phone_login_by_pwd_tv_forgetpwd;
    private RelativeLayout nordevik_phone_login_by_pwd_rl2;//密码靠上的view
    /**
     * A new dialog is created on each login attempt in startPhoneLogin, and each later path
     * dismisses this same field, so those paths assume a login has already started.
     */
    private HYGameLoadingDialog dialog;//加载中
    /**
     * username and pwd are captured when the login request starts, so dealLoginSuccessResult uses
     * the values sent to the server, not whatever the fields hold afterwards.
     */
    private String username;//用户名
    private String pwd;//密码
    private TextView nordevik_phone_login_by_pwd_tv_register;//注册
    //登录信息
    private String loginInfo;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null parent, the layout params of the XML root are not resolved against
        // container.
        View view = inflater.inflate(getIdentifier("nordevik_phone_login_by_pwd_view", "layout"), null);
        nordevik_phone_login_by_pwd_et_phone = (HYGameEditText) view.findViewById(getIdentifier("nordevik_phone_login_by_pwd_et_phone", "id"));
        nordevik_phone_login_by_pwd_et_pwd = (HYGameEditText) view.findViewById(getIdentifier("nordevik_phone_login_by_pwd_et_pwd", "id"));
        // Focusing the password field is the only trigger for the registration check, so the
        // hidden group appears only after the user moves into that field.
        nordevik_phone_login_by_pwd_et_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //密码框获得焦点时，判断手机号是否已注册
                if (hasFocus) {
                    checkPhoneRegister();
                }
            }
        });
        nordevik_phone_login_by_pwd_bt_login = (Button) view.findViewById(getIdentifier("nordevik_phone_login_by_pwd_bt_login", "id"));
        nordevik_phone_login_by_pwd_bt_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone field is checked first, so when both fields are empty only the
                // missing-phone toast is shown.
                if (nordevik_phone_login_by_pwd_et_phone.getText().toString().length() == 0) {
                    //手机号未填写
                    Toast.makeText(getActivity(), getIdentifier("nordevik_no_phone", "string"), Toast.LENGTH_SHORT).show();
                } else if (nordevik_phone_login_by_pwd_et_pwd.getText().toString().length() == 0) {
                    //密码未填写
                    Toast.makeText(getActivity(), getIdentifier("nordevik_no_password", "string"), Toast.LENGTH_SHORT).show();
                }else {
                    //开始用户名密码登录
                    startPhoneLogin();
                }
            }
        });
        nordevik_phone_login_by_pwd_rl2 = (RelativeLayout)view.findViewById(getIdentifier("nordevik_phone_login_by_pwd_rl2", "id"));
        // Starts hidden and becomes visible only when checkPhoneRegister gets an "ok" response for
        // a registered number.
        nordevik_phone_login_by_pwd_rl2.setVisibility(View.INVISIBLE);
        nordevik_phone_login_by_pwd_tv_forgetpwd = (TextView)view.findViewById(getIdentifier("nordevik_phone_login_by_pwd_tv_forgetpwd", "id"));
        nordevik_phone_login_by_pwd_tv_forgetpwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FUNCTION_CODE selects the screen ContainerActivity shows: 5 here, 2 for the
                // register link below.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("FUNCTION_CODE", 5);
                intent.putExtras(bundle);
                intent.setClass(getActivity(), ContainerActivity.class);
                // The activity's startActivityForResult is used with request code 1, so the result
                // goes to the host activity, not to this fragment's onActivityResult.
                // overridePendingTransition(0, 0) turns off the switch animation.
                getActivity().startActivityForResult(intent, 1);
                getActivity().overridePendingTransition(0, 0);
            }
        });
        nordevik_phone_login_by_pwd_tv_register = (TextView)view.findViewById(getIdentifier("nordevik_phone_login_by_pwd_tv_register", "id"));
        nordevik_phone_login_by_pwd_tv_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("FUNCTION_CODE", 2);
                intent.putExtras(bundle);
                intent.setClass(getActivity(), ContainerActivity.class);
                getActivity().startActivityForResult(intent, 1);
                getActivity().overridePendingTransition(0, 0);
            }
        });

        return view;
    }

    /**
     * 判断手机号是否已注册
     */
    private void checkPhoneRegister() {
        /**
         * 先判断手机号是否合法
         */
        final String phoneString = nordevik_phone_login_by_pwd_et_phone.getText().toString();
        // Each response is judged only by whether its JSON has an "ok" key, and the registration
        // query runs only after the format check passes.
        HYGameWebApi.getInstance().nordevikJudgePhoneNum(phoneString, new HYGameWebResult() {
            @Override
            public void result(String res) {
                try {
                    JSONObject result = new JSONObject(res);
                    if (result.has("ok")) {
                        /**
                         * 正确的手机号
                         */
                        /**
                         * 正式判断手机号是否已注册
                         */
                        HYGameWebApi.getInstance().nordevikCheckPhoneNumRegister(phoneString, HYGameImp.instance().getImei(), HYGameImp.instance().getAppKey(), HYGameImp.instance().getAppChannel(), new HYGameWebResult() {
                            @Override
                            public void result(String res) {
                                try {
                                    JSONObject result2 = new JSONObject(res);
                                    if (result2.has("ok")) {
                                        nordevik_phone_login_by_pwd_rl2.setVisibility(View.VISIBLE);
                                    } else {
                                        nordevik_phone_login_by_pwd_rl2.setVisibility(View.INVISIBLE);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        /**
                         * 手机号不合法
                         */
                        nordevik_phone_login_by_pwd_rl2.setVisibility(View.INVISIBLE);
                        // The invalid-number toast is posted with runOnUiThread, so it is shown on
                        // the main thread whichever thread delivers the web callback.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), getIdentifier("nordevik_error_phone", "string"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * 用户名密码登录
     */
    private void startPhoneLogin() {
        // The dialog is shown before the request and stays up through any verification step, until
        // a failure, a cancel or the final success handler dismisses it.
        dialog = new HYGameLoadingDialog(getActivity(), getActivity().getResources().getString(getIdentifier("nordevik_start_to_login", "string")));
        dialog.show();
        username = nordevik_phone_login_by_pwd_et_phone.getText().toString();
        pwd = nordevik_phone_login_by_pwd_et_pwd.getText().toString();
        HYGameUtils.loginByPhoneAndPwd(getActivity(), username, pwd, new HYGameCommonResult() {
            @Override
            public void onSuccess(String info) {
                loginInfo = info;
                // With the flag off, a successful password login goes straight to the success
                // handler; with it on, the device must pass checkDevice first.
                if (!HYGameImp.instance().getDeviceVerificationFlag()) {
                    /**
                     * 未开启保护模式
                     */
                    dealLoginSuccessResult();
                }else {
                    /**
                     * 开启了保护模式
                     */
                    checkDevice(username);
                }
            }

            @Override
            public void onFailed(String info) {
                dialog.dismiss();
                Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
            }
        });
    }
    private void checkDevice(final String name) {
        // A user who HYGameUtils reports as having logged in on this device before skips the
        // bound-phone check entirely.
        if (HYGameUtils.checkUserLoginOnThisDevice(getActivity(), name)) {
            dealLoginSuccessResult();
        }else {
            HYGameWebApi.getInstance().nordevikCheckIsBindPhone(name, new HYGameWebResult() {
                @Override
                public void result(String res) {
                    try {
                        JSONObject json = new JSONObject(res);
                        // A server "error" ends the attempt: the message is shown, the dialog is
                        // dismissed and the user stays on this screen.
                        if (json.has("error")) {
                            HYGameUtils.showToastMsg(getActivity(), json.optString("error"), Toast.LENGTH_SHORT);
                            dialog.dismiss();
                        } else if (json.optString("phone") != null && !json.optString("phone").equals("")) {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("phone", json.optString("phone"));
                            bundle.putString("username", name);
                            bundle.putInt("FUNCTION_CODE", 10);
                            intent.putExtras(bundle);
                            intent.setClass(getActivity(), ContainerActivity.class);
                            // The fragment's own startActivityForResult is used with request code
                            // 2, so the verification result returns to this fragment's
                            // onActivityResult.
                            startActivityForResult(intent, 2);
                            getActivity().overridePendingTransition(0, 0);
                        }else {
                            // With no bound phone there is nothing to verify against, so a message
                            // is shown and the login completes anyway.
                            HYGameUtils.showToastMsg(getActivity(), getIdentifier("nordevik_device_verification_msg3", "string"));
                            dealLoginSuccessResult();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialog.dismiss();
                    }
                }
            });
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**
         * 验证通过
         */
        if (requestCode == 2 && resultCode == 30) {
            dealLoginSuccessResult();
        }
        /**
         * 用户取消验证
         */
        if (requestCode == 2 && resultCode == 40) {
            dialog.dismiss();
        }
    }
    private void dealLoginSuccessResult() {
        try {
            JSONObject obj = new JSONObject(loginInfo);
            // Stores the username returned by the server together with the password the user
            // typed; the string flags are passed exactly as they appear here.
            UserDBManager.getInstance().addNormalUserInfo(obj.getString("username"), pwd, "0", "1", "1", obj.optString("isidentity"));
            // The welcome text is built from the typed username, which may differ from the
            // server's "username" saved above.
            final Toast toast = Toast.makeText(getActivity(), String.format(getActivity().getResources().getString(getIdentifier("nordevik_welcome_back", "string")), username), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, 0);
            toast.show();
            HYGameUtils.createFile(getActivity(), "", username);
            // Sends a heartbeat for the returned userid; the response is ignored.
            HYGameWebApi.getInstance().nordevikSendHeartData(obj.getString("userid"), getActivity().getPackageName(), new HYGameWebResult() {
                @Override
                public void result(String res) {

                }
            });
            // The SDK callback receives the parsed login JSON before the dialog closes and the
            // host activity finishes.
            HYGameImp.instance().getHYGameCb().onLoginSuccess(obj);
            dialog.dismiss();

            Intent intent = new Intent();
            // Result code 10 tells whoever started the host activity that the login succeeded.
            getActivity().setResult(10, intent);
            getActivity().finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取具体的资源id
     * @param res 资源名称
     * @param type 资源类型
     * @return resource's id
     */
    private int getIdentifier(String res, String type) {
        // Looks the name up in the app's own package. Android returns 0 when no such resource
        // exists, and getActivity() must be non-null, so this works only while the fragment is
        // attached.
        return getActivity().getResources().getIdentifier(res, type, getActivity().getPackageName());
    }
}
