// Stand-in for the InMobi SDK entry point that Ads.java and AdsInterstitialInMobi.java call.
package com.inmobi.commons;

import android.content.Context;

public final class InMobi {
	private InMobi() {
	}

	public static void initialize(Context context, String appId) {
	}
}
