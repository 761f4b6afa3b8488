/*
 * Asks whether to put the phone in silent mode, and does so unless the user declines. The yes
 * button silences the ringer and the no button only closes the screen. Any cancel or dismiss
 * without a button press also silences it. A self-reposting runnable on a handler silences the
 * ringer and finishes after about 15 seconds if nothing else has ended the screen first.
 */
package com.valdafen.autoresponder.autoreply;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;

import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

public class RingerModeChangeNotice extends Activity
{
	AlertDialog alertDlg;
	AudioManager am;
	AlertDialog.Builder builder;
	
	/**
	 * Set by each button path and listener before finishing, so the cancel and dismiss listeners
	 * act at most once and a No press is not turned into silent mode.
	 */
	boolean bCalledFinishFlag = false;
	
	// Makes the dialog disappear after a timeout and forces the device into silent mode
	private boolean bTimeout = false;
	Handler mHandler = new Handler();
   
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.TEXT_RINGER_CHANGE_NOTI_BODY);
		builder.setTitle(R.string.TEXT_AUTO_SMS_WARNING_TITLE);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		
		builder.setPositiveButton(R.string.TEXT_YES_SILENT, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {
				  // set the Ringer mode to silent
				  am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				  bCalledFinishFlag = true;
				  finish();
				}
			});
		
		builder.setNegativeButton(R.string.TEXT_NO_THANKS, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {
				  bCalledFinishFlag = true;
				  finish();
				}
			});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				// Reached when the dialog is cancelled without a button press, including from
				// onPause, so leaving the screen counts as accepting silent mode.
				if(!bCalledFinishFlag)
				{
					am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					bCalledFinishFlag = true;
					finish();
				}
			}
		});
		
		alertDlg = builder.create();	
		
		alertDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				if(!bCalledFinishFlag)
				{
					am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					bCalledFinishFlag = true;
					finish();
				}
			}
		});
		
		// start for count down to Silent mode
		myRunnable.run();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Cancelling fires the cancel listener, which switches to silent unless a button was
		// already pressed.
		alertDlg.cancel();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The dialog is shown again on each resume.
		alertDlg.show();
	}
	
	@Override
	public void onDestroy()
	{
		// Drops the pending timeout so it cannot fire after the activity is gone.
		mHandler.removeCallbacks(myRunnable);
		super.onDestroy();
	}
	
	private Runnable myRunnable = new Runnable() {
	    public void run() {
	    	// The first call, made directly from onCreate, only arms the flag; the call posted 15
	    	// seconds later silences the ringer and finishes.
	    	if (bTimeout) {
	    		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	    		finish();
	    	} else {
	    		bTimeout = true;
	    	}
	    	mHandler.postDelayed(myRunnable, (15*1000)); // 15s
	    }
	};
}
