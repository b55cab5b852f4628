// Stand-in for the SponsorPay offer-wall SDK, which can't be had here. It keeps the items that the offer
// wall unlocked on the device; nothing is unlocked unless a test's own call to unlockItem does it.
package com.sponsorpay.sdk.android.publisher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.sponsorpay.sdk.android.publisher.unlock.SPUnlockResponseListener;
import com.sponsorpay.sdk.android.publisher.unlock.UnlockedItemsResponse;

import java.util.HashMap;
import java.util.Map;

public class SponsorPayPublisher {
	public static final String ACTION_UNLOCK_OFFER_WALL = "com.sponsorpay.sdk.android.UNLOCK_OFFER_WALL";
	public static final String EXTRA_ITEM_ID = "UNLOCK_ITEM_ID";
	public static final String EXTRA_ITEM_NAME = "UNLOCK_ITEM_NAME";

	private static SharedPreferences unlocked(Context context) {
		return context.getSharedPreferences("SponsorPayUnlockedItems", Context.MODE_PRIVATE);
	}

	public static void unlockItem(Context context, String itemId) {
		unlocked(context).edit().putBoolean(itemId, true).commit();
	}

	public static Intent getIntentForUnlockOfferWallActivity(Context context, String userId,
			String itemId, String itemName) {
		return new Intent(ACTION_UNLOCK_OFFER_WALL).putExtra(EXTRA_ITEM_ID, itemId)
				.putExtra(EXTRA_ITEM_NAME, itemName);
	}

	/**
	 * Answers from the items that unlockItem stored on the device, ignoring the user, app id and
	 * token; the SDK queries its server.
	 */
	public static void requestUnlockItemsStatus(Context context, String userId,
			final SPUnlockResponseListener listener, String appId, String securityToken,
			HashMap<String, String> customParams) {
		final Map<String, UnlockedItemsResponse.Item> items = new HashMap<String, UnlockedItemsResponse.Item>();
		for (Map.Entry<String, ?> e : unlocked(context).getAll().entrySet())
			items.put(e.getKey(), new UnlockedItemsResponse.Item((Boolean) e.getValue()));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onSPUnlockItemsStatusResponseReceived(new UnlockedItemsResponse(items));
			}
		});
	}
}
