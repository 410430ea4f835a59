/*
 * Sends the SDK's account, login, phone-verification, analytics, payment and identity requests to
 * one server base URL as form-encoded POSTs, and hands each response text to a caller-supplied
 * HYGameWebResult. Each public request method fills a key/value map and turns it into a
 * URL-encoded body with paramEncode. It then starts a fresh HYGameAsyncTask on a new cached thread
 * pool; the task posts in the background and calls the callback on the UI thread with either the
 * body or a network_error JSON string. Four device-verification methods sign their fields locally
 * by hashing the app private key followed by the fields in alphabetical key order. A separate
 * long-lived thread posts a heartbeat every five minutes while a static flag is set:
 * nordevikSendHeartData starts it, and nordevikLogout, onPause and onResume switch it off and on.
 */
package com.nordevik.tools;

import android.os.AsyncTask;
import android.util.Log;

import com.nordevik.interfaces.HYGameWebResult;
import com.nordevik.utils.HYGameConstants;
import com.nordevik.utils.HYGameImp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 外网服务接口
 * 
 * */
public class HYGameWebApi {
	/**
	 * Holds the object returned by getInstance; the constructor is private, so getInstance is how
	 * other classes obtain one.
	 */
	public static HYGameWebApi mWebAPI;
	private final static String LOG_TAG = "WebAPI";
	/**
	 * Gate the heartbeat thread reads on every cycle: true lets it post, false makes it skip the
	 * post but keep sleeping. It is a boxed Boolean that starts as null, but the thread only
	 * exists after nordevikSendHeartData has set it to true.
	 */
	private static Boolean isLogin;
	/**
	 * User id sent with each heartbeat. nordevikSendHeartData sets it, nordevikLogout clears it,
	 * and onResume checks it so that a logged-out session is not switched back on.
	 */
	private static String heartUserId;
	/**
	 * Game name sent with each heartbeat; a later nordevikSendHeartData call replaces it, and the
	 * running thread uses the new value on its next cycle.
	 */
	private static String heartGameName;
	/**
	 * Callback that receives every heartbeat response; like the game name, it is replaced on each
	 * nordevikSendHeartData call and read afresh on each cycle.
	 */
	private static HYGameWebResult heartRes;
	/**
	 * Heartbeat thread. It is created only when this field is null and is never cleared, so at
	 * most one exists; its non-null value also tells onPause and onResume that heartbeats were
	 * started.
	 */
	private static Thread heartThread;
	
	private HYGameWebApi() {
	}
	
	public static HYGameWebApi getInstance() {
		// The first call creates the instance, and every later call returns that same object.
		if (mWebAPI == null) {
			mWebAPI = new HYGameWebApi();
		}
		return mWebAPI;
	}
	
	/**
	 * 聚合激活上报动作
	 * 
	 * @param url 参数
	 * @param params 参数
	 * @param res 回调对象
	 **/
	public void jhAntiFlag(String url,JSONObject params,HYGameWebResult res) {
		try {
			// Posts to the caller's full url with a null body, which doInBackground replaces with
			// the text "0"; the response goes to res. Like every request method here, exceptions
			// thrown while building or starting the task are only logged, and in that case res is
			// never called.
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false,res);
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), url, null);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	
	/*********************** app 登录相关 *************************/
	
	/**
	 * 使用条款
	 * 
	 * @param appid 参数
	 * @param res 回调对象
	 **/
	public void nordevikUserAgent(String appid, HYGameWebResult res) {
		try {
			// The body carries only app_id; the server's reply, or the network_error string, goes
			// to res.
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);

			Map<String, String> map = new HashMap<String, String>();
			map.put("app_id", appid);

			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "interface/getTerms",
					paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * 设备登录保护
	 * 
	 * @param res 回调对象
	 **/
	public void nordevikCheckDeviceVerificationOpen(HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);
			String keyValue = "";
			// Signing string: private key, then each key name followed by its value, in
			// alphabetical key order with no separators. For example, key "P", channel "c", client
			// id "k" and imei "i" give "Pchannelcclient_idkimeii". The fixed order matters because
			// the HashMap below sends the same fields in unspecified order.
			keyValue = HYGameImp.instance().getAppPrivateKey() + "channel"
					+ HYGameImp.instance().getAppChannel() + "client_id"
					+ HYGameImp.instance().getAppKey() + "imei"
					+ HYGameImp.instance().getImei();
			// Only this hash leaves the device as sign; the private key itself is never put in the
			// map.
			keyValue = HYGameMD5.upperCaseMd5(keyValue);
			// Same channel, client_id and imei values as in the signing string, so the server can
			// rebuild it; any mismatch would make the sign differ.
			Map<String, String> map = new HashMap<String, String>();
			map.put("client_id", HYGameImp.instance().getAppKey());
			map.put("channel", HYGameImp.instance().getAppChannel());
			map.put("imei", HYGameImp.instance().getImei());
			map.put("sign", keyValue);

			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE
							+ "internal/checkDeviceLogin", paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	/**
	 * 检查账号是否绑定手机
	 * 
	 * @param name 参数
	 * @param res 回调对象
	 **/
	public void nordevikCheckIsBindPhone(String name,HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false,res);
			String keyValue = "";
			// Same scheme with username appended last, which keeps the keys in alphabetical order;
			// the empty "" adds nothing to the string.
			keyValue = HYGameImp.instance().getAppPrivateKey() + "" + "channel"
					+ HYGameImp.instance().getAppChannel() + "client_id"
					+ HYGameImp.instance().getAppKey() + "imei"
					+ HYGameImp.instance().getImei() + "username" + name;

			keyValue = HYGameMD5.upperCaseMd5(keyValue);
			Map<String, String> map = new HashMap<String, String>();
			map.put("client_id", HYGameImp.instance().getAppKey());
			map.put("channel", HYGameImp.instance().getAppChannel());
			map.put("imei", HYGameImp.instance().getImei());
			map.put("username", name);
			map.put("sign", keyValue);
			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE
							+ "internal/checkPhoneIsBind", paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	/**
	 * 获取验证码
	 * 
	 * @param phone  参数 电话号
	 * @param res 回调对象
	 **/
	public void nordevikGetDeviceVerificationCode(String phone, HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);
			String keyValue = "";
			// Same scheme with phone appended after imei. The phone value is both signed and sent
			// in the body, so the two must stay identical.
			keyValue = HYGameImp.instance().getAppPrivateKey() + "" + "channel"
					+ HYGameImp.instance().getAppChannel() + "client_id"
					+ HYGameImp.instance().getAppKey() + "imei"
					+ HYGameImp.instance().getImei() + "phone" + phone;

			keyValue = HYGameMD5.upperCaseMd5(keyValue);

			Map<String, String> map = new HashMap<String, String>();
			map.put("client_id", HYGameImp.instance().getAppKey());
			map.put("channel", HYGameImp.instance().getAppChannel());
			map.put("imei", HYGameImp.instance().getImei());
			map.put("phone", phone);
			map.put("sign", keyValue);

			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE
							+ "internal/sendSms", paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * 校验验证码
	 * 
	 * @param phone 参数  电话号码
	 * @param  code 参数 验证码
	 * @param res 回调对象
	 **/
	public void nordevikCheckDeviceVerificationCode(String phone,String code,HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);
			String keyValue = "";
			// Same scheme with phone, then token, appended; the verification code is signed under
			// the key name token and sent under that key.
			keyValue = HYGameImp.instance().getAppPrivateKey() + "channel"
					+ HYGameImp.instance().getAppChannel() + "client_id"
					+ HYGameImp.instance().getAppKey() + "imei"
					+ HYGameImp.instance().getImei() + "phone" + phone + "token"
					+ code;
			keyValue = HYGameMD5.upperCaseMd5(keyValue);
			Map<String, String> map = new HashMap<String, String>();
			map.put("client_id", HYGameImp.instance().getAppKey());
			map.put("channel", HYGameImp.instance().getAppChannel());
			map.put("imei", HYGameImp.instance().getImei());
			map.put("phone", phone);
			map.put("token", code);
			map.put("sign", keyValue);
			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE
							+"internal/checkPhoneToken", paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	/**
	 * 浮动窗口位置变化 发送给服务器
	 * 
	 * @param url 参数
	 * @param params 参数
	 * @param res 回调对象
	 **/
	public void jhFloatViewPosition(String url,JSONObject params,HYGameWebResult res) {
		try {
			// Posts to the caller's full url with a null body, exactly like jhAntiFlag, so the
			// server receives the text "0".
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false,res);
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), url,null);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	
	/*********************** 玩家行为统计相关 *************************/

	/**
	 * 玩家安装[异步]  /data/install
	 * 
	 * @param params
	 *            install参数
	 * @param res
	 *            回调对象
	 **/
	public void nordevikInstall(JSONObject params, HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);

			Map<String, String> map = new HashMap<String, String>();
			// Copies eight fields out of params. JSONObject.getString throws JSONException for a
			// missing key; the catch below then logs it, the request is not sent, and res is not
			// called.
			map.put("app_id", params.getString("app_id"));
			map.put("imei", params.getString("imei"));
			map.put("channel", params.getString("channel"));
			map.put("model", params.getString("model"));
			map.put("os", params.getString("os"));
			map.put("idfa", params.getString("idfa"));
			map.put("platform", params.getString("platform"));
			map.put("gamename", params.getString("gamename"));

			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "data/install",
					paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * 获取本设备的历史账号 [异步] /user/getHistoryUserNameByImei
	 * 
	 * @param res
	 *            回调对象
	 **/
	public void nordevikGetHistoryAccount(HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);

			Map<String, String> map = new HashMap<String, String>();
			// Lookup is keyed only by the device imei from HYGameImp, with no app or channel
			// field.
			map.put("imei", HYGameImp.instance().getImei());

			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "user/getHistoryUserNameByImei",
					paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * 登录 [异步] /oauth2/login
	 * 
	 * @param account  参数
	 * @param passwordMd5  参数
	 * @param imei  参数
	 * @param channel  参数
	 * @param clientId  参数
	 * @param version  参数
	 * @param sign  参数
	 * @param res
	 *            回调对象
	 **/
	public void nordevikLogin(String account, String passwordMd5, String imei,
			String channel, String clientId, String version, String sign,
			HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);

			// Values are forwarded unchanged. No hashing or signing happens here, so the caller
			// must supply the already-prepared password and sign.
			Map<String, String> map = new HashMap<String, String>();
			map.put("client_id", clientId);
			map.put("channel", channel);
			map.put("password", passwordMd5);
			map.put("username", account);
			map.put("imei", imei);
			map.put("version", version);
			map.put("sign", sign);

			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "oauth2/login",
					paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * 微信登陆 [异步] /oauth2/weiXinLogin
	 * 
	 * @param appid 参数
	 * @param wxAppid 参数
	 * @param wxCode 参数
	 * @param res 回调对象
	 **/
	public void nordevikWeiXinLogin(String appid, String wxAppid, String wxCode,
			HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);

			Map<String, String> map = new HashMap<String, String>();
			// Forwards the WeChat app id and authorization code together with this app's id, using
			// the server's key names wx_appid, code and appid.
			map.put("wx_appid", wxAppid);
			map.put("code", wxCode);
			map.put("appid", appid);

			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "oauth2/weiXinLogin",
					paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * 登录第二次登陆 /oauth2/token
	 * 
	 * @param clientID 参数
	 * @param code 参数
	 * @param res 回调对象
	 **/
	public void nordevikLoginToken(String clientID, String code,HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);

			Map<String, String> map = new HashMap<String, String>();
			// Field names follow the OAuth 2.0 authorization-code token request. grant_type,
			// redirect_uri and version are fixed strings, and client_secret comes from HYGameImp
			// rather than from the caller.
			map.put("grant_type", "authorization_code");
			map.put("client_id", clientID);
			map.put("client_secret", HYGameImp.instance().getAppSecret());
			map.put("redirect_uri", "obb");
			map.put("code", code);
			map.put("version", "V3.9.9");

			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "oauth2/token",
					paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * 登录 [异步] /user/me
	 * 
	 * @param access_token 参数
	 * @param res 回调对象
	 **/
	public void nordevikUserMe(String access_token, HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);

			Map<String, String> map = new HashMap<String, String>();
			// Asks the user endpoint for the id field only, authenticated by the access token.
			map.put("access_token", access_token);
			map.put("fields", "id");

			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "user/me",
					paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * 电话号码是否注册过 /oauth2/checkphone
	 * 
	 * @param number 参数
	 * @param res 回调对象
	 **/
	public void nordevikJudgePhoneNum(String number, HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);
			Map<String, String> map = new HashMap<String, String>();
			// The number is sent under the key phone, with no device or app fields.
			map.put("phone", number);
			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "oauth2/checkphone",
					paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * 查询订单 [异步] /nordevik/unifiedCheck?orderId=
	 * 
	 * @param orderid
	 *            订单号
	 * @param res
	 *            回调对象
	 **/
	public void nordevikCheckOrder(String orderid, HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);

			// orderid is appended to the query string as given, not through paramEncode, and the
			// null body makes doInBackground post "0".
			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "nordevik/unifiedCheck?orderId="
							+ orderid, null);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * 检查注册的电话号码是否已经被使用 /oauth2/checkphoneregister
	 * 
	 * @param number 参数
	 * @param imei 参数
	 * @param clientId 参数
	 * @param channel 参数
	 * @param res 回调对象
	 **/
	public void nordevikCheckPhoneNumRegister(String number, String imei,
			String clientId, String channel, HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);
			// Sends the phone number with client id, imei and channel; the signature-free body
			// means nothing here must follow a fixed order.
			Map<String, String> map = new HashMap<String, String>();
			map.put("phone", number);
			map.put("client_id", clientId);
			map.put("imei", imei);
			map.put("channel", channel);
			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "oauth2/checkphoneregister",
					paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * 获取电话号码注册码 /oauth2/fastregisterphone
	 * 
	 * @param number 参数
	 * @param imei 参数
	 * @param clientId 参数
	 * @param res 回调对象
	 **/
	public void nordevikGetPhoneRegisterCode(String number, String imei,
			String clientId, HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);
			Map<String, String> map = new HashMap<String, String>();
			map.put("phone", number);
			// The clientId argument is sent under the key app_id here, not under client_id as in
			// most other methods.
			map.put("app_id", clientId);
			map.put("imei", imei);
			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE
							+ "oauth2/fastregisterphone", paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * 获取服务器官方提供随机账号 [异步] /Oauth2/randomMember
	 * 
	 * @param res
	 *            回调对象
	 **/
	public void nordevikGetRandomAccount(HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);

			// No parameters at all; the body becomes "0" and the response, or network_error, goes
			// to res.
			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "Oauth2/randomMember", null);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * 通过电话号码注册 /oauth2/phoneregister
	 * 
	 * @param number 参数
	 * @param pwd 参数
	 * @param code 参数
	 * @param imei 参数
	 * @param clientId 参数
	 * @param appid 参数
	 * @param channel 参数
	 * @param gamename 参数
	 * @param sign 参数
	 * @param res 回调对象
	 **/
	public void nordevikDoPhoneRegister(String number, String pwd, String code,
			String imei, String clientId, String appid, String channel,
			String gamename, String sign, HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);
			// The verification code goes out as token and pwd as password; sign is computed by the
			// caller, so this method does not check it against these values.
			Map<String, String> map = new HashMap<String, String>();
			map.put("client_id", clientId);
			map.put("imei", imei);
			map.put("channel", channel);
			map.put("phone", number);
			map.put("token", code);
			map.put("password", pwd);
			map.put("sign", sign);
			map.put("gamename", gamename);
			map.put("app_id", appid);
			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "oauth2/phoneregister",
					paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * 创建角色 [异步] /data/create_role
	 * 
	 * @param params
	 *            create_role参数
	 * @param res
	 *            回调对象
	 **/
	public void nordevikCreateRole(JSONObject params, HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);

			Map<String, String> map = new HashMap<String, String>();
			// Six required fields copied from params. Android's JSONObject.getString coerces
			// non-string values, so a numeric timestamp is sent in its text form.
			map.put("app_id", params.getString("app_id"));
			map.put("imei", params.getString("imei"));
			map.put("channel", params.getString("channel"));
			map.put("user_id", params.getString("user_id"));
			map.put("gateway", params.getString("gateway"));
			map.put("timestamp", params.getString("timestamp"));

			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "data/create_role",
					paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * 角色登录 [异步] /data/login
	 * 
	 * @param params
	 *            login参数
	 * @param res
	 *            回调对象
	 **/
	public void nordevikRoleLogin(JSONObject params, HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);

			Map<String, String> map = new HashMap<String, String>();
			// Same six fields as role creation, posted to the role-login endpoint instead.
			map.put("app_id", params.getString("app_id"));
			map.put("imei", params.getString("imei"));
			map.put("channel", params.getString("channel"));
			map.put("user_id", params.getString("user_id"));
			map.put("gateway", params.getString("gateway"));
			map.put("timestamp", params.getString("timestamp"));

			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "data/login",
					paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * 角色升级 [异步] /data/level
	 * 
	 * @param params  参数
	 * @param res  回调对象
	 **/
	public void nordevikRoleLevelUp(JSONObject params, HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);

			Map<String, String> map = new HashMap<String, String>();
			// Eleven required fields. If any one is missing, the whole level-up report is skipped
			// via the catch below.
			map.put("app_id", params.getString("app_id"));
			map.put("imei", params.getString("imei"));
			map.put("channel", params.getString("channel"));
			map.put("user_id", params.getString("user_id"));
			map.put("gateway", params.getString("gateway"));
			map.put("timestamp", params.getString("timestamp"));
			map.put("level", params.getString("level"));
			map.put("role_id", params.getString("role_id"));
			map.put("role_name", params.getString("role_name"));
			map.put("server_name", params.getString("server_name"));
			map.put("gamename", params.getString("gamename"));

			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(),HYGameConstants.SERVER_URL_USE + "data/level",paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	/*********************** 玩家登录相关 *************************/

	/**
	 * 注册 [异步] /oauth2/register
	 * 
	 * @param account  参数
	 * @param passwordMd5  参数
	 * @param imei  参数
	 * @param channel  参数
	 * @param clientId  参数
	 * @param version  参数
	 * @param sign  参数
	 * @param res  回调对象
	 **/
	public void nordevikRegister(String account, String passwordMd5, String imei,
			String channel, String clientId, String version, String sign,
			HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);

			// Same fields as nordevikLogin, forwarded unchanged to the register endpoint; the
			// caller supplies sign.
			Map<String, String> map = new HashMap<String, String>();
			map.put("username", account);
			map.put("password", passwordMd5);
			map.put("imei", imei);
			map.put("channel", channel);
			map.put("client_id", clientId);
			map.put("version", version);
			map.put("sign", sign);
			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "oauth2/register",
					paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * 绑定账号 [异步] /oauth2/bind_username
	 * 
	 * @param username  参数
	 * @param new_username  参数
	 * @param new_pwd  参数
	 * @param clientId  参数
	 * @param sign  参数
	 * @param res  回调对象
	 **/
	public void nordevikBindAccount(String username, String new_username,
			String new_pwd, String clientId, String sign, HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);

			// The current username is sent together with the new name and password under
			// bind_username and bind_password, plus the device imei from HYGameImp.
			Map<String, String> map = new HashMap<String, String>();
			map.put("username", username);
			map.put("bind_username", new_username);
			map.put("bind_password", new_pwd);
			map.put("client_id", clientId);
			map.put("imei", HYGameImp.instance().getImei());
			map.put("sign", sign);
			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "oauth2/bind_username",
					paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	
	/**
	 * 电话号码密码登陆[异步] /oauth2/phonelogin
	 * 
	 * @param phoneNum  参数
	 * @param password  参数
	 * @param gamename  参数
	 * @param sign  参数
	 * @param res  回调对象
	 **/
	public void nordevikLoginByPhoneAndPwd(String phoneNum, String password,
			String gamename, String sign, HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);

			Map<String, String> map = new HashMap<String, String>();
			// client_id, channel, imei and app_id come from HYGameImp. Only the phone, password,
			// game name and caller-made sign come from the arguments.
			map.put("client_id", HYGameImp.instance().getAppKey());
			map.put("channel", HYGameImp.instance().getAppChannel());
			map.put("phone", phoneNum);
			map.put("password", password);
			map.put("gamename", gamename);
			map.put("imei", HYGameImp.instance().getImei());
			map.put("sign", sign);
			map.put("app_id", HYGameImp.instance().getAppId());
			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "oauth2/phonelogin",
					paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	
	/**
	 * 请求电话登录验证码[异步] /oauth2/fastLoginToken
	 * 
	 * @param phoneNum
	 *            请求电话
	 * @param res
	 *            回调对象
	 **/
	public void nordevikRequestPhoneLoginCode(String phoneNum,
			HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);

			Map<String, String> map = new HashMap<String, String>();
			// Sends only app id, imei and phone; the code the server issues is later passed to
			// nordevikPhoneLoginByCode as its code argument.
			map.put("app_id", HYGameImp.instance().getAppId());
			map.put("imei", HYGameImp.instance().getImei());
			map.put("phone", phoneNum);

			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE
							+ "oauth2/fastLoginToken", paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	
	/**
	 * 电话号码验证码登陆[异步] /oauth2/fastPhoneLogin
	 * 
	 * @param phoneNum  参数
	 * @param code  参数
	 * @param gamename  参数
	 * @param sign  参数
	 * @param res  回调对象
	 **/
	public void nordevikPhoneLoginByCode(String phoneNum, String code,String gamename, String sign, HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);

			Map<String, String> map = new HashMap<String, String>();
			// The code is sent under the key token. The caller's sign is forwarded as is,
			// alongside client_id, imei and channel read from HYGameImp.
			map.put("client_id", HYGameImp.instance().getAppKey());
			map.put("imei", HYGameImp.instance().getImei());
			map.put("phone", phoneNum);
			map.put("token", code);
			map.put("sign", sign);
			map.put("gamename", gamename);
			map.put("channel", HYGameImp.instance().getAppChannel());
			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE
							+ "oauth2/fastPhoneLogin", paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	
	/**
	 * 登出 [异步] /oauth2/logout
	 * 
	 * @param account  参数
	 * @param clientId  参数
	 * @param version  参数
	 * @param sign  参数
	 * @param res  回调对象
	 **/
	public void nordevikLogout(String account, String clientId, String version,
			String sign, HYGameWebResult res) {
		// Heartbeat state is cleared before the request, so heartbeats stop even if the logout
		// request fails or throws. Clearing heartUserId also stops onResume from turning them back
		// on. The thread itself keeps looping and sleeping.
		isLogin = false;
		heartUserId = null;
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);
			Map<String, String> map = new HashMap<String, String>();
			map.put("username", account);
			map.put("client_id", clientId);
			map.put("version", version);
			map.put("imei", HYGameImp.instance().getImei());
			map.put("sign", sign);
			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "oauth2/logout",
					paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	/**
	 * 发送心跳包
	 * 
	 * @param userid 参数
	 * @param gamename 参数
	 * @param res 回调对象
	 * 
	 * **/
	public void nordevikSendHeartData(String userid,final String gamename,HYGameWebResult res) {
		// Fields are stored before the thread check, so a repeat call updates the data that the
		// already-running thread sends.
		isLogin = true;
		heartUserId = userid;
		heartGameName = gamename;
		heartRes = res;
		// Only the first call creates and starts the thread; later calls just refresh the fields
		// and set isLogin back to true.
		if(heartThread == null){
			heartThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop has no exit condition, and an interrupt during sleep is caught and
					// the loop continues.
					while (true) {
						// The first pass runs as soon as the thread starts, so one heartbeat goes
						// out at once, then one every 300000 ms (5*60*1000) while the flag stays
						// true.
						if(isLogin){
							try {
								// Each beat uses its own task and thread pool, like the other
								// requests; heartRes gets every heartbeat response on the UI
								// thread.
								HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false,heartRes);
								Map<String, String> map = new HashMap<String, String>();
								map.put("app_id",HYGameImp.instance().getAppId());
								map.put("gamename", heartGameName);
								map.put("user_id", heartUserId);
								sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(),HYGameConstants.SERVER_URL_USE+ "data/heart",paramEncode(map));
							} catch (Exception e) {
								e.printStackTrace();
								Log.d(LOG_TAG, e.getMessage());
							}
						}
						
						try {
							// The sleep also runs while isLogin is false. After onResume, the next
							// beat can therefore wait up to the full five minutes.
							Thread.sleep(5*60*1000);//5分钟发一次心跳
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			heartThread.start();
		}
	}

	
	/**
	 * 创建用户订单 [异步] /pay/create_order_new
	 * 
	 * @param accessToken  参数
	 * @param userId  参数
	 * @param productName  参数
	 * @param productId  参数
	 * @param account  参数
	 * @param appOrderId  参数
	 * @param appName  参数
	 * @param clientId  参数
	 * @param serverId  参数
	 * @param channel  参数
	 * @param orderType  参数
	 * @param extra  参数
	 * @param extend  参数
	 * @param sign  参数
	 * @param gameName  参数
	 * @param role_id  参数
	 * @param role_level  参数
	 * @param res  回调对象
	 **/
	public void nordevikCreateOrder(String accessToken, String userId,
			String productName, String productId, String account,
			String appOrderId, String appName, String clientId,
			String serverId, String channel, String orderType, String extra,
			String extend, String sign, String gameName, String role_id,
			String role_level, HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);
			// serverId is sent under both gateway and server_id, and imei is added from HYGameImp;
			// all other values are forwarded unchanged, including the caller's sign.
			Map<String, String> map = new HashMap<String, String>();
			map.put("access_token", accessToken);
			map.put("user_id", userId);
			map.put("product_name", productName);
			map.put("product_id", productId);
			map.put("account", account);
			map.put("app_order_id", appOrderId);
			map.put("app_name", appName);
			map.put("client_id", clientId);
			map.put("gateway", serverId);
			map.put("channel", channel);
			map.put("order_type", orderType);
			map.put("extra", extra);
			map.put("extend", extend);
			map.put("sign", sign);
			map.put("gamename", gameName);
			map.put("imei", HYGameImp.instance().getImei());
			map.put("server_id", serverId);
			map.put("role_id", role_id);
			map.put("role_level", role_level);
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE
							+ "pay/create_order_new", paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	
	/**
	 * 检查用户是否绑定手机 [异步] /user/check_phone
	 * 
	 * @param accessToken 参数
	 * @param res 回调对象
	 **/
	public void nordevikCheckPhone(String accessToken,HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);

			Map<String, String> map = new HashMap<String, String>();
			// Sends the access token with the device imei; the reply to res tells whether a phone
			// is bound.
			map.put("access_token", accessToken);
			map.put("imei", HYGameImp.instance().getImei());

			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "user/check_phone",
					paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * 进行实名认证 [异步] /user/identity
	 * 
	 * @param accessToken
	 *            access_token
	 * @param name
	 *            name
	 * @param identify
	 *            identify
	 * 
	 * @param res
	 *            回调对象
	 **/
	public void nordevikIdentify(String accessToken, String name,
			String identify, HYGameWebResult res) {
		try {
			HYGameAsyncTask sjNewAsyncTask = new HYGameAsyncTask(false, res);

			Map<String, String> map = new HashMap<String, String>();
			// The identify argument goes out under the key identity, with imei and app id added
			// from HYGameImp.
			map.put("access_token", accessToken);
			map.put("name", name);
			map.put("identity", identify);
			map.put("imei", HYGameImp.instance().getImei());
			map.put("app_id", HYGameImp.instance().getAppId());

			sjNewAsyncTask.executeOnExecutor(
					Executors.newCachedThreadPool(),
					HYGameConstants.SERVER_URL_USE + "user/identity",
					paramEncode(map));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}

	}

	/**
	 * 参数编码[内部调用]
	 * 
	 * @param params
	 *            参数
	 * @return 编码后的请求参数
	 **/
	private String paramEncode(Map<String, String> params) {
		// Builds key=value pairs joined by "&". Keys are appended as they are and only values are
		// URL-encoded as UTF-8; for example {"phone":"1 2"} gives "phone=1+2", because URLEncoder
		// turns a space into "+".
		StringBuffer stringBuffer = new StringBuffer();
		try {
			// 拼接请求参数
			for (Map.Entry<String, String> entry : params.entrySet()) {
				stringBuffer.append(entry.getKey()).append("=")
						.append(URLEncoder.encode(entry.getValue(), "utf-8"))
						.append("&");
			}
			// Removes the trailing "&". With an empty map the buffer is empty, deleteCharAt(-1)
			// throws StringIndexOutOfBoundsException, the catch swallows it, and "" is returned.
			stringBuffer.deleteCharAt(stringBuffer.length() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stringBuffer.toString();
	}

	public void onResume() {
		// Turns heartbeats back on only if they were started and no logout has cleared the user id
		// since.
		if(heartThread != null && heartUserId != null){
			isLogin = true;
		}
	}

	public void onPause() {
		// Pauses heartbeat posts without stopping the thread; it keeps sleeping and checking the
		// flag.
		if(heartThread != null){
			isLogin = false;
		}
	}

	/**
	 * 异步请求
	 * url,请求参数
	 * **/
	class HYGameAsyncTask extends AsyncTask<String, Integer, String> {

		/**
		 * Callback that onPostExecute calls once on the UI thread when a task finishes.
		 */
		private HYGameWebResult mRes;
		private boolean bShowLoading;

		/**
		 * Every caller in this class passes false for showLoading.
		 */
		public HYGameAsyncTask(boolean showLoading, HYGameWebResult res) {
			mRes = res;
			bShowLoading = showLoading;
		}

		@Override
		protected void onPreExecute() {
			Log.d("SJNew", "onPreExecute >>>>>>>>>>>>>>>>>>");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// params[0] is the full URL and params[1] the encoded body; the log shows the URL from
			// its eleventh character onward.
			Log.d("SJNew", "doInBackground >>>>>>>>>>>>>>>>>>  url = " + params[0].substring(10));
			// Methods with no fields pass a null body; "0" is substituted so getBytes below has a
			// value and a body is always written.
			if (params[1] ==  null) {
				params[1] = "0";
			}
			
			HttpURLConnection urlConnection = null;
			 try {
	            URL url = new URL(params[0]);
	            urlConnection = (HttpURLConnection) url.openConnection();
	            urlConnection.setRequestProperty("Accept", "application/json;charset=UTF-8");
	            // POST together with setDoOutput(true) is what lets the body be written to the
	            // connection's output stream.
	            urlConnection.setRequestMethod("POST");
	            urlConnection.setDoOutput(true);
	            // Five seconds each for connect and read; a timeout surfaces as an IOException
	            // caught below, giving a null result.
	            urlConnection.setConnectTimeout(5000);
	            urlConnection.setReadTimeout(5000);
	            
	            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
	            // getBytes uses the platform default charset. After paramEncode the values are
	            // percent-encoded ASCII, so only raw keys or the query-string order id could
	            // contain other characters.
	            wr.write(params[1].getBytes());
	            wr.flush();
	            wr.close();
	            
	            // Reading the status code completes the request and waits for the server's reply.
	            int statusCode = urlConnection.getResponseCode();
	            Log.e("SJNew", "statusCode = " + statusCode);
				// Only status 200 yields a body; any other status falls through to null, which
				// onPostExecute reports as network_error.
				if (statusCode == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = urlConnection.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len = -1;
					// Copies the response in 1024-byte chunks until read returns -1 at end of
					// stream.
					while ((len = inputStream.read(buffer)) != -1) {
						baos.write(buffer, 0, len);
					}
					inputStream.close();
					baos.close();
					// Bytes are decoded with the default charset, which is UTF-8 on Android.
					return new String(baos.toByteArray());
				}
				
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            // Runs on every path, including after the body has been returned, so the
	            // connection is always released.
	            if (urlConnection != null) {
	                urlConnection.disconnect();
	            }
	        }
			
			return null;
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// onPostExecute runs on the UI thread. A null or empty result is replaced by a fixed
			// error JSON string, so each executed task produces exactly one result call.
			if (result !=  null && result.length() > 0) {
				Log.e("SJNew", "onPostExecute >>>>>>>>>>>>>>>>>result length = " + result.length());
				mRes.result(result);
			} else {
				Log.e("SJNew", "onPostExecute >>>>>>>>>>>>>>>>>not receive data from server");
				mRes.result("{\"error\":\"network_error\"}");
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			Log.d("SJNew", "onProgressUpdate >>>>>>>>>>>>>>>>>>");
		}
		
	}

}
