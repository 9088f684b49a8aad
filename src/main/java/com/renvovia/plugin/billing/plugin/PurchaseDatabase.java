/*
 * Keeps a count of owned items per product in a local SQLite table, which ResponseHandler updates
 * for each order the market reports. The constructor opens a writable database through
 * DatabaseHelper, creating the table on first use, and the caller must close it. updatePurchase
 * reads the current count, moves it by one, then writes or deletes the row, so a product has a row
 * only while its count is above zero.
 */
package com.renvovia.plugin.billing.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvovia.plugin.billing.plugin.Consts.PurchaseState;

/**
 * The items the user owns, one row each: the product id (_id) and its quantity.
 */
public class PurchaseDatabase {
    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;
    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
    static final String PURCHASED_PRODUCT_ID_COL = "_id";
    static final String PURCHASED_QUANTITY_COL = "quantity";

    private final SQLiteDatabase mDb;

    public PurchaseDatabase(Context context) {
        // getWritableDatabase runs DatabaseHelper.onCreate the first time the database file is
        // made.
        mDb = new DatabaseHelper(context).getWritableDatabase();
    }

    /** The items owned now. */
    public Cursor queryAllPurchasedItems() {
        // All columns of every row; the caller owns the returned cursor and must close it.
        return mDb.query(PURCHASED_ITEMS_TABLE_NAME, null, null, null, null, null, null);
    }

    /**
     * PURCHASED adds one to the item's quantity, CANCELED or REFUNDED takes one away; an item left
     * with none is no longer owned. Returns the new quantity.
     */
    public synchronized int updatePurchase(String productId, PurchaseState purchaseState) {
        String[] id = new String[] { productId };
        Cursor cursor = mDb.query(PURCHASED_ITEMS_TABLE_NAME, new String[] { PURCHASED_QUANTITY_COL },
                PURCHASED_PRODUCT_ID_COL + "=?", id, null, null, null);
        // A product without a row counts as 0.
        int quantity = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        // Example: a row holding 2 becomes 3 on PURCHASED, while a missing row hit by REFUNDED
        // gives -1, which the else branch clamps to 0.
        quantity += (purchaseState == PurchaseState.PURCHASED) ? 1 : -1;
        if (quantity > 0) {
            ContentValues values = new ContentValues();
            values.put(PURCHASED_PRODUCT_ID_COL, productId);
            values.put(PURCHASED_QUANTITY_COL, quantity);
            // replace inserts or overwrites by the primary key, so each product keeps a single
            // row.
            mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
        } else {
            quantity = 0;
            // When no row exists, the delete removes nothing.
            mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?", id);
        }
        return quantity;
    }

    public void close() {
        mDb.close();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A TEXT primary key on _id keeps product ids unique and lets replace overwrite the
            // existing row.
            db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
                    + PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
                    + PURCHASED_QUANTITY_COL + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
