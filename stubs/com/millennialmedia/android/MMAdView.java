// Stand-in for Millennial Media's MMAdView banner: an empty view; getAd tells the listener that no ad came.
package com.millennialmedia.android;

import android.content.Context;
import android.view.View;

public class MMAdView extends View implements MMAd {
	private String apid;
	private RequestListener listener;

	public MMAdView(Context context) {
		super(context);
	}

	public void setApid(String apid) {
		this.apid = apid;
	}

	public String getApid() {
		return apid;
	}

	public void setWidth(int widthDp) {
	}

	public void setHeight(int heightDp) {
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	public void setMMRequest(MMRequest request) {
	}

	public void getAd() {
		if (listener != null)
			listener.requestFailed(this, new MMException(0, "no ad"));
	}
}
