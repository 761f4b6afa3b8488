// Stand-in for Millennial Media's MMSDK: the two static calls Ads.java makes.
package com.millennialmedia.android;

public final class MMSDK {
	private MMSDK() {
	}

	public static void setLogLevel(int level) {
	}

	public static int getDefaultAdId() {
		return 1;
	}
}
