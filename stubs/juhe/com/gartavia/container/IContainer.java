// Stand-in for the aggregator framework's IContainer: the interface a channel plug-in implements.
// The framework itself can't be had; these are the members JuHeSdkContainer_NordeVik overrides.
package com.gartavia.container;

import android.app.Activity;
import android.content.Intent;

import com.gartavia.callback.OnAppExitCallBack;
import com.gartavia.callback.OnChannelLoginCallback;
import com.gartavia.callback.OnInitCallBack;
import com.gartavia.callback.OnLogoutCallBack;
import com.gartavia.callback.OnPayCallBack;
import com.gartavia.callback.OnShiMingCallBack;
import com.gartavia.utils.JuHeGameData;
import com.gartavia.utils.JuHePayInfo;

public interface IContainer {
	String getChannelSdkVersion();
	void doChannelInit(Activity context, OnInitCallBack icb);
	void doChannelLogin(OnChannelLoginCallback lcb);
	void doChannelSwitchAccount(OnLogoutCallBack logoutcb);
	void doChannelLogout(OnLogoutCallBack logoutcb);
	void doChannelShowGameCenter();
	void doChannelShowFloat();
	void doChannelShowFloat(Activity activity);
	void doChannelHideFloat();
	void doChannelPay(JuHePayInfo payInfo, OnPayCallBack pcb);
	void doChannelSubmitGameData(JuHeGameData gameData, String dataType);
	void doChannelAppExit(OnAppExitCallBack exit);
	void doChannelShiMing(int flag, OnShiMingCallBack smcb);
	void onCreate(Activity context);
	void onDestroy(Activity context);
	void onNewIntent(Intent intent);
	void onPause(Activity context);
	void onRestart(Activity context);
	void onResume(Activity context);
	void onStart(Activity context);
	void onStop(Activity context);
	void onBackPressed(Activity context);
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
