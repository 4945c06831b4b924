package com.samsung.zirconia;

/** Stand-in for Samsung's Zirconia licensing (not available here): how a licence check answers. */
public interface LicenseCheckListener {
	void licenseCheckedAsValid();

	void licenseCheckedAsInvalid();
}
