/*
 * Loads an InMobi interstitial on construction and shows it once loaded. Each SDK callback becomes
 * a message on a Handler owned by the instance. handleMessage acts on only two codes: a load
 * success calls onShowAd, and a load failure calls the listener set through
 * setOnInmobiInterAdLoadFailedListener, if there is one. The other codes are sent and then
 * ignored.
 */
package com.valdafen.autoresponder;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.Map;

public class AdsInterstitialInMobi
{
	/**
	 * Codes for messages sent to handler. Only AD_REQUEST_SUCCEEDED and AD_REQUEST_FAILED change
	 * anything.
	 */
	public final static int AD_REQUEST_SUCCEEDED = 101;
	public final static int AD_REQUEST_FAILED = 102;
	public final static int ON_SHOW_MODAL_AD = 103;
	public final static int ON_DISMISS_MODAL_AD = 104;
	public final static int ON_LEAVE_APP = 105;
	public final static int ON_CLICK = 106;

	// InMobi Ad
	private IMInterstitial interstitial;
	private AdInterstitialListener adInterstitialListener;
	private Activity act;

	// InMobi app id
	final String INMOBI_AD_APP_ID = "YOUR_INMOBI_APP_ID";

	// InMobi event listener
	private OnInmobiInterAdLoadFailedListener mlistener = null;

	// Default Constructor
	public AdsInterstitialInMobi(Activity activity)
	{
		this.act = activity;

		InMobi.initialize(activity, INMOBI_AD_APP_ID);
		interstitial = new IMInterstitial(activity, INMOBI_AD_APP_ID);
		adInterstitialListener = new AdInterstitialListener();
		interstitial.setIMInterstitialListener(adInterstitialListener);
		interstitial.loadInterstitial();
	}

	/**
	 * Field initialisers run before the constructor body, so this handler exists before
	 * loadInterstitial is called. Handler() binds to the looper of the thread that creates the
	 * object, which must therefore have one, as the main thread does.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case AD_REQUEST_FAILED:
					if(mlistener != null)
						mlistener.OnInmobiInterAdLoadFailed();
					break;
				case AD_REQUEST_SUCCEEDED:
					onShowAd(null);
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * A failure message handled while no listener is set is dropped without notice.
	 */
	public void setOnInmobiInterAdLoadFailedListener(OnInmobiInterAdLoadFailedListener m) {
		mlistener = m;
	}

	public interface OnInmobiInterAdLoadFailedListener {
		public void OnInmobiInterAdLoadFailed();
	}

	public void onShowAd(View view)
	{
		if (interstitial != null)
		{
			interstitial.show();
		}
	}

	class AdInterstitialListener implements IMInterstitialListener
	{

		@Override
		public void onLeaveApplication(IMInterstitial arg0)
		{
			handler.sendEmptyMessage(ON_LEAVE_APP);
		}

		@Override
		public void onDismissInterstitialScreen(IMInterstitial arg0)
		{
			handler.sendEmptyMessage(ON_DISMISS_MODAL_AD);
		}

		@Override
		public void onInterstitialFailed(IMInterstitial arg0, IMErrorCode eCode)
		{
			// The error code travels in obj, but handleMessage reads only what.
			Message obtain = handler.obtainMessage(AD_REQUEST_FAILED);
			obtain.obj = eCode;
			handler.sendMessage(obtain);
		}

		@Override
		public void onInterstitialInteraction(IMInterstitial arg0,
				Map<String, String> arg1)
		{
		}

		@Override
		public void onInterstitialLoaded(IMInterstitial arg0)
		{
			handler.sendEmptyMessage(AD_REQUEST_SUCCEEDED);
		}

		@Override
		public void onShowInterstitialScreen(IMInterstitial arg0)
		{
			handler.sendEmptyMessage(ON_SHOW_MODAL_AD);
		}
	}

}
