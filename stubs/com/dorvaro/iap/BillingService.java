// Stand-in for the in-app billing library and the store's billing service, which can't be had here.
// The store answers unpaid: it cancels every purchase unless a test's own call to approvePurchases makes it
// approve; what it approved it holds as bought on the device, and restoreTransactions reports again.
package com.dorvaro.iap;

import android.content.Context;
import android.content.SharedPreferences;

public class BillingService {
	private static boolean sApproves = false;
	private Context mContext;

	public class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public class RestoreTransactions {
	}

	public static void approvePurchases(boolean approves) {
		sApproves = approves;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void unbind() {
		mContext = null;
	}

	private SharedPreferences bought() {
		return mContext.getSharedPreferences("BillingStorePurchases", Context.MODE_PRIVATE);
	}

	public boolean checkBillingSupported() {
		ResponseHandler.billingSupported(true, "inapp");
		return true;
	}

	public void restoreTransactions() {
		ResponseHandler.restoreTransactionsResponse(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		for (String itemId : bought().getAll().keySet())
			ResponseHandler.purchaseStateChanged(itemId, null);
	}

	public void requestPurchase(String productId, String type, String developerPayload) {
		if (!sApproves) {
			ResponseHandler.requestPurchaseResponse(new RequestPurchase(productId),
					Consts.ResponseCode.RESULT_USER_CANCELED);
			return;
		}
		bought().edit().putBoolean(productId, true).commit();
		ResponseHandler.requestPurchaseResponse(new RequestPurchase(productId), Consts.ResponseCode.RESULT_OK);
		ResponseHandler.purchaseStateChanged(productId, developerPayload);
	}
}
