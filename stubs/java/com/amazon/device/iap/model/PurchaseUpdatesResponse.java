package com.amazon.device.iap.model;

import java.util.List;

/** Stand-in for Amazon's in-app purchasing model (billing; not available here): the answer to a purchase updates request. */
public final class PurchaseUpdatesResponse {
	public enum RequestStatus {
		SUCCESSFUL, FAILED, NOT_SUPPORTED
	}

	private final RequestId requestId;
	private final UserData userData;
	private final RequestStatus requestStatus;
	private final List<Receipt> receipts;

	public PurchaseUpdatesResponse(RequestId requestId, UserData userData, RequestStatus requestStatus,
			List<Receipt> receipts) {
		this.requestId = requestId;
		this.userData = userData;
		this.requestStatus = requestStatus;
		this.receipts = receipts;
	}

	public RequestId getRequestId() {
		return requestId;
	}

	public UserData getUserData() {
		return userData;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public List<Receipt> getReceipts() {
		return receipts;
	}

	/** Every update is in one answer. */
	public boolean hasMore() {
		return false;
	}
}
