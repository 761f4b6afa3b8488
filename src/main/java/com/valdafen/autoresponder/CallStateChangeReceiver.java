/*
 * Reacts to phone state broadcasts by comparing each new call state with the previous one, which
 * is kept in shared preferences under PREV_CALL_STATE. On RINGING it saves the incoming number,
 * may start a caller announcement through ReaderService, and may end the call. A change from
 * RINGING straight to IDLE counts as a missed call and schedules an auto-reply broadcast. Any
 * state other than RINGING stops ReaderService. The saved number and previous state persist in
 * preferences between broadcasts, because a receiver instance is not kept.
 */
package com.valdafen.autoresponder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.valdafen.autoresponder.autoreply.AutoReplyService;
import com.valdafen.autoresponder.reader.ReaderService;

import java.lang.reflect.Method;

public class CallStateChangeReceiver extends BroadcastReceiver {
	private final String TAG = "CallStateChangeReceiver";
	/**
	 * Preference key for the number of the most recent ringing call, which later IDLE broadcasts
	 * and the hang-up check read back.
	 */
	private final String CUR_INCOMING_NUMBER = "cur_incoming_number";
	public static final String PREV_CALL_STATE = "prev_call_state";
	/**
	 * These fields are refreshed at the start of every onReceive and are only valid during that
	 * call.
	 */
	private Context ct;
	private SharedPreferences sp;
	private boolean bSilentMode, bAutoreplyEnabled;
	
	public CallStateChangeReceiver() {
		super();
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		ct = context;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Read on each broadcast but not used by any code in this class.
				bSilentMode = sp.getBoolean("Autoreply_8", false);
				bAutoreplyEnabled = isAutoreplyEnabled();
				
				String mstate = extras.getString(TelephonyManager.EXTRA_STATE);
				String incomingNumber = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
				if (mstate != null) {

					// Defaults to IDLE, so the first broadcast after install can never look like a
					// missed call.
					String sPrevCallState = sp.getString(PREV_CALL_STATE, TelephonyManager.EXTRA_STATE_IDLE);
					// For example, RINGING then IDLE triggers an auto-reply. RINGING then OFFHOOK
					// then IDLE does not, because the previous state at IDLE is OFFHOOK.
					if (mstate.equals(TelephonyManager.EXTRA_STATE_IDLE) && sPrevCallState
							.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
						// Put Auto Reply entry, we got missed call.
						if (bAutoreplyEnabled){
							checkForAutoReply();
						}
					} else if (mstate.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
						// Remember the number for the missed call check.
						sp.edit().putString(CUR_INCOMING_NUMBER, incomingNumber).commit();
						// The number was committed on the line above, so the announcement check
						// reads the current caller from preferences.
						checkForCallerIdAnnouncement(mstate);
						// Hang-up needs both auto-reply to be enabled and the hang-up option to be
						// on, with the caller outside the exclusion group.
						if (bAutoreplyEnabled && checkForHangUpCall())
							hangupCall(ct);
					}
					// Answering, hanging up or going idle all end any running announcement.
					if (!mstate.equals(TelephonyManager.EXTRA_STATE_RINGING))
						stopCallerIdAndrestoreSilentMode();
					// Stored last, so the comparisons above always see the state from the previous
					// broadcast.
					sp.edit().putString(PREV_CALL_STATE, mstate).commit();
				}
			}
		}

	}

	private void stopCallerIdAndrestoreSilentMode() {
		stopCallIdAnnoucement();
	}
	
	private void stopCallIdAnnoucement(){
		Intent i = new Intent();
		i.setClass(ct, ReaderService.class);
		ct.stopService(i);
	}
	
	/**
	 * Auto-reply counts as enabled only when both preference flags Autoreply_7 and Autoreply_4 are
	 * true, and each defaults to false.
	 */
	private boolean isAutoreplyEnabled(){
		boolean bBgServiceRunning = sp.getBoolean("Autoreply_7", false);
		boolean bPhoneRespond = sp.getBoolean("Autoreply_4", false);
		return ( bBgServiceRunning && bPhoneRespond );
	}
	
	/**
	 * Ends the current call through TelecomManager (ITelephony no longer has endCall).
	 * Any failure is only logged.
	 */
	private void hangupCall(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// Get the getITelephony() method
		try {
			Log.v(TAG, "Get getTeleService...");

			Class<?> c = Class.forName(tm.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			ITelephony telephonyService = (ITelephony) m.invoke(tm);

			((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "FATAL ERROR: could not connect to telephony subsystem");
			Log.e(TAG, "Exception object: " + e);
		}
	}

	/**
	 * Runs only when the ringer mode is normal and ReaderService is not already announcing a
	 * caller. For example, if the reader is running with sAction "sms", it is stopped, and a
	 * caller announcement starts in its place when the preference allows it. A null saved number
	 * skips the start.
	 */
	private void checkForCallerIdAnnouncement(String call_state) {
		String IncomingNumber = sp.getString(CUR_INCOMING_NUMBER, null);
		AudioManager am = (AudioManager) ct.getSystemService(Context.AUDIO_SERVICE);

		if ( (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
				&& ( !ReaderService.bReaderServiceRunning || 
				( ReaderService.bReaderServiceRunning && !ReaderService.sAction.equals("caller")) ) ) {
			stopCallIdAnnoucement();
			if (call_state.equals(TelephonyManager.EXTRA_STATE_RINGING)
					&& IncomingNumber != null) {
				// check and set with preferences Caller Announcement.
				if (sp.getBoolean(ct.getString(R.string.PKEY_CALLER_ANNOUNCE), false)) {
					Intent i = new Intent(ct, ReaderService.class);
					i.putExtra("action", "caller");
					i.putExtra("caller", IncomingNumber);
					ct.startService(i);
				}
			}
		}

	}

	/**
	 * Starts from the Autoreply_13 option. A caller found by AutoReplyService.isInGroup in the
	 * Autoreply_14 exclusion group turns the result back to false.
	 */
	private boolean checkForHangUpCall() {
		boolean bHangUp = sp.getBoolean("Autoreply_13", false);
		Log.v(TAG, "HangUpCall = " + bHangUp);
		
		if (bHangUp) {
			String sExcludeHangUp = sp.getString("Autoreply_14", "");
			String IncomingNumber = sp.getString(CUR_INCOMING_NUMBER, null);
			if ( AutoReplyService.isInGroup(ct, IncomingNumber, sExcludeHangUp) ){
				bHangUp = false;
			}
		}
		
		return bHangUp;

	}

	/**
	 * Writes the number, the time and type 0 (call) into the sentInfo preferences, then sets a
	 * wakeup alarm for 7000 ms later. That alarm broadcasts SEND_AUTORESPONSE with extra_source 0,
	 * so the sending code reads these values about 7 seconds after the missed call. Nothing
	 * happens when no number was saved.
	 */
	private void checkForAutoReply() {
		String IncomingNumber = sp.getString(CUR_INCOMING_NUMBER, null);
		if (IncomingNumber != null) {

			// prepare information for alarm manager
			SharedPreferences.Editor ed = sp.edit();
			ed.putString("sentInfo_1", IncomingNumber);
			ed.putLong("sentInfo_2", System.currentTimeMillis());
			ed.putInt("sentInfo_3", 0);// call type.
			ed.commit();

			Intent alarmIntent = new Intent("com.valdafen.autoresponder.autoreply.SEND_AUTORESPONSE");
			alarmIntent.putExtra("extra_source", 0);
			// The request code is the current time cut to an int, so calls at different
			// milliseconds get different PendingIntents and do not replace each other's alarms.
			PendingIntent pi = PendingIntent.getBroadcast(
					ct,
					(int) System.currentTimeMillis(),
					alarmIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alm = (AlarmManager) ct
					.getSystemService(Context.ALARM_SERVICE);

			alm.cancel(pi);
			alm.set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + 7000, pi);
			Util.AutoLog("Autoreply OK : " + IncomingNumber);

		}
	}

}
