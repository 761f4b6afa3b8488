/*
 * Fetches a Millennial interstitial on construction, then polls every 500 ms on a Handler until
 * the ad is available and displays it once. onDestroy stops the polling.
 */
package com.valdafen.autoresponder;

import android.app.Activity;
import android.os.Handler;

import com.millennialmedia.android.MMInterstitial;

public class AdsInterstitialMM
{
	final String INTERSTITIAL_APID = "YOUR_MM_INTERSTITIAL_APID";
	private MMInterstitial fetchAvailableDisplayInterstitial;
	
	private Handler handler = new Handler ();
	// Poll until the fetched ad is ready, then display it
	private Runnable r = new Runnable() {
	    public void run() {
	    	boolean isAdAvailable = fetchAvailableDisplayInterstitial.isAdAvailable();
	    	if (isAdAvailable) {
	    		fetchAvailableDisplayInterstitial.display();
	    	}
	    	else {
	    		// Reschedules itself. The loop ends only when the ad is displayed or when
	    		// onDestroy removes the callback.
	    		handler.postDelayed(this, 500);
	    	}
	    }
	};
	
	public AdsInterstitialMM(Activity context)
	{
		 // Instantiate the Interstitial
		fetchAvailableDisplayInterstitial = new MMInterstitial(context);
		fetchAvailableDisplayInterstitial.setApid(INTERSTITIAL_APID);
		fetchAvailableDisplayInterstitial.fetch();
		
	    handler.postDelayed(r, 500);
	}

    public void onDestroy() {
        handler.removeCallbacks(r);
    }
  
}
