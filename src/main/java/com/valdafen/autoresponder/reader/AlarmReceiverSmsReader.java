/*
 * Routes the SMS reader alarm broadcast, ignoring any other action, by copying its extras either
 * to the SmsReadOut screen or to ReaderService, as the show-reader-UI preference decides.
 */
package com.valdafen.autoresponder.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.valdafen.autoresponder.R;

/**
 * Alarm receiver for Reader conversation
 * 
 */
public class AlarmReceiverSmsReader extends BroadcastReceiver {
	/**
	 * Flag to distinguish actions for this receiver.
	 */
	public static final String alarmActionSmsReader = "com.valdafen.autoresponder.reader.SMS_READER";

	private SharedPreferences sp;

	@Override
	public void onReceive(Context context, Intent intent) {
		String sAction = intent.getAction();
		if (sAction.equals(alarmActionSmsReader)) {
			sp = PreferenceManager.getDefaultSharedPreferences(context);

			Bundle bundle = intent.getExtras();
			// Without extras there is nothing to read, so neither target is started.
			if (bundle == null) {
				return;
			}

			// Defaults to true, so the screen is used when the preference was never stored.
			boolean bShowUI = sp.getBoolean(context.getString(R.string.PKEY_SHOW_READER_UI), true);
			Intent i = new Intent();
			if (bShowUI) {
				i.setClass(context, SmsReadOut.class);
				// A receiver's context is not an activity, so the activity must start in a new
				// task.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtras(bundle);
				context.startActivity(i);
			} else {
				i.setClass(context, ReaderService.class);
				i.putExtras(bundle);
				// ReaderService chooses its reading by this action; the sms value makes it build
				// the text from the "pdus" extra.
				i.putExtra(ReaderService.EXTRA_ACTION, ReaderService.EXTRA_ACT_SMS);
				context.startService(i);
			}
		}
	}
}
