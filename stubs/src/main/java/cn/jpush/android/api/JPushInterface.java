/*
 * Stand-in for the JPush SDK (no registry serves it): only the call the app makes.
 */
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Cancels every notification of the app, unlike JPush, which clears only the notifications it
 * showed itself.
 */
public class JPushInterface {
	/** Cancels the app's notifications. */
	public static void clearAllNotifications(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
