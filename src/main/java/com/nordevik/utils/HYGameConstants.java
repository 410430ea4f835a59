/*
 * Picks the server base address the rest of the SDK uses. initHttpsUrl builds a list of candidate
 * addresses, passes it to the URL checker, stores whichever address the checker reports as working
 * in SERVER_URL_USE, and relays the outcome to the caller on the UI thread. SERVER_URL_USE stays
 * empty until a check succeeds, so code that reads it should run after the success callback.
 */
package com.nordevik.utils;

import android.app.Activity;

import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.tools.HYGameUrlCheckModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 服务器地址等常量
 */
public class HYGameConstants {
	/**
	 * 当前使用的服务器地址，initHttpsUrl 检测后设置
	 */
	public static String SERVER_URL_USE = "";

	/**
	 * 备选服务器地址，按顺序检测
	 */
	private static final String[] SERVER_URL_LIST = {"https://game.example/", "https://api.game.example/"};

	/**
	 * 忘记密码页面
	 */
	public static final String FORGET_PASSWORD_URL = "https://game.example/public/webnew/findpwd.html";

	/**
	 * 检测服务器地址，宿主 manifest 中 GGOD_SERVER_URL 配置的地址排在最前
	 */
	public static void initHttpsUrl(final Activity activity, final HYGameCommonResult cb) {
		List<String> urlList = new ArrayList<String>();
		String serverUrl = HYGameImp.getMetaData(activity, "GGOD_SERVER_URL");
		// getMetaData returns "" when the key is absent, so an unset manifest entry adds nothing
		// and only the built-in addresses are checked.
		if (!serverUrl.isEmpty()) {
			urlList.add(serverUrl);
		}
		urlList.addAll(Arrays.asList(SERVER_URL_LIST));

		HYGameUrlCheckModel.getInstance().checkUrlEnable(activity, urlList, new HYGameCommonResult() {
			@Override
			public void onSuccess(final String url) {
				// Stored before the post to the UI thread, so SERVER_URL_USE already holds url by
				// the time cb.onSuccess runs.
				SERVER_URL_USE = url;
				// 检测在子线程中进行，回到UI线程再通知
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cb.onSuccess(url);
					}
				});
			}

			@Override
			public void onFailed(final String url) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cb.onFailed(url);
					}
				});
			}
		});
	}
}
