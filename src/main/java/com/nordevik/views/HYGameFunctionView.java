/*
 * Hosts a web payment page inside ContainerActivity. The constructor reads product, role and order
 * details from the bundle, wires up the WebView and exposes itself to page scripts as "android".
 * It then creates a signed order on the server and loads that order's page. Alipay and WeChat
 * links are handed to the installed apps. The close button and the back key both query the order
 * status, report success or failure through the game callback and finish the activity.
 */
package com.nordevik.views;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.nordevik.interfaces.HYGameWebResult;
import com.nordevik.interfaces.IContainerView;
import com.nordevik.tools.HYGameMD5;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.utils.HYGameConstants;
import com.nordevik.utils.HYGameImp;
import com.nordevik.utils.HYGameUtils;
import com.nordevik.views.activitys.ContainerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class HYGameFunctionView implements IContainerView
{
	/**
	 * Static, so the activity set by the latest instance is the one every instance and the static
	 * helpers use.
	 */
	private static ContainerActivity activity;
	private WebView nordevik_function_webView;
	private Button nordevik_function_bt_close;
	private JSONObject payResult;

	private String product_name;
	private String product_id;
	private String product_price;
	private String product_ext;
	private String role_id;
	private String role_level;
	private String server_id;
	private String user_id;
	private String orderId;
	private boolean nordevik_paySuccess;
	private String accesstoken;

	@SuppressLint("JavascriptInterface")
	public HYGameFunctionView(ContainerActivity context, Bundle bundle)
	{
		super();
		HYGameFunctionView.activity = context;
		activity.setContentView(getIdentifier("nordevik_function_view", "layout"));

		// Every value comes from the caller's bundle; product_ext must be non-null because
		// toWebPay calls compareTo on it.
		this.accesstoken = bundle.getString("HYGame_AccessToken");
		this.product_name = bundle.getString("HYGame_Product_Name");
		this.product_id = bundle.getString("HYGame_Product_Id");
		this.product_price = bundle.getString("HYGame_Product_Price");
		this.product_ext = bundle.getString("HYGame_Product_Extends");
		this.role_id = bundle.getString("HYGame_Role_Id");
		this.role_level = bundle.getString("HYGame_Role_Level");
		this.server_id = bundle.getString("HYGame_Server_Id");
		this.user_id = bundle.getString("HYGame_User_Id");
		this.orderId = bundle.getString("HYGame_Order_Id");
		this.nordevik_paySuccess = false;

		nordevik_function_bt_close = (Button) activity.findViewById(getIdentifier("nordevik_function_bt_close", "id"));
		// Closing does not just dismiss: checkOrderSuccess asks the server for the order status
		// and finishes the activity once it gets a parseable reply.
		nordevik_function_bt_close.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				JSONObject obj = new JSONObject();
				try
				{
					obj.put("code", "0");
					obj.put("msg", "close web pay");
				} catch (JSONException e)
				{
					e.printStackTrace();
				}

				checkOrderSuccess(orderId);
			}
		});

		nordevik_function_webView = (WebView) activity.findViewById(getIdentifier("nordevik_function_webview", "id"));
		nordevik_function_webView.setWebViewClient(new WebViewClient()
		{

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				Log.i("kxd", "setWebViewClient onPageFinished");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Log.i("kxd", "setWebViewClient shouldOverrideUrlLoading == url : " + url);
				if (url.startsWith("alipay"))
				{
					if (checkAppInstalled(activity, "alipays://"))
					{
						Log.d("kxd", "alipay installed");
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						activity.startActivity(intent);
						return true;
					} else
					{
						Log.d("kxd", "alipay not installed");

					}
				}
				// A weixin link without a resolving app shows an install prompt and then also
				// falls through to the default handling.
				if (url.startsWith("weixin"))
				{
					if (checkAppInstalled(activity, "weixin://"))
					{
						Log.d("kxd", "weixin installed");
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						activity.startActivity(intent);
						return true;
					} else
					{
						Log.d("kxd", "weixin not installed");
						Toast.makeText(activity, "请先安装微信客户端!", Toast.LENGTH_SHORT).show();
					}
				}

				// The default WebViewClient result is false, so the WebView loads any URL not
				// handed to an app above.
				return super.shouldOverrideUrlLoading(view, url);
			}

		});
		nordevik_function_webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, android.webkit.JsResult result)
			{
				Log.i("kxd", "setWebChromeClient onJsConfirm");
				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public void onShowCustomView(View view, android.webkit.WebChromeClient.CustomViewCallback customViewCallback)
			{

				Log.i("kxd", "setWebChromeClient onShowCustomView");

			}

			@Override
			public void onHideCustomView()
			{

				Log.i("kxd", "setWebChromeClient onHideCustomView");

			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result)
			{
				Log.i("kxd", "setWebChromeClient onJsAlert");
				return super.onJsAlert(null, url, message, result);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				super.onProgressChanged(view, newProgress);
			}

		});

		WebSettings webSetting = nordevik_function_webView.getSettings();
		webSetting.setJavaScriptEnabled(true); // 设置支持Javascript
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		webSetting.setAllowFileAccess(true); // 设置允许访问文件数据
		webSetting.setSupportZoom(true); // 设置是否支持变焦
		webSetting.setBuiltInZoomControls(true);
		webSetting.setUseWideViewPort(true);
		webSetting.setSupportMultipleWindows(false);
		webSetting.setAppCacheEnabled(true);
		webSetting.setDomStorageEnabled(true);
		webSetting.setGeolocationEnabled(true);
		webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
		webSetting.setAppCachePath(activity.getDir("appcache", Context.MODE_PRIVATE).getPath());
		webSetting.setDatabasePath(activity.getDir("databases", Context.MODE_PRIVATE).getPath());
		webSetting.setGeolocationDatabasePath(activity.getDir("geolocation", Context.MODE_PRIVATE).getPath());
		webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);

		// Page scripts can call payResult as android.payResult(json).
		nordevik_function_webView.addJavascriptInterface(this, "android");

		toWebPay();
	}

	/**
	 * Called from page script off the UI thread, so the state update is posted to the UI thread; a
	 * code of "0" marks the payment successful and any other code clears the flag.
	 */
	@JavascriptInterface
	public void payResult(final String str)
	{
		Log.d("kxd", "nordevik payResult = " + str);
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					payResult = new JSONObject(str);

					if (payResult.optString("code").equals("0"))
					{
						nordevik_paySuccess = true;

					} else
					{
						nordevik_paySuccess = false;
					}

				} catch (JSONException e)
				{
					e.printStackTrace();
				}

			}
		});
	}

	private void toWebPay()
	{
		// For a price of "6", extra becomes "sjpay:6", and the same string goes into the signature
		// and the order request.
		final String extra = "sjpay:" + product_price;
		String client_id = HYGameImp.instance().getAppKey();
		String key = HYGameImp.instance().getAppPrivateKey();
		String channel = HYGameImp.instance().getAppChannel();
		// Signature input is the private key followed by name/value pairs in alphabetical name
		// order; the extend pair appears only when product_ext is non-empty.
		String toMD5 = key + "access_token" + accesstoken + "account" + product_price + "app_name" + HYGameImp.instance().getAppName(activity) + "app_order_id" + orderId
				+ "channel" + channel + "client_id" + client_id + (product_ext.compareTo("") == 0 ? "" : "extend" + product_ext) + "extra" + extra + "gateway" + server_id + "order_type"
				+ "sjpay" + "product_id" + product_id + "product_name" + product_name + "user_id" + user_id;
		// The server is expected to rebuild the same string and compare the uppercase MD5, so any
		// change to field order or content must match on both sides.
		final String sign = HYGameMD5.upperCaseMd5(toMD5);
		final String gameName = activity.getPackageName();
		HYGameWebApi.getInstance().nordevikCreateOrder(accesstoken, user_id, product_name, product_id, product_price, orderId, HYGameImp.instance().getAppName(activity), client_id,
				server_id, channel, "sjpay", extra, product_ext, sign, gameName, role_id, role_level, new HYGameWebResult()
				{
					public void result(String res)
					{
						try
						{
							JSONObject Jresult = new JSONObject(res);
							// On success the server's order_id replaces the bundle's orderId, so
							// later status checks use the server id; a reply with "error" leaves
							// the page blank.
							if (!Jresult.has("error"))
							{
								orderId = Jresult.getString("order_id");
								String url = HYGameConstants.SERVER_URL_USE + "nordevik/index?orderId=" + orderId;
								Log.d("kxd", "url = " + url);
								activity.runOnUiThread(new Runnable()
								{
									public void run()
									{
										nordevik_function_webView.loadUrl(url);
									}

								});
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
						}

					}
				});
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public void onResume()
	{

	}

	/**
	 * Reports the back press as handled; the back key is processed in onKeyDown instead.
	 */
	@Override
	public boolean onBackPressed()
	{
		return true;
	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public int getIdentifier(String name, String type)
	{
		// Resolves resources by name in the host app's package, so layouts, ids and strings are
		// looked up at runtime.
		return activity.getResources().getIdentifier(name, type, activity.getPackageName());
	}

	/**
	 * Returns true if any activity on the device handles a VIEW intent for the given URL's scheme.
	 */
	public static boolean checkAppInstalled(Context ctx, String appurl)
	{
		/**
		 * App 对应的URL 参考App的开发文档
		 */
		Uri uri = Uri.parse(appurl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		ComponentName componentName = intent.resolveActivity(ctx.getPackageManager());
		if (componentName == null)
		{
			return false;
		} else
		{
			return true;
		}
	}

	/**
	 * The back key starts the same order check as the close button and returns false; every other
	 * key returns true.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean issuccess = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			issuccess = false;

			JSONObject obj = new JSONObject();
			try
			{
				obj.put("code", "0");
				obj.put("msg", "close web pay");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			checkOrderSuccess(orderId);
		}

		return issuccess;
	}

	/**
	 * Status 201 passes the whole reply to onPaySuccess; any other status, including a missing one
	 * (read as 0), reports failure with code "-1".
	 */
	private void checkOrderSuccess(final String orderid)
	{
		HYGameWebApi.getInstance().nordevikCheckOrder(orderid, new HYGameWebResult()
		{

			@Override
			public void result(String res)
			{
				Log.d("kxd", "checkOrderSuccess res = " + res);

				JSONObject obj;
				try
				{
					obj = new JSONObject(res);
					int state = obj.optInt("status", 0);
					if (state == 201)
					{
						JSONObject cb_json = new JSONObject();
						try
						{
							cb_json.put("code", "0");
							cb_json.put("msg", "close web pay");
						} catch (JSONException e)
						{
							e.printStackTrace();
						}

						HYGameImp.instance().getHYGameCb().onPaySuccess(obj);

						HYGameUtils.showToastMsg(activity, activity.getResources().getIdentifier("nordevik_function_success", "string", activity.getPackageName()));
					} else
					{
						HYGameImp.instance().getHYGameCb().onPayFailed("-1", "pay fail", "");

						HYGameUtils.showToastMsg(activity, activity.getResources().getIdentifier("nordevik_function_fail", "string", activity.getPackageName()));
					}
					// Finishes on both outcomes; only an unparseable reply leaves the activity
					// open.
					activity.finish();
				} catch (JSONException e)
				{
					e.printStackTrace();
				}

			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{

	}

}
