/*
 * Shows one banner ad inside a LinearLayout supplied by the caller. The network it starts with
 * rotates between InMobi and Millennial across constructions, and a failed request falls back
 * along a chain. The constructor reads a start counter from default shared preferences, starts the
 * chosen network and saves the advanced counter. The container stays GONE until a listener reports
 * a loaded ad and posts rAdViewUpdate to the shared Handler. An InMobi failure calls InitMMAdview
 * directly, and a Millennial failure posts rAdMobInit, whose AdMob banner is shown at once.
 * OnPause, OnResume and OnDestroy pass host lifecycle events to the AdMob view and drop queued
 * posts.
 */
package com.valdafen.autoresponder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;

import java.util.Map;

public class Ads {

	/**
	 * Banner sizes in dp, as width and height pairs. canFit and the dp conversions below turn them
	 * into physical pixels before they are compared or applied.
	 */
	private final static int MED_BANNER_HEIGHT = 60, MED_BANNER_WIDTH = 480;
	private final static int IAB_LEADERBOARD_WIDTH = 728, IAB_LEADERBOARD_HEIGHT = 90;
	private final static int BANNER_AD_HEIGHT = 50, BANNER_AD_WIDTH = 320;
	
	/**
	 * Handler from the caller. Listener callbacks post rAdViewUpdate and rAdMobInit to it, so both
	 * runnables run on its thread, and OnDestroy removes them from its queue.
	 */
	private Handler handler = null;
	private AdView adView = null; // Google Admob
	private IMBanner bannerAdView = null; //In mobi
	private MMAdView mmAdView = null; // Millennial

	/**
	 * Posted from the success callbacks of both InMobi and Millennial rather than run inside them,
	 * so the visibility change happens on the handler's thread.
	 */
	public Runnable rAdViewUpdate = new Runnable()
	{
		public void run() {
			llparent.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Posted when the Millennial request fails, so the AdMob banner is built on the handler's
	 * thread rather than inside the Millennial callback.
	 */
	public Runnable rAdMobInit = new Runnable()
	{
		public void run() {
			InitAdMobAdview();
		}
	};

	private Context ct;
	private LinearLayout llparent;
	
	public Ads(Context ctxt, Handler handler, LinearLayout layout, boolean isBanner) {
		this.handler = handler;
		this.ct = ctxt;
		this.llparent = layout;
		// Hidden until a network reports a loaded ad. The background drawable stays set until the
		// AdMob path clears it.
		layout.setVisibility(View.GONE);
		layout.setBackgroundResource(R.drawable.autosms_ad);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
		int iStart = sp.getInt(ctxt.getString(R.string.PKEY_AD_START_SEQ),0);
		Log.v("AdStartSeq",Integer.toString(iStart));
			
		// The stored counter cycles 0, 1, 2, 3, 0. Values 0 and 1 start InMobi and store 1 and 2.
		// Value 2 starts Millennial and stores 3. Value 3, or any larger value, starts Millennial
		// and stores 0. From a fresh install the order is InMobi, InMobi, Millennial, Millennial,
		// then InMobi again.
		switch(iStart) {
			case 0:
			case 1:
				iStart++;
				this.InitIMAdview();
				break;
			case 2:
				iStart++;
				this.InitMMAdview();
				break;
			default:
				iStart = 0;
				this.InitMMAdview();
				break;
		}
		
		// Saved after the init call, so the next construction starts from the following network.
		// commit writes synchronously.
		sp.edit().putInt(ctxt.getString(R.string.PKEY_AD_START_SEQ), iStart).commit();
	}

	/**
	 * Only the AdMob view receives pause and resume. InMobi and Millennial views get no lifecycle
	 * calls from this class.
	 */
	public void OnPause()
	{
		if(adView!=null)
			adView.pause();
	}
	public void OnResume()
	{
		if(adView!=null)
			adView.resume();
	}

	/**
	 * Drops queued reveal and AdMob-init posts first, so they do not run against a container that
	 * has been emptied. Then it detaches the ad views and destroys the AdMob view if one was made.
	 */
	public void OnDestroy()
	{
		if(handler!=null) {
			handler.removeCallbacks(rAdViewUpdate);
			handler.removeCallbacks(rAdMobInit);
		}
		
		if(llparent!=null)
			llparent.removeAllViews();

		if(adView!=null)
			adView.destroy();
	}


	/**
	 * Builds a Millennial banner at the largest of three sizes that fits the screen width. It
	 * resizes the container to exactly that size in pixels, replaces the container's children with
	 * the banner and requests an ad. MyMMAdListener then reveals the container or falls back to
	 * AdMob.
	 */
	private void InitMMAdview() {
		//Enable logs
		MMSDK.setLogLevel(2);

		//Create an ad view
		MMAdView mmAdView = new MMAdView((Activity)ct);
		mmAdView.setApid("YOUR_MM_BANNER_APID");
		mmAdView.setId(MMSDK.getDefaultAdId());
		
		int w = BANNER_AD_WIDTH;
        int h = BANNER_AD_HEIGHT;
        
        // Sizes are tried widest first. Example: a screen 800 px wide at density 1.5 rejects 728
        // dp, which needs 1092 px, and accepts 480 dp, which needs 720 px, so 480x60 is used.
        if(canFit((Activity)ct, Ads.IAB_LEADERBOARD_WIDTH)) {
        	w = IAB_LEADERBOARD_WIDTH;
        	h = IAB_LEADERBOARD_HEIGHT;
        } else if (canFit((Activity)ct, Ads.MED_BANNER_WIDTH)) {
        	w = MED_BANNER_WIDTH;
        	h = MED_BANNER_HEIGHT;
        }
        
        mmAdView.setWidth(w);
        mmAdView.setHeight(h);

        //Scale the pixels from dp to integer pixels
        int pixWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, ((Activity)ct).getResources().getDisplayMetrics()));
        int pixHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, ((Activity)ct).getResources().getDisplayMetrics()));

        // Set the ad view listener
        mmAdView.setListener(new MyMMAdListener());
        
        // The fixed pixel size is applied only for LinearLayout or RelativeLayout params. With any
        // other params type the container keeps its current size.
        if (llparent.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            llparent.setLayoutParams(new LinearLayout.LayoutParams(pixWidth, pixHeight));
        } else if (llparent.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            llparent.setLayoutParams(new RelativeLayout.LayoutParams(pixWidth, pixHeight));
        }
        
		// Clears the container first. On the fallback path this removes the InMobi banner that
		// failed.
		llparent.removeAllViews();
		llparent.addView(mmAdView);

		MMRequest request = new MMRequest();
		mmAdView.setMMRequest(request);

		// Get the ad
		mmAdView.getAd();
	}
	
	/**
	 * Converts dp to pixels by multiplying by the display density and adding 0.5, so the int cast
	 * rounds to the nearest pixel. Example: 50 dp at density 0.75 gives 37.5 + 0.5 = 38, where
	 * plain truncation would give 37.
	 */
	private ViewGroup.LayoutParams getLayoutParams(int w, int h) {
		// Convert density independent pixels (dp) to physical pixels 
		Resources r = ct.getResources();
		float px = w * (r.getDisplayMetrics().density) + 0.5f;
		float py = h * (r.getDisplayMetrics().density) + 0.5f;
		return new ViewGroup.LayoutParams((int) px, (int) py);  
	}
	
	/**
	 * Returns true when the screen width in pixels is at least the given dp width converted to
	 * pixels. The converted value is truncated by the int cast.
	 */
	protected boolean canFit(Activity activity, int width)
	{
	     DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
	     int widthPixels = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, activity.getResources().getDisplayMetrics()));
	     return metrics.widthPixels >= widthPixels;
	 }
	

	/**
	 * Last step of the fallback chain, reached through rAdMobInit after a Millennial failure. It
	 * makes the container wrap a standard AdMob banner, clears the background and shows the
	 * container at once, because no load listener is set on this view.
	 */
	private void InitAdMobAdview() {
		// Create the adView
		this.adView = new AdView((Activity)ct);
		this.adView.setAdSize(AdSize.BANNER);
		this.adView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
		
		// wrap the container around the ad
		if (llparent.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            llparent.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        } else if (llparent.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            llparent.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        
		llparent.removeAllViews();
		llparent.setBackgroundResource(0);
		llparent.addView(this.adView);
		llparent.setVisibility(View.VISIBLE);

		// Requests from the emulator and from the listed device are served test ads by the AdMob
		// library.
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		.addTestDevice("YOUR_TEST_DEVICE_ID")
		.build();
		adView.loadAd(adRequest);
	}

	/**
	 * Initialises the InMobi SDK, creates a banner for the slot from getOptimalSlotSize, makes the
	 * container wrap it and starts loading. AdBannerListener then reveals the container or falls
	 * back to Millennial. Unlike the other two init methods it does not empty the container first.
	 * It is called only from the constructor.
	 */
	private void InitIMAdview() {
		// Instantiate the ad and set the ad listener specifications.
		final String INMOBI_AD_APP_ID = "YOUR_INMOBI_APP_ID";
        
        InMobi.initialize((Activity)ct, INMOBI_AD_APP_ID);
        
        // Slot ids 11 and 12 give 728x90 and 468x60 dp. Any other id, normally 15, gives 320x50.
        Integer slot = Ads.getOptimalSlotSize((Activity)ct);
        bannerAdView = new IMBanner((Activity)ct, INMOBI_AD_APP_ID, slot);
        // The view takes the dp size of the slot requested (the rows of getOptimalSlotSize).
        bannerAdView.setLayoutParams(slot == 11 ? this.getLayoutParams(IAB_LEADERBOARD_WIDTH, IAB_LEADERBOARD_HEIGHT)
                : slot == 12 ? this.getLayoutParams(468, 60) : this.getLayoutParams(BANNER_AD_WIDTH, BANNER_AD_HEIGHT));
		
		// wrap the container around the ad
		if (llparent.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            llparent.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        } else if (llparent.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            llparent.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        
		llparent.addView(bannerAdView);

		bannerAdView.setIMBannerListener(new AdBannerListener());

		bannerAdView.loadBanner();
	}



	/**
	 * Returns the id of the first slot, largest first, whose dp size times the density fits both
	 * the screen width and height in pixels, and 15 when none does. Example: 720x1280 px at
	 * density 2 rejects 728 dp (1456 px) and 468 dp (936 px) on width, then accepts 320x50
	 * (640x100 px) and returns 15.
	 */
	public static Integer getOptimalSlotSize(Activity ctxt) {
		Display display = ((WindowManager) ctxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		double density = displayMetrics.density;
		double width = displayMetrics.widthPixels;
		double height = displayMetrics.heightPixels;

		// Array order - {output, ad_width, ad_height}
		// i.e {Slot Id, Ad width in dp, Ad height in dp}
		int[][] slotMappingArray = new int[][] { { 11, 728, 90 }, { 12, 468, 60 }, { 15, 320, 50 }};

		for (int i = 0; i < slotMappingArray.length; i++) {
			if ((slotMappingArray[i][1] * density <= width)
					&& (slotMappingArray[i][2] * density <= height))
				return slotMappingArray[i][0];
		}

		return 15;
	}

	// Listeners
	// ////////////////////////////////////////////////////////////////////////////////////////////

	/*
        Listener for adding inmobi ad.
    */
	class AdBannerListener implements IMBannerListener {

		@Override
		public void onBannerInteraction(IMBanner arg0,
				Map<String, String> arg1) {

		}

		/**
		 * Falls back to Millennial by calling InitMMAdview directly rather than through the
		 * handler. Any exception it throws is swallowed so the log line still runs, and in that
		 * case the container stays hidden.
		 */
		@Override
		public void onBannerRequestFailed(IMBanner arg0, IMErrorCode eCode) {
			// fall back to Millennial Media
			try {
				InitMMAdview();
			} catch (Exception ex) {}
			Log.v("Inmobi", "onBannerRequestFailed");
		}

		@Override
		public void onBannerRequestSucceeded(IMBanner arg0) {
			// Exceptions from posting, such as a null handler, are ignored, and the container then
			// stays hidden.
			try {
				handler.post(rAdViewUpdate);
			} catch (Exception ex){}
			Log.v("Inmobi", "onBannerRequestSucceeded");
		}

		@Override
		public void onDismissBannerScreen(IMBanner arg0) {

		}

		@Override
		public void onLeaveApplication(IMBanner arg0) {

		}

		@Override
		public void onShowBannerScreen(IMBanner arg0) {

		}
	}

	/**
	 * Millennial Media Banner Listener
	 */
	public class MyMMAdListener implements RequestListener {

	    @Override
	    public void MMAdOverlayLaunched(MMAd adView) {
	        Log.i("MillennialMediaSDK", "Millennial Media Ad (" + adView.getApid() + ") overlay launched");
	    }

	    @Override
	    public void MMAdRequestIsCaching(MMAd adView) {
	        Log.i("MillennialMediaSDK", "Millennial Media Ad (" + adView.getApid() + ") caching started");
	    }

	    @Override
	    public void MMAdOverlayClosed(MMAd adView) {
	        Log.i("MillennialMediaSDK", "Millennial Media Ad (" + adView.getApid() + ") overlay closed");
	    }

	    @Override
	    public void onSingleTap(MMAd mmAd) {
	        Log.i("MillennialMediaSDK", "Millennial Media Ad (" + mmAd.getApid() + ") single tap");
	    }

		/**
		 * Same reveal path as InMobi success. An exception from posting is swallowed.
		 */
		@Override
		public void requestCompleted(MMAd adView) {
			Log.i("MillennialMediaSDK", "Millennial Media Ad (" + adView.getApid() + ") request succeeded");
			try {
				handler.post(rAdViewUpdate);
	        } catch (Exception ex){}
		}

		/**
		 * Hands off to AdMob through rAdMobInit. The AdMob banner has no listener, so this is the
		 * last fallback.
		 */
		@Override
		public void requestFailed(MMAd adView, MMException exception) {
			Log.i("MillennialMediaSDK", String.format("Millennial Media Ad (" + adView.getApid() + ") request failed with error: %d %s.", exception.getCode(), exception.getMessage()));
	        // fall back to AdMob
	        try {
				handler.post(rAdMobInit);
	        } catch (Exception ex){}
		}
	}
}
