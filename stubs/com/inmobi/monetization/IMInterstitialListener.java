// Stand-in for InMobi's IMInterstitialListener, with the callbacks AdsInterstitialInMobi.java implements.
package com.inmobi.monetization;

import java.util.Map;

/**
 * Stub IMInterstitial calls only onInterstitialFailed, never onInterstitialLoaded.
 */
public interface IMInterstitialListener {
	void onLeaveApplication(IMInterstitial interstitial);

	void onDismissInterstitialScreen(IMInterstitial interstitial);

	void onInterstitialFailed(IMInterstitial interstitial, IMErrorCode errorCode);

	void onInterstitialInteraction(IMInterstitial interstitial, Map<String, String> params);

	void onInterstitialLoaded(IMInterstitial interstitial);

	void onShowInterstitialScreen(IMInterstitial interstitial);
}
