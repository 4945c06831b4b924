/*
 * Drives AmazonIAP under Robolectric with a started MainActivity, PurchasingService and a
 * VerifyServer made for GAME_ID. Store answers are posted to the main looper, so each test waits
 * through idle or await until Recorder has seen the callback it expects. AmazonIAP is a singleton
 * and PurchasingService keeps static state, so reset stops the server, clears the store, pauses
 * the instance and nulls inst, or the next test would inherit receipts and an initialised
 * instance.
 */
package com.jalrorel.sdk.amazon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.jalrorel.game.MainActivity;
import com.jalrorel.sdk.amazon.AmazonIAP.PurchaseResponseCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import verifyserver.VerifyServer;

/** Drives AmazonIAP as the engine does, against the billing stand-in and the verification server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AmazonIAPTest {
	private static final String GAME_ID = "odysseus1";

	/** Records what AmazonIAP tells the engine. */
	private static final class Recorder implements AmazonIAP.StateListener {
		/**
		 * Synchronized list and volatile field so the polling test thread sees what AmazonIAP
		 * records from whichever thread calls back.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		volatile AmazonIAP.ProductInfo[] info;

		public void onInited(boolean r) {
			calls.add("inited " + r);
		}

		public void onPurchase(String sku) {
			calls.add("purchase " + sku);
		}

		public void onGotSkuDetails(AmazonIAP.ProductInfo[] info) {
			this.info = info;
		}

		public void onRefund(String sku) {
			calls.add("refund " + sku);
		}

		public void onError(String sku, AmazonIAP.Error error) {
			calls.add("error " + sku + " " + error.getCode());
		}

		int count(String call) {
			// Collections.frequency iterates, and a synchronized list must be locked while
			// iterated.
			synchronized (calls) {
				return Collections.frequency(calls, call);
			}
		}
	}

	private final Recorder recorder = new Recorder();
	private final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	/**
	 * Fetched as the test object is built, after the previous test's reset nulled inst.
	 */
	private final AmazonIAP iap = AmazonIAP.getInstance();
	private VerifyServer server;

	@Before
	public void offer() throws Exception {
		// Only coins and sword are offered; shield, also passed to init, stays unknown to the
		// store, so the details list two products.
		PurchasingService.offer("coins", ProductType.CONSUMABLE, "Coins", "A bag of coins", "0.99");
		PurchasingService.offer("sword", ProductType.ENTITLED, "Sword", "A sharp sword", "2.99");
		server = new VerifyServer(0, GAME_ID);
	}

	@After
	public void reset() throws Exception {
		// 200 ms with a condition that never holds, so answers still queued from the test run
		// before the store is cleared.
		idle(() -> false, 200);
		server.stop();
		PurchasingService.reset();
		iap.onPause();
		Field inst = AmazonIAP.class.getDeclaredField("inst");
		inst.setAccessible(true);
		inst.set(null, null);
	}

	private void init(String url) {
		iap.init(new Vector<String>(List.of("coins", "sword", "shield")), activity, recorder, false, GAME_ID, url);
	}

	/** Runs the main looper, where the store answers, until the condition holds or the time is up. */
	private static boolean idle(BooleanSupplier condition, long millis) throws InterruptedException {
		// Each round drains the main looper, checks, then sleeps 10 ms so other threads can
		// progress.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		if (!idle(condition, 5000)) {
			fail("timed out");
		}
	}

	/** Inits with the verification server and buys the SKU, paid, until it is granted. */
	private void buyPaid(String sku) throws InterruptedException {
		init(server.getUrl());
		// Unpaid, the store answers FAILED, which the codes test expects as an error.
		PurchasingService.setPaid(true);
		iap.purchase(sku);
		await(() -> recorder.count("purchase " + sku) == 1);
	}

	private Receipt onlyReceipt() {
		// The store starts each test empty, so one receipt means exactly one purchase reached it.
		assertEquals(1, PurchasingService.issued().size());
		return PurchasingService.issued().get(0);
	}

	@Test
	public void initReportsInitedAndTheStoresDetailsOfKnownSkus() throws Exception {
		init(server.getUrl());
		await(() -> recorder.info != null);
		assertEquals(List.of("inited true"), recorder.calls);
		List<String> details = new ArrayList<String>();
		for (AmazonIAP.ProductInfo pi : recorder.info) {
			details.add(pi.sku + "|" + pi.price + "|" + pi.name + "|" + pi.description);
		}
		assertEquals(List.of("coins|0.99|Coins|A bag of coins", "sword|2.99|Sword|A sharp sword"), details);
	}

	@Test
	public void purchaseCodesAndUnpaidPurchaseIsAnError() throws Exception {
		// NOT_INITED comes before init; after it, an empty SKU gives PRODUCT_NOT_SUPPORTED and a
		// second purchase while coins is unanswered gives IN_PROGRESS.
		assertEquals(PurchaseResponseCode.NOT_INITED, iap.purchase("coins"));
		init(server.getUrl());
		assertEquals(PurchaseResponseCode.PRODUCT_NOT_SUPPORTED, iap.purchase(""));
		assertEquals(PurchaseResponseCode.OK, iap.purchase("coins"));
		assertEquals(PurchaseResponseCode.IN_PROGRESS, iap.purchase("sword"));
		await(() -> recorder.calls.size() == 2);
		// The error code is the ordinal of the store's FAILED status; with that answer in, a new
		// purchase is accepted again.
		assertEquals("error coins " + PurchaseResponse.RequestStatus.FAILED.ordinal(), recorder.calls.get(1));
		assertEquals(PurchaseResponseCode.OK, iap.purchase("sword"));
	}

	@Test
	public void paidVerifiedConsumableIsGrantedOnce() throws Exception {
		buyPaid("coins");
		Receipt receipt = onlyReceipt();
		assertTrue(PurchasingService.isFulfilled(receipt.getReceiptId()));
		PurchaseDataSource purchases = new PurchaseDataSource(activity);
		purchases.open();
		assertEquals(PurchaseDataSource.PurchaseStatus.FULFILLED,
				purchases.getPurchaseRecord(receipt.getReceiptId(), PurchasingService.USER_ID).getStatus());
		purchases.close();

		// Handing in the same receipt again grants nothing more: the calls stay at one purchase.
		iap.handleConsumablePurchase(receipt, new UserData(PurchasingService.USER_ID, "local"));
		assertEquals(List.of("inited true", "purchase coins"), recorder.calls);
	}

	@Test
	public void paidPurchaseThatCannotBeVerifiedIsError101() throws Exception {
		int closedPort;
		// Port 0 lets the system pick a free port; closing the socket at once leaves nothing
		// listening there, so verification cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		init("http://127.0.0.1:" + closedPort + "/");
		PurchasingService.setPaid(true);
		iap.purchase("coins");
		await(() -> recorder.calls.size() == 2);
		assertEquals("error coins 101", recorder.calls.get(1));
		PurchaseDataSource purchases = new PurchaseDataSource(activity);
		purchases.open();
		// The failed verification stores no purchase row for the receipt.
		assertNull(purchases.getPurchaseRecord(onlyReceipt().getReceiptId(), PurchasingService.USER_ID));
		purchases.close();
	}

	@Test
	public void entitlementIsStoredRestoredAndAlreadyPurchased() throws Exception {
		buyPaid("sword");
		EntitlementsDataSource entitlements = new EntitlementsDataSource(activity);
		entitlements.open();
		// The entitlement row is kept under the store's receipt id with no cancel date.
		assertEquals(-1, entitlements.getEntitlementRecordByReceiptId(onlyReceipt().getReceiptId()).getCancelDate());
		entitlements.close();

		iap.onPause();
		// Pause then resume brings a second purchase callback for the owned entitlement, from the
		// store's purchase updates.
		iap.onResume();
		await(() -> recorder.count("purchase sword") == 2);

		// bought again: the owned receipt is handled, then again from the updates asked for from the start
		iap.purchase("sword");
		await(() -> recorder.count("purchase sword") == 4);
		// Still one receipt: the owned SKU gets ALREADY_PURCHASED and no new receipt from the
		// store.
		assertEquals(1, PurchasingService.issued().size());
	}

	@Test
	public void cancelledPurchasesAreRefundedAndEntitlementGetsItsCancelDate() throws Exception {
		buyPaid("sword");
		Receipt receipt = onlyReceipt();

		// Swaps the receipt for a cancelled copy, which the store reports only when onResume asks
		// for purchase updates.
		PurchasingService.cancel("sword");
		iap.onResume();
		await(() -> recorder.count("refund sword") == 1);
		EntitlementsDataSource entitlements = new EntitlementsDataSource(activity);
		entitlements.open();
		// The refund also writes a cancel date into the entitlement row.
		assertNotEquals(-1, entitlements.getEntitlementRecordByReceiptId(receipt.getReceiptId()).getCancelDate());
		entitlements.close();
	}
}
