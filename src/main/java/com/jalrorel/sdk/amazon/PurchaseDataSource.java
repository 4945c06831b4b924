/*
 * Tracks consumable purchases in their own SQLite file as a status per receipt id, together with
 * the owning user id. open() must run before any other call, since database stays null until then.
 * Status changes go only through updatePurchaseStatus, whose match on the previous status lets
 * just one of two competing updates succeed.
 */
package com.jalrorel.sdk.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Consumable purchases by receipt id and user id, kept in SQLite. */
public class PurchaseDataSource {

	/**
	 * Stored by name() and read back with valueOf, so renaming a constant makes valueOf throw on
	 * rows written under the old name.
	 */
	public enum PurchaseStatus {
		PAID, FULFILLED, UNAVAILABLE
	}

	public static final class PurchaseRecord {
		private final PurchaseStatus status;

		private PurchaseRecord(PurchaseStatus status) {
			this.status = status;
		}

		public PurchaseStatus getStatus() {
			return status;
		}
	}

	private static final String TABLE = "purchases";

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase database;

	public PurchaseDataSource(Context context) {
		helper = new SQLiteOpenHelper(context, "amazon_purchases.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE
						+ " (receipt_id TEXT PRIMARY KEY, user_id TEXT NOT NULL, status TEXT NOT NULL)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() {
		database = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/** Stores a new purchase; a record that already exists for the receipt is kept as it is. */
	public void createPurchase(String receiptId, String userId, PurchaseStatus status) {
		ContentValues values = new ContentValues();
		values.put("receipt_id", receiptId);
		values.put("user_id", userId);
		values.put("status", status.name());
		// So calling createPurchase again with PAID cannot put a FULFILLED purchase back to PAID.
		database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/** @return the purchase of that receipt and user, or null when there is none. */
	public PurchaseRecord getPurchaseRecord(String receiptId, String userId) {
		// A receipt stored under another user id reads as null.
		try (Cursor cursor = database.query(TABLE, new String[] { "status" }, "receipt_id = ? AND user_id = ?",
				new String[] { receiptId, userId }, null, null, null)) {
			return cursor.moveToFirst() ? new PurchaseRecord(PurchaseStatus.valueOf(cursor.getString(0))) : null;
		}
	}

	/** Sets the status to currentStatus only where it is prevStatus. @return true if it was changed. */
	public boolean updatePurchaseStatus(String receiptId, PurchaseStatus prevStatus, PurchaseStatus currentStatus) {
		ContentValues values = new ContentValues();
		values.put("status", currentStatus.name());
		// Example: on a PAID row, PAID to FULFILLED updates one row and returns true; repeating it
		// matches none and returns false. user_id plays no part here.
		return database.update(TABLE, values, "receipt_id = ? AND status = ?",
				new String[] { receiptId, prevStatus.name() }) > 0;
	}
}
