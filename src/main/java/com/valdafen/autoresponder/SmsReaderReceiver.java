/*
 * Reacts to incoming SMS and WAP-push (MMS) broadcasts by scheduling the app's follow-up work. For
 * an SMS, onReceive decodes the PDUs and stores the joined text in preferences. It then schedules
 * an auto-reply alarm and a forward alarm, may open the instant-reply screen, and schedules a
 * read-aloud alarm. An MMS triggers only the auto-reply and forward steps. The helpers rely on the
 * context, preferences and sender number that onReceive stores in fields, so they work only after
 * those are set.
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
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.util.Log;

import com.valdafen.autoresponder.forwarder.ForwardService;
import com.valdafen.autoresponder.main.ItemListActivity;

public class SmsReaderReceiver extends BroadcastReceiver
{
	private Context ct;
	private SharedPreferences sp;
	private long lDelayTime = 0;
	/**
	 * Sender of the last decoded PDU, read later by checkForInstantSMS.
	 */
	String incomingNumber = "";
	public final static String alarmActionSmsReaderSevice = "android.provider.Telephony.SMS_RECEIVED";
	public final static String alarmActionMmsReaderSevice = "android.provider.Telephony.WAP_PUSH_RECEIVED";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		ct = context;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (intent.getAction().equals(alarmActionSmsReaderSevice))
		{
			Bundle bundle = intent.getExtras();
			StringBuilder sbMsg = new StringBuilder("");
			if (bundle != null)
			{

				SmsMessage[] msgs;
				try
				{
					// A long SMS arrives as several PDUs, whose bodies are joined in order, with
					// the sender taken from the last one. Any decoding failure drops the whole
					// broadcast.
					Object[] pdus = (Object[]) bundle.get("pdus");
					msgs = new SmsMessage[pdus.length];
					for (int i = 0; i < pdus.length; i++)
					{
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						sbMsg.append(msgs[i].getMessageBody());
						incomingNumber = msgs[i].getOriginatingAddress();
					}
				}
				catch (Exception e)
				{
					return;
				}
				String sMessage = sbMsg.toString();
				sp.edit().putString("pkey_fwd_sender_msg", sMessage).commit();

				checkForAutoReply(1);
				checkForForward(bundle, sMessage);
				// forward to quick reply
				checkForInstantSMS(sMessage);
				checkForSMSReader(bundle);
			}
		}
		else if (intent.getAction().equals(alarmActionMmsReaderSevice))
		{
			// MMS received: auto reply and forward
			checkForAutoReply(2);
			checkForForward(null, null);

		}

	}

	/**
	 * Schedules a SEND_AUTORESPONSE broadcast to this package when Autoreply_7 and Autoreply_3 are
	 * both true; source is 1 for SMS and 2 for MMS. The wait is 3000 ms plus either 5000 ms or,
	 * when Autoreply_5 is set, the Autoreply_6 value. That gives 8 s by default, or 18 s with the
	 * 15000 ms fallback.
	 */
	private void checkForAutoReply(int source)
	{
		boolean bBgServiceRunning = sp.getBoolean("Autoreply_7", false);
		boolean bSmsRespond = sp.getBoolean("Autoreply_3", false);
		if (bBgServiceRunning && bSmsRespond)
		{
			long lDelay = 5000;
			boolean bNoReplyReadMsg = sp.getBoolean("Autoreply_5", false);
			if (bNoReplyReadMsg)
			{
				lDelay = sp.getLong("Autoreply_6", 15000L);
			}
			Intent alarmIntent = new Intent("com.valdafen.autoresponder.autoreply.SEND_AUTORESPONSE");
			alarmIntent.setPackage(ct.getPackageName());
			alarmIntent.putExtra("extra_source", source);
			// The request code comes from the current time, so each message gets its own
			// PendingIntent rather than updating an earlier pending one.
			PendingIntent pi = PendingIntent.getBroadcast(ct, (int) System.currentTimeMillis(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alm = (AlarmManager) ct.getSystemService(Context.ALARM_SERVICE);
			alm.cancel(pi);
			alm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000 + lDelay, pi);
		}
	}

	/**
	 * Only the PKEY_FORWARD_SMS flag is checked here; the bundle and text are not read, and
	 * ForwardService is asked to set its alarm.
	 */
	private void checkForForward(Bundle bundle, String msg)
	{
		boolean bForward = sp.getBoolean(ct.getString(R.string.PKEY_FORWARD_SMS), false);
		if (bForward)
		{

			ForwardService.setForwardServiceAlarm(ct, false);
			Log.v("Forward Service", "smsreceived");

		}
	}

	/**
	 * Opens the instant-reply screen when the feature is on (default true), the last instant
	 * contact was within the past hour (60*60*1000 = 3,600,000 ms), and Util.isSameContact matches
	 * the stored number with this sender. A last-contact time of 0 always fails the hour test, and
	 * any exception from the match is swallowed.
	 */
	private void checkForInstantSMS(String sMsg)
	{
		boolean bUseInstant = sp.getBoolean(ct.getString(R.string.PKEY_USE_INSTANT_REPLY), true);
		if (bUseInstant)
		{
			long lLastContactedTime = sp.getLong(ct.getString(R.string.PKEY_LAST_CONTACTED_TIME), 0);
			if (System.currentTimeMillis() - lLastContactedTime < 60 * 60 * 1000)
			{
				String lastContactNo = sp.getString(ct.getString(R.string.PKEY_LAST_INSTANT_NUM), "");
				try
				{
					if (Util.isSameContact(lastContactNo, incomingNumber))
					{
						Intent i = new Intent(ct, ItemListActivity.class);
						i.putExtra("fragment_name", "inst");
						i.putExtra(ContactsContract.Data.CONTACT_ID, -1);
						i.putExtra(ContactsContract.PhoneLookup.NUMBER, incomingNumber);
						i.putExtra("received_msg", sMsg);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
						ct.startActivity(i);
					}
				}
				catch (Exception e)
				{

				}
			}
		}
	}

	/**
	 * Schedules an SMS_READER broadcast carrying the original extras, unless a call is in progress
	 * or auto-reading is off. With the silent-mode option on, a vibrate or silent ringer also
	 * stops it.
	 */
	private void checkForSMSReader(Bundle bundle)
	{

		AudioManager am = (AudioManager) ct.getSystemService(Context.AUDIO_SERVICE);
		if (am.getMode() != AudioManager.MODE_IN_CALL)
		{
			boolean bAutoReading = sp.getBoolean(ct.getString(R.string.PKEY_AUTO_READING), false);
			if (bAutoReading)
			{
				boolean bOffInSilent = sp.getBoolean(ct.getString(R.string.PKEY_READING_OFF_IN_SILENT_MODE), false);
				if (bOffInSilent)
				{
					int audMode = am.getRingerMode();
					if (audMode != AudioManager.RINGER_MODE_NORMAL)
					{
						return;
					}
				}
				boolean bHeadSetOnly = sp.getBoolean(ct.getString(R.string.PKEY_READ_HEADSET_PLUGGED_ONLY), false);
				boolean isHeadSetPlugged = am.isWiredHeadsetOn();

				boolean bBluetoothOnly = sp.getBoolean(ct.getString(R.string.PKEY_READ_BLUETOOTH_ONLY), false);
				// "bluetooth_on" setting: 1 means enabled
				int iBTState = 1;
				try
				{
					iBTState = Settings.Secure.getInt(ct.getContentResolver(), "bluetooth_on");
				}
				catch (Settings.SettingNotFoundException e1)
				{
				}

				boolean bBTDeviceCnnted = sp.getBoolean(ct.getString(R.string.PKEY_BT_DEVICE_CNNTED), false);
				if (bBluetoothOnly || bHeadSetOnly)
				{
					// && binds tighter than ||. Bluetooth-only needs Bluetooth on plus the stored
					// connected flag, headset-only needs a wired headset, and either one passing
					// is enough.
					if (bBluetoothOnly && iBTState == 1 && bBTDeviceCnnted || bHeadSetOnly && isHeadSetPlugged)
					{
						Intent alarmIntent = new Intent("com.valdafen.autoresponder.reader.SMS_READER");
						alarmIntent.setPackage(ct.getPackageName());
						alarmIntent.putExtras(bundle);
						// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a
						// newer message replaces the pending read alarm. The delay preference
						// holds seconds as a string: "3" fires 5000 + 3000 = 8000 ms from now.
						PendingIntent pendingRead = PendingIntent.getBroadcast(ct, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						int delayTimeInMili = Integer.parseInt(sp.getString(ct.getString(R.string.PKEY_READ_DELAY), "0")) * 1000;

						AlarmManager alm = (AlarmManager) ct.getSystemService(Context.ALARM_SERVICE);
						alm.cancel(pendingRead);
						alm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000 + lDelayTime + delayTimeInMili, pendingRead);
					}
				}
				else
				{
					Intent alarmIntent = new Intent("com.valdafen.autoresponder.reader.SMS_READER");
					alarmIntent.setPackage(ct.getPackageName());
					alarmIntent.putExtras(bundle);
					PendingIntent pendingRead = PendingIntent.getBroadcast(ct, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					int delayTimeInMili = Integer.parseInt(sp.getString(ct.getString(R.string.PKEY_READ_DELAY), "0")) * 1000;

					AlarmManager alm = (AlarmManager) ct.getSystemService(Context.ALARM_SERVICE);
					alm.cancel(pendingRead);
					alm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000 + lDelayTime + delayTimeInMili, pendingRead);
				}
			}
		}
	}

}
