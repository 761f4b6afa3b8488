// Stand-in for Millennial Media's MMInterstitial: a fetch never makes an ad available; display shows nothing.
package com.millennialmedia.android;

import android.content.Context;

public class MMInterstitial {
	public MMInterstitial(Context context) {
	}

	public void setApid(String apid) {
	}

	public void fetch() {
	}

	public boolean isAdAvailable() {
		return false;
	}

	public boolean display() {
		return false;
	}
}
