package com.tapjoy;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/** Stand-in for the Tapjoy ad service's SDK (not available here): it logs the push data it is handed. */
public class Tapjoy {
	public static void setReceiveRemoteNotification(Context context, Map<String, String> data) {
		Log.i("Tapjoy", "setReceiveRemoteNotification " + data);
	}
}
