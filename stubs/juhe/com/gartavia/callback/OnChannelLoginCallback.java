// Stand-in for the aggregator framework's OnChannelLoginCallback: the login result the plug-in reports.
// The framework implements it; these are the members JuHeSdkContainer_NordeVik calls.
package com.gartavia.callback;

import com.gartavia.utils.ChannelUserInfo;

public interface OnChannelLoginCallback {
	void onLoginSuccess(ChannelUserInfo userInfo);
	void onLoginFailed(String code, String msg, String ext);
	void onLogoutSuccess(String msg);
}
