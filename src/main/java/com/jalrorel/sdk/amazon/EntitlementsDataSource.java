/*
 * Keeps entitlement receipts in their own SQLite file and returns the receipt id and cancel date
 * of a row. open() must run first, since database stays null until then.
 * insertOrUpdateEntitlementRecord writes whole rows, cancelEntitlement changes only the cancel
 * date, and both lookups pass their cursor to first().
 */
package com.jalrorel.sdk.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Entitlement purchases, kept in SQLite; a cancel date of -1 means not cancelled. */
public class EntitlementsDataSource {

	public static final class EntitlementRecord {
		private final String receiptId;
		private final long cancelDate;

		private EntitlementRecord(String receiptId, long cancelDate) {
			this.receiptId = receiptId;
			this.cancelDate = cancelDate;
		}

		public String getReceiptId() {
			return receiptId;
		}

		public long getCancelDate() {
			return cancelDate;
		}
	}

	private static final String TABLE = "entitlements";
	/**
	 * first() reads index 0 as the receipt id and index 1 as the cancel date, so this order must
	 * match it.
	 */
	private static final String[] COLUMNS = { "receipt_id", "cancel_date" };

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase database;

	public EntitlementsDataSource(Context context) {
		helper = new SQLiteOpenHelper(context, "amazon_entitlements.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (receipt_id TEXT PRIMARY KEY, user_id TEXT NOT NULL,"
						+ " sku TEXT NOT NULL, purchase_date INTEGER NOT NULL, cancel_date INTEGER NOT NULL)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() {
		// Until this runs, database is null and every other method throws NullPointerException.
		database = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public void insertOrUpdateEntitlementRecord(String receiptId, String userId, String sku, long purchaseDate,
			long cancelDate) {
		ContentValues values = new ContentValues();
		values.put("receipt_id", receiptId);
		values.put("user_id", userId);
		values.put("sku", sku);
		values.put("purchase_date", purchaseDate);
		values.put("cancel_date", cancelDate);
		// receipt_id is the primary key, so CONFLICT_REPLACE deletes the old row for this receipt
		// and inserts the new one, and every column, cancel_date included, takes the new value.
		database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** @return the entitlement of that receipt, or null when there is none. */
	public EntitlementRecord getEntitlementRecordByReceiptId(String receiptId) {
		return first(database.query(TABLE, COLUMNS, "receipt_id = ?", new String[] { receiptId }, null, null, null));
	}

	/** @return the user's entitlement of that SKU with the newest purchase date, or null when there is none. */
	public EntitlementRecord getLatestEntitlementRecordBySku(String userId, String sku) {
		// Descending purchase date with limit "1" leaves only the newest row for the user and SKU.
		return first(database.query(TABLE, COLUMNS, "user_id = ? AND sku = ?", new String[] { userId, sku }, null,
				null, "purchase_date DESC", "1"));
	}

	public void cancelEntitlement(String receiptId, long cancelDate) {
		ContentValues values = new ContentValues();
		values.put("cancel_date", cancelDate);
		// A receipt with no row changes nothing and raises nothing; the row count from update is
		// not passed on.
		database.update(TABLE, values, "receipt_id = ?", new String[] { receiptId });
	}

	private static EntitlementRecord first(Cursor cursor) {
		try (Cursor c = cursor) {
			return c.moveToFirst() ? new EntitlementRecord(c.getString(0), c.getLong(1)) : null;
		}
	}
}
