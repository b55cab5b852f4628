// Stand-in for the AdMob ads SDK, which can't be had here: a banner that shows a plain placeholder band
// and answers loadAd as the service does once its ad has arrived.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setWidth((int) (size.width * density));
		setHeight((int) (size.height * density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xfffff59d);
		setTextColor(0xff000000);
		setText("Ad");
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Always reports a received ad on the main looper, never a failure; the SDK fetches one first.
	 */
	public void loadAd(AdRequest request) {
		received(this, listener);
	}

	static void received(final Ad ad, final AdListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onReceiveAd(ad);
			}
		});
	}
}
