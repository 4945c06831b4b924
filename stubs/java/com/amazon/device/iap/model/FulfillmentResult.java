package com.amazon.device.iap.model;

/** Stand-in for Amazon's in-app purchasing model (billing; not available here): what the app did with a receipt. */
public enum FulfillmentResult {
	FULFILLED
}
