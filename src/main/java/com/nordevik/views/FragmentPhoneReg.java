/*
 * Registers a new account by phone. The get-code button first asks the server whether the number
 * is valid, then whether it is free, and only then requests a code and starts a 60-second
 * countdown. The register button checks that all three fields are filled, submits a signed
 * registration and, on success, logs in with the same phone and password. Timer ticks arrive on a
 * background thread and are handed to handler, which updates the button text on the thread that
 * created it. A successful login saves the account, notifies the game callback and closes the host
 * activity with result code 10.
 */
package com.nordevik.views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.interfaces.HYGameWebResult;
import com.nordevik.tools.HYGameMD5;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.tools.UserDBManager;
import com.nordevik.utils.HYGameImp;
import com.nordevik.utils.HYGameUtils;
import com.nordevik.views.zdy.HYGameEditText;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机注册view
 */
public class FragmentPhoneReg extends Fragment {
	private HYGameEditText nordevik_phone_register_et_phone;//手机号输入框
	private HYGameEditText nordevik_phone_register_et_code;//验证码输入框
	private HYGameEditText nordevik_phone_register_et_pwd;//密码输入框
	private Button nordevik_phone_register_bt_getCode;//获取验证码按钮
	private Button nordevik_phone_register_bt_register;//注册按钮
	/**
	 * Non-null only while a countdown runs. Both the handler and doLoginAction set it to null
	 * after cancelling it.
	 */
	private Timer timer;
	/**
	 * Seconds left in the countdown: startTimer sets it to 60 and each tick decrements it by one.
	 */
	private int timeCount;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.arg1 == 0) {
				// A tick posted after the timer was cancelled is dropped here.
				if (timer == null)
					return;
				// Once the fragment is detached, its resources cannot be reached, so the countdown
				// is stopped instead of updating the button.
				if (getActivity() == null) {
					timer.cancel();
					timer = null;
					return;
				}
				timeCount -= 1;
				// Example: starting from 60, the first tick shows 59, and the 60th tick reaches 0,
				// which re-enables the button and restores its label.
				if (timeCount <= 0) {
					timer.cancel();
					timer = null;
					nordevik_phone_register_bt_getCode.setEnabled(true);
					nordevik_phone_register_bt_getCode.setText(getActivity().getResources().getString(getIdentifier("nordevik_get_code", "string")));
				} else {
					nordevik_phone_register_bt_getCode.setText(String.format(getActivity().getResources().getString(getIdentifier("nordevik_get_code_second", "string")), timeCount));
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getIdentifier looks up resources by name in the host package and returns 0 when a name
		// does not exist.
		View v = inflater.inflate(getIdentifier("nordevik_phone_register_view", "layout"), null);
		nordevik_phone_register_et_phone = (HYGameEditText) v.findViewById(getIdentifier("nordevik_phone_register_et_phone", "id"));
		nordevik_phone_register_et_code = (HYGameEditText) v.findViewById(getIdentifier("nordevik_phone_register_et_code", "id"));
		nordevik_phone_register_et_pwd = (HYGameEditText) v.findViewById(getIdentifier("nordevik_phone_register_et_pwd", "id"));
		nordevik_phone_register_bt_getCode = (Button) v.findViewById(getIdentifier("nordevik_phone_register_bt_getCode", "id"));
		nordevik_phone_register_bt_getCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only emptiness is checked locally; whether the number is valid is left to the
				// server in checkPhoneRegister.
				if (nordevik_phone_register_et_phone.getText().toString().trim().length() == 0) {
					Toast.makeText(getActivity(), getIdentifier("nordevik_no_phone", "string"), Toast.LENGTH_SHORT).show();
				} else {
					checkPhoneRegister();
				}
			}
		});
		nordevik_phone_register_bt_register = (Button) v.findViewById(getIdentifier("nordevik_phone_register_bt_register", "id"));
		nordevik_phone_register_bt_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (nordevik_phone_register_et_phone.getText().toString().trim().length() == 0) {//手机号为空
					Toast.makeText(getActivity(), getIdentifier("nordevik_no_phone", "string"), Toast.LENGTH_SHORT).show();
				} else if (nordevik_phone_register_et_code.getText().toString().trim().length() == 0) {//验证码为空
					Toast.makeText(getActivity(), getIdentifier("nordevik_no_code", "string"), Toast.LENGTH_SHORT).show();
				} else if (nordevik_phone_register_et_pwd.getText().toString().length() == 0) {//密码为空
					Toast.makeText(getActivity(), getIdentifier("nordevik_no_password", "string"), Toast.LENGTH_SHORT).show();
				} else {
					doRegisterAction();
				}
			}
		});
		return v;
	}

	/**
	 * 手机号合法且未注册时才发验证码
	 */
	private void checkPhoneRegister() {
		final String phone = nordevik_phone_register_et_phone.getText().toString().trim();
		HYGameWebApi.getInstance().nordevikJudgePhoneNum(phone, new HYGameWebResult() {
			@Override
			public void result(String res) {
				try {
					JSONObject json = new JSONObject(res);
					// A number counts as valid when the reply contains an ok key; the key's value
					// is not examined.
					if (!json.has("ok")) {
						Toast.makeText(getActivity(), getIdentifier("nordevik_error_phone", "string"), Toast.LENGTH_SHORT).show();
						return;
					}
					// The second request asks whether the number is already registered. getCode
					// runs only when this reply also has ok; otherwise the server's error text is
					// shown.
					HYGameWebApi.getInstance().nordevikCheckPhoneNumRegister(phone, HYGameImp.instance().getImei(),
							HYGameImp.instance().getAppKey(), HYGameImp.instance().getAppChannel(), new HYGameWebResult() {
								@Override
								public void result(String res) {
									try {
										JSONObject json = new JSONObject(res);
										if (json.has("ok")) {
											getCode(phone);
										} else {
											Toast.makeText(getActivity(), json.optString("error"), Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 获取注册验证码，成功后倒计时60秒
	 */
	private void getCode(String phone) {
		// Disabled before the request so repeated taps do not send several code requests. It is
		// re-enabled on an error reply or an unparsable response.
		nordevik_phone_register_bt_getCode.setEnabled(false);
		final HYGameLoadingDialog dialog = new HYGameLoadingDialog(getActivity(), getActivity().getResources().getString(getIdentifier("nordevik_start_to_getcode", "string")));
		dialog.show();
		HYGameWebApi.getInstance().nordevikGetPhoneRegisterCode(phone, HYGameImp.instance().getImei(), HYGameImp.instance().getAppKey(), new HYGameWebResult() {
			@Override
			public void result(String res) {
				dialog.dismiss();
				try {
					JSONObject json = new JSONObject(res);
					// Success here means there is no error key, unlike the checks above, which
					// look for ok.
					if (json.has("error")) {
						nordevik_phone_register_bt_getCode.setEnabled(true);
						Toast.makeText(getActivity(), json.optString("error"), Toast.LENGTH_SHORT).show();
					} else {
						startTimer();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					nordevik_phone_register_bt_getCode.setEnabled(true);
				}
			}
		});
	}

	private void startTimer() {
		timer = new Timer();
		timeCount = 60;
		// The first tick comes after one second and then one every second. Each tick only posts a
		// message, because the TimerTask runs off the UI thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.arg1 = 0;
				handler.sendMessage(msg);
			}
		}, 1000, 1000);
	}

	/**
	 * 手机号+验证码+密码注册，成功后用手机号和密码登录
	 */
	private void doRegisterAction() {
		final String phone = nordevik_phone_register_et_phone.getText().toString().trim();
		final String code = nordevik_phone_register_et_code.getText().toString().trim();
		// Kept untrimmed and in plain form because doLoginAction logs in with it and stores it.
		final String pwd = nordevik_phone_register_et_pwd.getText().toString();
		String client_id = HYGameImp.instance().getAppKey();
		String imei = HYGameImp.instance().getImei();
		String channel = HYGameImp.instance().getAppChannel();
		// Only the MD5 of the password is sent. The sign covers the private key followed by
		// channel, client_id, imei, password, phone and token in alphabetical key order, with the
		// entered code sent as token.
		String md5pwd = HYGameMD5.upperCaseMd5(pwd);
		String sign = HYGameMD5.upperCaseMd5(HYGameImp.instance().getAppPrivateKey() + "channel" + channel + "client_id" + client_id
				+ "imei" + imei + "password" + md5pwd + "phone" + phone + "token" + code);
		final HYGameLoadingDialog dialog = new HYGameLoadingDialog(getActivity(), getActivity().getResources().getString(getIdentifier("nordevik_start_to_register", "string")));
		dialog.show();
		HYGameWebApi.getInstance().nordevikDoPhoneRegister(phone, md5pwd, code, imei, client_id, HYGameImp.instance().getAppId(),
				channel, getActivity().getPackageName(), sign, new HYGameWebResult() {
					@Override
					public void result(String res) {
						try {
							JSONObject json = new JSONObject(res);
							// On error the dialog is dismissed here. On success the same dialog
							// stays up and is passed to doLoginAction, which dismisses it.
							if (json.has("error")) {
								dialog.dismiss();
								Toast.makeText(getActivity(), json.optString("error"), Toast.LENGTH_SHORT).show();
							} else {
								doLoginAction(phone, pwd, dialog);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							dialog.dismiss();
						}
					}
				});
	}

	/**
	 * 登录方法
	 */
	private void doLoginAction(final String phone, final String pwd, final HYGameLoadingDialog dialog) {
		HYGameUtils.loginByPhoneAndPwd(getActivity(), phone, pwd, new HYGameCommonResult() {
			@Override
			public void onSuccess(String info) {
				try {
					JSONObject obj = new JSONObject(info);
					// The account is stored under the username from the login reply, not under the
					// typed phone, and files are then created for both names.
					UserDBManager.getInstance().addNormalUserInfo(obj.getString("username"), pwd, "0", "1", "1", obj.optString("isidentity"));
					HYGameUtils.createFile(getActivity(), "", phone);
					HYGameUtils.createFile(getActivity(), "", obj.getString("username"));
					Toast toast = Toast.makeText(getActivity(), String.format(getActivity().getResources().getString(getIdentifier("nordevik_welcome_back", "string")), phone), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
					HYGameWebApi.getInstance().nordevikSendHeartData(obj.getString("userid"), getActivity().getPackageName(), new HYGameWebResult() {
						@Override
						public void result(String res) {}
					});
					// The game is told about the login before the dialog closes and the activity
					// finishes.
					HYGameImp.instance().getHYGameCb().onLoginSuccess(obj);
					dialog.dismiss();
					// Stops a countdown that may still be running, so no ticks arrive after the
					// activity finishes.
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					Intent intent = new Intent();
					// Result code 10 is reported to whatever started the host activity for a
					// result.
					getActivity().setResult(10, intent);
					getActivity().finish();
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
	 * Uses getActivity(), so it works only while the fragment is attached.
	 */
	private int getIdentifier(String resName, String resCategory) {
		return getActivity().getResources().getIdentifier(resName, resCategory, getActivity().getPackageName());
	}
}
