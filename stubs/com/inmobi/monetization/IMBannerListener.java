// Stand-in for InMobi's IMBannerListener, with the callbacks Ads.java implements.
package com.inmobi.monetization;

import java.util.Map;

/**
 * Stub IMBanner calls only onBannerRequestFailed, never onBannerRequestSucceeded.
 */
public interface IMBannerListener {
	void onBannerInteraction(IMBanner banner, Map<String, String> params);

	void onBannerRequestFailed(IMBanner banner, IMErrorCode errorCode);

	void onBannerRequestSucceeded(IMBanner banner);

	void onDismissBannerScreen(IMBanner banner);

	void onLeaveApplication(IMBanner banner);

	void onShowBannerScreen(IMBanner banner);
}
