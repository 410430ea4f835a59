// Stand-in for the aggregator framework's OnInitCallBack: the init result the plug-in reports.
// The framework implements it; these are the members JuHeSdkContainer_NordeVik calls.
package com.gartavia.callback;

public interface OnInitCallBack {
	void onInitSuccess(Object info);
	void onInitFailed(String code, String msg, String ext);
}
