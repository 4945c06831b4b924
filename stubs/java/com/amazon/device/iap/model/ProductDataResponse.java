package com.amazon.device.iap.model;

import java.util.Map;

/** Stand-in for Amazon's in-app purchasing model (billing; not available here): the answer to a product data request. */
public final class ProductDataResponse {
	public enum RequestStatus {
		SUCCESSFUL, FAILED, NOT_SUPPORTED
	}

	private final RequestStatus requestStatus;
	private final Map<String, Product> productData;

	public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData) {
		this.requestStatus = requestStatus;
		this.productData = productData;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public Map<String, Product> getProductData() {
		return productData;
	}
}
