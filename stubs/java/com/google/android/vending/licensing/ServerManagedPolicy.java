package com.google.android.vending.licensing;

import android.content.Context;

/** Stand-in for Google Play licensing (not served): the policy handed to LicenseChecker. */
public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
