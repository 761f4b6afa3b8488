package com.valdafen.autoresponder.autoreply;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.valdafen.autoresponder.Consts;
import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.autoreply.fragment.ProfilePrefFragment;
import com.valdafen.autoresponder.reader.SmsReaderSettingPref;
import com.valdafen.autoresponder.reader.SmsReaderUpdateWidgetService;

/**
 * Service that stops a profile when its stop alarm fires, and re-arms the
 * alarms if the profile repeats.
 */
public class BgStopService extends Service {
	Context ct;
	SharedPreferences sp;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Starting this service to perform action specified in extra
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ct = getApplicationContext();
		sp = PreferenceManager.getDefaultSharedPreferences(ct);
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Profile id to stop
				long profile_id = extras.getLong("profile_id");
				// Keep current running profile
				long iRunningProfileId = sp.getLong("RunningProfileId", -1);
				// STOP running service
				Intent i = new Intent(ct, AutoReplyService.class);
				// Only the running profile's stop ends the reply service; another profile's alarm
				// leaves it replying.
				if (iRunningProfileId == profile_id)
					ct.stopService(i);
				// Clear incoming temp, running settings
				if (iRunningProfileId == profile_id)
					clearRunningProfileParameters();
				if (isProfileStatusOn(ct, profile_id)) {
					// Profile is on: re-arm for repeat or switch it off
					CheckAndSetForRepeat(ct, profile_id);
				} else {
					// Profile already off: only update state on UI
					Util.WidgetProfileUpdate(ct, profile_id,
							WidgetProfileUpdateService.FROM_ACTIVITY);

				}

			}
		}
		// All work runs synchronously above, so the service can stop itself before returning.
		// START_REDELIVER_INTENT only matters if the process dies before this point; a null intent
		// on restart is skipped by the check above.
		stopSelf();// stop service.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Autoreply_8 and Autoreply_11 must be read before the reset below writes them to false.
	 * Otherwise the ringer and auto-reading restore would never run.
	 */
	private void clearRunningProfileParameters() {
		// Reset audio to normal mode if:
		// 1) currently running profile
		// 2) profile was in silent mode
		boolean bSilentMode = sp.getBoolean("Autoreply_8", false);
		if (bSilentMode) {
			AudioManager am = (AudioManager) ct
					.getSystemService(Context.AUDIO_SERVICE);
			// Restores the ringer mode saved under pkey_cur_ringer_mode. If none was saved, it
			// falls back to normal.
			am.setRingerMode(sp.getInt("pkey_cur_ringer_mode",
					AudioManager.RINGER_MODE_NORMAL));
		}

		// if auto sms was enabled then disable it
		boolean bSmsAutoReading = sp.getBoolean("Autoreply_11", false);
		if (bSmsAutoReading) {
			// commit writes synchronously, so the notification and widget update below see the
			// disabled value.
			sp.edit()
					.putBoolean(getString(R.string.PKEY_AUTO_READING), false)
					.commit();
			SmsReaderSettingPref.showNotification(this, false);// update
																// notification
			// update widget
			Intent i = new Intent(this, SmsReaderUpdateWidgetService.class);
			i.putExtra("call_from",
					SmsReaderUpdateWidgetService.FROM_ACTIVITY);
			startService(i);
		}
		// Reset running profile parameters
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("Autoreply_7", false);
		// -1 matches the default read in onStartCommand, meaning no profile is running.
		ed.putLong("RunningProfileId", -1);
		ed.putBoolean("Autoreply_4", false);
		ed.putBoolean("Autoreply_3", false);
		ed.putBoolean("Autoreply_5", false);
		ed.putBoolean("Autoreply_8", false);
		ed.putBoolean("Autoreply_11", false);

		ed.putString("sentInfo_1", "");
		ed.putString(getString(R.string.PKEY_PREV_INCOMING_NO), "");
		ed.putLong(getString(R.string.PKEY_PREV_INCOMING_TIME_STAMP), 0);
		ed.putInt(getString(R.string.PKEY_SECT_CNT), 0);
		ed.commit();

		MyDatabase mDB = new MyDatabase(ct);
		mDB.deleteAllReplyOnce();
		mDB.close();

		// CANCEL NOTIFICATION
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Must match the id used when the notification was posted.
		notificationManager.cancel(Consts.NOTI_AUTO_REPLY_SN);
	}

	/**
	 * True only when a row exists and column 2 equals 1. A null cursor or no matching row gives
	 * false.
	 */
	private boolean isProfileStatusOn(Context context, long profile_id) {
		boolean retVal = false;
		// Read database to get status info
		MyDatabase mDB = new MyDatabase(context);
		Cursor c = mDB.queryProfile("_id" + " = " + profile_id, null, null,
				null);
		if (c != null) {
			if (c.moveToFirst()) {
				if (c.getInt(2) == 1) {
					retVal = true;
				} else {
					retVal = false;
				}
			}
			c.close();
		}
		if (mDB != null)
			mDB.close();
		return retVal;
	}

	private void CheckAndSetForRepeat(Context context, long profile_id) {
		// If the profile repeats, set alarms for the next start and stop time;
		// otherwise set its status to off.
		String[] strList = ProfilePrefFragment.readScheduleTime(context, profile_id);
		// parseInt and parseLong throw NumberFormatException if a schedule field is not numeric.
		int respondFor = Integer.parseInt(strList[0]);
		int iRepeat = Integer.parseInt(strList[5]);
		// If match respond for and repeat
		if ((iRepeat != 0) && (respondFor == 999)) {
			// Compute next start and stop time and set alarm
			long[] tmp = ProfilePrefFragment.getStartStopTimeForRepeat(Long.parseLong(strList[1]),
					Long.parseLong(strList[2]), Integer.parseInt(strList[5]));
			long lStartTime = tmp[0];
			long lStopTime = tmp[1];
			// A non-positive start or stop time falls through and switches the profile off.
			if ((lStartTime > 0) && (lStopTime > 0)) {
				ProfilePrefFragment.setStartAlarm(context, profile_id, lStartTime);
				ProfilePrefFragment.setStopAlarm(context, profile_id, lStopTime);
				// Record to database
				MyDatabase myDB = new MyDatabase(context);
				myDB.updateProfileStartStopTime(profile_id, tmp);
				myDB.close();
				// Returning here keeps the profile on, so the status update below is skipped.
				return;
			}
		}
		// Else -> set off, and update widget
		MyDatabase mDB = new MyDatabase(context);
		mDB.updateProfileStatus(profile_id, 0);
		if (mDB != null)
			mDB.close();
		Util.WidgetProfileUpdate(context, profile_id,
				WidgetProfileUpdateService.FROM_ACTIVITY);
	}

}
