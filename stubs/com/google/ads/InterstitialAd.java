// Stand-in for the AdMob ads SDK, which can't be had here: a full-screen placeholder ad that the user
// closes with Back.
package com.google.ads;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAd implements Ad {
	private Activity activity;
	private AdListener listener;

	public InterstitialAd(Activity activity, String adUnitId) {
		this.activity = activity;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		AdView.received(this, listener);
	}

	/**
	 * Shows a placeholder dialog even unloaded; the SDK shows only a fetched ad.
	 */
	public void show() {
		Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
		TextView text = new TextView(activity);
		text.setGravity(Gravity.CENTER);
		text.setBackgroundColor(0xfffff59d);
		text.setTextColor(0xff000000);
		text.setText("Ad\n\nBack closes it");
		dialog.setContentView(text);
		dialog.setCancelable(true);
		dialog.show();
	}
}
