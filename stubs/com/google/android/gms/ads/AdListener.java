// Stand-in for Google Mobile Ads (AdMob) AdListener: the callbacks a caller may override.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
