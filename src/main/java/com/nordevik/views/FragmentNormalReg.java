/*
 * Registration screen for a new account. On creation it inflates its layout by resource name,
 * wires the inputs and buttons, and asks the web API for a random username and password to
 * pre-fill the fields. The register button checks the agreement flag and the inputs in a fixed
 * order, then calls the register utility. On success it saves an account picture and, after a
 * two-second background wait, posts message 0 to the handler, which logs in with the current field
 * values. A successful login stores the user, sends heartbeat data, reports to the game callback
 * and finishes the activity with result 10.
 */
package com.nordevik.views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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

import java.math.BigInteger;

/**
 * 游客注册view
 */
public class FragmentNormalReg extends Fragment {
	private HYGameEditText nordevik_account_register_et_user;//用户名输入框
	private HYGameEditText nordevik_account_register_et_pwd1;//密码输入框
	private HYGameEditText nordevik_account_register_et_pwd2;//确认密码输入框
	private Button nordevik_account_register_bt_register;//注册按钮
	private Button nordevik_account_register_bt_agree;//同意协议按钮
	private TextView nordevik_account_register_tv_agree2;//游戏服务协议
	private TextView nordevik_account_register_tv_yinsi;//隐私政策
	private RelativeLayout nordevik_account_register_rl4;//隐私政策对应相对布局，用于用户授权判断
	/**
	 * Starts true, so registration is allowed until the agree button is pressed; only that
	 * button's listener flips it.
	 */
	private boolean nordevik_agree = true;//是否同意用户协议
	/**
	 * Bound to the looper of the thread that constructs the fragment; message 0 comes from the
	 * worker thread started in doRegisterAction, so the login runs on this handler's thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				// Reads the fields at delivery time, trimmed, so the login uses whatever they hold
				// two seconds after registration succeeded.
				doLoginAction(nordevik_account_register_et_user.getText().toString().trim(), nordevik_account_register_et_pwd1.getText().toString().trim());
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every layout, id, string and drawable is looked up by name through getIdentifier, so
		// these names must exist as resources in the host package.
		View v = inflater.inflate(getIdentifier("nordevik_account_register_view", "layout"), null);
		nordevik_account_register_et_user = (HYGameEditText) v.findViewById(getIdentifier("nordevik_account_register_et_user", "id"));
		nordevik_account_register_et_pwd1 = (HYGameEditText) v.findViewById(getIdentifier("nordevik_account_register_et_pwd1", "id"));
		nordevik_account_register_et_pwd2 = (HYGameEditText) v.findViewById(getIdentifier("nordevik_account_register_et_pwd2", "id"));
		nordevik_account_register_bt_register = (Button) v.findViewById(getIdentifier("nordevik_account_register_bt_register", "id"));
		nordevik_account_register_bt_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userName = nordevik_account_register_et_user.getText().toString().trim();
				// Only the username is trimmed; spaces in the password count toward its 6 to 20
				// length and must match the confirmation exactly.
				String password = nordevik_account_register_et_pwd1.getText().toString();
				// Checks run in this order: agreement, empty username, empty password, empty
				// confirmation, mismatch, invalid characters, all digits, username length,
				// password length. Only the first failure shows a toast.
				if(!nordevik_agree){//没有同意用户协议
					Toast.makeText(getActivity(), getIdentifier("nordevik_agree_toast", "string"), Toast.LENGTH_SHORT).show();
				}else{
					if(userName.length() == 0){//用户名长度为0
						Toast.makeText(getActivity(), getIdentifier("nordevik_no_account", "string"), Toast.LENGTH_SHORT).show();
					}else if(nordevik_account_register_et_pwd1.getText().toString().length() == 0){//密码长度为0
						Toast.makeText(getActivity(), getIdentifier("nordevik_no_password", "string"), Toast.LENGTH_SHORT).show();
					}else if(nordevik_account_register_et_pwd2.getText().toString().length() == 0){//确认密码长度为0
						Toast.makeText(getActivity(), getIdentifier("nordevik_no_password", "string"), Toast.LENGTH_SHORT).show();
					}else if(!nordevik_account_register_et_pwd1.getText().toString().equals(nordevik_account_register_et_pwd2.getText().toString())){//两次密码不一致
						Toast.makeText(getActivity(), getIdentifier("nordevik_password_diff", "string"), Toast.LENGTH_SHORT).show();
					}else if(!isValidUsername(userName)){//用户名中含有字母和数字以外的字符
						Toast.makeText(getActivity(), getIdentifier("nordevik_username_have_wrong_element", "string"), Toast.LENGTH_SHORT).show();
					}else{//是否全是数字
						try{
							// Since isValidUsername already passed, parsing succeeds only for an
							// all-digit name. For example, "123456" parses and is rejected, while
							// "abc123" throws, so the catch branch below is the normal path.
							new BigInteger(userName);
							Toast.makeText(getActivity(), getIdentifier("nordevik_username_cannot_be_number", "string"), Toast.LENGTH_SHORT).show();
						}catch(Exception e){
							// Bounds are inclusive: "abc12" (5 characters) is rejected, "abc123"
							// passes.
							if((userName.length() < 6) || (userName.length() > 20)){//用户名长度小于6或大于20
								Toast.makeText(getActivity(), getIdentifier("nordevik_username_length_too_short", "string"), Toast.LENGTH_SHORT).show();
							}else if((password.length() < 6) || (password.length() > 20)){//密码长度小于6或大于20
								Toast.makeText(getActivity(), getIdentifier("nordevik_password_length_too_short", "string"), Toast.LENGTH_SHORT).show();
							}else{
								doRegisterAction();
							}
						}
					}
				}
			}
		});
		nordevik_account_register_bt_agree = (Button) v.findViewById(getIdentifier("nordevik_account_register_bt_agree", "id"));
		nordevik_account_register_bt_agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the flag and swaps the button background so its look matches the new
				// state.
				if(nordevik_agree){
					nordevik_agree = false;
					nordevik_account_register_bt_agree.setBackgroundResource(getIdentifier("nordevik_bt_not_agree", "drawable"));
				}else{
					nordevik_agree = true;
					nordevik_account_register_bt_agree.setBackgroundResource(getIdentifier("nordevik_bt_agree", "drawable"));
				}
			}
		});
		nordevik_account_register_tv_agree2 = (TextView) v.findViewById(getIdentifier("nordevik_account_register_tv_agree2", "id"));
		nordevik_account_register_tv_agree2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// ContainerActivity receives function code 3 and the page address. The request
				// code 2 result goes to the hosting activity, not to this fragment.
				bundle.putInt("FUNCTION_CODE", 3);// 服务协议和隐私政策功能
				bundle.putString("SJXY_URL", "https://game.example/public/webnew/XY-2.html");
				intent.putExtras(bundle);			
				intent.setClass(getActivity(), ContainerActivity.class);
				getActivity().startActivityForResult(intent, 2);
				// Zero resources turn off the transition animation.
				getActivity().overridePendingTransition(0, 0);
			}
		});
		nordevik_account_register_tv_yinsi = (TextView) v.findViewById(getIdentifier("nordevik_account_register_tv_yinsi", "id"));
		nordevik_account_register_tv_yinsi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("FUNCTION_CODE", 3);// 服务协议和隐私政策功能
				bundle.putString("SJXY_URL", "https://game.example/yinsi/index");
				intent.putExtras(bundle);			
				intent.setClass(getActivity(), ContainerActivity.class);
				getActivity().startActivityForResult(intent, 2);
				getActivity().overridePendingTransition(0, 0);
			}
		});
		nordevik_account_register_rl4 = (RelativeLayout) v.findViewById(getIdentifier("nordevik_account_register_rl4", "id"));
		// Shows the row with the agreement links only when the user agent flag is set;
		// nordevik_agree stays true either way, so hiding the row does not block registration.
		if(HYGameImp.instance().getUserAgentFlag()){//用户授权初始化
			nordevik_account_register_rl4.setVisibility(View.VISIBLE);
		}else{
			nordevik_account_register_rl4.setVisibility(View.GONE);
		}
		// Runs on each onCreateView, so a recreated view fetches a new random account and
		// overwrites anything typed.
		getRandomAccount();//用户名和密码自动填写方法
		return v;
	}
	/**
	 * 自动填写用户名和密码方法
	 */
	private void getRandomAccount(){
		final HYGameLoadingDialog dialog = new HYGameLoadingDialog(getActivity(), getActivity().getResources().getString(getIdentifier("nordevik_start_to_getaccount", "string")));
		dialog.show();
		HYGameWebApi.getInstance().nordevikGetRandomAccount(new HYGameWebResult() {
					@Override
					public void result(String res) {
						// The dialog closes before parsing. If the response is not JSON, the
						// fields keep their contents; missing keys fill them with empty strings
						// through optString.
						dialog.dismiss();
						try {
							JSONObject json = new JSONObject(res);
							nordevik_account_register_et_user.setText(json.optString("userName"));
							nordevik_account_register_et_pwd1.setText(json.optString("passWord"));
							// The same password goes into both fields, so the match check passes
							// without edits.
							nordevik_account_register_et_pwd2.setText(json.optString("passWord"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	/**
	 * 注册方法
	 */
	private void doRegisterAction(){
		String userName = nordevik_account_register_et_user.getText().toString().trim();
		String password = nordevik_account_register_et_pwd1.getText().toString();
		final HYGameLoadingDialog dialog = new HYGameLoadingDialog(getActivity(), getActivity().getResources().getString(getIdentifier("nordevik_start_to_register", "string")));
		dialog.show();
		HYGameUtils.register(userName, password, new HYGameCommonResult() {
			@Override
			public void onSuccess(String info) {
				dialog.dismiss();
				try {
					// Parsing only confirms the payload is JSON. A non-JSON reply skips the
					// picture and the automatic login.
					new JSONObject(info);
					HYGameUtils.saveAccountPic(getActivity(), "注册", "成功！帐号信息截图已保存到相册中，帐号丢失可以查看截图找回，请妥善保管!\n为了您的帐号安全，请前往个人中心绑定手机和邮箱！", "nordevik_register_rl");
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Waits on a worker thread, not the UI thread; an interruption
								// ends the wait early but the message is still posted.
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Message msg = new Message();
							msg.what = 0;
							handler.sendMessage(msg);
						}
					}).start();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailed(String info) {
				dialog.dismiss();
				try {
					JSONObject failRes = new JSONObject(info);
					Toast.makeText(getActivity(), failRes.optString("error"), Toast.LENGTH_SHORT).show();
					// Only state "-1000" is forwarded to the register view's shared result
					// handler; other failures end with the error toast.
					if(failRes.optString("state").equals("-1000")){
						HYGameRegisterView.getRegResultHandle().onFailed(failRes.optString("state"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * 登录方法
	 */
	private void doLoginAction(final String username, final String pwd){
		final HYGameLoadingDialog dialog = new HYGameLoadingDialog(getActivity(), getActivity().getResources().getString(getIdentifier("nordevik_start_to_login", "string")));
		dialog.show();
		// sjLogin receives the raw field text, while the values stored below come from the trimmed
		// parameters.
		HYGameUtils.sjLogin(nordevik_account_register_et_user.getText().toString(), nordevik_account_register_et_pwd1.getText().toString(), false, new HYGameCommonResult() {
			@Override
			public void onSuccess(String info) {
				try {
					JSONObject obj = new JSONObject(info);
					// Saved with the fixed flags "0", "1", "0" and the server's isidentity value.
					UserDBManager.getInstance().addNormalUserInfo(username, pwd, "0", "1", "0", obj.optString("isidentity"));
					HYGameUtils.createFile(getActivity(), "", username);
					// getString throws if userid is absent, which skips the callback, dialog
					// dismissal and finish. The heartbeat reply is ignored.
					HYGameWebApi.getInstance().nordevikSendHeartData(obj.getString("userid"), getActivity().getPackageName(), new HYGameWebResult() {
						@Override
						public void result(String res) {}
					});
					HYGameImp.instance().getHYGameCb().onLoginSuccess(obj);
					dialog.dismiss();
					Intent intent = new Intent();
					// Result code 10 lets the calling activity know login completed before this
					// one closes.
					getActivity().setResult(10, intent);
					getActivity().finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailed(String info) {
				dialog.dismiss();
				// The failure text is shown as given, whereas registration failures are parsed as
				// JSON first.
				Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * 判断用户名是否只由数字和字母组成
	 */
	private boolean isValidUsername(String str){
		// Accepts only ASCII letters and digits and stops at the first other character, so "ab_12"
		// returns false at '_'. An empty string returns true, but empty names are rejected
		// earlier.
		boolean flag = true;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c >= 'A' && c <= 'Z') {
            } else if (c >= 'a' && c <= 'z') {
            } else if (c >= '0' && c <= '9') {
            } else {
				flag = false;
				break;
			}
        }
        return flag;
	}
	/**
	 * Needs the fragment attached, since it reads resources and the package name through
	 * getActivity.
	 */
	private int getIdentifier(String resName, String resCategory){
		return getActivity().getResources().getIdentifier(resName, resCategory, getActivity().getPackageName());
	}
}
