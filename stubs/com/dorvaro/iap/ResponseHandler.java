// Stand-in for the in-app billing library, which can't be had here: hands the store's answers to the
// registered observer.
package com.dorvaro.iap;

public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer)
			sPurchaseObserver = null;
	}

	static synchronized void billingSupported(final boolean supported, final String type) {
		final PurchaseObserver o = sPurchaseObserver;
		if (o != null)
			o.post(new Runnable() {
				public void run() {
					o.onBillingSupported(supported, type);
				}
			});
	}

	static synchronized void purchaseStateChanged(final String itemId, final String developerPayload) {
		final PurchaseObserver o = sPurchaseObserver;
		final long purchaseTime = System.currentTimeMillis();
		if (o != null)
			o.post(new Runnable() {
				public void run() {
					o.onPurchaseStateChange(Consts.PurchaseState.PURCHASED, itemId, 1, purchaseTime,
							developerPayload);
				}
			});
	}

	static synchronized void requestPurchaseResponse(final BillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		final PurchaseObserver o = sPurchaseObserver;
		if (o != null)
			o.post(new Runnable() {
				public void run() {
					o.onRequestPurchaseResponse(request, responseCode);
				}
			});
	}

	static synchronized void restoreTransactionsResponse(final BillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode) {
		final PurchaseObserver o = sPurchaseObserver;
		if (o != null)
			o.post(new Runnable() {
				public void run() {
					o.onRestoreTransactionsResponse(request, responseCode);
				}
			});
	}
}
