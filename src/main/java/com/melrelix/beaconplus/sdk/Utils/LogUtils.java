/*
 * Wraps android.util.Log so that every call is dropped unless the shared isDebug flag is on.
 * Single-argument methods log under one fixed tag, and two-argument methods log under the caller's
 * tag.
 */
package com.melrelix.beaconplus.sdk.Utils;

import android.util.Log;

/**
 * log utils
 */

public class LogUtils {

	private LogUtils() {
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	/**
	 * It is false by default, so nothing is logged until a caller sets it to true; the setting
	 * applies to every caller.
	 */
	public static boolean isDebug = false;

	public static void i(String message) {
		if (isDebug)
			Log.i("minew_tag", message);
	}

	public static void d(String message) {
		if (isDebug)
			Log.d("minew_tag", message);
	}

	public static void e(String message) {
		if (isDebug)
			Log.e("minew_tag", message);
	}

	public static void v(String message) {
		if (isDebug)
			Log.v("minew_tag", message);
	}

	public static void i(String tag, String message) {
		if (isDebug)
			Log.i(tag, message);
	}

	public static void d(String tag, String message) {
		if (isDebug)
			Log.d(tag, message);
	}

	public static void e(String tag, String message) {
		if (isDebug)
			Log.e(tag, message);
	}

	public static void v(String tag, String message) {
		if (isDebug)
			Log.v(tag, message);
	}
}
