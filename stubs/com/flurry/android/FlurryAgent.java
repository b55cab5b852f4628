// Stand-in for the Flurry analytics SDK, which can't be had here: it writes what it records to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void enableAppCircle() {
		Log.i(TAG, "enableAppCircle");
	}

	/**
	 * Only logs here; the SDK opens an analytics session.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, "logEvent " + eventId);
	}
}
