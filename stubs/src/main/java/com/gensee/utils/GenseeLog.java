/*
 * Stand-in for the Gensee SDK (no registry serves it): its log, written to android.util.Log.
 */
package com.gensee.utils;

import android.util.Log;

public class GenseeLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
