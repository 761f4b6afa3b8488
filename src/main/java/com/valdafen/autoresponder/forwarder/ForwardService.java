package com.valdafen.autoresponder.forwarder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

/**
 * Forwards the SMS and MMS received since the last forwarded one to PKEY_FORWARD_NUM as "sender: text",
 * when the sender passes PKEY_FORWARD_LIST ("All", "Contacts Only" or a group _id), and logs each one in
 * fwd_history. The markers pkey_fwd_last_datetime / lastSmsId / lastMmsId are set at boot and when
 * forwarding is switched on, and moved past every message looked at.
 */
public class ForwardService extends Service {

	private static final String PKEY_FWD_LAST_DATETIME = "pkey_fwd_last_datetime";
	private static final String PKEY_FWD_LAST_SMS_ID = "pkey_fwd_lastSmsId";
	private static final String PKEY_FWD_LAST_MMS_ID = "pkey_fwd_lastMmsId";

	/**
	 * Starts the service 3 s from now, when the new message is in the store. The only caller
	 * (SmsReaderReceiver) passes false; true only cancels a pending start.
	 */
	public static void setForwardServiceAlarm(Context ctx, boolean bCancel) {
		PendingIntent pi = PendingIntent.getService(ctx, 0, new Intent(ctx, ForwardService.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alm.cancel(pi);
		if (!bCancel)
			alm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pi);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp.getBoolean(getString(R.string.PKEY_FORWARD_SMS), false))
			forwardNewMessages(sp);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void forwardNewMessages(SharedPreferences sp) {
		String sTo = sp.getString(getString(R.string.PKEY_FORWARD_NUM), "");
		String sList = sp.getString(getString(R.string.PKEY_FORWARD_LIST), "All");
		// With no marker yet nothing older than now is forwarded.
		long lLastTime = sp.getLong(PKEY_FWD_LAST_DATETIME, System.currentTimeMillis());
		long lLastSmsId = sp.getLong(PKEY_FWD_LAST_SMS_ID, 0);
		long lLastMmsId = sp.getLong(PKEY_FWD_LAST_MMS_ID, 0);
		long lNewTime = lLastTime, lNewSmsId = lLastSmsId, lNewMmsId = lLastMmsId;
		MyDatabase mDB = new MyDatabase(this);

		// One ms earlier, so a message dated the same ms as the marker is still read; the ids skip the
		// ones already handled.
		Cursor c = Util.getAllSmsByDate(this, lLastTime - 1);
		if (c != null) {
			while (c.moveToNext()) {
				long id = c.getLong(c.getColumnIndex("_id"));
				if (id <= lLastSmsId)
					continue;
				lNewSmsId = Math.max(lNewSmsId, id);
				lNewTime = Math.max(lNewTime, c.getLong(c.getColumnIndex("date")));
				forward(mDB, c.getString(c.getColumnIndex("address")), c.getString(c.getColumnIndex("body")), sTo, sList);
			}
			c.close();
		}

		c = Util.getMmsByDate(this, lLastTime - 1);
		if (c != null) {
			while (c.moveToNext()) {
				long id = c.getLong(c.getColumnIndex("_id"));
				if (id <= lLastMmsId)
					continue;
				lNewMmsId = Math.max(lNewMmsId, id);
				// The MMS date column is in seconds.
				lNewTime = Math.max(lNewTime, c.getLong(c.getColumnIndex("date")) * 1000);
				forward(mDB, Util.getMmsAddressByMsgId(this, id), getString(R.string.TEXT_FWD_MMS), sTo, sList);
			}
			c.close();
		}
		mDB.close();

		sp.edit().putLong(PKEY_FWD_LAST_DATETIME, lNewTime).putLong(PKEY_FWD_LAST_SMS_ID, lNewSmsId)
				.putLong(PKEY_FWD_LAST_MMS_ID, lNewMmsId).commit();
	}

	private void forward(MyDatabase mDB, String sFrom, String sText, String sTo, String sList) {
		if (sFrom == null || sFrom.equals("") || !isInForwardList(mDB, sFrom, sList))
			return;
		if (Util.sendSMS(this, sFrom + ": " + sText, sTo, null, 0)) {
			MyDatabase.HISTORY_TABLE_NAME = "fwd_history";
			mDB.insertHistory(0L, sFrom, Long.toString(System.currentTimeMillis()));
		}
	}

	private boolean isInForwardList(MyDatabase mDB, String sFrom, String sList) {
		if (sList.equals("All"))
			return true;
		if (sList.equals("Contacts Only")) {
			Cursor c = getContentResolver().query(
					Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(sFrom)),
					new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
			boolean bContact = c != null && c.getCount() > 0;
			if (c != null)
				c.close();
			return bContact;
		}
		// A group _id: the sender must be one of its numbers.
		Cursor c = mDB.queryGroupDetail("group_id = ?", new String[] { sList }, null);
		boolean bMember = false;
		while (!bMember && c.moveToNext())
			bMember = Util.isSameContact(sFrom, c.getString(c.getColumnIndex("number")));
		c.close();
		return bMember;
	}
}
