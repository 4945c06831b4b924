package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Amazon's in-app purchasing (billing; not available here). It answers each request by posting
 * the response to the registered listener on the main looper, for one local user. Nothing is paid: only a
 * test's own calls fill the catalogue ({@link #offer}), set paid ({@link #setPaid}) and cancel what was bought
 * ({@link #cancel}).
 */
public final class PurchasingService {
	/**
	 * Fixed to false in this stub; in the SDK the flag reports whether the app runs in sandbox
	 * mode.
	 */
	public static final boolean IS_SANDBOX_MODE = false;
	public static final String USER_ID = "local-user";

	private static final UserData USER = new UserData(USER_ID, "local");
	private static final Map<String, Product> catalogue = new HashMap<String, Product>();
	private static final List<Receipt> receipts = new ArrayList<Receipt>();
	private static final Set<String> fulfilled = new HashSet<String>();
	private static PurchasingListener listener;
	private static boolean paid;

	private PurchasingService() {
	}

	public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	public static synchronized RequestId getUserData() {
		RequestId id = new RequestId();
		UserDataResponse response = new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, USER);
		post(() -> listener.onUserDataResponse(response));
		return id;
	}

	public static synchronized RequestId getProductData(Set<String> skus) {
		Map<String, Product> products = new HashMap<String, Product>();
		for (String sku : skus) {
			if (catalogue.containsKey(sku)) {
				products.put(sku, catalogue.get(sku));
			}
		}
		ProductDataResponse response = new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products);
		post(() -> listener.onProductDataResponse(response));
		return new RequestId();
	}

	public static synchronized RequestId purchase(String sku) {
		Product product = catalogue.get(sku);
		Receipt receipt = product == null ? null : owned(sku);
		PurchaseResponse.RequestStatus status;
		if (product == null) {
			status = PurchaseResponse.RequestStatus.INVALID_SKU;
		} else if (receipt != null) {
			status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
		} else if (!paid) {
			status = PurchaseResponse.RequestStatus.FAILED;
		} else {
			status = PurchaseResponse.RequestStatus.SUCCESSFUL;
			receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), new Date(), null);
			receipts.add(receipt);
		}
		RequestId id = new RequestId();
		PurchaseResponse response = new PurchaseResponse(id, USER, status, receipt);
		post(() -> listener.onPurchaseResponse(response));
		return id;
	}

	/** Answers with the owned entitlements, the consumables not yet fulfilled and the cancelled receipts. */
	public static synchronized RequestId getPurchaseUpdates(boolean reset) {
		// The reset argument is ignored: every call answers from the first receipt on, whereas in
		// the SDK false asks only for changes since the last call.
		List<Receipt> updates = new ArrayList<Receipt>();
		for (Receipt receipt : receipts) {
			if (receipt.isCanceled() || receipt.getProductType() == ProductType.ENTITLED
					|| !fulfilled.contains(receipt.getReceiptId())) {
				updates.add(receipt);
			}
		}
		RequestId id = new RequestId();
		PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(id, USER,
				PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, updates);
		post(() -> listener.onPurchaseUpdatesResponse(response));
		return id;
	}

	public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
		if (result == FulfillmentResult.FULFILLED) {
			fulfilled.add(receiptId);
		}
	}

	/** For tests: puts a product in the catalogue. */
	public static synchronized void offer(String sku, ProductType type, String title, String description,
			String price) {
		catalogue.put(sku, new Product(type, title, description, price));
	}

	/** For tests: whether purchases are paid. */
	public static synchronized void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/** For tests: cancels every receipt issued for the SKU. */
	public static synchronized void cancel(String sku) {
		for (int i = 0; i < receipts.size(); i++) {
			Receipt r = receipts.get(i);
			if (r.getSku().equals(sku) && !r.isCanceled()) {
				receipts.set(i, new Receipt(r.getReceiptId(), sku, r.getProductType(), r.getPurchaseDate(), new Date()));
			}
		}
	}

	/** For tests: the receipts issued so far. */
	public static synchronized List<Receipt> issued() {
		return new ArrayList<Receipt>(receipts);
	}

	/** For tests: whether the app told the store that it fulfilled the receipt. */
	public static synchronized boolean isFulfilled(String receiptId) {
		return fulfilled.contains(receiptId);
	}

	/** For tests: empties the catalogue, forgets every receipt and sets unpaid. */
	public static synchronized void reset() {
		catalogue.clear();
		receipts.clear();
		fulfilled.clear();
		paid = false;
	}

	private static Receipt owned(String sku) {
		for (Receipt receipt : receipts) {
			if (receipt.getSku().equals(sku) && receipt.getProductType() == ProductType.ENTITLED
					&& !receipt.isCanceled()) {
				return receipt;
			}
		}
		return null;
	}

	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
