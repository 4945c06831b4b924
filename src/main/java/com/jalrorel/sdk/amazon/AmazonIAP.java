/*
 * Wraps the Amazon Appstore purchasing service behind one lazily created singleton that sells
 * consumable and entitled SKUs, checks each receipt against a remote verification endpoint, and
 * stores purchase state in two local data sources. After init, the SDK calls back on its own
 * threads; each callback is moved to a new thread and run under one lock, then dispatched through
 * handleReceipt to the consumable or entitlement path. Results reach the app only through the
 * StateListener given to init. init must come first, and onPause and onResume then close and
 * reopen the data sources with the activity lifecycle. Only one purchase may be pending at a time,
 * tracked by activeSku.
 */
package com.jalrorel.sdk.amazon;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public final class AmazonIAP {

	private static final String TAG = "AmIap_";
	/**
	 * A compile-time constant, so handleConsumablePurchase and handleEntitlementPurchase always
	 * run the online check before granting anything.
	 */
	private static final boolean VERIFY_PURCHASE_ONLINE = true;


	/** Suffix of the expected verification response. */
	private static final byte TRUE[] = new byte[] { 116, 114, 117, 101 };
	/**
	 * Sent as the store id parameter and also mixed into both the request signature and the
	 * expected response hash, so the server must use the same value.
	 */
	private static final int VERIFY_PURCHASE_ONLINE_STORE_ID = 6;
	private static final int ERROR_CODE_DEFAULT = 111;
	/**
	 * Stored as an Error code when verification fails; Error.isOnlineVerifyFailed tests for
	 * exactly this value.
	 */
	private static final int ERROR_CODE_ONLINE_VERIFY_FAILED = 101;

	/** Used when no verify URL is passed to init. */
	private static final byte VERIFY_PURCHASE_ONLINE_URL_DEFAULT[] = new byte[] { 104, 116, 116, 112, 58, 47, 47, 99,
			104, 107, 46, 104, 101, 114, 111, 99, 114, 97, 102, 116, 46, 99, 111, 109, 47, 115, 116, 111, 114, 101, 95,
			118, 101, 114, 105, 102, 121, 47 };
	private static final byte VERIFY_PURCHASE_ONLINE_URL_PARAMS[] = new byte[] { 118, 61, 50, 38, 97, 99, 116, 105,
			111, 110, 61, 115, 116, 111, 114, 101, 95, 118, 101, 114, 105, 102, 121, 38, 100, 97, 116, 97, 61, 91, 100,
			93, 38, 115, 105, 103, 110, 61, 91, 115, 93, 38, 116, 105, 109, 101, 61, 91, 116, 93, 38, 103, 97, 109, 101,
			95, 105, 100, 61, 91, 103, 105, 100, 93, 38, 115, 116, 111, 114, 101, 95, 105, 100, 61, 91, 115, 105, 100,
			93, 38, 116, 97, 103, 61, 91, 116, 97, 103, 93, 38, 115, 97, 110, 100, 98, 111, 120, 61, 91, 115, 97, 110,
			100, 98, 111, 120, 93 };

	private static final String SANDBOX_ONL_VERIFY_USER_ID = "LRyD0FfW_3zeOlfJyxpVll-Z1rKn6dSf9xD3mUMSFg0=";
	private static final String SANDBOX_ONL_VERIFY_RECEIPT_ID = "wE1EG1gsEZI9q9UnI5YoZ2OxeoVKPdR5bvPMqyKQq5Y=:1:11";

	/**
	 * Volatile and assigned only inside the synchronized getInstance, so every thread sees the one
	 * instance once it is built.
	 */
	private static volatile AmazonIAP inst = null;

	// Private fields. 
	private final MyPurchasingListener purchasingListener = new MyPurchasingListener();
	/**
	 * The SKU list given to init; it sets both the product data request and the order of the
	 * ProductInfo array given to the listener.
	 */
	private Vector<String> skus = null;
	private Activity activity = null;
	private PurchaseDataSource dataSourceConsumable = null;
	private EntitlementsDataSource dataSourceEntitlement = null;
	private StateListener stateListener = null;
	/**
	 * Set by init from the SDK's sandbox flag, not from the DEBUG argument, so verbose logging and
	 * the sandbox test ids follow the store mode.
	 */
	private boolean debug = false;
	private String gameId = null;
	/**
	 * Optional verification URL; null or empty makes the verifier use the built-in default.
	 */
	private String vrfyUrl = null;

	/**
	 * Set once by init and never cleared; onPause and onResume do nothing with storage until it is
	 * true.
	 */
	private boolean inited = false;
	/**
	 * Last user id from a successful user data response; the verifier uses it when a receipt's own
	 * user data has an empty id.
	 */
	private String activeUserId = null;

	/**
	 * Holds the SKU of the one purchase in flight; purchase sets it and onPurchaseResponse_proc
	 * clears it before doing anything else.
	 */
	private String activeSku = null;



	/**
	 * Records a new consumable purchase as PAID under the receipt id and user, before
	 * grantConsumablePurchase tries to move it to FULFILLED.
	 */
	private void createPurchaseConsumable(String requestId, String userId) {
		dataSourceConsumable.createPurchase(
				requestId,
				userId,
				PurchaseDataSource.PurchaseStatus.PAID);
	}

	/**
	 * Synchronized, so two threads calling at once still get the same object; nothing is usable
	 * until init has run on it.
	 */
	public static synchronized AmazonIAP getInstance() {
		if (inst == null) {
			inst = new AmazonIAP();
		}
		return inst;
	}

	private AmazonIAP() {
	}

	/**
	 * Grants a consumable in two steps: it records the receipt as PAID, then moves it to FULFILLED
	 * only if its status is still PAID. Only the caller that wins that change notifies the store
	 * and calls onPurchase, so a receipt seen twice unlocks the item once.
	 */
	private void grantConsumablePurchase(Receipt receipt, UserData userData) {
		createPurchaseConsumable(receipt.getReceiptId(), userData.getUserId());

		/**
		 * If this is a PAID record: 1. Give entitlement to user. 2. Set
		 * status FULFILLED.
		 */
		if (updatePurchaseStatusConsumable(receipt.getReceiptId(),
				PurchaseDataSource.PurchaseStatus.PAID,
				PurchaseDataSource.PurchaseStatus.FULFILLED)) {
			if (debug) {
				Log.i(TAG, TAG + "Successfuly update purchase from PAID->FULFILLED for receipt id "
						+ receipt.getReceiptId());
			}

			// The store is told the receipt is fulfilled only after the local status is FULFILLED,
			// so an interrupted grant leaves a record the store can send again.
			PurchasingService.notifyFulfillment(receipt.getReceiptId(),
					FulfillmentResult.FULFILLED);

			// A listener exception is caught and logged so it cannot undo the recorded fulfillment
			// or escape into the callback thread.
			try {
				stateListener.onPurchase(receipt.getSku());
			} catch (Throwable th) {
				Log.e(TAG, TAG + " gCP onPurchase th=" + th); 
			}
		} else {
			Log.w(TAG, TAG + "Failed to update purchase from PAID->FULFILLED for receipt id "
					+ receipt.getReceiptId()
					+ ", Status already changed.");
		}

	}

	/**
	 * Saves the entitlement, notifies fulfillment and unlocks the purchased SKU for this user.
	 */
	private void grantEntitlementPurchase(Receipt receipt, UserData userData) {
		// Unlike the consumable path there is no status gate here; the record is inserted or
		// updated, so a repeated receipt calls onPurchase again.
		saveEntitlementPurchase(receipt, userData.getUserId());
		PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);

		try {
			stateListener.onPurchase(receipt.getSku());
		} catch (Throwable th) {
			Log.e(TAG, TAG + " gEP onPurchase th=" + th);
		}
	}

	/**
	 * Checks if the consumable purchase has already been handled.
	 */
	private boolean receiptAlreadyFulfilledConsumable(String requestId, UserData userData) {

		// Returns true only when a record exists for this receipt and user whose status is neither
		// FULFILLED nor UNAVAILABLE; in that case handleConsumablePurchase just repeats the
		// fulfillment notice and does not grant again.
		PurchaseDataSource.PurchaseRecord purchase = dataSourceConsumable.getPurchaseRecord(requestId,
				userData.getUserId());
		return purchase != null && PurchaseDataSource.PurchaseStatus.FULFILLED != purchase.getStatus()
				&& PurchaseDataSource.PurchaseStatus.UNAVAILABLE != purchase.getStatus();
	}

	/**
	 * Canceled consumable purchases are not handled.
	 */
	private void revokeConsumablePurchase(Receipt receipt, UserData userData) {
	}

	/**
	 * Handles revocation for entitlements. Updates the entitlements data source cache to note that the
	 * entitlement is canceled.
	 */
	private void revokeEntitlement(Receipt receipt, String userId) {

		String requestId = receipt.getReceiptId();
		EntitlementsDataSource.EntitlementRecord entitlement = null;

		// A receipt without an id is matched to the user's latest entitlement for the same SKU,
		// and that record's receipt id is then used for the cancel.
		if (requestId == null) {// user, sku
			entitlement = dataSourceEntitlement.getLatestEntitlementRecordBySku(userId,
					receipt.getSku());
			requestId = entitlement.getReceiptId();
		} else {// entitlement by receipt
			entitlement = dataSourceEntitlement.getEntitlementRecordByReceiptId(requestId);
		}

		if (entitlement != null) {
			// A cancel date of -1 means not canceled; a future cancel date is also overwritten. So
			// a record is canceled only if it is not already canceled as of now.
			if (entitlement.getCancelDate() == -1 || entitlement.getCancelDate() > System.currentTimeMillis()) {
				// The receipt's own cancel date is used when present, else the current time.
				long cancelledDate = receipt.getCancelDate() != null ? receipt.getCancelDate()
						.getTime() : System.currentTimeMillis();
				dataSourceEntitlement.cancelEntitlement(requestId, cancelledDate);
			}
		}
	}

	/**
	 * Saves this entitlement purchase for future reference.
	 */
	private void saveEntitlementPurchase(Receipt receipt, String userId) {

		// -1 stands for an absent date in both columns, matching the not-canceled test in
		// revokeEntitlement.
		long purchaseDate = receipt.getPurchaseDate() != null ? receipt.getPurchaseDate().getTime()
				: -1;
		long cancelDate = receipt.isCanceled() ? receipt.getCancelDate().getTime() : -1;

		dataSourceEntitlement.insertOrUpdateEntitlementRecord(
				receipt.getReceiptId(),
				userId,
				receipt.getSku(),
				purchaseDate,
				cancelDate);

	}

	/**
	 * A null id clears the active user after a failed lookup; a different non-null id replaces it,
	 * and an equal one leaves it as it is.
	 */
	private void setAmazonUserId(String userId, String marketplace) {
		if (userId == null) {
			activeUserId = null;
		} else if (activeUserId == null || !userId.equals(activeUserId)) {
			activeUserId = userId;
		}
	}

	/**
	 * Registers the purchasing listener and requests product data for the known SKUs.
	 */
	private void setupIAP() {
		if (debug) {
			Log.d(TAG, TAG + "setupIAP: registering PurchasingListener");
		}
		// The listener is registered with the application context, which outlives this activity.
		PurchasingService.registerListener(activity.getApplicationContext(), purchasingListener);

		if (debug) {
			Log.d(TAG, TAG + "IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);
		}

		//request product information
		if (this.skus != null) {
			// Blank entries are dropped and a set removes duplicates, so each SKU is requested
			// once; the reply arrives later in onProductDataResponse.
			Set<String> skuSet = new HashSet<String>();
			for (String sku : skus) {
				if (sku.trim().length() > 0) {
					skuSet.add(sku);
				}
			}
			
			if (debug) {
				Log.d(TAG, TAG + "setupIAP: call getProductData for skuSet: " + skuSet);
			}
			PurchasingService.getProductData(skuSet);
		}
	}

	/**
	 * Updates the purchase state of the given purchase record.
	 * 
	 * @param requestId
	 *            the unique identifier of the purchase.
	 * @param prevStatus
	 *            the previous purchase status.
	 * @param currentStatus
	 *            the current purchase status.
	 * @return true if the status was updated.
	 */
	private boolean updatePurchaseStatusConsumable(String requestId,
			PurchaseDataSource.PurchaseStatus prevStatus,
			PurchaseDataSource.PurchaseStatus currentStatus) {
		// Passes the expected previous status along, so the data source changes the record only if
		// it is still in that state and reports whether it did.
		return dataSourceConsumable.updatePurchaseStatus(
				requestId,
				prevStatus,
				currentStatus);
	}

	/**
	 * Encodes as UTF-8 form data, then turns '+' into %20 so spaces read as spaces in a query
	 * string. Null is returned unchanged, and on an encoding error the input comes back unencoded.
	 */
	private static final String urlEncode(String s) {
		if (s != null) {
			try {
				s = URLEncoder.encode(s, "UTF-8").replace("+", "%20");
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
		return s;
	}

	/** Sends purchase data to dedicated service for verification. */
	private boolean verifyReceiptFromYourService(Receipt receipt, UserData userData) {
		try {
			if (debug) {
				Log.d(TAG,TAG +".vRFYS");
			}
			// Missing receipt or user data counts as not verified, so the caller throws
			// MyOnlineVerifyException and nothing is granted.
			if (receipt == null || userData == null) {
				return false;
			}
			// Each verification waits 50 ms before it builds the request.
			SystemClock.sleep(50l);

			String rid = receipt.getReceiptId();
			String uid = userData.getUserId();
			
			// An empty id on the receipt's user data falls back to the id from the last user data
			// response, if there was one.
			if (uid == null || uid.trim().length() == 0) {
				if (activeUserId != null) {
					uid = activeUserId;
				}
			}

			final String t = "" + System.currentTimeMillis();
			final String tag = null;

			//uid: amazon customer id, rid: amazon order id
			if (PurchasingService.IS_SANDBOX_MODE && debug) { 
				// sandbox test data
				Log.d(TAG,TAG +".vRFYS - SANDBOX_MODE");
				uid = SANDBOX_ONL_VERIFY_USER_ID;
				rid = SANDBOX_ONL_VERIFY_RECEIPT_ID;
			}

			// The data parameter is Base64 of "userId,receiptId" with no line breaks, e.g. user
			// "u1" and receipt "r9" give the Base64 of "u1,r9".
			final String dParamSrc = uid + "," + rid;
			if (debug) {
				Log.d(TAG, TAG + ".vRFYS dParamSrc='" + dParamSrc + "'");
			}
			final String d = Base64.encodeToString(dParamSrc.getBytes(), Base64.NO_WRAP);
			// The request signature is MD5 of MD5(d) followed by the time, game id and store id;
			// for game id "42" the input is MD5(d) + t + "42" + "6", so the server can rebuild it
			// from the same parameters.
			final String sParamSrc = (Utils.MD5(d) + t + gameId + VERIFY_PURCHASE_ONLINE_STORE_ID);
			if (debug) {
				Log.d(TAG, TAG + ".vRFYS sParamSrc='" + sParamSrc + "'");
			}
			final String s = (Utils.MD5(sParamSrc));
			// The expected reply is MD5 of d, time, game id, store id and the fixed suffix.
			// Because the time is part of it, a reply only matches the request it answers.
			final String pRespSrc = d + t + gameId + VERIFY_PURCHASE_ONLINE_STORE_ID + new String(TRUE);
			if (debug) {
				Log.d(TAG, TAG + ".vRFYS pRespSrc='" + pRespSrc + "'");
			}
			final String pResp = (Utils.MD5(pRespSrc));

			// With no URL from init the default is used. A URL without '?' gets one, a URL that
			// has a query gets '&', and one already ending in either is left as is, so the
			// parameter template always appends cleanly.
			String url = vrfyUrl;
			if (url == null || url.length() < 1) {
				url = new String(VERIFY_PURCHASE_ONLINE_URL_DEFAULT);
			}

			if (!url.endsWith("?") && !url.endsWith("&")) {
				if (url.contains("?")) {
					url = url + "&";
				} else {
					url = url + "?";
				}
			}
			// Each bracketed placeholder in the template is replaced with its URL-encoded value;
			// the tag is always empty and sandbox is "1" or "0" from the SDK flag.
			url += new String(VERIFY_PURCHASE_ONLINE_URL_PARAMS);
			url = url.replace("[d]", urlEncode(d));
			url = url.replace("[s]", urlEncode(s));
			url = url.replace("[t]", urlEncode(t));
			url = url.replace("[gid]", urlEncode(gameId));
			url = url.replace("[sid]", "" + VERIFY_PURCHASE_ONLINE_STORE_ID);
			url = url.replace("[tag]", urlEncode(tag == null ? "" : tag));
			url = url.replace("[sandbox]", urlEncode(PurchasingService.IS_SANDBOX_MODE ? "1" : "0"));

			if (debug) {
				Log.d(TAG, TAG + ".vRFYS vPO URL='" + url + "'");
			}

			// A blocking HTTP request, run on the callback worker thread, never on the caller of
			// purchase.
			final byte[] respData = Utils.httpRequest(url);

			if (debug) {
				Log.d(TAG, TAG + ".vRFYS vPO respData='" + respData + "' length=" + (respData == null ? -1 : respData.length));
			}

			// A null or empty body counts as a failed verification.
			if (respData == null || respData.length <= 0) {
				return false;
			}
			final String resp = new String(respData);

			if (debug) {
				Log.d(TAG, TAG + ".vRFYS vPO resp='" + pResp + " <|> " + resp + "'");
			}

			// Verified only if the whole body equals the expected hash exactly, so extra
			// whitespace or a newline in the reply counts as failure. Any exception also returns
			// false.
			boolean r = pResp.equals(resp);
			System.out.println(TAG + ".vRFYS vPO r-" + (r ? "1" : "0"));
			return r;
		} catch (Exception err) {
			Log.e(TAG, TAG + ".vRFYS err=" + err);
			err.printStackTrace();
		}
		return false;
	}

	/** De-initialize library. */
	public synchronized void deinit() {
		Log.d(TAG, TAG + ".d");
	}

	/** Called when the activity will stop interacting with the user.  */
	public void onPause() {
		Log.d(TAG, TAG + ".oP");
		// Before init there is nothing to close; afterwards both data sources are closed until the
		// next onResume.
		if (inited) {
			dataSourceConsumable.close();
			dataSourceEntitlement.close();
		}
	}

	/** Called when the activity will start interacting with the user.  */
	public void onResume() {
		Log.d(TAG, TAG + ".oR");
		// Reopens storage, then asks for the user id and for purchase updates since the last
		// request; receipts the app missed are granted from onPurchaseUpdatesResponse.
		if (inited) {
			dataSourceConsumable.open();
			dataSourceEntitlement.open();
			
			if (debug) {
				Log.d(TAG, TAG + "onResume: call getUserData");
			}
			PurchasingService.getUserData();

			if (debug) {
				Log.d(TAG, TAG + "onResume: getPurchaseUpdates");
			}
			PurchasingService.getPurchaseUpdates(false);
		}
	}

	/** Inits library. */
	public synchronized void init(Vector<String> skus, Activity activity, StateListener stateListener, boolean DEBUG, String gid,
			String vrfyUrl) {
		if (DEBUG) {
			Log.d(TAG, TAG + ".init(" + skus + ", " + activity + ", " + stateListener + ", " + DEBUG + ", " + gid + ", " + vrfyUrl + ")");
		} else {
			Log.d(TAG, TAG + ".i >>>");
		}
		// init may run only once per process, because the instance is a singleton and inited is
		// never reset.
		if (inited) {
			throw new IllegalStateException(TAG + " inited");
		}
		if (skus == null) {
			throw new NullPointerException(TAG + " null skus");
		}
		if (activity == null) {
			throw new NullPointerException(TAG + " null activity");
		}
		if (stateListener == null) {
			throw new NullPointerException(TAG + " null stateListener");
		}
		// vrfyUrl may be null, but gid may not, because it is part of every verification hash and
		// URL.
		if (gid == null) {
			throw new NullPointerException(TAG + " null gid");
		}

		this.skus = skus;
		this.activity = activity;
		this.stateListener = stateListener;
		this.debug = PurchasingService.IS_SANDBOX_MODE;
		gameId = gid;
		this.vrfyUrl = vrfyUrl;

		this.activeUserId = null;
		activeSku = null;

		// prepare persistent storage
		dataSourceConsumable = new PurchaseDataSource(this.activity.getApplicationContext());
		dataSourceEntitlement = new EntitlementsDataSource(this.activity.getApplicationContext());
		
		// Must be set before onResume below, which skips all work unless inited is true.
		inited = true;

		setupIAP();
		// Opens the new data sources and starts the first user data and purchase updates requests.
		onResume(); 
		
		stateListener.onInited(true);

		Log.d(TAG, TAG + ".i <<<");
	}

	/** @return Result code. */
	public synchronized PurchaseResponseCode purchase(String sku) {
		Log.d(TAG, TAG + ".p> aS=" + activeSku);

		// GENERAL_ERROR is only the starting value; each branch below replaces it.
		PurchaseResponseCode r = PurchaseResponseCode.GENERAL_ERROR;
		if (!inited) {
			r = PurchaseResponseCode.NOT_INITED;
		} else if (sku == null || sku.length() == 0) {
			r = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
		} else if (activeSku != null) {
			r = PurchaseResponseCode.IN_PROGRESS;
		} else {
			// Set before the SDK call so a second purchase while this one is pending returns
			// IN_PROGRESS. OK only means the request was sent; the result comes later through the
			// listener.
			activeSku = sku;

			PurchasingService.purchase(sku);
			r = PurchaseResponseCode.OK;
		}

		Log.d(TAG, TAG + ".p< r=" + r);
		return r;
	}

	public void handleConsumablePurchase(Receipt receipt, UserData userData) throws MyOnlineVerifyException,
			MyRefundException {

		// A canceled receipt is never granted; the exception makes the caller report a refund
		// instead.
		if (receipt.isCanceled()) {
			revokeConsumablePurchase(receipt, userData);

			throw new MyRefundException(
					"handleConsumablePurchase Canceled");
		}

		// Verification runs before the duplicate check, so even repeated receipts need the server
		// to answer.
		if (VERIFY_PURCHASE_ONLINE) {
			if (!verifyReceiptFromYourService(receipt, userData)) {
				throw new MyOnlineVerifyException("handleConsumablePurchase can't verify");
			}
		}

		if (receiptAlreadyFulfilledConsumable(receipt.getReceiptId(), userData)) {
			PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
		} else {
			grantConsumablePurchase(receipt, userData);
		}
	}

	private void handleEntitlementPurchase(Receipt receipt, UserData userData) throws MyOnlineVerifyException,
			MyRefundException {
		// Canceled entitlements are marked canceled in storage, then reported as a refund through
		// the thrown exception.
		if (receipt.isCanceled()) {
			revokeEntitlement(receipt, userData.getUserId());

			throw new MyRefundException(
					"handleEntitlementPurchase Canceled");
		}

		if (VERIFY_PURCHASE_ONLINE) {
			if (!verifyReceiptFromYourService(receipt, userData)) {
				throw new MyOnlineVerifyException("handleEntitlementPurchase can't verify");
			}
		}

		// Reached only for a verified, uncanceled receipt.
		grantEntitlementPurchase(receipt, userData);
	}

	/**
	 * Dispatches the receipt by its product type.
	 */
	private void handleReceipt(Receipt receipt, UserData userData) throws MyOnlineVerifyException, MyRefundException {

		if (debug) {
			Log.d(TAG, TAG + "  handleReceipt(" + receipt + ", " + userData + ") \n");
		}

		// Subscriptions are logged and skipped; nothing is stored or reported for them.
		switch (receipt.getProductType()) {
		case CONSUMABLE:
			handleConsumablePurchase(receipt, userData);
			break;
		case ENTITLED:
			handleEntitlementPurchase(receipt, userData);
			break;
		case SUBSCRIPTION:
			// not supported now  
			System.out.println(TAG + " handleReceipt skip SUBSCRIPTION"); 
			break;
		}
	}

	private final class MyPurchasingListener implements PurchasingListener {

		/**
		 * One lock per listener, shared by all four callbacks, so their handlers run one at a time
		 * and the shared fields here see no concurrent changes from them.
		 */
		private final Object SYNC = new Object();

		/** Handles the result of a PurchaseUpdates request, which is sent from the onResume method. */
		@Override
		public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
			// Each response is handled on a new thread, which keeps the blocking network check off
			// the thread that delivered the callback.
			new Thread() {
				@Override
				public void run() {
					synchronized (SYNC) {
						onPurchaseUpdatesResponse_proc(response);
					}
				}
			}.start();
		}

		/** Handles the result of a purchase request. */
		@Override
		public void onPurchaseResponse(final PurchaseResponse response) {
			new Thread() {
				@Override
				public void run() {
					synchronized (SYNC) {
						onPurchaseResponse_proc(response);
					}
				}
			}.start();
		}

		@Override
		public void onProductDataResponse(final ProductDataResponse response) {
			new Thread() {
				@Override
				public void run() {
					synchronized (SYNC) {
						onProductDataResponse_proc(response);
					}
				}
			}.start();
		}

		@Override
		public void onUserDataResponse(final UserDataResponse response) {
			new Thread() {
				@Override
				public void run() {
					synchronized (SYNC) {
						onUserDataResponse_proc(response);
					}
				}
			}.start();
		}
	}

	private final void onProductDataResponse_proc(ProductDataResponse productDataResponse) {
		final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
		if (debug) {
			Log.d(TAG, TAG + " CLBCK+ onProductDataResponse: RequestStatus (" + status + "), ProductDataResponse(" + productDataResponse + ")\n");
		} else {
			Log.d(TAG, TAG + ".oPDR_p");
		}
		switch (status) {
		case SUCCESSFUL:
			if (debug) {
				Log.d(TAG, TAG + "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs: " + productDataResponse.getProductData());
			}
			final ProductDataResponse response = productDataResponse;
			new Thread() {
				@Override
				public void run() {
					// The product list is built on yet another thread locked on the TAG constant,
					// not SYNC, so it can run at the same time as purchase handling.
					synchronized (TAG) {
						processSkuDetails(response.getProductData());
					}
				}
			}.start();
			break;
		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG, TAG + "onProductDataResponse: failed, should retry request");
			break;
		default:
		}
		if (debug) {
			Log.d(TAG, TAG + " CLBCK- onProductDataResponse\n");
		}
	}

	/**
	 * Passed to StateListener.onError. The code is a request status ordinal, ERROR_CODE_DEFAULT,
	 * or ERROR_CODE_ONLINE_VERIFY_FAILED.
	 */
	public static final class Error {
		private int code;
		private String message;

		private Error(int code, String m) {
			this.code = code;
			message = m;
		}

		/**
		 * A null status gives ERROR_CODE_DEFAULT for both code and message; otherwise the message
		 * is the status name.
		 */
		private Error(PurchaseResponse.RequestStatus requestStatus) {
			code = requestStatus == null ? ERROR_CODE_DEFAULT : requestStatus.ordinal();
			message = requestStatus == null ? "" + ERROR_CODE_DEFAULT : requestStatus.toString();
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}

		public boolean isUserCanceled() {
			return false;
		}

		public boolean isOnlineVerifyFailed() {
			return code == ERROR_CODE_ONLINE_VERIFY_FAILED;
		}

		@Override
		public String toString() {
			return "Error {code=" + code + ", message='" + message + "'}";
		}
	}

	private final void onPurchaseResponse_proc(PurchaseResponse response) {
		// The pending SKU is cleared first so purchase can start again whatever the outcome, and
		// kept locally so an error can still name the SKU when the receipt has none.
		String saveActiveSku = activeSku;
		activeSku = null;

		final String requestId = response.getRequestId().toString();
		final String userId = response.getUserData().getUserId();
		final PurchaseResponse.RequestStatus purchaseRequestStatus = response.getRequestStatus();

		if (debug) {
			Log.d(TAG, TAG + " CLBCK+ onPurchaseResponse: requestId" + " (" + requestId + ")" + " userId" + " (" + userId + ")"
					+ " purchaseRequestStatus" + " (" + purchaseRequestStatus + ")\n");
		} else {
			Log.d(TAG, TAG + ".oPR_p");
		}

		boolean refund = false;
		AmazonIAP.Error error = null;
		// Of the handled statuses, only SUCCESSFUL and ALREADY_PURCHASED can lead to a grant; the
		// failure statuses build an Error from the request status.
		switch (purchaseRequestStatus) {
		// An already-owned item asks for the full purchase history from the start, then also
		// handles this response's receipt like a success.
		case ALREADY_PURCHASED:
			// request purchase updates from the start, then handle the receipt
			PurchasingService.getPurchaseUpdates(true);
			// fall-through
		case SUCCESSFUL:

			// determine if the receipt should be fulfilled immediately or if
			// it is invalid
			final Receipt receipt = response.getReceipt();
			if (debug) {
				Log.d(TAG, TAG + " onPurchaseResponse: receipt:" + receipt);
			}
			if (receipt != null) {
				if (debug) {
					Log.d(TAG, TAG + " onPurchaseResponse: receipt json:" + receipt.toJSON());
				}
				try {
					handleReceipt(receipt, response.getUserData());
				} catch (MyOnlineVerifyException err) {
					if (debug) {
						Log.d(TAG, TAG + " onPurchaseResponse: MyOnlineVerifyException set error!");
					}
					error = new Error(ERROR_CODE_ONLINE_VERIFY_FAILED, "Purchase cannot be verified, please retry later.");
					err.printStackTrace();
				} catch (MyRefundException err) {
					if (debug) {
						Log.d(TAG, TAG + " onPurchaseResponse: MyOnlineVerifyException set refund!");
					}
					err.printStackTrace();
					refund = true;
				} catch (Throwable err) {
					Log.e(TAG, TAG + " onPurchaseResponse: Throwable set error!");
					err.printStackTrace();
					error = new Error(ERROR_CODE_DEFAULT, "Purchase cannot be processed, please retry later.");
				}
			} else {
				Log.e(TAG, TAG + " onPurchaseResponse: receipt is null");
				error = new Error(ERROR_CODE_DEFAULT, "unknown1");
			}

			break;
		// Falls through so an invalid SKU is reported to the listener as an error like FAILED.
		case INVALID_SKU:
			Log.d(TAG, TAG + "onPurchaseResponse: invalid SKU!  "
					+ "onProductDataResponse should have disabled buy button already.");
			// fall-through
		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG, TAG + "onPurchaseResponse: failed so remove purchase request from local storage");
			error = new Error(response.getRequestStatus());
		}

		try {
			if (error != null) {
				if (debug) {
					Log.d(TAG, TAG + "onPurchaseResponse: error != null: " + error);
				}
				String sku = null;
				// The SKU comes from the receipt when it has one, else from the pending purchase.
				// An error takes precedence over a refund.
				if (response.getReceipt() != null) {
					sku = response.getReceipt().getSku();
				}
				if (sku == null || sku.trim().length() == 0) {
					sku = saveActiveSku;
				}
				stateListener.onError(sku, error);
			} else if (refund) {
				if (debug) {
					Log.d(TAG, TAG + "onPurchaseResponse: refund!");
				}
				stateListener.onRefund(response.getReceipt().getSku());
			}
		} catch (Throwable th) {
			Log.e(TAG, TAG + " onPR stateListener err th=" + th); 
			th.printStackTrace();
		}

		if (debug) {
			Log.d(TAG, TAG + " CLBCK- onPurchaseResponse\n");
		}
	}

	private final void onPurchaseUpdatesResponse_proc(PurchaseUpdatesResponse response) {
		if (debug) {
			Log.d(TAG, TAG + " CLBCK+ onPurchaseUpdatesResponse:"
					+ " requestId"
					+ " (" + response.getRequestId() + ")" + " purchaseUpdatesResponseStatus" + " (" + response.getRequestStatus() + ")" + " userId" + " ("
					+ response.getUserData().getUserId() + ")\n");
		} else {
			Log.d(TAG, TAG + ".oPUR_p");
		}

		final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
		// Failed update requests are only logged; the next onResume asks again.
		switch (status) {
		case SUCCESSFUL:
			final List<Receipt> receiptList = response.getReceipts();
			// Each receipt is handled on its own, so a failed check or exception for one does not
			// stop the rest. Failed verifications are only logged here, while refunds still reach
			// the listener.
			for (Receipt productReceipt : receiptList) {
				try {
					handleReceipt(productReceipt, response.getUserData());
				} catch (MyOnlineVerifyException err) {
					err.printStackTrace();
				} catch (MyRefundException err) {
					err.printStackTrace();
					Log.d(TAG, TAG + "onPurchaseUpdatesResponse: refund!");
					if (stateListener != null) {
						stateListener.onRefund(productReceipt.getSku());
					}
				} catch (Throwable err) {
					Log.e(TAG, TAG + " onPurchaseUpdatesResponse: Throwable set error!");
					err.printStackTrace();
				}
			}

			// Results arrive in pages; asking again with false fetches the next page, which is
			// handled by this same method in a new callback.
			if (response.hasMore()) {
				PurchasingService.getPurchaseUpdates(false);
			}
			break;
		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG, TAG + "onPurchaseUpdatesResponse: failed, should retry request, status=" + status);
			break;
		default:
		}
		if (debug) {
			Log.d(TAG, TAG + " CLBCK- onPurchaseUpdatesResponse\n");
		}
	}

	private final void onUserDataResponse_proc(UserDataResponse response) {
		if (debug) {
			Log.d(TAG, TAG + " CLBCK+ onUserDataResponse:" + " requestId" + " (" + response.getRequestId() + ")"
					+ " userIdRequestStatus: " + response.getRequestStatus() + ")\n");
		} else {
			Log.d(TAG, TAG + ".oUDR_p");
		}
		final UserDataResponse.RequestStatus status = response.getRequestStatus();
		// A failed lookup clears the active user, so the verifier has no fallback id until a later
		// lookup succeeds.
		switch (status) {
		case SUCCESSFUL:
			Log.d(TAG, TAG + "onUserDataResponse: get user id (" + response.getUserData().getUserId()
					+ ", marketplace (" + response.getUserData().getMarketplace() + ") ");
			setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
			break;
		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG, TAG + "onUserDataResponse failed, status code is " + status);
			setAmazonUserId(null, null);
			break;
		default:
			break;
		}
		if (debug) {
			Log.d(TAG, TAG + " CLBCK- onUserDataResponse)\n");
		}
	}

	private final void processSkuDetails(Map<String, Product> productData) {		
		if (debug) {
			Log.d(TAG, TAG + "pSD:" + productData);
		}
		
		ProductInfo[] info = null;
		try {
			// Results follow the order of the SKU list from init, not the map; SKUs the store did
			// not return are left out, and a bad entry is skipped without stopping the loop.
			Vector<ProductInfo> v = new Vector<ProductInfo>();
			if (this.skus != null && this.skus.size() > 0) {
				for (String sku : this.skus) {
					if (sku != null && sku.length() > 0) {
						try {
							Product product = productData.get(sku);
							if (product != null) {
								ProductInfo pi = new ProductInfo();
								pi.sku = sku;
								pi.price = product.getPrice();
								pi.name = product.getTitle();
								pi.description = product.getDescription();
								v.add(pi);
								
								if (debug) {
									Log.d(TAG, TAG + "pSD *** dtls:'" + pi + "'");
								}
							}
						} catch (Throwable th) {
							Log.e(TAG, TAG + "pSD error 1 " + th);
							th.printStackTrace();
						}
					}
				}
			}

			// An empty array when nothing matched; null only if building the list itself threw.
			info = new ProductInfo[v.size()];
			for (int i = 0; i < info.length; i++) {
				info[i] = v.elementAt(i);
			}
		} catch (Throwable th) {
			Log.e(TAG, TAG + "pSD error 2 " + th);
			th.printStackTrace();
		}
		
		// Called even after an error, so the listener may receive null.
		stateListener.onGotSkuDetails(info);
	}
	
	/**
	 * A plain holder with public fields; price, name and description are copied as text from the
	 * store's product data.
	 */
	public static class ProductInfo {
		public String sku = null;
		public String price = null;
		public String name = null;
		public String description = null;
		
		public ProductInfo() {			
		}
		
		public ProductInfo(String sku, String price, String name, String description) {			
			this.sku = sku;
			this.price = price;
			this.name = name;
			this.description = description;
		}

		@Override
		public String toString() {
			return "{"+TAG+" PI: '" + sku + "', '"
							+ price + "','"
							+ name + "','"
							+ description + "'" + '}';
		}
		
		
	}

	/**
	 * Thrown for canceled receipts and caught by the response handlers, which call onRefund.
	 */
	private static final class MyRefundException extends Exception {
		private static final long serialVersionUID = 1L;

		public MyRefundException() {
			super();
		}

		public MyRefundException(String msg) {
			super(msg);
		}

		public MyRefundException(String msg, Throwable err) {
			super(msg, err);
		}

		public MyRefundException(Throwable err) {
			super(err);
		}
	}

	/**
	 * Thrown when the server check fails; a direct purchase turns it into an Error with
	 * ERROR_CODE_ONLINE_VERIFY_FAILED.
	 */
	private static final class MyOnlineVerifyException extends Exception {

		private static final long serialVersionUID = 1L;

		public MyOnlineVerifyException() {
			super();
		}

		public MyOnlineVerifyException(String msg) {
			super(msg);
		}

		public MyOnlineVerifyException(String msg, Throwable err) {
			super(msg, err);
		}

		public MyOnlineVerifyException(Throwable err) {
			super(err);
		}

	}
	
	/**
	 * The immediate result of purchase; OK only means the request went to the store.
	 */
	public static enum PurchaseResponseCode {
		OK, 
		PRODUCT_NOT_SUPPORTED, 
		NOT_INITED, 
		GENERAL_ERROR,
		IN_PROGRESS;

		/**@return true on success */
		public final boolean isSuccess() {
			return this == OK;
		}
	}

	/**
	 * All callbacks are made from background threads, so implementations that update the UI need
	 * to move that work to the UI thread themselves.
	 */
	public interface StateListener {

		public void onInited(boolean r);

		public void onPurchase(String sku);

		public void onGotSkuDetails(ProductInfo[] info);

		public void onRefund(String sku);

		public void onError(String sku, Error error);
	}
}
