// Stand-in for the AdMob ads SDK, which can't be had here: a request for an ad.
package com.google.ads;

public class AdRequest {
	/**
	 * The SDK has more codes.
	 */
	public enum ErrorCode {
		NO_FILL
	}
}
