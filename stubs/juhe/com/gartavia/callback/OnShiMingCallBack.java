// Stand-in for the aggregator framework's OnShiMingCallBack: the real-name result the plug-in reports.
// The framework implements it; these are the members JuHeSdkContainer_NordeVik calls.
package com.gartavia.callback;

public interface OnShiMingCallBack {
	void onShiMingResult(String result);
}
