package com.amazon.device.iap.model;

import org.json.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Amazon's in-app purchasing model (billing; not available here): the store's record of one purchase; a cancelled one has a cancel date. */
public final class Receipt {
	private final String receiptId;
	private final String sku;
	private final ProductType productType;
	private final Date purchaseDate;
	private final Date cancelDate;

	public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate, Date cancelDate) {
		this.receiptId = receiptId;
		this.sku = sku;
		this.productType = productType;
		this.purchaseDate = purchaseDate;
		this.cancelDate = cancelDate;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public String getSku() {
		return sku;
	}

	public ProductType getProductType() {
		return productType;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	public Date getCancelDate() {
		return cancelDate;
	}

	public boolean isCanceled() {
		return cancelDate != null;
	}

	public JSONObject toJSON() {
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		fields.put("receiptId", receiptId);
		fields.put("sku", sku);
		fields.put("productType", productType);
		fields.put("purchaseDate", purchaseDate == null ? null : purchaseDate.getTime());
		fields.put("cancelDate", cancelDate == null ? null : cancelDate.getTime());
		return new JSONObject(fields);
	}
}
