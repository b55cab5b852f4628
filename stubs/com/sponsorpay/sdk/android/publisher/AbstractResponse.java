// Stand-in for the SponsorPay offer-wall SDK, which can't be had here: an answer of the service.
package com.sponsorpay.sdk.android.publisher;

public abstract class AbstractResponse {
}
