/*
 * Runs phone login by SMS code, with every resource looked up by name at runtime. The focus change
 * on the code field, the get-code button and the login button each call checkPhoneRegister with an
 * action of 0, 1 or 2. That method chains two server checks on the phone number and then,
 * depending on the second reply, either shows the rl2 panel or goes on to request a code or log
 * in. A code request starts a 60-second countdown in which a Timer posts ticks to a Handler that
 * relabels the button. A successful login stores the user locally, reports to the game callback
 * and finishes the activity.
 */
package com.nordevik.views;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPhoneLoginByCode extends Fragment {
	private HYGameEditText nordevik_phone_login_by_code_et_phone, nordevik_phone_login_by_code_et_code;
	private RelativeLayout nordevik_phone_login_by_code_rl2;
	private Button nordevik_phone_login_by_code_bt_login, nordevik_phone_login_by_code_bt_getCode;
	/**
	 * Shared by startTimer, the handler and the login success path; null whenever no countdown is
	 * running.
	 */
	private Timer timer;
	private int timeCount;
	private TextView nordevik_phone_login_by_code_tv_register, nordevik_phone_login_by_code_tv_forgetpwd;
	/**
	 * Set in startPhoneLogin and read later in its async success callback, so it must outlive that
	 * method call.
	 */
	private String pwd;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Inflated with a null parent; the layout ID comes from a lookup by name rather than a
		// generated R constant.
		View view = inflater.inflate(getIdentifier("nordevik_phone_login_by_code_view", "layout"), null);
		
		nordevik_phone_login_by_code_et_phone = (HYGameEditText) view.findViewById(getIdentifier("nordevik_phone_login_by_code_et_phone", "id"));
		nordevik_phone_login_by_code_et_code = (HYGameEditText) view.findViewById(getIdentifier("nordevik_phone_login_by_code_et_code", "id"));
		// Action 0 only updates the visibility of rl2 after the checks; it never requests a code
		// or logs in.
		nordevik_phone_login_by_code_et_code.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				checkPhoneRegister(0);
			}
		});
		nordevik_phone_login_by_code_bt_login = (Button) view.findViewById(getIdentifier("nordevik_phone_login_by_code_bt_login", "id"));
		nordevik_phone_login_by_code_bt_login.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty code stops here with a toast and makes no network call.
				if(nordevik_phone_login_by_code_et_code.getText().toString().length() == 0){
					Toast.makeText(getActivity(), getIdentifier("nordevik_no_code", "string"), Toast.LENGTH_SHORT).show();
				}else{
					checkPhoneRegister(2);
				}
			}
		});
		nordevik_phone_login_by_code_bt_getCode = (Button) view.findViewById(getIdentifier("nordevik_phone_login_by_code_bt_getCode", "id"));
		nordevik_phone_login_by_code_bt_getCode.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkPhoneRegister(1);
			}
		});
		nordevik_phone_login_by_code_rl2 = (RelativeLayout) view.findViewById(getIdentifier("nordevik_phone_login_by_code_rl2", "id"));
		// Hidden at start; only a reply carrying an "ok" key in the second check of
		// checkPhoneRegister makes it visible.
		nordevik_phone_login_by_code_rl2.setVisibility(View.INVISIBLE);
		nordevik_phone_login_by_code_tv_forgetpwd = (TextView) view.findViewById(getIdentifier("nordevik_phone_login_by_code_tv_forgetpwd", "id"));
		nordevik_phone_login_by_code_tv_forgetpwd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// ContainerActivity reads FUNCTION_CODE to choose its screen; both links here use
				// request code 1 and differ only in this value (5 here, 2 below).
				bundle.putInt("FUNCTION_CODE", 5);
				intent.putExtras(bundle);
				intent.setClass(getActivity(), ContainerActivity.class);
				getActivity().startActivityForResult(intent, 1);
				getActivity().overridePendingTransition(0, 0);
				
			}
		});
		nordevik_phone_login_by_code_tv_register = (TextView) view.findViewById(getIdentifier("nordevik_phone_login_by_code_tv_register", "id"));
		nordevik_phone_login_by_code_tv_register.setOnClickListener(new OnClickListener() {
			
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
	 * The action decides what follows the two checks: 0 changes only visibility, 1 calls getCode
	 * and 2 calls startPhoneLogin. The second request runs only from inside the first request's
	 * callback.
	 */
	private void checkPhoneRegister(final int action){
		final String phoneString = nordevik_phone_login_by_code_et_phone.getText().toString();
		if(phoneString.length() == 0){
			Toast.makeText(getActivity(), getIdentifier("nordevik_no_phone", "string"), Toast.LENGTH_SHORT).show();
			return;
		}
		HYGameWebApi.getInstance().nordevikJudgePhoneNum(phoneString, new HYGameWebResult() {
			
			@Override
			public void result(String res) {
				try{
					JSONObject json = new JSONObject(res);
					// Only a first reply with an "ok" key leads to the registration check; any
					// other reply hides rl2 and shows the error-phone toast.
					if(json.has("ok")){
						HYGameWebApi.getInstance().nordevikCheckPhoneNumRegister(phoneString, 
								HYGameImp.instance().getImei(), HYGameImp.instance().getAppKey(), HYGameImp.instance().getAppChannel(), 
								new HYGameWebResult() {
									
									@Override
									public void result(String res) {
										try{
											JSONObject json = new JSONObject(res);
											// An "ok" key here ends the flow with rl2 shown, so
											// neither getCode nor startPhoneLogin runs for any
											// action.
											if(json.has("ok")){
												nordevik_phone_login_by_code_rl2.setVisibility(View.VISIBLE);
											}else{
												nordevik_phone_login_by_code_rl2.setVisibility(View.INVISIBLE);
												if(action == 1)
												getCode();
												else if(action == 2){
													startPhoneLogin();
												}
											}
										}catch(JSONException e){
											e.printStackTrace();
										}
									}
								});
					}else{
						nordevik_phone_login_by_code_rl2.setVisibility(View.INVISIBLE);
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(getActivity(), getIdentifier("nordevik_error_phone", "string"), Toast.LENGTH_SHORT).show();
							}
						});
						
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Ticks start after 1 s and repeat every 1 s. The handler lowers timeCount once per tick, so
	 * the button is re-enabled about 60 s later.
	 */
	private void startTimer(){
		timer = new Timer();
		timeCount = 60;
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so it sends a message and leaves all
				// view changes to the handler's thread.
				Message msg = new Message();
				msg.arg1 = 0;
				handler.sendMessage(msg);
			}
		}, 1000, 1000);
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 0: {
				// When the fragment is no longer attached, the countdown is stopped without
				// touching any views. Otherwise getActivity() would throw below.
				if(getActivity() == null){
					if(timer != null){
						timer.cancel();
						timer = null;
					}
					break;
				}
				timeCount -= 1;
				// For example, with timeCount at 60 the first tick shows 59. The sixtieth tick
				// brings it to 0, which cancels the timer and restores the plain label.
				if(timeCount <= 0){
					timer.cancel();
					timer = null;
					nordevik_phone_login_by_code_bt_getCode.setEnabled(true);
					nordevik_phone_login_by_code_bt_getCode.setText(getActivity().getResources().getString(getIdentifier("nordevik_get_code", "string")));
				}else{
					// The format string takes the remaining seconds as its single argument.
					nordevik_phone_login_by_code_bt_getCode.setText(String.format(getActivity().getResources().getString(getIdentifier("nordevik_get_code_second", "string")), timeCount));
				}
			}
				break;
			}
		}
	};
	
	private void getCode(){
		// Trimmed here, unlike the untrimmed check in checkPhoneRegister.
		String phoneNumber = nordevik_phone_login_by_code_et_phone.getText().toString().trim();
		if(phoneNumber.length() == 0) {
			Toast.makeText(getActivity(), getIdentifier("nordevik_no_phone", "string"), Toast.LENGTH_SHORT).show();
			return;
		}
		// Disabled to block repeat requests. It comes back on an "error" reply, a parse failure,
		// or the end of the countdown.
		nordevik_phone_login_by_code_bt_getCode.setEnabled(false);
		final HYGameLoadingDialog dialog = new HYGameLoadingDialog(getActivity(), 
				getActivity().getResources().getString(getIdentifier("nordevik_start_to_getcode", "string")));
		dialog.show();
		HYGameWebApi.getInstance().nordevikRequestPhoneLoginCode(phoneNumber, new HYGameWebResult() {
			
			@Override
			public void result(String res) {
				try{
					JSONObject json = new JSONObject(res);
					// A reply with an "error" key shows the server's message. Any other parsable
					// reply counts as sent and starts the countdown.
					if(json.has("error")){
						nordevik_phone_login_by_code_bt_getCode.setEnabled(true);
						Toast.makeText(getActivity(), json.optString("error"), Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}else{
						
						dialog.dismiss();
						startTimer();
					}
				}catch(JSONException e){
					e.printStackTrace();
					dialog.dismiss();
					nordevik_phone_login_by_code_bt_getCode.setEnabled(true);
				}
			}
		});
	}
	
	private void startPhoneLogin(){
		if(nordevik_phone_login_by_code_et_phone.getText().toString().length() == 0){
			Toast.makeText(getActivity(), getIdentifier("nordevik_no_code", "string"), Toast.LENGTH_SHORT).show();
		}else{
			final HYGameLoadingDialog dialog = new HYGameLoadingDialog(getActivity(), 
					getActivity().getResources().getString(getIdentifier("nordevik_start_to_getcode", "string")));
			dialog.show();
			final String username = nordevik_phone_login_by_code_et_phone.getText().toString();
			// A null cursor stands for "no saved user", marked by the sentinel "0" in pwd.
			Cursor cursor = UserDBManager.getInstance().searchNormalUserInfoByUserName(username);
			if(cursor == null)
				pwd = "0";
			else{
				pwd = cursor.getString(cursor.getColumnIndex("password"));
				cursor.close();
			}
			
			HYGameUtils.loginByPhoneAndCode(getActivity(), nordevik_phone_login_by_code_et_phone.getText().toString().trim(), 
					nordevik_phone_login_by_code_et_code.getText().toString().trim(), new HYGameCommonResult() {
				
				@Override
				public void onSuccess(String info) {
					try{
						JSONObject obj = new JSONObject(info);
						// The sentinel is replaced by the server's "pwd" value, or by an empty
						// string when that key is absent.
						if(pwd.equals("0"))
							pwd = obj.optString("pwd", "");
						UserDBManager.getInstance().addNormalUserInfo(username, pwd, "0", "1", "1", obj.optString("isidentity"));
						Toast toast = Toast.makeText(getActivity(), String.format(getActivity().getResources().getString(getIdentifier("nordevik_welcome_back", "string")), username), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
						toast.show();
						HYGameUtils.createFile(getActivity(), "", username);
						// The heartbeat reply is ignored. getString throws JSONException if
						// "userid" is missing, which skips everything after this call.
						HYGameWebApi.getInstance().nordevikSendHeartData(obj.getString("userid"), getActivity().getPackageName(), new HYGameWebResult() {
							
							@Override
							public void result(String res) {
								
							}
						});
						dialog.dismiss();
						// The game callback receives the whole login response object.
						HYGameImp.instance().getHYGameCb().onLoginSuccess(obj);
						// the countdown may already have finished and cleared the timer
						if(timer != null){
							timer.cancel();
							timer = null;
						}
						nordevik_phone_login_by_code_bt_getCode.setEnabled(true);
						nordevik_phone_login_by_code_bt_getCode.setText(getActivity().getResources().getString(getIdentifier("nordevik_get_code", "string")));
						Intent intent = new Intent();
						// Result code 10 tells the launching activity that login succeeded before
						// this one finishes.
						getActivity().setResult(10, intent);
						getActivity().finish();
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailed(String info) {
					// On failure only the dialog and a toast are handled; the countdown and button
					// state stay as they are.
					dialog.dismiss();
					Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	/**
	 * Resolves a resource ID by name in the host app's package. The name is the one passed in, so
	 * a missing name returns 0; it also needs an attached activity.
	 */
	private int getIdentifier(String name, String type){
		return getActivity().getResources().getIdentifier(name, type, getActivity().getPackageName());
	}
}
