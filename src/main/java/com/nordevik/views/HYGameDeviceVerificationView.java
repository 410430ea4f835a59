/*
 * Runs the device-protection check inside ContainerActivity for FUNCTION_CODE 10. The constructor
 * fills the host activity's content, shows the phone passed in the bundle and wires three buttons.
 * Requesting a code disables that button and, on success, starts a 60-second countdown driven by a
 * Timer and a Handler; confirming sends the typed code to the server. Every exit goes through
 * finishWith, which stops the countdown and finishes the activity with a result code, and both
 * back press and the back key count as cancel.
 */
package com.nordevik.views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.interfaces.HYGameWebResult;
import com.nordevik.interfaces.IContainerView;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.views.activitys.ContainerActivity;
import com.nordevik.views.zdy.HYGameEditText;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备登录保护：账号在新设备登录时，向绑定的手机发验证码，验证通过返回30，取消返回40
 */
public class HYGameDeviceVerificationView implements IContainerView {
	private ContainerActivity activity;
	/**
	 * Read from the bundle's phone entry and used both for display and for every server request in
	 * this view.
	 */
	private String phone;
	private TextView nordevik_device_verification_tv_phone;
	private HYGameEditText nordevik_device_verification_et_code;
	private Button nordevik_device_verification_bt_getCode;
	private Button nordevik_device_verification_bt_confirm;
	private Button nordevik_device_verification_bt_close;
	private Timer timer;
	private int timeCount;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Ticks that arrive after the timer was cancelled are ignored because timer is null.
			if (msg.arg1 == 0 && timer != null) {
				timeCount -= 1;
				// Example: 60 ticks after a successful request, timeCount reaches 0, the button is
				// re-enabled and its label is restored.
				if (timeCount <= 0) {
					timer.cancel();
					timer = null;
					nordevik_device_verification_bt_getCode.setEnabled(true);
					nordevik_device_verification_bt_getCode.setText(activity.getResources().getString(getIdentifier("nordevik_get_code", "string")));
				} else {
					nordevik_device_verification_bt_getCode.setText(String.format(activity.getResources().getString(getIdentifier("nordevik_get_code_second", "string")), timeCount));
				}
			}
		}
	};

	public HYGameDeviceVerificationView(final ContainerActivity activity, Bundle bundle) {
		this.activity = activity;
		this.phone = bundle.getString("phone");
		// Must run before the findViewById calls below, because they search the activity's current
		// content.
		activity.setContentView(getIdentifier("nordevik_device_verification_view", "layout"));

		nordevik_device_verification_tv_phone = (TextView) activity.findViewById(getIdentifier("nordevik_device_verification_tv_phone", "id"));
		nordevik_device_verification_tv_phone.setText(String.format(activity.getResources().getString(getIdentifier("nordevik_device_verification_msg1", "string")), phone));
		nordevik_device_verification_et_code = (HYGameEditText) activity.findViewById(getIdentifier("nordevik_device_verification_et_code", "id"));

		nordevik_device_verification_bt_getCode = (Button) activity.findViewById(getIdentifier("nordevik_device_verification_bt_getCode", "id"));
		nordevik_device_verification_bt_getCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCode();
			}
		});

		nordevik_device_verification_bt_confirm = (Button) activity.findViewById(getIdentifier("nordevik_device_verification_bt_confirm", "id"));
		nordevik_device_verification_bt_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = nordevik_device_verification_et_code.getText().toString().trim();
				if (code.length() == 0) {
					Toast.makeText(activity, getIdentifier("nordevik_no_code", "string"), Toast.LENGTH_SHORT).show();
				} else {
					checkCode(code);
				}
			}
		});

		nordevik_device_verification_bt_close = (Button) activity.findViewById(getIdentifier("nordevik_device_verification_bt_close", "id"));
		nordevik_device_verification_bt_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	private void getCode() {
		// Stays disabled until the server answers. It is re-enabled on an error reply or an
		// unparsable response; otherwise it stays off through the countdown.
		nordevik_device_verification_bt_getCode.setEnabled(false);
		HYGameWebApi.getInstance().nordevikGetDeviceVerificationCode(phone, new HYGameWebResult() {
			@Override
			public void result(String res) {
				try {
					JSONObject json = new JSONObject(res);
					if (json.has("error")) {
						nordevik_device_verification_bt_getCode.setEnabled(true);
						Toast.makeText(activity, json.optString("error"), Toast.LENGTH_SHORT).show();
					} else {
						startTimer();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					nordevik_device_verification_bt_getCode.setEnabled(true);
				}
			}
		});
	}

	private void startTimer() {
		timer = new Timer();
		timeCount = 60;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.arg1 = 0;
				handler.sendMessage(msg);
			}
		}, 1000, 1000);
	}

	private void checkCode(String code) {
		HYGameWebApi.getInstance().nordevikCheckDeviceVerificationCode(phone, code, new HYGameWebResult() {
			@Override
			public void result(String res) {
				try {
					JSONObject json = new JSONObject(res);
					// Any reply with an error key shows a fixed message rather than the server's
					// text, and the view stays open for another try.
					if (json.has("error")) {
						Toast.makeText(activity, getIdentifier("nordevik_device_verification_msg2", "string"), Toast.LENGTH_SHORT).show();
					} else {
						//验证通过
						finishWith(30);
					}
				} catch (JSONException e) {
					// On an unparsable reply nothing is shown and the view stays open.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 用户取消验证
	 */
	private void cancel() {
		finishWith(40);
	}

	private void finishWith(int resultCode) {
		// The timer is cancelled first so no tick reaches the handler after the activity finishes.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		activity.setResult(resultCode, new Intent());
		activity.finish();
	}

	@Override
	public int getIdentifier(String name, String type) {
		return activity.getResources().getIdentifier(name, type, activity.getPackageName());
	}

	@Override
	public void onResume() {
	}

	@Override
	public boolean onBackPressed() {
		cancel();
		// Returning true tells ContainerActivity that back was handled, so the default back
		// handling does not run.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
		}
		// Consumes every key event, not only back, because ContainerActivity returns this value
		// directly.
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onDestroy() {
	}
}
