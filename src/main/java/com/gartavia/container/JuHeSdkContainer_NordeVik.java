/*
 * Connects the shared IContainer interface to HYGameSdk. doChannelInit registers one
 * HYGameCallBack whose handlers pass init, login, logout and pay results on to the caller's
 * callbacks, and it may also start HIOSDK analytics. Fields hold session state across calls: login
 * stores the user id and access token, doChannelSubmitGameData stores role and server ids, and
 * doChannelPay reads both, so a payment should follow login and role submission. HIOSDK events are
 * sent only when Channel_HIO_APPID is present and not "0".
 */
package com.gartavia.container;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.velretia.sdk.HIOSDK;
import com.velretia.sdk.common.modle.OAIDListener;
import com.nordevik.interfaces.HYGameCallBack;
import com.nordevik.interfaces.HYGameSmrzResult;
import com.nordevik.sdk.HYGameSdk;
import com.gartavia.callback.OnAppExitCallBack;
import com.gartavia.callback.OnChannelLoginCallback;
import com.gartavia.callback.OnInitCallBack;
import com.gartavia.callback.OnLogoutCallBack;
import com.gartavia.callback.OnPayCallBack;
import com.gartavia.callback.OnShiMingCallBack;
import com.gartavia.container.hioutils.HIOMiitHelper;
import com.gartavia.container.hioutils.SPUtils;
import com.gartavia.utils.ChannelUserInfo;
import com.gartavia.utils.JuHeConstants;
import com.gartavia.utils.JuHeGameData;
import com.gartavia.utils.JuHePayInfo;
import com.gartavia.utils.JuHeUtils;
import com.gartavia.utils.JuHeXmlTools;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JuHeSdkContainer_NordeVik implements IContainer {
	private OnPayCallBack pcb;
	private OnChannelLoginCallback lcb;
	private Activity activity;
	private boolean isLandScape = false;
	/**
	 * Set from the login response and passed as the user id to logout, payment, role reports and
	 * HIOSDK events. It is null until the first successful login.
	 */
	private String userid_39;
	private String username_39;
	private String accesstokenString;
	/**
	 * role_id, role_level and server_id hold the values from the latest doChannelSubmitGameData
	 * call, and doChannelPay reuses them.
	 */
	private String role_id;
	private String role_level;
	/**
	 * juhe_orderId and juhe_price record the last order sent by doChannelPay, so onPaySuccess can
	 * attach them to the USER_PAY event.
	 */
	private String juhe_orderId;
	private String juhe_price;
	private String oaid;
	private String server_id;
	private String gdt_actionSetId;
	/**
	 * Read during doChannelInit. A null or "0" value turns off every HIOSDK call in this class.
	 */
	private String hioAppID;

	@Override
	public String getChannelSdkVersion() {
		return HYGameSdk.getSDKVersion();
	}

	@Override
	public void doChannelInit(final Activity context, final OnInitCallBack icb) {
		this.activity = context;
		Log.d("kxd", "do 39 init");

		gdt_actionSetId = JuHeXmlTools.readXmlMsg(context, "channel_config.xml", "Channel_GDT_SetId");

		// The SDK reports each later init, login, logout and pay outcome through this one callback
		// object. Those results reach lcb and pcb only after doChannelLogin or doChannelPay has
		// stored them.
		HYGameSdk.init(context, new HYGameCallBack() {

			@Override
			public void onPaySuccess(JSONObject info) {
				Log.d("kxd", "onPaySuccess");
				// The SDK's JSON is passed on as text. The analytics event then uses the order id
				// and price from the latest doChannelPay, not fields from info.
				pcb.onPaySuccess(info.toString());
				if (hioAppID != null && !hioAppID.equals("0")) {
					HashMap<String, Object> infos = new HashMap<>();
					infos.put("user_id", userid_39);
					infos.put("server_id", server_id);
					infos.put("order_no", juhe_orderId);
					infos.put("pay_amount", juhe_price);
					HIOSDK.getInstance().onEvent("USER_PAY", infos);
				}
			}

			@Override
			public void onPayFailed(String errorCode, String errorMsg, String errorExt) {
				Log.d("kxd", "onPayFailed");
				pcb.onPayFailed(errorCode + "", errorMsg, "");
			}

			@Override
			public void onLogoutSuccess() {
				Log.d("kxd", "onLogoutSuccess");
				// A logout started by doChannelLogout or doChannelSwitchAccount is reported
				// through the login callback, not through the OnLogoutCallBack those methods
				// receive.
				lcb.onLogoutSuccess("logout success");
				doChannelHideFloat();
			}

			@Override
			public void onLoginSuccess(JSONObject info) {
				Log.d("kxd", "onLoginSuccess-------");
				// getString throws JSONException if userid, accesstoken or username is missing.
				// The catch only prints the trace, so lcb never hears of that login.
				try {
					userid_39 = info.getString("userid");
					accesstokenString = info.getString("accesstoken");
					username_39 = info.getString("username");

					ChannelUserInfo userInfo = new ChannelUserInfo();
					userInfo.setChannel_deviceid("39sdk");
					userInfo.setChannel_token(accesstokenString);
					userInfo.setChannel_userid(userid_39);
					userInfo.setChannel_username(username_39);
					lcb.onLoginSuccess(userInfo);
					// Hiding first and then showing makes the user center appear again with the
					// token just stored.
					doChannelHideFloat();
					doChannelShowFloat();
					if (hioAppID != null && !hioAppID.equals("0")) {
						HashMap<String, Object> infos = new HashMap<>();
						infos.put("user_id", userid_39);
						HIOSDK.getInstance().onEvent("USER_LOGIN", infos);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onLoginFailed(String errorCode, String errorMsg, String errorExt) {
				Log.d("kxd", "onLoginFailed");
				// Only the error code is passed on. The SDK's message and extra text are replaced
				// by a fixed message and "-1".
				lcb.onLoginFailed(errorCode + "", "39sdk login failed", "-1");
			}

			@Override
			public void onInitSuccess(JSONObject info) {
				Log.d("kxd", "onInitSuccess-------");
				// No init data is passed on; the caller receives null.
				icb.onInitSuccess(null);
			}

			@Override
			public void onInitFailed(String errorCode, String errorMsg, String errorExt) {
				Log.d("kxd", "onInitFailed-------");
				icb.onInitFailed(errorCode + "", errorMsg, "");
			}
		});

		Log.e("hio", "hio getOAID  1");
		// hioAppID is assigned only here, after HYGameSdk.init. The handlers above read it when
		// they fire, not when they are created.
		hioAppID = JuHeXmlTools.readXmlMsg(context, "channel_config.xml", "Channel_HIO_APPID");
		String hioToken = JuHeXmlTools.readXmlMsg(context, "channel_config.xml", "Channel_HIO_TOKEN");
		if (hioAppID != null && !hioAppID.equals("0")) {
            Log.e("hio", "hio getOAID  2");
            HIOSDK.getInstance().setShowToast(false);
            HIOSDK.getInstance().setLogEnable(true);
            // The listener lets HIOSDK fetch the OAID on demand from JuHeUtils, not from getoaid
            // in this class.
            HIOSDK.getInstance().init(context, hioAppID, hioToken, new OAIDListener() {
                @Override
                public String getOAID() {
                    Log.e("hio", "hio getOAID");
                    return JuHeUtils.getOaid();
                }
            });
        }
	}

	/**
	 * Returns the OAID cached in shared preferences under "oaid" when that value is non-empty.
	 * Otherwise it asks HIOMiitHelper for device ids and returns whatever oaid holds once
	 * getDeviceIds returns.
	 */
	public String getoaid(){
		//OAID初始化
		oaid = SPUtils.getString(activity,"oaid",oaid);
		String oaid_str;
		if(!TextUtils.isEmpty(oaid)){
			oaid_str = oaid;
		}else {
			// The updater turns an empty result into "" and saves it. A later call with no OAID
			// still falls into this branch, while a saved non-empty value is returned from the
			// cache.
			HIOMiitHelper miitHelper = new HIOMiitHelper(new HIOMiitHelper.AppIdsUpdater() {
				@Override
				public void OnIdsAvalid(String _oaid) {
					if (TextUtils.isEmpty(_oaid)) {
						oaid = "";
					} else {
						oaid = _oaid;
					}
					SPUtils.saveString(activity, "oaid", oaid);
				}
			});
			miitHelper.getDeviceIds(activity.getApplicationContext());
			Log.e("hio", "hio oaid = " + oaid);
			// If the updater has not run yet, this is the value oaid held before, which may be
			// null or empty.
			oaid_str = oaid;
		}
		return oaid_str;
	}

	
	@Override
	public void doChannelLogin(final OnChannelLoginCallback lcb) {
		Log.d("kxd", "do 39 login");

		// Stored before login starts, because the result comes back through the callback
		// registered in doChannelInit.
		this.lcb = lcb;
		HYGameSdk.login();
	}

	@Override
	public void doChannelSwitchAccount(final OnLogoutCallBack logoutcb) {
		// Switching account only logs out the current user. The SDK's onLogoutSuccess then
		// notifies lcb and hides the float.
		HYGameSdk.logout(userid_39);
	}

	@Override
	public void doChannelLogout(final OnLogoutCallBack logoutcb) {
		Log.d("kxd", "do 39 logout");
		HYGameSdk.logout(userid_39);
	}

	@Override
	public void doChannelShowGameCenter() {

	}

	@Override
	public void doChannelShowFloat() {
		Log.d("kxd", "do 39 ShowFloat");
		// Passes the current access token, which is null before any successful login.
		HYGameSdk.showUserCenter(accesstokenString);
	}
	

	
	@Override
	public void doChannelPay(final JuHePayInfo payInfo, final OnPayCallBack pcb) {
		Log.d("kxd", "do 39 Pay");

		// Kept for the onPaySuccess and onPayFailed handlers, which the SDK calls later.
		this.pcb = pcb;
		/**
		 * out_trade_no 订单号 product_name 商品名称 product_id 商品ID, 用于匹配充值档位 price 总价格(元)
		 * userid 用户ID accesstoken 登陆成功后得到的 accesstoken extrainfo 透传参数
		 * serverid 角色当前所在服务器ID rolelevel 角色等级 roleid 角色ID
		 */

		String out_trade_noString = payInfo.getJuHeOrderId();
		String product_nameString = payInfo.getProductName();
		String product_idString = payInfo.getProductId();
		String price = payInfo.getProductPrice();
		String userid = userid_39;
		String tokenString = accesstokenString;
		// The order id is also used as the pass-through parameter, so it is sent both as
		// out_trade_no and as extrainfo.
		String extrainfoString = payInfo.getJuHeOrderId();

		// Server id, role id and role level come from the last doChannelSubmitGameData call. They
		// are null if that method has not been called.
		String serveridString = server_id;
		String roleidString = role_id;
		String rolelevelString = role_level;
		
		this.juhe_price = price;
		this.juhe_orderId = out_trade_noString;
		
		HYGameSdk.nordevikPay(out_trade_noString, product_nameString,
				product_idString, price, userid, tokenString, extrainfoString,
				serveridString, roleidString, rolelevelString);

	}

	@Override
	public void doChannelSubmitGameData(JuHeGameData gameData, String dataType) {
		Log.d("kxd", "do 39 SubmitGameData "+dataType);
		// Role and server ids are cached for every data type, including types that match no branch
		// below, so a later payment uses them.
		role_id = gameData.getRoleId();
		role_level = gameData.getRoleLevel();
		server_id = gameData.getServerId();

		// Only create-role, level-up and role-login types reach the SDK; any other dataType just
		// updates the cached fields. Only role creation also sends an HIOSDK event.
		if (dataType.equals(JuHeConstants.JUHE_DATA_CREATE_ROLE)) {
			HYGameSdk.createRole(userid_39, role_id, role_level, server_id);
			if (hioAppID != null && !hioAppID.equals("0")) {
				HashMap<String, Object> infos = new HashMap<>();
				infos.put("user_id", userid_39);
				infos.put("server_id", gameData.getServerId());
				HIOSDK.getInstance().onEvent("CREATE_ROLE", infos);
			}
		} else if (dataType.equals(JuHeConstants.JUHE_DATA_ROLE_LEVELUP)) {
			HYGameSdk.roleLevelUp(userid_39, role_id, gameData.getRoleName(),
					role_level, server_id, gameData.getServerName());
		} else if (dataType.equals(JuHeConstants.JUHE_DATA_ROLE_LOGIN)) {
			HYGameSdk.roleLogin(userid_39, role_id, role_level, server_id);
		}
	}

	@Override
	public void onCreate(Activity context) {
		this.activity = context;
	}

	@Override
	public void onDestroy(Activity context) {
		HYGameSdk.onDestory(context);
	}

	@Override
	public void onNewIntent(Intent intent) {
	}

	@Override
	public void onPause(Activity context) {
	}

	@Override
	public void onRestart(Activity context) {
	}

	@Override
	public void onResume(Activity context) {
	}

	@Override
	public void onStart(Activity context) {
	}

	@Override
	public void onStop(Activity context) {
	}

	@Override
	public void onBackPressed(Activity context) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void doChannelShowFloat(Activity activity) {
		Log.d("kxd", "do 39 ShowFloat");
		// Behaves the same as the no-argument form; the activity argument is not used.
		HYGameSdk.showUserCenter(accesstokenString);
	}

	@Override
	public void doChannelHideFloat() {
		Log.d("kxd", "do 39 HideFloat");
		HYGameSdk.hideUserCenter();
	}

	@Override
	public void doChannelAppExit(final OnAppExitCallBack exit) {
		// With no activity no dialog can be built, so GameExit is called at once.
		if (activity != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("结束游戏");
			builder.setMessage("确认现在结束游戏吗？");
			// The positive button's handler is empty, so choosing it only dismisses the dialog and
			// play goes on.
			builder.setPositiveButton("再玩一会",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			builder.setNegativeButton("确认结束",
					new DialogInterface.OnClickListener() {

						// The game hears ChannelSDKExit first, so it can save and clean up before
						// killProcess and System.exit end the process.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exit.ChannelSDKExit();
							activity.finish();
							android.os.Process
									.killProcess(android.os.Process.myPid());
							System.exit(0);
						}
					});
			// Because the dialog is cancelable, the back key also closes it without exiting.
			builder.setCancelable(true);
			builder.show();
		} else {
			exit.GameExit();
		}
	}

	@Override
	public void doChannelShiMing(final int flag, final OnShiMingCallBack smcb) {
		// flag decides how the result is reported. For 1 and 3, success counts as a finished login
		// and the stored user is sent again through lcb. For 2 and 4, "success" or "fail" goes
		// through smcb. Any other value reports nothing.
		HYGameSdk.showShiMingRenZhengView(activity, flag, accesstokenString,
				new HYGameSmrzResult() {

					@Override
					public void onSuccess(String result) {
						Log.d("kxd", "ShiMing onSuccess");
						if (flag == 1) {
							ChannelUserInfo userInfo = new ChannelUserInfo();
							userInfo.setChannel_deviceid("39sdk");
							userInfo.setChannel_token(accesstokenString);
							userInfo.setChannel_userid(userid_39);
							userInfo.setChannel_username(username_39);
							lcb.onLoginSuccess(userInfo);
							doChannelHideFloat();
							doChannelShowFloat();

						} else if (flag == 2) {
							smcb.onShiMingResult("success");
						} else if (flag == 3) {
							ChannelUserInfo userInfo = new ChannelUserInfo();
							userInfo.setChannel_deviceid("39sdk");
							userInfo.setChannel_token(accesstokenString);
							userInfo.setChannel_userid(userid_39);
							userInfo.setChannel_username(username_39);
							lcb.onLoginSuccess(userInfo);
							doChannelHideFloat();
							doChannelShowFloat();
						} else if (flag == 4) {
							smcb.onShiMingResult("success");
						}
					}

					@Override
					public void onFailed(int code) {
						Log.d("kxd", "ShiMing onFailed");
						// For flags 1 and 3, a failure is reported to neither callback.
						if (flag == 1) {

						} else if (flag == 2) {
							smcb.onShiMingResult("fail");
						} else if (flag == 3) {

						} else if (flag == 4) {
							smcb.onShiMingResult("fail");
						}
					}
				});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		Log.d("kxd", "channel onRequestPermissionsResult");
	}
}
