// Stand-in for the aggregator framework's OnPayCallBack: the pay result the plug-in reports.
// The framework implements it; these are the members JuHeSdkContainer_NordeVik calls.
package com.gartavia.callback;

public interface OnPayCallBack {
	void onPaySuccess(String info);
	void onPayFailed(String code, String msg, String ext);
}
