// Stand-in for InMobi's IMInterstitial: a load tells the listener that no ad came; show does nothing.
package com.inmobi.monetization;

import android.app.Activity;

public class IMInterstitial {
	private IMInterstitialListener listener;

	public IMInterstitial(Activity activity, String appId) {
	}

	public void setIMInterstitialListener(IMInterstitialListener listener) {
		this.listener = listener;
	}

	public void loadInterstitial() {
		if (listener != null)
			listener.onInterstitialFailed(this, IMErrorCode.NO_FILL);
	}

	public void show() {
	}
}
