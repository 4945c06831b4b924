package com.google.firebase.messaging.cpp;

import android.util.Log;

/** Stand-in for Firebase's C++ glue (not served): its debug log. */
public class DebugLogging {
	public static void log(String tag, String message) {
		Log.d(tag, message);
	}
}
