// Stand-in for the in-app billing library, which can't be had here: the database of purchases, opened and closed.
package com.dorvaro.iap;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class PurchaseDatabase {
	private SQLiteDatabase mDb;

	public PurchaseDatabase(Context context) {
		mDb = context.openOrCreateDatabase("purchase.db", Context.MODE_PRIVATE, null);
	}

	public void close() {
		mDb.close();
	}
}
