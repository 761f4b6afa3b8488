/*
 * Gates the app behind a Play licensing check that runs only when no matching licence code is
 * stored locally. startCheck derives a number from the device id and compares its hex form with
 * the string saved in the default shared preferences. On a mismatch it shows a progress dialog and
 * asks a LicenseChecker to check access. The inner callback either saves the code, so later starts
 * skip the server check, or shows a dialog offering to retry, uninstall or open Market pages. The
 * owner calls onDestroy to let the checker release its resources.
 */
package com.valdafen.autoresponder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LicenceChecker {
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    // Placeholder salt; replace with the app's own random bytes.
    private static final byte[] SALT = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private ProgressDialog pd = null;
    private AlertDialog alert = null;
    
    private String deviceId;
    /**
     * Set in startCheck before any callback can run; allow() persists its hex form, which later
     * runs compare against.
     */
    private long lLicenceCode;
    /**
     * Preference key under which the hex licence code is stored.
     */
    private final String PKEY_LICENCE = "pkey_lic";
    private LicenseChecker mChecker = null;
    
    private Context mContext = null;
    private Activity mActivity = null;
    private Button btCheckLicence = null;
    private Button btUninstall = null;
    private Button btBuy = null;
    private Button btGetFree = null;
    
    private SharedPreferences sp;
        
    public LicenceChecker(Context c, Activity ac){
    	mContext = c;
    	mActivity = ac;
    	sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    }
    public void startCheck(){
    	// The empty default never equals a hex string, so a first run always goes on to the server
    	// check.
    	String sLicense = sp.getString(PKEY_LICENCE, "");
		try {
		    deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		    // Falls back to the telephony device id when ANDROID_ID is null.
		    if (deviceId == null){
		        TelephonyManager mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		        deviceId = mTelephonyMgr.getDeviceId();
		    } 
		    
		    // Parses the first seven id characters as hex and scales them, e.g. "0002020…" gives
		    // 0x2020 = 8224, (8224 - 8209 + 10) * 32 = 800, stored as "320"; an id that is too
		    // short, not hex or null throws into the catch below.
		    lLicenceCode = ((Long.parseLong(deviceId.substring(0, 7), 16) - 8209)+10)*32;
		    // When the stored string matches, nothing else runs and no dialog is shown.
		    if (!sLicense.equals(Long.toHexString(lLicenceCode))){
			    pd = new ProgressDialog(mContext);
		    	pd.setTitle("Licence Checker");
		    	pd.setMessage("Checking Licence...");
		    	// Not cancelable, so it stays until a callback dismisses it.
		    	pd.setCancelable(false);
		    	pd.show();
		    	
		    	mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		    	// The policy's cached state is keyed by SALT, the package name and the device id.
		    	mChecker = new LicenseChecker(
		    					mContext, new ServerManagedPolicy(mContext,
		    							new AESObfuscator(SALT, mContext.getPackageName(), deviceId)),                
		    			BASE64_PUBLIC_KEY  // Your public licensing key.
		    			);
		    	doCheck();
		    	Util.AutoLog("licenseInit Checking");
		    } 
		} catch (Exception e) {
		    // Any failure only logs, and the check is not started.
		    Util.AutoLog("licenseInit " + e.toString());
		}    	
    }
    public void onDestroy(){
    	// mChecker stays null when startCheck skipped the check or failed before creating it.
    	if (mChecker != null) mChecker.onDestroy();
    }
    
    private void doCheck() {
        mChecker.checkAccess(mLicenseCheckerCallback);
    }
    
    
    private void showDialog() {
        // Builds a fresh dialog each time and replaces the reference that dismissDialog closes.
        alert = createDialog();
        alert.show();
    } 
    private void  dismissDialog() {
    	if (alert != null) {
    		alert.dismiss();
    	}
    } 
    private AlertDialog createDialog() {
		AlertDialog.Builder alb = new AlertDialog.Builder(mContext);
		View v = android.view.View.inflate(mContext, R.layout.license_layout, null);
		alb.setView(v); 
		alb.setTitle(R.string.app_name);
		btCheckLicence = (Button) v.findViewById(R.id.btCheckLicence);
		btCheckLicence.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Retry reuses the progress dialog and checker from startCheck; this dialog only
				// appears from the callbacks, so the checker already exists.
				dismissDialog();
				if (pd != null) pd.show();
				doCheck();
			}
		});
		btUninstall = (Button) v.findViewById(R.id.btUninstall);
		btUninstall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the system uninstall screen for the named package.
				Uri packageURI = Uri.parse("package:com.valdafen.autosms");
				Intent uninstallIntent = new Intent("android.intent.action.DELETE", packageURI);
				mActivity.startActivity(uninstallIntent);				
			}
		});
		btBuy = (Button) v.findViewById(R.id.btBuy);
		btBuy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.valdafen.autosms"));
				mActivity.startActivity(goToMarket);				
			}
		});
		btGetFree = (Button) v.findViewById(R.id.btGetFree);
		btGetFree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.valdafen.autoresponder"));
				mActivity.startActivity(goToMarket);				
			}
		});
		
		return alb.create();
    }
    
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

        public void allow(int reason) {
        	// commit writes synchronously, so the next startCheck finds the matching code and
        	// skips the check.
        	sp.edit().putString(PKEY_LICENCE, Long.toHexString(lLicenceCode)).commit();
        	if (!mActivity.isFinishing() && pd != null) pd.dismiss();
            // Should allow user access.
        }

        public void dontAllow(int reason) {
            // Skipped while the activity is finishing, so no dialog is shown over a window being
            // torn down.
            if (!mActivity.isFinishing()) {
	        	if (pd != null) pd.dismiss();
	            // Should not allow access: show a dialog that offers to check
	            // again, uninstall or go to Market.
	            showDialog();
            }
        }
            
        public void applicationError(int errorCode) {
        	// Library errors get the same retry dialog as a refusal.
        	if (pd != null) pd.dismiss();
        	showDialog();
        }
    }	
}
