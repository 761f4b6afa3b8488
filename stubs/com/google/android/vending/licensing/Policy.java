// Stand-in for the Google Play Licensing (LVL) Policy type that LicenceChecker.java passes on.
package com.google.android.vending.licensing;

public interface Policy {
	int NOT_LICENSED = 0x0231;
}
