/*
 * On boot completion, restores the app's background features. It starts AfterBootService and
 * re-arms the scheduled-SMS alarm when pending or birthday schedules exist. If forwarding or auto
 * reading is enabled in default shared preferences, it resets forwarding state and shows the
 * matching notifications. Broadcasts with any other action are ignored.
 */
package com.valdafen.autoresponder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.valdafen.autoresponder.forwarder.fragment.ForwarderPrefFragment;
import com.valdafen.autoresponder.reader.SmsReaderSettingPref;
import com.valdafen.autoresponder.scheduler.ScheduleSmsService;

public class AfterBootAlarmSetter extends BroadcastReceiver
{
	private final boolean D = false;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (intent.getAction().equals(android.content.Intent.ACTION_BOOT_COMPLETED))
		{
			// Start after boot service
			Intent iAlarm = new Intent(context, AfterBootService.class);
	        context.startService(iAlarm);
	        
	        // check schedule sms
	        try
	        {
	        	// Init database
		        MyDatabase myDB = new MyDatabase(context);
		        
		        // get pending and birthday schedules
		        String selection = "status = ? OR status = ?";
		        // Only the row count matters here. Any exception from the database steps is
		        // swallowed, so the forwarder and reader steps below still run.
		        String[] selectionArgs = new String[] { "Pending", "Birthday" };
		        Cursor c = myDB.queryScheduler(selection, selectionArgs, null, "time");

				if(c.getCount() > 0) {
		        	// Start new schedule sms alarm
		        	ScheduleSmsService.setScheduleAlarm(context);
				}
		        
		        c.close();
		        myDB.close();
	        }
	        catch(Exception e) {}
	        
	        // check setting for smsforwarder
	        boolean bFwdSms = sp.getBoolean(context.getString(R.string.PKEY_FORWARD_SMS), false);
			// If the keys are absent, the forwarding notification defaults to shown and the reader
			// notification defaults to hidden.
			boolean bShowNoti = sp.getBoolean(context.getString(R.string.PKEY_SHOW_FWD_NOTI), true);
	        if(bFwdSms)
	        {
	        	// After boot, please initialize pkey latest date and sms Id
	        	sp.edit().putLong("pkey_fwd_last_datetime", System.currentTimeMillis()).commit();
  				// Records the current time and Util's newest SMS and MMS ids as the forwarder's
  				// last-seen values.
  				sp.edit().putLong("pkey_fwd_lastSmsId", Util.getLastSmsId(context)).commit();
  				sp.edit().putLong("pkey_fwd_lastMmsId", Util.getLastMmsId(context)).commit();
  				
  				// only show notification if bShow is true
  				if(bShowNoti) ForwarderPrefFragment.showNotification(context, true);
	        }
	        
	        // check setting for sms reader
	        boolean bAutoReading = sp.getBoolean(context.getString(R.string.PKEY_AUTO_READING), false);
			boolean bShowReaderNoti = sp.getBoolean(context.getString(R.string.PKEY_SHOW_READER_NOTI), false);
	        // The reader notification appears only when both auto reading and its notification
	        // setting are on.
	        if(bAutoReading) {
	        	if(bShowReaderNoti) SmsReaderSettingPref.showNotification(context, true);
	        }
		}
	}
}
