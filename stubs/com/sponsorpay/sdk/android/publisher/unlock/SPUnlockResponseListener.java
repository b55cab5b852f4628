// Stand-in for the SponsorPay offer-wall SDK, which can't be had here: who hears the unlock status.
package com.sponsorpay.sdk.android.publisher.unlock;

import com.sponsorpay.sdk.android.publisher.AbstractResponse;

public interface SPUnlockResponseListener {
	void onSPUnlockRequestError(AbstractResponse response);

	void onSPUnlockItemsStatusResponseReceived(UnlockedItemsResponse response);
}
