// Stand-in for the aggregator framework's JuHeUtils: the device OAID the framework has read. The
// framework sets it once it knows it; until then it is null.
package com.gartavia.utils;

public class JuHeUtils {
	public static String oaid;

	public static String getOaid() {
		return oaid;
	}
}
