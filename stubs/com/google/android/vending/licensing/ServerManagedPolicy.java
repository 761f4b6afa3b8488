// Stand-in for the Google Play Licensing (LVL) ServerManagedPolicy, as LicenceChecker.java builds it.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}
}
