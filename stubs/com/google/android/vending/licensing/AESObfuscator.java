// Stand-in for the Google Play Licensing (LVL) AESObfuscator, as LicenceChecker.java builds it.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
