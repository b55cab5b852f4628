// Stand-in for the SponsorPay offer-wall SDK, which can't be had here: it writes the registration to the log.
package com.sponsorpay.sdk.android.advertiser;

import android.content.Context;
import android.util.Log;

public class SponsorPayAdvertiser {
	/**
	 * Only logs, unlike the SDK.
	 */
	public static void register(Context context) {
		Log.i("SponsorPayAdvertiser", "register " + context.getPackageName());
	}
}
