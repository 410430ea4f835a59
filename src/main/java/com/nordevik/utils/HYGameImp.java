/*
 * Holds the SDK's shared state as a process-wide singleton. The constructor records itself in the
 * static imp, and other classes such as FragmentPhoneReg read app keys, the device id and the game
 * callback through instance(). impInit must run first: it loads the app configuration from
 * manifest meta-data, reports an install, and then fetches the device-protection and
 * user-agreement switches one after the other before calling onInitSuccess. Login, payment and
 * identity screens are all opened by packing a FUNCTION_CODE and extras into a Bundle and starting
 * ContainerActivity, which then chooses the view. Role events are sent as JSON built by
 * roleParams.
 */
package com.nordevik.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.nordevik.interfaces.HYGameCallBack;
import com.nordevik.interfaces.HYGameSmrzResult;
import com.nordevik.interfaces.HYGameWebResult;
import com.nordevik.interfaces.HYGameWxLoginCallBack;
import com.nordevik.tools.HYGameMD5;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.tools.UserDBManager;
import com.nordevik.views.HYGameFloatDialog;
import com.nordevik.views.activitys.ContainerActivity;
import com.velretia.sdk.security.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 的实现，HYGameSdk 创建的对象即 instance() 返回的对象
 */
public class HYGameImp {
	/**
	 * Sent with logout requests and folded into the logout signature, so changing it changes the
	 * signed string.
	 */
	private static final String SDK_VERSION = "V3.9.9";
	/**
	 * Overwritten by each new HYGameImp, so instance() returns the most recently built object, and
	 * null before any is constructed.
	 */
	private static HYGameImp imp;

	private Activity activity;
	private HYGameCallBack hyGameCb;
	private HYGameSmrzResult hyGameSmrzCb;
	private HYGameWxLoginCallBack hyGameWxLoginCb;
	private HYGameFloatDialog floatDialog;

	private String appId = "";
	private String appKey = "";
	private String appSecret = "";
	private String appPrivateKey = "";
	private String appChannel = "";
	/**
	 * Parsed from GGOD_LOGINTYPE. It is 0 when the entry is missing or not an integer, because
	 * getMetaData yields "" in that case and parsing "" throws NumberFormatException.
	 */
	private int loginType;

	private boolean deviceVerificationFlag = false;//设备登录保护是否开启
	private boolean userAgentFlag = false;//是否显示用户协议
	/**
	 * Set through setSwitchUserClick and cleared by the next impLogin, so it affects only one
	 * login.
	 */
	private boolean switchUserClick = false;//用户中心是否点击了切换账号

	public HYGameImp() {
		imp = this;
	}

	public static HYGameImp instance() {
		return imp;
	}

	/**
	 * 初始化：读取配置，上报安装，读取设备保护和用户协议开关，然后通知游戏
	 */
	public void impInit(Activity ac, HYGameCallBack cb) {
		this.activity = ac;
		this.hyGameCb = cb;

		appId = getMetaData(ac, "GGOD_APPID");
		appKey = getMetaData(ac, "GGOD_APPKEY");
		appSecret = getMetaData(ac, "GGOD_APPSECRET");
		appPrivateKey = getMetaData(ac, "GGOD_PRIVATEKEY");
		appChannel = getMetaData(ac, "GGOD_CHANNEL");
		try {
			loginType = Integer.parseInt(getMetaData(ac, "GGOD_LOGINTYPE"));
		} catch (NumberFormatException e) {
			loginType = 0;
		}

		try {
			JSONObject params = new JSONObject();
			params.put("app_id", appId);
			params.put("imei", getImei());
			params.put("channel", appChannel);
			params.put("model", Build.MODEL);
			params.put("os", "android " + Build.VERSION.RELEASE);
			params.put("idfa", "");
			params.put("platform", "android");
			params.put("gamename", activity.getPackageName());
			// The install report's response is ignored, and initialization does not wait for it.
			HYGameWebApi.getInstance().nordevikInstall(params, new HYGameWebResult() {
				@Override
				public void result(String res) {
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The two switch requests are chained so that onInitSuccess fires only after both flags
		// are set. Any response that is not JSON with ok equal to "1" leaves the flag false.
		HYGameWebApi.getInstance().nordevikCheckDeviceVerificationOpen(new HYGameWebResult() {
			@Override
			public void result(String res) {
				deviceVerificationFlag = isOk(res);
				HYGameWebApi.getInstance().nordevikUserAgent(appId, new HYGameWebResult() {
					@Override
					public void result(String res) {
						userAgentFlag = isOk(res);
						hyGameCb.onInitSuccess(new JSONObject());
					}
				});
			}
		});
	}

	/**
	 * 有保存的账号且没有点过切换账号时自动登录，否则打开登录界面
	 */
	public void impLogin() {
		// Example: when getAllUserInfo returns non-null and there was no switch click, code
		// becomes 7 and ContainerActivity shows the auto-login view. After a switch click, code
		// stays 1, which is the default login view.
		int code = 1;
		if (UserDBManager.getInstance().getAllUserInfo() != null && !switchUserClick) {
			code = 7;
		}
		switchUserClick = false;
		Bundle bundle = new Bundle();
		bundle.putInt("FUNCTION_CODE", code);
		startContainer(activity, bundle);
	}

	public void impLogout(String userId) {
		String clientId = getAppKey();
		// The sign is upperCaseMd5 of the private key followed by name-value pairs in alphabetical
		// key order: client_id, imei, username, version.
		String sign = HYGameMD5.upperCaseMd5(getAppPrivateKey() + "client_id" + clientId + "imei" + getImei()
				+ "username" + userId + "version" + SDK_VERSION);
		HYGameWebApi.getInstance().nordevikLogout(userId, clientId, SDK_VERSION, sign, new HYGameWebResult() {
			@Override
			public void result(String res) {
				// onLogoutSuccess fires for any response, whatever it contains.
				hyGameCb.onLogoutSuccess();
			}
		});
	}

	public void impShowUserCenter(String accessToken) {
		// Dismisses any existing float dialog first, so floatDialog only ever refers to the one
		// being shown.
		impHideUserCenter();
		floatDialog = new HYGameFloatDialog(activity, 1, 0.3f);
		floatDialog.setAccessToken(accessToken);
		floatDialog.show();
	}

	public void impHideUserCenter() {
		if (floatDialog != null) {
			floatDialog.dismiss();
			floatDialog = null;
		}
	}

	/**
	 * The arguments travel as extras under fixed HYGame_ keys with FUNCTION_CODE 8, which
	 * ContainerActivity maps to HYGameFunctionView.
	 */
	public void impPay(String orderId, String productName, String productId, String price, String userId,
			String accessToken, String extendInfo, String serverId, String roleId, String roleLevel) {
		Bundle bundle = new Bundle();
		bundle.putInt("FUNCTION_CODE", 8);
		bundle.putString("HYGame_Order_Id", orderId);
		bundle.putString("HYGame_Product_Name", productName);
		bundle.putString("HYGame_Product_Id", productId);
		bundle.putString("HYGame_Product_Price", price);
		bundle.putString("HYGame_User_Id", userId);
		bundle.putString("HYGame_AccessToken", accessToken);
		bundle.putString("HYGame_Product_Extends", extendInfo);
		bundle.putString("HYGame_Server_Id", serverId);
		bundle.putString("HYGame_Role_Id", roleId);
		bundle.putString("HYGame_Role_Level", roleLevel);
		startContainer(activity, bundle);
	}

	public void createRole(String userId, String roleId, String roleLevel, String serverId) {
		// Sends the common fields from roleParams; the response is ignored.
		HYGameWebApi.getInstance().nordevikCreateRole(roleParams(userId, serverId), new HYGameWebResult() {
			@Override
			public void result(String res) {
			}
		});
	}

	public void roleLogin(String userId, String roleId, String roleLevel, String serverId) {
		HYGameWebApi.getInstance().nordevikRoleLogin(roleParams(userId, serverId), new HYGameWebResult() {
			@Override
			public void result(String res) {
			}
		});
	}

	public void roleLevelUp(String userId, String roleId, String roleName, String roleLevel, String serverId,
			String serverName) {
		// Adds level, role id, role name, server name and package name on top of roleParams'
		// fields.
		JSONObject params = roleParams(userId, serverId);
		try {
			params.put("level", roleLevel);
			params.put("role_id", roleId);
			params.put("role_name", roleName);
			params.put("server_name", serverName);
			params.put("gamename", activity.getPackageName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HYGameWebApi.getInstance().nordevikRoleLevelUp(params, new HYGameWebResult() {
			@Override
			public void result(String res) {
			}
		});
	}

	public void showShiMingRenZhengView(Context context, int orientation, String accessToken, HYGameSmrzResult smrzResult) {
		// Kept on the singleton so it can be read back through getHYGameSmrzCb. The orientation
		// argument travels as HYGame_Identify_Flag.
		this.hyGameSmrzCb = smrzResult;
		Bundle bundle = new Bundle();
		bundle.putInt("FUNCTION_CODE", 9);
		bundle.putString("HYGame_AccessToken", accessToken);
		bundle.putInt("HYGame_Identify_Flag", orientation);
		startContainer(context, bundle);
	}

	public void onPause(Activity ac) {
		HYGameWebApi.getInstance().onPause();
	}

	public void onResume(Activity ac) {
		HYGameWebApi.getInstance().onResume();
	}

	/**
	 * 游戏界面销毁时收起悬浮按钮
	 */
	public void destroy(Activity ac) {
		impHideUserCenter();
	}

	public String getSDKVersion() {
		return SDK_VERSION;
	}

	/**
	 * Falls back to DeviceInfo.getDeviceId when getImei yields null or empty. It relies on the
	 * activity stored by impInit.
	 */
	public String getImei() {
		// Android 10 起拿不到 IMEI，用设备ID代替
		String imei = DeviceInfo.getImei(activity);
		if (TextUtils.isEmpty(imei)) {
			imei = DeviceInfo.getDeviceId(activity);
		}
		return imei;
	}

	public String getAppName(ContainerActivity ac) {
		return ac.getPackageManager().getApplicationLabel(ac.getApplicationInfo()).toString();
	}

	public Activity getActivity() {
		return activity;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public String getAppPrivateKey() {
		return appPrivateKey;
	}

	public String getAppChannel() {
		return appChannel;
	}

	public int getLoginType() {
		return loginType;
	}

	public boolean getDeviceVerificationFlag() {
		return deviceVerificationFlag;
	}

	public boolean getUserAgentFlag() {
		return userAgentFlag;
	}

	/**
	 * 账号列表中是否显示实名状态
	 */
	public boolean isShowRzxx() {
		return true;
	}

	public String getShiMingRenZhengMessage() {
		return "根据国家相关规定，游戏用户需要进行实名认证，请填写真实姓名和身份证号码。";
	}

	public HYGameCallBack getHYGameCb() {
		return hyGameCb;
	}

	public HYGameSmrzResult getHYGameSmrzCb() {
		return hyGameSmrzCb;
	}

	public HYGameWxLoginCallBack getHYGameWxLoginCb() {
		return hyGameWxLoginCb;
	}

	public void setHYGameWxLoginCb(HYGameWxLoginCallBack cb) {
		this.hyGameWxLoginCb = cb;
	}

	public void setSwitchUserClick(boolean clicked) {
		this.switchUserClick = clicked;
	}

	private JSONObject roleParams(String userId, String serverId) {
		JSONObject params = new JSONObject();
		try {
			params.put("app_id", appId);
			params.put("imei", getImei());
			params.put("channel", appChannel);
			params.put("user_id", userId);
			params.put("gateway", serverId);
			// Whole seconds since the epoch, sent as a string.
			params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}

	private void startContainer(Context context, Bundle bundle) {
		Intent intent = new Intent();
		intent.putExtras(bundle);
		// ContainerActivity reads FUNCTION_CODE from these extras to choose the view.
		intent.setClass(context, ContainerActivity.class);
		context.startActivity(intent);
	}

	/**
	 * aapt 把数字样的值存成整数，所以用 get 而不是 getString
	 */
	public static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// Returns "" rather than null when the app has no meta-data, the key is absent or the
			// package lookup fails, so callers can call isEmpty without a null check.
			if (appInfo.metaData != null && appInfo.metaData.get(key) != null) {
				return String.valueOf(appInfo.metaData.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	private boolean isOk(String res) {
		try {
			// Example: {"ok":"1"} gives true, and {"ok":1} also gives true because optString turns
			// the number into "1". A missing ok yields "" and therefore false.
			return new JSONObject(res).optString("ok").equals("1");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
}
