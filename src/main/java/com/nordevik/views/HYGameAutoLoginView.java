/*
 * Shows a two-second countdown that logs in with the first stored account after sorting, or sends
 * the user to the normal login screen. The constructor loads the accounts and, if the first one
 * has a saved password, starts a worker thread. That thread ticks every 100 ms while watching a
 * flag set by the switch-account button, then posts a code to the handler: 0 opens normal login, 1
 * starts the login. The login asks the server whether the stored name is a phone number and runs a
 * phone or username login. On success it saves the account, shows a welcome toast, posts code 3 to
 * finish the activity and notifies the game callback.
 */
package com.nordevik.views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.interfaces.HYGameWebResult;
import com.nordevik.interfaces.IContainerView;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.tools.UserDBManager;
import com.nordevik.utils.HYGameImp;
import com.nordevik.utils.HYGameUserInfo;
import com.nordevik.utils.HYGameUtils;
import com.nordevik.views.activitys.ContainerActivity;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自动登录，默认登录的是排在数据库第一个的账号
 * 
 *
 */
public class HYGameAutoLoginView implements IContainerView {

	/**
	 * Serves as the content host, as the context for resources and toasts, and as the target of
	 * every runOnUiThread call.
	 */
	private ContainerActivity activity;
	
	private List<HYGameUserInfo> userList;
	/**
	 * Set in the constructor before the worker thread starts, and read by every later login step.
	 */
	private HYGameUserInfo firstUserInfo;
	private TextView nordevik_auto_login_account;
	private TextView nordevik_auto_login_tv;
	/**
	 * The loop stops at 20, so a full countdown is 20 × 100 ms = 2 s; the counter is reset to 0
	 * after the loop.
	 */
	private int count = 0;//计数器，每100毫秒记一个数，用来在循环中做倒计时
	private RelativeLayout nordevik_auto_login_rl1;
	/**
	 * Written by the click listener on the UI thread and polled by the countdown thread, which is
	 * why it is volatile.
	 */
	private volatile boolean switchClicked = false;//切换账号按钮是否被点击过
	private ImageView nordevik_auto_login_iv_switchuser;//切换账号按钮
	private ImageView nordevik_auto_login_iv_loading;//那个转圈的
	
	public HYGameAutoLoginView(final ContainerActivity activity, Bundle bundle) {
		this.activity = activity;
		// The layout and every view id are looked up by name through getIdentifier, so these
		// resource names must exist in the app's package.
		this.activity.setContentView(this.getIdentifier("nordevik_auto_login_view", "layout"));
		nordevik_auto_login_account = (TextView) this.activity.findViewById(this.getIdentifier("nordevik_auto_login_account", "id"));
		nordevik_auto_login_tv = (TextView) this.activity.findViewById(this.getIdentifier("nordevik_auto_login_tv", "id"));
		nordevik_auto_login_iv_loading = (ImageView) this.activity.findViewById(this.getIdentifier("nordevik_auto_login_iv_loading", "id"));
		/**
		 * 小圆圈的转动
		 */
		RotateAnimation rotate = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		LinearInterpolator lin = new LinearInterpolator();
		rotate.setInterpolator(lin);
		// One full turn takes 2000 ms, repeated indefinitely with a linear interpolator, so the
		// spinner turns at a constant speed.
		rotate.setDuration(2000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setFillAfter(true);
		rotate.setStartOffset(10);
		nordevik_auto_login_iv_loading.setAnimation(rotate);
		nordevik_auto_login_rl1 = (RelativeLayout) this.activity.findViewById(this.getIdentifier("nordevik_auto_login_rl1", "id"));
		switchClicked = false;
		nordevik_auto_login_iv_switchuser = (ImageView) this.activity.findViewById(this.getIdentifier("nordevik_auto_login_iv_switchuser", "id"));
		nordevik_auto_login_iv_switchuser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only sets the flag; the countdown thread sees it on its next tick, at most about
				// 100 ms later, and then posts code 0.
				switchClicked = true;
			}
		});
		userList = UserDBManager.getInstance().getAllUserInfo();
		/**
		 * 当数据库有账号时，进行自动登录
		 */
		if(userList != null) {
			// Sorting uses HYGameUserInfo's natural ordering, so which account lands at index 0
			// depends on its compareTo.
			Collections.sort(userList);
			firstUserInfo = userList.get(0);//拿到第一个账号
			nordevik_auto_login_account.setText(String.format(this.activity.getResources().getString(this.getIdentifier("nordevik_auto_login_account", "string")), firstUserInfo.getUsername()));
			// A stored password of "0" marks an account without a saved password, and such an
			// account skips the countdown entirely.
			if(firstUserInfo.getPassword().equals("0")) {//没有保存密码，去普通登录
				goToNormalLogin();
				return;
			}
		} else {
			goToNormalLogin();
			return;
		}
		// The countdown runs off the UI thread so its sleeps do not block it; every text change is
		// posted back with runOnUiThread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Ends after 20 ticks, or on the first tick after a click. Example: a click at
				// about 0.75 s is seen when count is 8, the loop exits with switchClicked true,
				// and code 0 is sent.
				while(count<20 && !switchClicked) {
					if(count == 0) {
						//倒计时2
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								nordevik_auto_login_tv.setText(String.format(activity.getResources().getString(getIdentifier("nordevik_auto_login_countdown", "string")), "2"));
							}
						});
					}
					if(count == 10) {
						//倒计时1
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								nordevik_auto_login_tv.setText(String.format(activity.getResources().getString(getIdentifier("nordevik_auto_login_countdown", "string")),"1"));
							}
						});
					}
					// Tick 19 is the last pass, so the final message appears about 100 ms before
					// code 1 is sent.
					if(count == 19) {
						//倒计时完毕
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								nordevik_auto_login_tv.setText(activity.getResources().getString(getIdentifier("nordevik_auto_login_msg", "string")));
							}
						});
					}
					count++;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// An interrupt only cuts one sleep short; the loop still counts that tick
						// and keeps going.
						e.printStackTrace();
					}
				}
				count = 0;
				// The handler below reads these codes: 0 for a skipped countdown, 1 for a
				// completed one.
				if(switchClicked) {
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
				
			}
		}).start();
	}
	
	/**
	 * As a field it is ready before the constructor starts the thread. The no-argument Handler
	 * binds to the looper of the thread that constructs this view, so handleMessage runs there and
	 * may touch views.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				//倒计时未完成就跳过
				goToNormalLogin();
				break;
			case 1:
				//倒计时2秒钟完成，隐藏倒计时并去登录
				nordevik_auto_login_rl1.setVisibility(View.INVISIBLE);
				startAutoLogin();
				break;
			// Both login paths send code 3 after a successful login to close this screen.
			case 3:
				activity.finish();
				break;
			default:
				break;
			}
		}
	};
	
	private void startAutoLogin() {
		// Checks the saved-password marker again before contacting the server.
		if(firstUserInfo.getPassword().equals("0")) {
			goToNormalLogin();
		} else {
			doLoginAction();
		}
	}
	
	private void doLoginAction() {
		// The server decides whether the stored name is a phone number. Only a JSON reply holding
		// an "ok" key picks the phone path; any other reply, or one that cannot be parsed, falls
		// back to username login.
		HYGameWebApi.getInstance().nordevikJudgePhoneNum(firstUserInfo.getUsername(), new HYGameWebResult() {

			@Override
			public void result(String res) {
				try {
					JSONObject obj = new JSONObject(res);
					if(obj.has("ok")) {//用户输入的是手机号
						startLoginByPhoneNum();
					} else {
						startLoginByUserName();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					startLoginByUserName();
				}
			}
		});
	}
	
	private void startLoginByUserName() {
		/**
		 * 弹出dialog
		 */
		final HYGameLoadingDialog dialog = new HYGameLoadingDialog(activity, this.activity.getResources().getString(getIdentifier("nordevik_start_to_login", "string")));
		dialog.show();
		final String username = firstUserInfo.getUsername();
		final String pwd = firstUserInfo.getPassword();
		// The guest flag is passed along with the stored credentials, and the outcome arrives
		// through onSuccess or onFailed.
		HYGameUtils.sjLogin(username, pwd,firstUserInfo.isTourist(), new HYGameCommonResult() {
			
			@Override
			public void onSuccess(String info) {
				try {
					// Saves the account again with the same credentials and flags plus the
					// isidentity value from the response, through the guest or the normal add
					// method according to the account type.
					final JSONObject obj = new JSONObject(info);
					if(firstUserInfo.isTourist()) {
						UserDBManager.getInstance().addTouristUserInfo(username, pwd, firstUserInfo.isTourist()?"1":"0", firstUserInfo.isBind()?"1":"0","0",obj.optString("isidentity"));
					} else {
						UserDBManager.getInstance().addNormalUserInfo(username, pwd, firstUserInfo.isTourist()?"1":"0", firstUserInfo.isBind()?"1":"0","0",obj.optString("isidentity"));
					}
					HYGameUtils.createFile(activity, "", username);
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast toast = Toast.makeText(activity, String.format(activity.getResources().getString(getIdentifier("nordevik_welcome_back", "string")), username), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 80);
							toast.show();
							dialog.dismiss();
						}
					});
					
					
					// The heartbeat's reply is ignored.
					HYGameWebApi.getInstance().nordevikSendHeartData(obj.getString("userid"), activity.getPackageName(), new HYGameWebResult() {

						@Override
						public void result(String res) {
							//do nothing
						}
					});
					
					// Code 3 makes the handler finish the activity, and then the game's login
					// callback receives the whole response object. If parsing above throws
					// JSONException, it is only printed and none of these steps run.
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
					HYGameImp.instance().getHYGameCb().onLoginSuccess(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailed(final String info) {
				/**
				 * 去掉数据库账号密码，让用户重新输入密码登录
				 */
				if(info.contains(String.format(activity.getResources().getString(getIdentifier("nordevik_username_or_password_error", "string"))))) {
					if(firstUserInfo.isTourist()) {
						UserDBManager.getInstance().addTouristUserInfo(username, "0", firstUserInfo.isTourist()?"1":"0", firstUserInfo.isBind()?"1":"0","0", firstUserInfo.isSMRZSuccess()?"1":"0");
					} else {
						UserDBManager.getInstance().addNormalUserInfo(username, "0", firstUserInfo.isTourist()?"1":"0", firstUserInfo.isBind()?"1":"0","0", firstUserInfo.isSMRZSuccess()?"1":"0");
					}
				}
				// Dismissing the dialog, the toast and the navigation are all posted to the UI
				// thread.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						dialog.dismiss();
						Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
						goToNormalLogin();
					}
				});
			}
		});
	}
	
	private void startLoginByPhoneNum() {
		/**
		 * 弹出dialog
		 */
		final HYGameLoadingDialog dialog = new HYGameLoadingDialog(activity, activity.getResources().getString(activity.getResources().getIdentifier("nordevik_start_to_login", "string", activity.getPackageName())));
		dialog.show();
		final String username = firstUserInfo.getUsername();
		final String pwd = firstUserInfo.getPassword();
		//先通过电话号码进行登录，得到真实的用户名
		HYGameUtils.loginByPhoneAndPwd(activity, username, pwd, new HYGameCommonResult() {
			
			@Override
			public void onSuccess(String info) {
				//最终拿到真实的用户名
				try {
					final JSONObject obj = new JSONObject(info);
					// Stored as a normal, non-guest account, with the remaining flags set to "0",
					// "1" and "1".
					UserDBManager.getInstance().updateNormalUserInfo(obj.getString("username"), pwd, "0", "1","1", obj.optString("isidentity"));
					HYGameUtils.createFile(activity, "", username);
					// Creates a file under both the phone number and the real username.
					HYGameUtils.createFile(activity, "", obj.getString("username"));
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// The welcome text shows the phone number the account was saved with,
							// not the real username from the response.
							Toast toast = Toast.makeText(activity, String.format(activity.getResources().getString(getIdentifier("nordevik_welcome_back", "string")), username), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 80);
							toast.show();
							dialog.dismiss();
						}
					});
					
					HYGameWebApi.getInstance().nordevikSendHeartData(obj.getString("userid"), activity.getPackageName(), new HYGameWebResult() {

						@Override
						public void result(String res) {
							//do nothing
						}
					});
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
					HYGameImp.instance().getHYGameCb().onLoginSuccess(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailed(final String info) {
				/**
				 * 去掉数据库账号密码，让用户重新输入密码登录
				 */
				if(info.contains(String.format(activity.getResources().getString(getIdentifier("nordevik_username_or_password_error", "string"))))) {
					if(firstUserInfo.isTourist()) {
						UserDBManager.getInstance().addTouristUserInfo(username, "0", firstUserInfo.isTourist()?"1":"0", firstUserInfo.isBind()?"1":"0","0", firstUserInfo.isSMRZSuccess()?"1":"0");
					} else {
						UserDBManager.getInstance().addNormalUserInfo(username, "0", firstUserInfo.isTourist()?"1":"0", firstUserInfo.isBind()?"1":"0","0", firstUserInfo.isSMRZSuccess()?"1":"0");
					}
				}
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						dialog.dismiss();
						Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
						goToNormalLogin();
					}
				});
			}
		});
	}
	/**
	 * 去到普通登录页面
	 */
	private void goToNormalLogin() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Starts a new ContainerActivity with FUNCTION_CODE 1 in its extras and no transition
		// animation. This activity is then finished so back does not return to the countdown.
		bundle.putInt("FUNCTION_CODE", 1);
		intent.putExtras(bundle);
		intent.setClass(activity, ContainerActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(0, 0);
		activity.finish();
	}
	
	
	
	/**
	 * Reports every key press as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		
	}

	/**
	 * Always returns true, which claims the back press.
	 */
	@Override
	public boolean onBackPressed() {
		
		return true;
	}

	@Override
	public void onDestroy() {
		
		
	}

	@Override
	public int getIdentifier(String name, String type) {
		// Resolves a resource id by name in the app's own package; Resources.getIdentifier returns
		// 0 when the name is not found.
		return activity.getResources().getIdentifier(name, type, activity.getPackageName());
	}
	
	@Override
	public void onResume() {
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode , String[] permissions, int[] grantResults) {
		
	}

}
