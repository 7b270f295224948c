/*
 * Keeps one SQLite row per Amazon receipt id, holding the user id and a PurchaseStatus name, so
 * that a receipt's progress can be checked and moved forward. open must run before any of the
 * three data methods, because they use the database field it sets. createPurchase inserts a row
 * only if none exists and getPurchaseRecord reads one back as a PurchaseRecord.
 * updatePurchaseStatus changes a status only from an expected value, so PAID→FULFILLED succeeds
 * once per receipt.
 */
package com.alnevia.crush.amazon.iap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnevia.crush.amazon.iap.AmazonIAPManager.PurchaseRecord;

/**
 * The Amazon purchase records in SQLite, one row a receipt, so that a receipt is fulfilled once.
 */
public class AmazonIAPPurchaseDataSource {

	/**
	 * Rows store a constant by name() and are read back with valueOf, so a row holding a renamed
	 * constant's old name makes valueOf throw.
	 */
	public enum PurchaseStatus {
		PAID, FULFILLED, UNAVAILABLE
	}

	private static final String DATABASE_NAME = "amazon_iap_purchases.db";
	private static final String TABLE_PURCHASES = "purchases";
	private static final String COLUMN_RECEIPT_ID = "receipt_id";
	private static final String COLUMN_USER_ID = "user_id";
	private static final String COLUMN_STATUS = "status";

	private final SQLiteOpenHelper dbHelper;
	private SQLiteDatabase database = null;

	public AmazonIAPPurchaseDataSource(Context context) {
		dbHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// receipt_id is the primary key, which is what makes CONFLICT_IGNORE in
				// createPurchase drop a second insert of the same receipt.
				db.execSQL("CREATE TABLE " + TABLE_PURCHASES + " (" + COLUMN_RECEIPT_ID + " TEXT PRIMARY KEY, "
						+ COLUMN_USER_ID + " TEXT NOT NULL, " + COLUMN_STATUS + " TEXT NOT NULL)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/** A receipt that is stored already keeps its row as it is. */
	public void createPurchase(String receiptId, String userId, PurchaseStatus status) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_RECEIPT_ID, receiptId);
		values.put(COLUMN_USER_ID, userId);
		values.put(COLUMN_STATUS, status.name());
		database.insertWithOnConflict(TABLE_PURCHASES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Returns null when no row matches both ids, so a receipt stored under another user id is not
	 * found.
	 */
	public PurchaseRecord getPurchaseRecord(String receiptId, String userId) {
		Cursor cursor = database.query(TABLE_PURCHASES, new String[] { COLUMN_STATUS },
				COLUMN_RECEIPT_ID + " = ? AND " + COLUMN_USER_ID + " = ?", new String[] { receiptId, userId },
				null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			PurchaseRecord record = new PurchaseRecord();
			record.setReceiptId(receiptId);
			record.setUserId(userId);
			record.setStatus(PurchaseStatus.valueOf(cursor.getString(0)));
			return record;
		} finally {
			cursor.close();
		}
	}

	/** True only when the receipt's row stood at fromStatus and now stands at toStatus. */
	public boolean updatePurchaseStatus(String receiptId, PurchaseStatus fromStatus, PurchaseStatus toStatus) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS, toStatus.name());
		// Matching on the current status makes the check and the change one statement; e.g. a
		// second PAID→FULFILLED call on the same receipt matches zero rows and returns false.
		return database.update(TABLE_PURCHASES, values, COLUMN_RECEIPT_ID + " = ? AND " + COLUMN_STATUS + " = ?",
				new String[] { receiptId, fromStatus.name() }) == 1;
	}
}
