package com.gartavia.container.hioutils;

import android.content.Context;

/**
 * Keeps the container's small string values (such as the OAID) in its own SharedPreferences file.
 */
public class SPUtils {
	private static final String FILE_NAME = "hio_sp";

	public static String getString(Context context, String key, String defValue) {
		// defValue comes back when the key was never saved.
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, defValue);
	}

	public static void saveString(Context context, String key, String value) {
		// apply saves in the background. A getString right after already sees the new value.
		context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
}
