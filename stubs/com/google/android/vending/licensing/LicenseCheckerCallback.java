// Stand-in for the Google Play Licensing (LVL) LicenseCheckerCallback that LicenceChecker.java implements.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
