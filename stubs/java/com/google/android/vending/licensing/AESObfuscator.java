package com.google.android.vending.licensing;

/** Stand-in for Google Play licensing (not served): the obfuscator handed to ServerManagedPolicy. */
public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
