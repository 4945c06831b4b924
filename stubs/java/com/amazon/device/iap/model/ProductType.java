package com.amazon.device.iap.model;

/** Stand-in for Amazon's in-app purchasing model (billing; not available here): the kinds of product. */
public enum ProductType {
	CONSUMABLE, ENTITLED, SUBSCRIPTION
}
