// Stand-in for the aggregator framework's OnAppExitCallBack: the exit decision the plug-in reports.
// The framework implements it; these are the members JuHeSdkContainer_NordeVik calls.
package com.gartavia.callback;

public interface OnAppExitCallBack {
	void ChannelSDKExit();
	void GameExit();
}
