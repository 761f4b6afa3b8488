// Stand-in for the Google Play Licensing (LVL) Obfuscator type that AESObfuscator is passed as.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
