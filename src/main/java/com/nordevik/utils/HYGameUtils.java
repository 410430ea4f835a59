/*
 * Static helpers for account registration, three login flows, preference storage, an account
 * screenshot, unit and date conversion, per-user marker files and toasts. Each network method
 * reads the app key, device id, private key and channel from the HYGameImp singleton. It signs the
 * request with an uppercase MD5 of the private key followed by name/value pairs in alphabetical
 * name order, then hands a callback to HYGameWebApi. Each login chains three requests: the first
 * response gives a code, the code is exchanged for an access token, and the token fetches the user
 * profile. Results go to cb as JSON text; failures go to cb.onFailed with the server's error value
 * or json_error.
 */
package com.nordevik.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.interfaces.HYGameWebResult;
import com.nordevik.tools.HYGameMD5;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.tools.UserDBManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HYGameUtils {

	/**
	 * commit() writes synchronously before returning; its boolean result is not checked here.
	 */
	public static void writeSharePreferenceFile(Context context,
			String filename, String key, String value) {
		SharedPreferences pref = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String readSharePreferenceFile(Context context,
			String filename, String key) {
		SharedPreferences pref = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
		// An absent key yields "0", so a missing entry reads the same as a stored "0".
		return pref.getString(key, "0");
	}

	/**
	 * The raw password is hashed to uppercase MD5 here, and that hash is both signed and sent. The
	 * signature pairs run channel, client_id, imei, password, username, so the input is privateKey
	 * + "channel" + channel + "client_id" + id and so on.
	 */
	public static void register(String username, String password,
			final HYGameCommonResult cb) {
		String client_id = HYGameImp.instance().getAppKey();
		String imei = HYGameImp.instance().getImei();
		String apppkey = HYGameImp.instance().getAppPrivateKey();
		String channel = HYGameImp.instance().getAppChannel();
		
		String md5pwd = HYGameMD5.upperCaseMd5(password);

		String param = apppkey + "channel" + channel + "client_id" + client_id
				+ "imei" + imei + "password" + md5pwd +"username" + username;

		String sign = HYGameMD5.upperCaseMd5(param);

		HYGameWebApi.getInstance().nordevikRegister(username, md5pwd,
				imei, channel, client_id, "V3.9.9", sign,
				new HYGameWebResult() {
					@Override
					public void result(String res) {
						// A null or empty response reaches neither onSuccess nor onFailed.
						if (res != null && !res.equals("")) {
							try {
								JSONObject json = new JSONObject(res);
								// Unlike the login methods, both outcomes pass the whole response
								// JSON text to cb.
								if (json.has("error")) {
									cb.onFailed(json.toString());
								} else {
									cb.onSuccess(json.toString());

								}
							} catch (JSONException e) {
								e.printStackTrace();
								// An unparsable response is turned into an error object with state
								// -1001 and error json_error. This matches the shape of a server
								// error that carries an error key.
								JSONObject object = new JSONObject();
								try {
									object.put("state", "-1001");
									object.put("error", "json_error");
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								cb.onFailed(object.toString());
							}

						}
					}
				});
	}

	/**
	 * The password is signed and sent unchanged, so the caller supplies whatever form the server
	 * stored. For accounts made by register, that is the uppercase MD5 of the raw password.
	 */
	public static void sjLogin(String username, String password,
			boolean isTourist, final HYGameCommonResult cb) {
		String client_id = HYGameImp.instance().getAppKey();
		String imei = HYGameImp.instance().getImei();
		String apppkey = HYGameImp.instance().getAppPrivateKey();
		String channel = HYGameImp.instance().getAppChannel();
		String md5pwd = password;

		String param = apppkey + "channel" + channel + "client_id" + client_id
				+ "imei" + imei + "password" + md5pwd +"username" + username;

		String sign = HYGameMD5.upperCaseMd5(param);

		HYGameWebApi.getInstance().nordevikLogin(username, md5pwd,
				imei, channel, client_id, "V3.9.9", sign,
				new HYGameWebResult() {
					@Override
					public void result(String res) {
						try {
							// First step: an error key ends the flow with only its value.
							// Otherwise the response's code feeds the token exchange.
							JSONObject json = new JSONObject(res);
							if (json.has("error")) {
								cb.onFailed(json.getString("error"));
							} else {
								try {
									HYGameWebApi.getInstance().nordevikLoginToken(
											HYGameImp.instance().getAppKey(),
											json.getString("code"),
											new HYGameWebResult() {
												@Override
												public void result(String res) {
													try {
														// Declared final because the innermost callback
														// reads access_token from this token response.
														final JSONObject json = new JSONObject(
																res);
														Log.d("kxd","accessToken error = "+json.has("error"));
														if (!json.has("error")) {
															Log.d("kxd","accessToken 1 = "+json.has("access_token"));
															try {
																// Third step: the access token fetches the user
																// profile.
																HYGameWebApi.getInstance().nordevikUserMe(
																		json.getString("access_token"), new HYGameWebResult() {
																			
																			@Override
																			public void result(String res) {
																				try {
																					JSONObject json2 = new JSONObject(res);
																					if (!json2.has("error")) {
																						// The success payload combines id and name from the
																						// profile with the token from the previous step.
																						// optString gives "" when isbindphone or isidentity
																						// are absent, whereas a missing id or name throws
																						// and is reported as json_error.
																						JSONObject jsonObject = new JSONObject();
																						jsonObject.put("userid", json2.getString("id"));
																						jsonObject.put("accesstoken", json.getString("access_token"));
																						jsonObject.put("username", json2.getString("name"));
																						jsonObject.put("isbindphone", json2.optString("isbindphone"));
																						jsonObject.put("isidentity", json2.optString("isidentity"));
																						cb.onSuccess(jsonObject.toString());
																						
																					}else {
																						cb.onFailed(json2.getString("error"));
																					}
																				} catch (JSONException e) {
																					e.printStackTrace();
																					cb.onFailed("json_error");
																				}
																			}
																		});
															} catch (Exception e) {
																e.printStackTrace();
																Log.d("aa", e.getMessage());
																cb.onFailed("json_error");
															}
														} else {
															cb.onFailed(json.getString("error"));
														}
													} catch (JSONException e) {
														e.printStackTrace();
														cb.onFailed("json_error");
													}
												}
											});
								} catch (Exception e) {
									e.printStackTrace();
									Log.d("aa", e.getMessage());
									cb.onFailed("json_error");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							cb.onFailed("json_error");
						}
					}
				});
	}

	/**
	 * The signature covers channel, client_id, imei, password and phone, but the request itself
	 * carries only phone, password, package name and sign. The password is not hashed here.
	 */
	public static void loginByPhoneAndPwd(final Activity ac, String phoneNum,
			String password, final HYGameCommonResult cb) {
		String client_id = HYGameImp.instance().getAppKey();
		String imei = HYGameImp.instance().getImei();
		String apppkey = HYGameImp.instance().getAppPrivateKey();
		String channel = HYGameImp.instance().getAppChannel();
		String param = apppkey + "channel" + channel + "client_id" + client_id
				+ "imei" + imei + "password" + password + "phone" + phoneNum;
		String sign = HYGameMD5.upperCaseMd5(param);

		HYGameWebApi.getInstance().nordevikLoginByPhoneAndPwd(phoneNum,
				password, ac.getPackageName(), sign, new HYGameWebResult() {

					@Override
					public void result(String res) {
						Log.e("kxd","phoneLogin res received");
						try {
							
							// From here on, the flow matches sjLogin's three steps: code, then
							// token, then profile.
							JSONObject json = new JSONObject(res);
							if (json.has("error")) {
								cb.onFailed(json.getString("error"));
							} else {
								try {
									HYGameWebApi.getInstance().nordevikLoginToken(
											HYGameImp.instance().getAppKey(),
											json.getString("code"),
											new HYGameWebResult() {
												@Override
												public void result(String res) {
													try {
														final JSONObject json = new JSONObject(res);
														Log.d("kxd","phoneLogin accessToken error = "+json.has("error"));
														if (!json.has("error")) {
															Log.d("kxd","phoneLogin accessToken 1 = "+json.has("access_token"));
															try {
																HYGameWebApi.getInstance().nordevikUserMe(
																		json.getString("access_token"), new HYGameWebResult() {
																			
																			@Override
																			public void result(String res) {
																				try {
																					Log.d("kxd","phoneLogin res2 = "+res);
																					JSONObject json2 = new JSONObject(res);
																					if (!json2.has("error")) {
																						JSONObject jsonObject = new JSONObject();
																						jsonObject.put("userid", json2.getString("id"));
																						jsonObject.put("accesstoken", json.getString("access_token"));
																						jsonObject.put("username", json2.getString("name"));
																						jsonObject.put("isbindphone", json2.optString("isbindphone"));
																						jsonObject.put("isidentity", json2.optString("isidentity"));
																						cb.onSuccess(jsonObject.toString());
																						
																					}else {
																						cb.onFailed(json2.getString("error"));
																					}
																				} catch (JSONException e) {
																					e.printStackTrace();
																					cb.onFailed("json_error");
																				}
																			}
																		});
															} catch (Exception e) {
																e.printStackTrace();
																Log.d("aa", e.getMessage());
																cb.onFailed("json_error");
															}
														} else {
															cb.onFailed(json.getString("error"));
														}
													} catch (JSONException e) {
														e.printStackTrace();
														cb.onFailed("json_error");
													}
												}
											});
								} catch (Exception e) {
									e.printStackTrace();
									Log.d("aa", e.getMessage());
									cb.onFailed("json_error");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							cb.onFailed("json_error");
						}
					}
				});
	}
	
	/**
	 * The verification code is signed under the pair name "token", placed after "phone" to keep
	 * alphabetical order.
	 */
	public static void loginByPhoneAndCode(final Activity ac, String phoneNum,
			String code, final HYGameCommonResult cb) {
		String client_id = HYGameImp.instance().getAppKey();
		String imei = HYGameImp.instance().getImei();
		String apppkey = HYGameImp.instance().getAppPrivateKey();
		String channel = HYGameImp.instance().getAppChannel();
		String param = apppkey + "channel" + channel + "client_id" + client_id
				+ "imei" + imei + "phone" + phoneNum + "token" + code;
		String sign = HYGameMD5.upperCaseMd5(param);

		HYGameWebApi.getInstance().nordevikPhoneLoginByCode(phoneNum,
				code, ac.getPackageName(), sign, new HYGameWebResult() {

					@Override
					public void result(String res) {
						Log.e("kxd","phoneLogin res received");
						try {
							// Kept final because the innermost callback reads "password" from this
							// first response.
							final JSONObject json = new JSONObject(res);
							if (json.has("error")) {
								cb.onFailed(json.getString("error"));
							} else {
								try {
									HYGameWebApi.getInstance().nordevikLoginToken(
											HYGameImp.instance().getAppKey(),
											json.getString("code"),
											new HYGameWebResult() {
												@Override
												public void result(String res) {
													try {
														// Named json1 so that the first response's json
														// stays in scope for the password lookup below.
														final JSONObject json1 = new JSONObject(res);
														Log.d("kxd","phoneLogin accessToken error = "+json1.has("error"));
														if (!json1.has("error")) {
															Log.d("kxd","phoneLogin accessToken 1 = "+json1.has("access_token"));
															try {
																HYGameWebApi.getInstance().nordevikUserMe(
																		json1.getString("access_token"), new HYGameWebResult() {
																			
																			@Override
																			public void result(String res) {
																				try {
																					Log.d("kxd","phoneLogin res2 = "+res);
																					JSONObject json2 = new JSONObject(res);
																					if (!json2.has("error")) {
																						JSONObject jsonObject = new JSONObject();
																						jsonObject.put("userid", json2.getString("id"));
																						jsonObject.put("accesstoken", json1.getString("access_token"));
																						jsonObject.put("username", json2.getString("name"));
																						jsonObject.put("isbindphone", json2.optString("isbindphone"));
																						jsonObject.put("isidentity", json2.optString("isidentity"));
																						// getString throws if the first response had no
																						// password. In that case an otherwise successful
																						// login is reported as json_error.
																						jsonObject.put("pwd", json.getString("password"));
																						cb.onSuccess(jsonObject.toString());
																						
																					}else {
																						cb.onFailed(json2.getString("error"));
																					}
																				} catch (JSONException e) {
																					e.printStackTrace();
																					cb.onFailed("json_error");
																				}
																			}
																		});
															} catch (Exception e) {
																e.printStackTrace();
																Log.d("aa", e.getMessage());
																cb.onFailed("json_error");
															}
														} else {
															cb.onFailed(json1.getString("error"));
														}
													} catch (JSONException e) {
														e.printStackTrace();
														cb.onFailed("json_error");
													}
												}
											});
								} catch (Exception e) {
									e.printStackTrace();
									Log.d("aa", e.getMessage());
									cb.onFailed("json_error");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							cb.onFailed("json_error");
						}
					}
				});
	}

	/**
	 * Draws the view whose resource-id name is layoutId into a full-display bitmap. It saves that
	 * bitmap as sjhy_<type>_<yyyyMMddHHmmss>.png in the app's files directory, shows a long toast,
	 * copies the image into MediaStore and broadcasts a media scan for the file.
	 */
	public static void saveAccountPic(Activity activity, String type,
			String toastMsg, String layoutId) {
		WindowManager wm = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());
		String fileName = "sjhy_" + type + "_" + formatter.format(curDate)
				+ ".png";
		String imgFile = activity.getFilesDir()
				.getAbsolutePath() + "/" + fileName;

		// layoutId is a resource name, not an id, and is resolved through getIdentifier at
		// runtime.
		View rootView = activity.findViewById(activity.getResources()
				.getIdentifier(layoutId, "id", activity.getPackageName()));

		// The bitmap is sized to the whole display, not to the view, so pixels the view does not
		// paint stay transparent.
		Bitmap newb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newb);
		rootView.draw(canvas);
		File file = new File(imgFile);
		FileOutputStream f;
		try {
			f = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// If the file cannot be opened, the method stops before the toast, the MediaStore
			// insert and the broadcast.
			return;
		}
		// PNG is lossless, so the quality value 100 has no effect.
		newb.compress(Bitmap.CompressFormat.PNG, 100, f);
		try {
			f.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Toast.makeText(
				activity,
				type
						+ "成功！"
						+ "帐号信息截图已保存到相册中，帐号丢失可以查看截图找回，请妥善保管!\n为了您的帐号安全，请前往个人中心绑定手机和邮箱！",
				Toast.LENGTH_LONG).show();

		try {
			// insertImage adds a copy to the device image collection; a FileNotFoundException is
			// only logged.
			MediaStore.Images.Media.insertImage(activity.getContentResolver(),
					file.getAbsolutePath(), fileName, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		Uri uri = Uri.fromFile(file);
		activity.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

	}

	/**
	 * Adding 0.5 before the int cast rounds non-negative results to the nearest integer. For
	 * example, 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5. Negative results
	 * truncate toward zero instead.
	 */
	public static int Dp2Px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Uses the same rounding in the other direction: 5px at density 2 gives 2.5 + 0.5 = 3.0, which
	 * becomes 3.
	 */
	public static int Px2Dp(Context context, float px) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px / scale + 0.5f);
	}
	
	public static String timeStampToDate(long time, String dateFormat) {
		// A null or empty pattern falls back to the full date-time form. SimpleDateFormat uses the
		// device's default time zone and locale.
		String format = (dateFormat == null || dateFormat.isEmpty()) ? "yyyy-MM-dd HH:mm:ss"
				: dateFormat;
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new Date(time));
	}
	
	/**
	 * An empty filepath means the sjsdk directory on external storage. A non-empty path is
	 * concatenated directly, so it must end with a separator: "/data/x" with "u1" checks
	 * "/data/xu1".
	 */
	public static boolean checkFileExist(String filepath, String fileName) {
		String testdbp = "";
		if (filepath.equals("")) {
			testdbp = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/sjsdk/";
		} else {
			testdbp = filepath;
		}
		File dbp = new File(testdbp + fileName);
		return dbp.exists();
	}

	/**
	 * Uses the same path rule as checkFileExist. The file is created only if it is missing, and
	 * any IOException from createNewFile, such as one caused by a missing parent directory, is
	 * only logged.
	 */
	public static void createFile(Context context, String filepath,
			String fileName) {
		String testdbp = "";
		if (filepath.equals("")) {
			testdbp = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/sjsdk/";
		} else {
			testdbp = filepath;
		}
		File dbp = new File(testdbp + fileName);
		if (!dbp.exists()) {
			try {
				dbp.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The marker file named after the user acts as a fast path. If there is no marker, both the
	 * normal and tourist user tables are searched, and a hit writes the marker so that later
	 * checks skip the database.
	 */
	public static boolean checkUserLoginOnThisDevice(Context context,String userName) {
		if (HYGameUtils.checkFileExist("", userName)) {
			return true;
		} else {
	
			if(UserDBManager.getInstance().searchNormalUserInfoByUserName(userName) != null ||UserDBManager.getInstance().searchTouristUserInfoByUserName(userName) != null) {
				
				HYGameUtils.createFile(context, "", userName);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Posts to the UI thread, so it can be called from network callbacks. msgId is a string
	 * resource id.
	 */
	public static void showToastMsg(final Activity activity, final int msgId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msgId, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * time is passed directly as the Toast duration, so it should be Toast.LENGTH_SHORT or
	 * Toast.LENGTH_LONG.
	 */
	public static void showToastMsg(final Activity activity, final String msg, final int time) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msg, time).show();
			}
		});
	}
	
}
