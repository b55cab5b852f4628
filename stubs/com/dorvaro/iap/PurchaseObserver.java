// Stand-in for the in-app billing library, which can't be had here: hears the store's answers on its Handler.
package com.dorvaro.iap;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {
	private Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void post(Runnable r) {
		mHandler.post(r);
	}
}
