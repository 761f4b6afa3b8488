// Stand-in for InMobi's IMBanner: an empty view; a load tells the listener that no ad came.
package com.inmobi.monetization;

import android.app.Activity;
import android.view.View;

public class IMBanner extends View {
	private IMBannerListener listener;

	public IMBanner(Activity activity, String appId, int slotSize) {
		super(activity);
	}

	public void setIMBannerListener(IMBannerListener listener) {
		this.listener = listener;
	}

	public void loadBanner() {
		if (listener != null)
			listener.onBannerRequestFailed(this, IMErrorCode.NO_FILL);
	}
}
