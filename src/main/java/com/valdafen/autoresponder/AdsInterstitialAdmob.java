/*
 * Requests an AdMob interstitial as soon as it is constructed and shows it from the load callback,
 * so a caller only needs to create an instance on an Activity.
 */
package com.valdafen.autoresponder;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdsInterstitialAdmob
{
  final String MY_AD_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";
  private InterstitialAd mInterstitialAd;
  
  // Default Constructor
  public AdsInterstitialAdmob(Activity activity)
  {
	  // Create the interstitial.
	  mInterstitialAd = new InterstitialAd(activity);
	  mInterstitialAd.setAdUnitId(MY_AD_UNIT_ID);
	    
	  // Create ad request.
	  AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			  .addTestDevice("YOUR_TEST_DEVICE_ID")
			  .build();
	  
	  // Shows the ad when it loads, checking isLoaded first. If loading fails nothing is shown,
	  // because no failure callback is overridden.
	  mInterstitialAd.setAdListener(new AdListener() {
			 @Override
			 public void onAdLoaded(){
				 super.onAdLoaded();
				 // Show the interstitial once it is loaded
				 if (mInterstitialAd.isLoaded()) {
					 mInterstitialAd.show();
				 } 
			 }
			});
	  mInterstitialAd.loadAd(adRequest);
  }

  /**
   * Kept so AdsInterstitial can call it on teardown. It does nothing.
   */
  public void StopLoading()
  {
	  // nothing to stop
  }
  
}
