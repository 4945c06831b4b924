package com.amazon.device.iap.model;

import java.util.UUID;

/** Stand-in for Amazon's in-app purchasing model (billing; not available here): the id of one request to the store. */
public final class RequestId {
	private final String id = UUID.randomUUID().toString();

	@Override
	public String toString() {
		return id;
	}
}
