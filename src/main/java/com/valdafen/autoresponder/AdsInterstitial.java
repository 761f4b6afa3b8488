/*
 * Starts at most one full-screen ad per construction, rotating across launches between AdMob,
 * InMobi and Millennial. No ad is started if the last one was started less than two minutes
 * earlier. The sequence counter and the last-start time live in default shared preferences and
 * change only when an ad is started.
 */
package com.valdafen.autoresponder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class AdsInterstitial
{
	// Ad interstitial
	private AdsInterstitialAdmob admobInter;
	private AdsInterstitialInMobi adsInter; //In mobi
	private AdsInterstitialMM mmInter;
	private Context mContext;
    
	private final String PKEY_AD_INTER_SEQ = "pkey_ad_inter_seq";
	private final String PKEY_AD_INTER_LAST_SHOW_TIME = "pkey_ad_inter_last_time";
	private final int AD_PROHIBIT_TIME = (1000*60)*2; // 2 mins
  
    // Default Constructor
    public AdsInterstitial(Context context)
    {
    	mContext = context;
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int iStart = sp.getInt(PKEY_AD_INTER_SEQ,0);
		long lLastShowTime = sp.getLong(PKEY_AD_INTER_LAST_SHOW_TIME,0);
		long diffTime  = System.currentTimeMillis() - lLastShowTime;
		
		// A difference of zero or less, for example after the clock was set back, also allows an
		// ad. A fresh install reads 0, so the difference is the whole current epoch time and
		// passes.
		if(diffTime <= 0 || diffTime >= AD_PROHIBIT_TIME) {
			Log.v("AdInterStartSeq",Integer.toString(iStart));
			
			// The counter cycles as in the banner class. Values 0 and 1 pick AdMob, 2 picks InMobi
			// with an AdMob fallback on load failure, and 3 or more pick Millennial and reset to
			// 0.
			switch(iStart) {
				case 0:
				case 1:
					iStart++;
					admobInter = new AdsInterstitialAdmob((Activity) context);
					break;
				case 2:
					iStart++;
					adsInter = new AdsInterstitialInMobi((Activity) context);
					adsInter.setOnInmobiInterAdLoadFailedListener(new AdsInterstitialInMobi.OnInmobiInterAdLoadFailedListener() {
	
						@Override
						public void OnInmobiInterAdLoadFailed() {
							Log.v("InmobiInter", "Load failed, try admob");
							admobInter = new AdsInterstitialAdmob((Activity)mContext);
						}
					});
					break;
				default:
					iStart = 0;
					mmInter = new AdsInterstitialMM((Activity) context);
					break;
			}
				
			sp.edit().putInt(PKEY_AD_INTER_SEQ, iStart).commit();
			sp.edit().putLong(PKEY_AD_INTER_LAST_SHOW_TIME, System.currentTimeMillis()).commit();
		}
    }

    /**
     * Stops the Millennial polling loop. The AdMob call does nothing, and the InMobi object gets
     * no call.
     */
    public void onDestory()
    {
    	if(admobInter != null)
    		admobInter.StopLoading();
    	
    	if(mmInter!=null)
    		mmInter.onDestroy();
    }
}
