// Stand-in for Google Mobile Ads (AdMob) AdRequest and its Builder, as Ads.java and AdsInterstitialAdmob.java use them.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	private AdRequest() {
	}

	public static final class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
