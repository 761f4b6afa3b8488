package com.valdafen.autoresponder.forwarder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import phonestore.PhoneStore;

@RunWith(RobolectricTestRunner.class)
public class ForwardServiceTest {
	private Application app;
	private SharedPreferences sp;
	private ShadowSmsManager sms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PhoneStore.register();
		sms = shadowOf(SmsManager.getDefault());
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		sp.edit().putBoolean(app.getString(R.string.PKEY_FORWARD_SMS), true)
				.putString(app.getString(R.string.PKEY_FORWARD_NUM), "5550100")
				.putLong("pkey_fwd_last_datetime", System.currentTimeMillis() - 1000).commit();
	}

	private void receive(String from, String body) {
		ContentValues v = new ContentValues();
		v.put("address", from);
		v.put("body", body);
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
	}

	/** Sets the alarm as SmsReaderReceiver does for each message, then runs the service it starts. */
	private void runAlarm() {
		// The flag is false, as SmsReaderReceiver passes for each message. The service is built
		// from the saved intent of the next scheduled alarm's PendingIntent, so it gets the same
		// extras the real alarm would deliver; startCommand uses flags 0 and start id 1.
		ForwardService.setForwardServiceAlarm(app, false);
		AlarmManager alm = (AlarmManager) app.getSystemService(AlarmManager.class);
		Robolectric.buildService(ForwardService.class,
				shadowOf(shadowOf(alm).getNextScheduledAlarm().operation).getSavedIntent()).create().startCommand(0, 1);
	}

	private int logCount() {
		MyDatabase db = new MyDatabase(app);
		// HISTORY_TABLE_NAME is a static field, so pointing it at the forwarding log before
		// queryAllHistory also leaves it pointing there for later code in the same JVM.
		MyDatabase.HISTORY_TABLE_NAME = "fwd_history";
		Cursor c = db.queryAllHistory();
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	@Test
	public void forwardsNewSmsWithSenderAndTextOnceAndLogsIt() {
		receive("+15551234567", "hello");
		runAlarm();
		// The forward goes to the configured number, with the text written as "sender: body", here
		// "+15551234567: hello".
		assertEquals("5550100", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("+15551234567: hello", sms.getLastSentTextMessageParams().getText());
		assertEquals(1, logCount());

		// The markers moved past it: the next pass sends nothing.
		sms.clearLastSentTextMessageParams();
		runAlarm();
		assertNull(sms.getLastSentTextMessageParams());
	}

	@Test
	public void forwardingOffSendsNothing() {
		// This overrides the flag setUp turned on; the log count of 0 shows a disabled pass also
		// writes no history.
		sp.edit().putBoolean(app.getString(R.string.PKEY_FORWARD_SMS), false).commit();
		receive("+15551234567", "hello");
		runAlarm();
		assertNull(sms.getLastSentTextMessageParams());
		assertEquals(0, logCount());
	}

	@Test
	public void senderFilterContactsOnlyAndGroup() {
		PhoneStore.addContact(app.getContentResolver(), "Ann", "+15550001111");
		// With "Contacts Only", Ann's number is in contacts and the stranger's is not. The last
		// send is Ann's message, and the log holds exactly 1 row, so the stranger's message was
		// skipped.
		sp.edit().putString(app.getString(R.string.PKEY_FORWARD_LIST), "Contacts Only").commit();
		receive("+15550001111", "from ann");
		receive("+15559998888", "from a stranger");
		runAlarm();
		assertEquals("+15550001111: from ann", sms.getLastSentTextMessageParams().getText());
		assertEquals(1, logCount());

		MyDatabase db = new MyDatabase(app);
		long group = db.insertGroup("Work");
		db.insertGroupDetail(group, "Bob", "+15559998888", 2, 0, 0);
		db.close();
		// The list value is now the group id as a string, and Bob is in the group while Ann is
		// not. The log grows from 1 to 2 after two new messages, so only Bob's was forwarded.
		sp.edit().putString(app.getString(R.string.PKEY_FORWARD_LIST), Long.toString(group)).commit();
		receive("+15559998888", "from bob");
		receive("+15550001111", "ann again");
		runAlarm();
		assertEquals("+15559998888: from bob", sms.getLastSentTextMessageParams().getText());
		assertEquals(2, logCount());
	}
}
