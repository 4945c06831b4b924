package com.google.firebase.messaging.cpp;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Stand-in for Firebase's C++ glue (not served): it keeps the latest token in the app's internal storage. */
public class RegistrationIntentService {
	public static void writeTokenToInternalStorage(Context context, String token) {
		try (OutputStream out = context.openFileOutput("FCM_TOKEN", Context.MODE_PRIVATE)) {
			out.write(token.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			DebugLogging.log("FIREBASE_LISTENER", "writeTokenToInternalStorage failed: " + e);
		}
	}
}
