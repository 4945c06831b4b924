package com.google.android.vending.licensing;

import android.content.Context;

/** Stand-in for Google Play licensing (not served): there is no licence server here, so every check is refused. */
public class LicenseChecker {
	private static final int NOT_LICENSED = 1;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(NOT_LICENSED);
	}
}
