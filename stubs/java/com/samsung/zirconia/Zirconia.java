package com.samsung.zirconia;

import android.content.Context;

/** Stand-in for Samsung's Zirconia licensing (not available here): there is no licence server, so every check is refused. */
public class Zirconia {
	private LicenseCheckListener listener;

	public Zirconia(Context context) {
	}

	public void setLicenseCheckListener(LicenseCheckListener listener) {
		this.listener = listener;
	}

	public void checkLicense(boolean checkAlways, boolean checkOnline) {
		listener.licenseCheckedAsInvalid();
	}
}
