// Stand-in for the in-app billing library, which can't be had here: the store's answers.
package com.dorvaro.iap;

public class Consts {
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}

	public enum PurchaseState {
		PURCHASED
	}
}
