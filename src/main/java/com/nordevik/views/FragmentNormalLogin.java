/*
 * Shows a login screen for username or password entry, prefills it from accounts saved in
 * UserDBManager, and offers quick login, phone login, registration and password recovery. The
 * login button first asks the server through nordevikJudgePhoneNum whether the entry is a phone
 * number, then logs in by phone or by username. A successful login saves the account locally,
 * creates files through HYGameUtils, sends a heartbeat, passes the server JSON to the game
 * callback and finishes the host activity through the handler. With device verification on, the
 * flow can go through ContainerActivity (request code 2) and resume in onActivityResult. The
 * fields loginInfo, loginType, username, pwd and dialog carry state across these asynchronous
 * callbacks, so dialog must be created before any path that dismisses it.
 */
package com.nordevik.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.interfaces.HYGameWebResult;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.tools.UserDBManager;
import com.nordevik.utils.HYGameImp;
import com.nordevik.utils.HYGameUserInfo;
import com.nordevik.utils.HYGameUtils;
import com.nordevik.views.activitys.ContainerActivity;
import com.nordevik.views.zdy.HYGameEditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentNormalLogin extends Fragment{
	private HYGameEditText nordevik_defaultlogin_et_user,nordevik_defaultlogin_et_pwd;
	private ImageView nordevik_defaultlogin_iv_arrow,nordevik_defaultlogin_iv_eye;
	/**
	 * True while the account list is collapsed and the arrow sits at 0 degrees; only
	 * onAnimationEnd flips it, so it changes after the rotation and not when the list is shown.
	 */
	private boolean is_clockwise=true;
	/**
	 * Set by each caller just before buttonAnimation, which reads them to build the rotation.
	 */
	private float fromRotate,toRotate;
	private ListView nordevik_defaultlogin_userlist;
	private Button nordevik_defaultlogin_bt_fastlogin,nordevik_defaultlogin_bt_phonelogin,nordevik_defaultlogin_bt_login;
	private TextView nordevik_defaultlogin_tv_forgetpwd,nordevik_defaultlogin_tv_register;
	/**
	 * The same list object is handed to AccountBaseAdapter, so deleting a row there also removes
	 * it from this list, and later item clicks index into the shorter list.
	 */
	private List<HYGameUserInfo> userList;
	/**
	 * Copied from the input fields when a typed login starts; dealLoginSuccessResult reads them
	 * later, possibly after the verification screen has returned, so they must not be refreshed in
	 * between.
	 */
	private String username,pwd;
	/**
	 * The account currently shown in the input fields: the first after sorting, the last clicked
	 * row, or the new first row after a deletion.
	 */
	private HYGameUserInfo firstUserInfo;
	
	/**
	 * Holds "username" or "phonenumber" and is set in the same onSuccess that stores the raw login
	 * JSON in loginInfo; dealLoginSuccessResult uses it to pick how the account is saved.
	 */
	private String loginInfo,loginType;//这里主要是用于判断是手机登录还是用户名登录
	
	private RotateAnimation animation ;//箭头旋转动画
	/**
	 * Replaced at the start of every login attempt; dismissed on failure, by the handler before
	 * finishing, or by request 2 returning result 40.
	 */
	private HYGameLoadingDialog dialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every resource is found by name in the host package through getIdentifier, so the layout
		// and ids must exist under exactly these names or lookups return 0.
		View view = inflater.inflate(getIdentifier("nordevik_normal_login_view", "layout"), null);
		nordevik_defaultlogin_tv_forgetpwd = (TextView)view.findViewById(getIdentifier("nordevik_defaultlogin_tv_forgetpwd", "id"));
		nordevik_defaultlogin_tv_forgetpwd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// FUNCTION_CODE tells ContainerActivity which screen to open; request code 1 makes
				// onActivityResult finish this activity when that screen returns result 10.
				Intent tointent = new Intent();
				Bundle userbundle =  new Bundle();
				userbundle.putInt("FUNCTION_CODE", 5);
				
				tointent.putExtras(userbundle);
				tointent.setClass(getActivity(),ContainerActivity.class);
				startActivityForResult(tointent, 1);
				// Passing 0 and 0 turns off the open and close transition animations.
				getActivity().overridePendingTransition(0, 0);
			}
		});
		
		nordevik_defaultlogin_tv_register = (TextView)view.findViewById(getIdentifier("nordevik_defaultlogin_tv_register", "id"));
		nordevik_defaultlogin_tv_register.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent tointent = new Intent();
				Bundle userbundle =  new Bundle();
				userbundle.putInt("FUNCTION_CODE", 2);
				
				tointent.putExtras(userbundle);
				tointent.setClass(getActivity(),ContainerActivity.class);
				startActivityForResult(tointent, 1);
				getActivity().overridePendingTransition(0, 0);
			}
		});
		
		nordevik_defaultlogin_et_user = (HYGameEditText)view.findViewById(getIdentifier("nordevik_defaultlogin_et_user", "id"));
		nordevik_defaultlogin_et_pwd = (HYGameEditText)view.findViewById(getIdentifier("nordevik_defaultlogin_et_pwd", "id"));
		// The password starts masked; the eye toggle compares against
		// HideReturnsTransformationMethod, so this starting value counts as the hidden state.
		nordevik_defaultlogin_et_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		nordevik_defaultlogin_bt_login = (Button)view.findViewById(getIdentifier("nordevik_defaultlogin_bt_login", "id"));
		nordevik_defaultlogin_bt_login.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The username is checked before the password, so only one toast shows. Whitespace
				// still counts as input, and the network call happens only when both fields are
				// non-empty.
				if (nordevik_defaultlogin_et_user.getText().toString().length() == 0) {
					Toast.makeText(getActivity(), getIdentifier("nordevik_no_account", "string"), Toast.LENGTH_SHORT).show();
					
				}
		        else if (nordevik_defaultlogin_et_pwd.getText().toString().length() == 0) {
					Toast.makeText(getActivity(), getIdentifier("nordevik_no_password", "string"), Toast.LENGTH_SHORT).show();
					
				}
		        else {
					doLoginAction();
				}
			}
		});
		
		nordevik_defaultlogin_bt_fastlogin = (Button)view.findViewById(getIdentifier("nordevik_defaultlogin_bt_fastlogin", "id"));
		nordevik_defaultlogin_bt_fastlogin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startQuickLogin();
			}
		});
		
		nordevik_defaultlogin_bt_phonelogin = (Button)view.findViewById(getIdentifier("nordevik_defaultlogin_bt_phonelogin", "id"));
		nordevik_defaultlogin_bt_phonelogin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent tointent = new Intent();
				Bundle userbundle =  new Bundle();
				userbundle.putInt("FUNCTION_CODE", 4);
				
				tointent.putExtras(userbundle);
				tointent.setClass(getActivity(), ContainerActivity.class);
				startActivityForResult(tointent, 1);
				getActivity().overridePendingTransition(0, 0);
			}
		});
		
		nordevik_defaultlogin_iv_arrow = (ImageView)view.findViewById(getIdentifier("nordevik_defaultlogin_iv_arrow", "id"));
		nordevik_defaultlogin_iv_arrow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The toggle does nothing unless the store returns a non-null list of normal
				// accounts. The list's visibility changes at once, while the arrow rotates over
				// 500 ms.
				if (UserDBManager.getInstance().getAllNormalUserInfo() != null) {
					if (is_clockwise) {
						nordevik_defaultlogin_userlist.setVisibility(View.VISIBLE);
						fromRotate = 0.0f;
						toRotate = 180.0f;
					}
					else {
						nordevik_defaultlogin_userlist.setVisibility(View.GONE);
						fromRotate = 180.0f;
						toRotate = 0.0f;
					}
					buttonAnimation();
					
				}
				
			}
		});
		
		nordevik_defaultlogin_iv_eye = (ImageView)view.findViewById(getIdentifier("nordevik_defaultlogin_iv_eye", "id"));
		nordevik_defaultlogin_iv_eye.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TransformationMethod method = nordevik_defaultlogin_et_pwd.getTransformationMethod();
				// Identity comparison with the shared singleton: only the revealed state matches,
				// and any other method, including the initial password mask, leads to revealing
				// the text.
				if (method == HideReturnsTransformationMethod.getInstance()) {
					nordevik_defaultlogin_iv_eye.setImageResource(getIdentifier("nordevik_eye_open", "drawable"));
					nordevik_defaultlogin_et_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				else {
					nordevik_defaultlogin_iv_eye.setImageResource(getIdentifier("nordevik_eye_close", "drawable"));
					nordevik_defaultlogin_et_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				
			}
		});
		
		// Looked up after the listeners that use it are created, which is fine because they run
		// only on later clicks; it must be found before initAccountInfo sets its adapter.
		nordevik_defaultlogin_userlist = (ListView)view.findViewById(getIdentifier("nordevik_defaultlogin_userlist", "id"));
		
		// Runs last, because it writes into the input fields and the list found above.
		initAccountInfo();
	
		return view;
	}
	
	/**
	 * Receives what == 1 from sendFinishMessage and finishes the activity in a later message
	 * rather than inside the login callback. If the fragment is already detached it returns
	 * without dismissing the dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1) {
				if (getActivity() == null) {
					return;
				}
				
				dialog.dismiss();
				getActivity().finish();
				return;
			}
		}
	};
	
	/**
	 * Completes the login at once when HYGameUtils reports that this name has logged in on this
	 * device. Otherwise it asks the server whether the account has a bound phone: a phone opens
	 * the verification screen, no phone shows a notice and completes anyway, and an error only
	 * dismisses the dialog.
	 */
	private void checkDevice(final String name) {
		if (HYGameUtils.checkUserLoginOnThisDevice(getActivity(), name)) {
			dealLoginSuccessResult();
		}
		else {
			HYGameWebApi.getInstance().nordevikCheckIsBindPhone(name, new HYGameWebResult() {
				
				@Override
				public void result(String res) {
					try {
						JSONObject json = new JSONObject(res);
						if (json.has("error")) {
							HYGameUtils.showToastMsg(getActivity(), json.optString("error"), Toast.LENGTH_SHORT);
							dialog.dismiss();
						} else if(json.optString("phone") != null && !json.optString("phone").equals("")) {//已绑定手机时进入验证界面
							Intent tointent = new Intent();
							Bundle userbundle =  new Bundle();
							userbundle.putString("phone", json.optString("phone"));
							userbundle.putString("username", name);
							userbundle.putInt("FUNCTION_CODE", 10);
							tointent.putExtras(userbundle);
							tointent.setClass(getActivity(), ContainerActivity.class);
							
							// Request code 2 with FUNCTION_CODE 10; onActivityResult completes the
							// login on result 30 and only dismisses the dialog on result 40.
							startActivityForResult(tointent, 2);
							getActivity().overridePendingTransition(0, 0);
							
						 } else {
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
	
	private void doLoginAction(){
		// Any reply with an "ok" key means phone login; every other reply, including one that
		// cannot be parsed, falls back to username login.
		HYGameWebApi.getInstance().nordevikJudgePhoneNum(nordevik_defaultlogin_et_user.getText().toString(), new HYGameWebResult() {
			
			@Override
			public void result(String res) {
				try {
					JSONObject json = new JSONObject(res);
					if(json.has("ok")){
						startLoginByPhoneNum();
					}else{
						startLoginByUserName();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					startLoginByUserName();
				}
			}
		});
	}
	
	private void doFirstUserLoginAction(final HYGameUserInfo fUserInfo){
		// Same phone-number test as doLoginAction, but for a stored account used by quick login
		// instead of the typed text.
		HYGameWebApi.getInstance().nordevikJudgePhoneNum(fUserInfo.getUsername(), new HYGameWebResult() {
			
			@Override
			public void result(String res) {
				try {
					JSONObject json = new JSONObject(res);
					if(json.has("ok")){
						startLoginByPhoneNum(fUserInfo);
					}else{
						startLoginByUserName(fUserInfo);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					startLoginByUserName(fUserInfo);
				}
			}
		});
	}
	
	private void startLoginByUserName() {
		dialog = new HYGameLoadingDialog(getActivity(), getActivity().getResources().getString(getIdentifier("nordevik_start_to_login", "string")));
		dialog.show();
		// The fields are read only now, after the server round trip, so edits made while the check
		// ran are used.
		username = nordevik_defaultlogin_et_user.getText().toString();
		pwd = nordevik_defaultlogin_et_pwd.getText().toString();
		
		HYGameUtils.sjLogin(username, pwd, false, new HYGameCommonResult() {
			
			@Override
			public void onSuccess(String info) {
				// loginType and loginInfo must be set before either branch, since
				// dealLoginSuccessResult may run now or later from onActivityResult.
				loginType = "username";
				loginInfo = info;
				
				// With device verification off, the login completes straight away; otherwise
				// checkDevice may detour through the verification screen.
				if (!HYGameImp.instance().getDeviceVerificationFlag()) {
					dealLoginSuccessResult();
				}
				else {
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
	
	/**
	 * Replays a stored account, including its tourist flag. It skips the device check and
	 * completes the login inline instead of through dealLoginSuccessResult.
	 */
	private void startLoginByUserName(final HYGameUserInfo firstUser) {
		dialog = new HYGameLoadingDialog(getActivity(), getActivity().getResources().getString(getIdentifier("nordevik_start_to_login", "string")));
		dialog.show();
		
		HYGameUtils.sjLogin(firstUser.getUsername(), firstUser.getPassword(), firstUser.isTourist(), new HYGameCommonResult() {
			
			@Override
			public void onSuccess(String info) {
				loginType = "username";
				loginInfo = info;
				
				JSONObject obj;
				try {
					obj = new JSONObject(loginInfo);
					// The account is written back to the table matching its kind; the first
					// positional flag is "1" for tourists and "0" for normal accounts, and
					// isidentity comes from the login reply.
					if(firstUser.isTourist()){
						UserDBManager.getInstance().addTouristUserInfo(firstUser.getUsername(), firstUser.getPassword(), "1", "1", "0",obj.optString("isidentity"));
					}
					else {
						UserDBManager.getInstance().addNormalUserInfo(firstUser.getUsername(), firstUser.getPassword(), "0", "1", "0",obj.optString("isidentity"));
					}
					Toast toast = Toast.makeText(getActivity(),
							String.format(getActivity().getResources().getString(getIdentifier("nordevik_welcome_back", "string")), firstUser.getUsername()), Toast.LENGTH_SHORT);
	                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		            toast.show();

		            HYGameUtils.createFile(getActivity(), "", firstUser.getUsername());
		            // Creates a file for both the stored name and the server-returned username,
		            // which may differ.
		            HYGameUtils.createFile(getActivity(), "", obj.getString("username"));
		            // The heartbeat reply is ignored; the login goes on whatever it returns.
		            HYGameWebApi.getInstance().nordevikSendHeartData(obj.getString("userid"), getActivity().getPackageName(), new HYGameWebResult() {
						
						@Override 
						public void result(String res) {

						}
					});
					
					// The game callback receives the whole login reply.
					HYGameImp.instance().getHYGameCb().onLoginSuccess(obj);
					
					sendFinishMessage();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailed(String info) {
				Log.d("kxd", "firstUserLogin failed");
				// A stored tourist account that fails to log in is removed from the local store;
				// normal accounts are kept.
				if(firstUser.isTourist()){
					UserDBManager.getInstance().deleteTouristUserInfo(firstUser.getUsername());
				}
				dialog.dismiss();
				Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void startLoginByPhoneNum() {
		dialog = new HYGameLoadingDialog(getActivity(), getActivity().getResources().getString(getActivity().getResources().getIdentifier("nordevik_start_to_login", "string", getActivity().getPackageName())));
		dialog.show();
		username = nordevik_defaultlogin_et_user.getText().toString();
		pwd = nordevik_defaultlogin_et_pwd.getText().toString();
		
		// Same flow as startLoginByUserName, but it passes the Context to loginByPhoneAndPwd and
		// marks loginType as "phonenumber".
		HYGameUtils.loginByPhoneAndPwd(getActivity(), username, pwd, new HYGameCommonResult() {
			
			@Override
			public void onSuccess(String info) {
				loginInfo = info;
				loginType = "phonenumber";
				
				if (!HYGameImp.instance().getDeviceVerificationFlag()) {
					dealLoginSuccessResult();
				}
				else {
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
	
	/**
	 * Phone-login version of the stored-account replay. It saves the account under the
	 * server-returned username with the last flag "1", where the username path uses "0".
	 */
	private void startLoginByPhoneNum(final HYGameUserInfo firstUser) {
		dialog = new HYGameLoadingDialog(getActivity(), getActivity().getResources().getString(getActivity().getResources().getIdentifier("nordevik_start_to_login", "string", getActivity().getPackageName())));
		dialog.show();
		
		HYGameUtils.loginByPhoneAndPwd(getActivity(), firstUser.getUsername(), firstUser.getPassword(),new HYGameCommonResult() {
			
			@Override
			public void onSuccess(String info) {
				loginInfo = info;
				loginType = "phonenumber";
				
				try {
					JSONObject obj = new JSONObject(loginInfo);
					UserDBManager.getInstance().addNormalUserInfo(obj.getString("username"), firstUser.getPassword(), "0", "1", "1",obj.optString("isidentity"));
					Toast toast = Toast.makeText(getActivity(),
							String.format(getActivity().getResources().getString(getIdentifier("nordevik_welcome_back", "string")), firstUser.getUsername()), Toast.LENGTH_SHORT);
	                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		            toast.show();

		            HYGameUtils.createFile(getActivity(), "", firstUser.getUsername());
		            HYGameUtils.createFile(getActivity(), "", obj.getString("username"));
		            HYGameWebApi.getInstance().nordevikSendHeartData(obj.getString("userid"), getActivity().getPackageName(), new HYGameWebResult() {
						
						@Override 
						public void result(String res) {

						}
					});
					
					HYGameImp.instance().getHYGameCb().onLoginSuccess(obj);
					
					sendFinishMessage();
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
	 * Shared completion step for typed logins, called directly, from checkDevice, or from
	 * onActivityResult after verification. It relies on loginInfo, loginType, username and pwd
	 * from the earlier onSuccess.
	 */
	private void dealLoginSuccessResult() {
		JSONObject obj;
		try {
			obj = new JSONObject(loginInfo);
			if(loginType.equals("username")){
				UserDBManager.getInstance().addNormalUserInfo(username, pwd, "0", "1", "0",obj.optString("isidentity"));
			}
			else if(loginType.equals("phonenumber")){
				// A phone login is saved under the account name from the reply rather than the
				// typed phone number, paired with the typed password.
				UserDBManager.getInstance().addNormalUserInfo(obj.getString("username"), pwd, "0", "1", "1",obj.optString("isidentity"));
			}
			Toast toast = Toast.makeText(getActivity(),
					String.format(getActivity().getResources().getString(getIdentifier("nordevik_welcome_back", "string")), username), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();

            HYGameUtils.createFile(getActivity(), "", username);
            HYGameUtils.createFile(getActivity(), "", obj.getString("username"));
            HYGameWebApi.getInstance().nordevikSendHeartData(obj.getString("userid"), getActivity().getPackageName(), new HYGameWebResult() {
				
				@Override 
				public void result(String res) {
					
				}
			});
			
			HYGameImp.instance().getHYGameCb().onLoginSuccess(obj);
			
			sendFinishMessage();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void startQuickLogin() {
		// Quick login never reads the input fields: an empty table starts new-account creation,
		// otherwise the stored accounts are used.
		if (UserDBManager.getInstance().checkTableIsEmpty()) {//走到此处说明完全是一个新设备,没有记录,此时直接开始调用注册
			loginNewAccount();
		}	
		else {
			// Unlike initAccountInfo, this reads every stored account, so a tourist can come first
			// after sorting. A null list does nothing.
			List<HYGameUserInfo> nList = UserDBManager.getInstance().getAllUserInfo();
			if (nList != null) {
				Collections.sort(nList);
				HYGameUserInfo fUserInfo = nList.get(0);
				if (fUserInfo.getUsername().length() == 0) {
					Toast.makeText(getActivity(), getIdentifier("nordevik_no_account", "string"), Toast.LENGTH_SHORT).show();
				}
				else if(fUserInfo.getPassword().equals("0")) {
					Toast.makeText(getActivity(), getIdentifier("nordevik_no_password", "string"), Toast.LENGTH_SHORT).show();
				}
				else {
					doFirstUserLoginAction(fUserInfo);
				}
			}
		}
	}
	
	/**
	 * Chains random account, registration, credential image, login, local save, heartbeat, game
	 * callback and finish; each failure step dismisses the dialog.
	 */
	private void loginNewAccount() {
		dialog = new HYGameLoadingDialog(getActivity(), getActivity().getResources().getString(getActivity().getResources().getIdentifier("nordevik_start_to_bind", 
				"string", getActivity().getPackageName())));
		dialog.show();
		HYGameWebApi.getInstance().nordevikGetRandomAccount(new HYGameWebResult() {
			
			@Override
			public void result(String res) {
				try {
					JSONObject json = new JSONObject(res);
					if (json.has("error")) {
						dialog.dismiss();
						Toast.makeText(getActivity(), json.getString("error"), Toast.LENGTH_SHORT).show();
					}
					else {
						// optString gives empty strings if these keys are missing, and those are
						// sent on to register unchanged.
						final String new_name = json.optString("userName");
						final String new_pwd = json.optString("passWord");
						HYGameUtils.register(new_name, new_pwd, new HYGameCommonResult() {
							
							@Override
							public void onSuccess(String info) {//注册成功
								// The credential image is saved right after registration, before
								// the login, so it exists even if the login then fails.
								createPic(new_name, new_pwd);
								HYGameUtils.sjLogin(new_name, new_pwd, false, new HYGameCommonResult() {
									
									@Override
									public void onSuccess(String info) {
										try {
											JSONObject obj = new JSONObject(info);
									        // A quick-login account is stored as a normal account,
									        // not as a tourist.
									        UserDBManager.getInstance().addNormalUserInfo(new_name, new_pwd, "0", "1", "0",obj.optString("isidentity"));
											HYGameWebApi.getInstance().nordevikSendHeartData(obj.getString("userid"), getActivity().getPackageName(), new HYGameWebResult() {
												
												@Override 
												public void result(String res) {
												}
											});
											
											HYGameImp.instance().getHYGameCb().onLoginSuccess(obj);
											
											sendFinishMessage();
										} catch (JSONException e) {
											e.printStackTrace();
											dialog.dismiss();
										}
									}
									
									@Override
									public void onFailed(String info) {
										dialog.dismiss();
										try {
											// Here the failure text is parsed as JSON and its
											// "error" value shown, unlike the other failure paths,
											// which show the raw text.
											JSONObject failRes = new JSONObject(info);
											Toast.makeText(getActivity(), failRes.optString("error"), Toast.LENGTH_SHORT).show();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
							}
							
							@Override
							public void onFailed(String info) {//注册失败
								dialog.dismiss();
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
	
	private void buttonAnimation() {
		// Rotates around the arrow's own centre (0.5, 0.5 relative to itself), for example from 0
		// to 180 degrees when opening the list.
		animation = new RotateAnimation(fromRotate, toRotate, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(500);//设置动画持续时间
		// setFillAfter keeps the arrow at its end angle after the animation, so the next rotation
		// starts from where it visibly stopped.
		animation.setFillAfter(true);

		animation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// 开始时禁止所有点击事件
				nordevik_defaultlogin_iv_arrow.setEnabled(false);
				nordevik_defaultlogin_userlist.setEnabled(false);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The direction flips only here, so the next click picks the opposite rotation.
				if (is_clockwise) {
					is_clockwise = false;
				}
				else {
					is_clockwise = true;
				}
				
				nordevik_defaultlogin_iv_arrow.setEnabled(true);
				nordevik_defaultlogin_userlist.setEnabled(true);
			}
		});
		//将动画与图片绑定
		nordevik_defaultlogin_iv_arrow.startAnimation(animation);

	}
	
	/**
	 * Draws a 400 by 400 white bitmap with a 50 px title and the account name and password at 25
	 * px, and saves it as a PNG in the app's files directory under a name with a 14-digit
	 * timestamp. It then adds a copy to the media gallery and shows a notice.
	 */
	private void createPic(String name,String pwd) {
			 Bitmap bitmap = Bitmap.createBitmap(400, 400, Config.ARGB_8888);
             Canvas canvas = new Canvas(bitmap);
             Paint paint = new Paint(); 
             paint.setColor(Color.BLACK); 
             paint.setStrokeWidth(20);
             paint.setTextSize(50);
             canvas.drawColor(Color.WHITE);

             canvas.drawText("快速游戏账号", 50, 50, paint);

             paint.setColor(Color.BLACK); 
             paint.setStrokeWidth(20);
             paint.setTextSize(25);            
              canvas.drawText("帐号：" + name, 10,150, paint);
              canvas.drawText("密码：" + pwd, 10,250, paint);
              
             SimpleDateFormat formatter   =   new   SimpleDateFormat("yyyyMMddHHmmss");   
   	         Date   curDate   =   new   Date(System.currentTimeMillis());//获取当前时间       
   	         String   timeimage   =   formatter.format(curDate); 
   	         String fileName = "sjhy_快速游戏账号_"+ timeimage+".png";
   	         String file = getActivity().getFilesDir().getAbsolutePath();
   	         String imgFile = file + "/" +fileName ;
	              
              try {   
                  OutputStream os = new FileOutputStream(imgFile);  
                  // PNG is lossless, so the quality value 100 has no effect.
                  bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                  os.close();
              } catch (IOException e) {   
              	e.printStackTrace();    
              	// If the file cannot be written, the method returns before the gallery insert, the
              	// scan broadcast and the notice.
              	return ;
              }

		 
			final File picFile = new File(imgFile);

			try {
				 // insertImage copies the file into the shared image collection under fileName; if
				 // that fails, the scan and notice still run.
				 MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),picFile.getAbsolutePath(), fileName, null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
            Uri uri = Uri.fromFile(picFile);
            // Asks the media scanner to index the private file as well.
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            
            Toast toast = Toast.makeText(getActivity(),"帐号信息截图已保存到相册中，帐号丢失可以查看截图找回，请妥善保管!\n为了您的帐号安全，请前往个人中心绑定手机和邮箱！",
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

	}
	
	private void initAccountInfo() {
		// Only normal accounts are listed. A null result leaves both fields empty and the list
		// without an adapter, so the arrow toggle also does nothing.
		userList = UserDBManager.getInstance().getAllNormalUserInfo();
		if (userList != null) {
//			加入默认用户排序
			Collections.sort(userList);
			firstUserInfo = userList.get(0);
			nordevik_defaultlogin_et_user.setTextColor(Color.BLACK);
			nordevik_defaultlogin_et_user.setText(firstUserInfo.getUsername());
			nordevik_defaultlogin_et_pwd.setTextColor(Color.BLACK);
			// A password of "0" means none was saved, so the field is cleared instead of showing
			// "0".
			if (!firstUserInfo.getPassword().equals("0")) {
				nordevik_defaultlogin_et_pwd.setText(firstUserInfo.getPassword());
			}
			else {
				nordevik_defaultlogin_et_pwd.setText("");
			}
			nordevik_defaultlogin_userlist.setAdapter(new AccountBaseAdapter(getActivity(),userList));
			nordevik_defaultlogin_userlist.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int i,
						long l) {
					/* 点击列表项时填入对应的用户名和密码 */
					firstUserInfo = userList.get(i);
					nordevik_defaultlogin_et_user.setTextColor(Color.BLACK);
					nordevik_defaultlogin_et_user.setText(firstUserInfo.getUsername());
					nordevik_defaultlogin_et_pwd.setTextColor(Color.BLACK);
					if (!firstUserInfo.getPassword().equals("0")) {
						nordevik_defaultlogin_et_pwd.setText(firstUserInfo.getPassword());
					}
					else {
						nordevik_defaultlogin_et_pwd.setText("");
					}
					
					if (is_clockwise) {
						nordevik_defaultlogin_userlist.setVisibility(View.VISIBLE);
						fromRotate = 0.0f;
						toRotate = 180.0f;
					}
					else {
						nordevik_defaultlogin_userlist.setVisibility(View.GONE);
						fromRotate = 180.0f;
						toRotate = 0.0f;
					}
					buttonAnimation();
				}
				
			});
		}
	}
	
	/**
	 * Builds rows straight from data in getView, which is the same list object as userList.
	 */
	private class AccountBaseAdapter extends BaseAdapter {
		private List<HYGameUserInfo> data;
		private LayoutInflater inflater;
		private Context context;

		public AccountBaseAdapter(Context context, List<HYGameUserInfo> data) {
			this.context = context;
			this.data = data;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The row's views are found once when it is inflated and kept in the tag as a
			// ListItem, so recycled rows skip the lookups.
			ListItem listitem = null;
			if (convertView == null) {
				convertView = inflater.inflate(getActivity().getResources().getIdentifier("nordevik_account_info", "layout", getActivity().getPackageName()), null);
				listitem = new ListItem();
				listitem.name = (TextView) convertView
						.findViewById(context.getResources()
								.getIdentifier("nordevik_default_login_list_user_name", "id", context.getPackageName()));
				listitem.lasttime = (TextView) convertView
						.findViewById(context.getResources()
								.getIdentifier("nordevik_default_login_list_lasttime", "id", context.getPackageName()));
				listitem.smrz = (TextView) convertView
						.findViewById(context.getResources()
								.getIdentifier("nordevik_default_login_list_smrz", "id", context.getPackageName()));
				listitem.delete = (ImageView) convertView
						.findViewById(context.getResources()
								.getIdentifier("nordevik_default_login_list_delete_user", "id", context.getPackageName()));
				convertView.setTag(listitem);
			} else
				listitem = (ListItem) convertView.getTag();
			final HYGameUserInfo userInfo = data.get(position);
			// ARGB colour: fully opaque grey.
			listitem.name.setTextColor(0xff737373);
			listitem.name.setText(String.format(getActivity().getResources()
					.getString(getActivity().getResources()
							.getIdentifier("nordevik_list_name", "string", getActivity().getPackageName())), userInfo.getUsername()));
			listitem.lasttime.setTextColor(0xff737373);
			listitem.lasttime.setText(String.format(getActivity().getResources()
					.getString(getActivity().getResources()
							.getIdentifier("nordevik_list_time", "string", getActivity().getPackageName())), HYGameUtils.timeStampToDate(userInfo.getLogintime(), null)));
			
			// The verification-status label appears only when HYGameImp.isShowRzxx is true;
			// INVISIBLE still keeps its space so rows line up.
			if (HYGameImp.instance().isShowRzxx()) {
				listitem.smrz.setVisibility(View.VISIBLE);
				// Blue text when isSMRZSuccess is true, red otherwise.
				if (userInfo.isSMRZSuccess()) {
					listitem.smrz.setTextColor(0xff33b5e5);
					listitem.smrz.setText(getActivity().getResources()
							.getString(getActivity().getResources()
									.getIdentifier("nordevik_list_smrz_1", "string", getActivity().getPackageName())));
				}
				else {
					listitem.smrz.setTextColor(0xffff4444);
					listitem.smrz.setText(getActivity().getResources()
							.getString(getActivity().getResources()
									.getIdentifier("nordevik_list_smrz_2", "string", getActivity().getPackageName())));
				}
			}
			else {
				listitem.smrz.setVisibility(View.INVISIBLE);
			}
			// Captured per row so the delete handler compares the name bound to this row.
			final String username = userInfo.getUsername();
			listitem.delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					/* 删除该账号的本地记录并从列表中移除 */
					UserDBManager.getInstance().deleteUserInfo(userInfo.username);
					Log.d("kxd", "username = " + username);
					Log.d("kxd", "et_user = " + nordevik_defaultlogin_et_user.getText().toString());
					// Only deleting the account shown in the username field changes the fields:
					// they refill from the new first row, or when no rows remain they clear and
					// the list collapses.
					if (username.equals(nordevik_defaultlogin_et_user.getText().toString())) {
						data.remove(position);
						if (data.size() > 0) {
							firstUserInfo = data.get(0);
							nordevik_defaultlogin_et_user.setTextColor(Color.BLACK);
							nordevik_defaultlogin_et_user.setText(firstUserInfo.getUsername());
							nordevik_defaultlogin_et_pwd.setTextColor(Color.BLACK);
							if (!firstUserInfo.getPassword().equals("0")) {
								nordevik_defaultlogin_et_pwd.setText(firstUserInfo.getPassword());
							}
							else {
								nordevik_defaultlogin_et_pwd.setText("");
							}
						} else {
							nordevik_defaultlogin_et_user.setText("");
							nordevik_defaultlogin_et_pwd.setText("");
							nordevik_defaultlogin_userlist.setVisibility(View.GONE);
							// Rotates the arrow back to 0; when the animation ends, is_clockwise
							// flips back to true.
							fromRotate = 180.0f;
							toRotate = 0.0f;
							buttonAnimation();
						}
					} else {
						data.remove(position);
					}
					// Rebinding after the removal gives each row's delete handler its new
					// position.
					AccountBaseAdapter.this.notifyDataSetChanged();
				}
			});
			return convertView;
		}

		/**
		 * Holds the four views of one row for reuse through the row's tag.
		 */
		public final class ListItem {
			public TextView name, lasttime,smrz;
			public ImageView delete;
		}
	}
	
	private int getIdentifier(String name,String type) {
		// Needs an attached activity, since both the resources and the package name come from
		// getActivity.
		return getActivity().getResources().getIdentifier(name, type, getActivity().getPackageName());
	}
	
	private void sendFinishMessage() {
		Message msg = new Message();
		msg.what = 1;
		// Posts the finish through the handler instead of finishing inside the caller's callback.
		handler.sendMessage(msg);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("kxd", "FragmentNormalLogin onResult");

		// Request 1 comes from the forget-password, register and phone-login screens; result 10
		// finishes this activity.
		if (requestCode == 1 && resultCode == 10) {//登录成功时
			getActivity().finish();
		}
		if (requestCode == 2 && resultCode == 30) {// 登录成功
			// Result 30 from the verification screen completes the login with the state saved
			// before checkDevice.
			dealLoginSuccessResult();
		}
		
		if (requestCode == 2 && resultCode == 40) {
			// Result 40 only closes the dialog from the login attempt and leaves this screen open.
			dialog.dismiss();
		}
	}
}
