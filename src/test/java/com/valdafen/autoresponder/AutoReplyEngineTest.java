/*
 * Drives the auto reply engine end to end under Robolectric. startProfile writes a profile and its
 * pref row, then starts AutoReplyService. receiveSms and ringThenIdle deliver an event as
 * broadcasts, and runEngine fires the alarm the receivers scheduled, runs the service that alarm
 * starts and collects each text the SMS shadow records. The tests share the application's
 * database, default preferences and the static EndCallCounter.ended, so setUp resets the count
 * before each test. The real clock also matters: pause sleeps so message times come strictly after
 * the profile start and after each other.
 */
package com.valdafen.autoresponder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.valdafen.autoresponder.autoreply.AutoReplyService;
import com.valdafen.autoresponder.autoreply.LocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phonestore.PhoneStore;

/** The auto reply engine, driven as on a phone: broadcasts in, alarm fired, AutoReplyService run, SMS out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutoReplyEngineTest.EndCallCounter.class)
public class AutoReplyEngineTest {
	/**
	 * The Robolectric application; every helper reaches the database, content resolver,
	 * broadcasts, system services and shadows through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Called again before every test, before any profile is started or any message inserted.
		PhoneStore.register();
		// The count is static and so outlives a test; resetting it makes the call tests read only
		// the endCall calls made in that test.
		EndCallCounter.ended = 0;
	}

	/** Creates a profile whose pref row replies "I am busy" to every SMS, plus the given columns, and starts it. */
	private void startProfile(String... cols) {
		// Each helper opens its own MyDatabase and closes it before the service starts, so the
		// service reads what was stored.
		MyDatabase db = new MyDatabase(app);
		// Inserted with status 1; the returned row id becomes the profile_id extra of the start
		// intent below.
		long id = db.insertProfile(0, "Busy", 1, "0", 0, 0, 0, 0);
		// newProfile fills the new pref row with its defaults first, so the puts below only
		// override the columns they name.
		Util.newProfile(app, id);
		ContentValues v = new ContentValues();
		v.put("data1", "true");
		v.put("data3", "I am busy");
		v.put("data12", "All");
		v.put("data28", "None");
		// cols holds name and value pairs: cols[i] is a column and cols[i + 1] its value, so a
		// later pair such as data1 false replaces the default put above, and the count must be
		// even.
		for (int i = 0; i < cols.length; i += 2)
			v.put(cols[i], cols[i + 1]);
		db.updatePref(id, v);
		// The start time is now and the end is -1 as stored; a message must come strictly after
		// this start, which is why receiveSms pauses first.
		db.updateProfileStartStopTime(id, new long[] { System.currentTimeMillis(), -1 });
		db.close();
		Intent i = new Intent(app, AutoReplyService.class).putExtra(AutoReplyService.SERVICE_MODE, AutoReplyService.SERVICE_MODE_START)
				.putExtra("profile_id", id);
		// Start id 1; the main looper is idled afterwards so work posted during onStartCommand
		// runs before the controller destroys the service.
		ServiceController<AutoReplyService> svc = Robolectric.buildService(AutoReplyService.class, i).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		svc.destroy();
	}

	/** An SMS arrives: the phone stores it in the inbox and broadcasts SMS_RECEIVED. Returns the replies sent. */
	public List<String> receiveSms(String from, String body) {
		// Sleeps first so this message's date is strictly later than the profile start and than
		// any earlier message.
		pause();
		ContentValues v = new ContentValues();
		v.put("address", from);
		v.put("body", body);
		v.put("date", System.currentTimeMillis());
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
		com.android.internal.telephony.gsm.SmsMessage.SubmitPdu p = com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, from, body,
				System.currentTimeMillis());
		// pdu[0] stays 0, an empty service centre address ahead of the encoded message, because a
		// received PDU is read starting with that address; a 20 byte message makes a 21 byte pdu.
		byte[] pdu = new byte[p.encodedMessage.length + 1];
		System.arraycopy(p.encodedMessage, 0, pdu, 1, p.encodedMessage.length);
		// The pdus extra is an Object array with one byte array per PDU, the form receivers of
		// SMS_RECEIVED read.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu }));
		// Returns the replies the engine sent for this message, or an empty list if no reply alarm
		// was set.
		return runEngine();
	}

	/** Fires the reply alarm the receivers set, runs the AutoReplyService it starts and reports each SMS as sent. */
	private List<String> runEngine() {
		List<String> sent = new ArrayList<String>();
		// Idles first so the receivers of the broadcast run and schedule their alarm.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// getNextScheduledAlarm also removes the alarm from the shadow, so each call fires a fresh
		// alarm and never one already fired.
		ShadowAlarmManager.ScheduledAlarm alarm = am.getNextScheduledAlarm();
		// With no alarm scheduled the service is never run and the empty list is returned.
		if (alarm == null)
			return sent;
		try {
			// send fires the PendingIntent; idling afterwards delivers it so it can start
			// AutoReplyService.
			alarm.operation.send();
			shadowOf(Looper.getMainLooper()).idle();
			pause();
			// Built from the intent that firing the alarm started, with start id 2.
			ServiceController<AutoReplyService> svc = Robolectric.buildService(AutoReplyService.class, shadowOf(app).getNextStartedService())
					.create().startCommand(0, 2);
			ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
			// Ten one-second steps of looper time give the engine's delayed work up to ten
			// seconds; in each step a started LocationService is run and at most one sent SMS is
			// collected.
			for (int t = 0; t < 10; t++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				Intent started = shadowOf(app).getNextStartedService();
				if (started != null)
					Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
				ShadowSmsManager.TextSmsParams p = sms.getLastSentTextMessageParams();
				// Only the last sent text is read and then cleared in each step, so two sends
				// within one step would be reported as one.
				if (p != null) {
					sent.add(p.getDestinationAddress() + ": " + p.getText());
					sms.clearLastSentTextMessageParams();
					// The sent intent is fired with RESULT_OK, as the platform reports a
					// successful send back to the sender.
					p.getSentIntent().send(app, Activity.RESULT_OK, null);
				}
			}
			svc.destroy();
		} catch (Exception e) {
			// Checked exceptions from send are rethrown as AssertionError so the test fails and
			// keeps the cause.
			throw new AssertionError(e);
		}
		return sent;
	}

	/** The engine compares message times with the real clock, strictly: let it move on. */
	private static void pause() {
		try {
			// Three milliseconds is enough for System.currentTimeMillis to move on by at least
			// one.
			Thread.sleep(3);
		} catch (InterruptedException e) {
		}
	}

	private int logRows() {
		MyDatabase db = new MyDatabase(app);
		// HISTORY_TABLE_NAME is static and picks the table queryAllHistory reads, so it is set to
		// history here in case another test left fwd_history.
		MyDatabase.HISTORY_TABLE_NAME = "history";
		Cursor c = db.queryAllHistory();
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	@Test
	public void smsFromANumberGetsTheProfileMessageAndALogRow() {
		startProfile();
		// Each reply is reported as destination, colon, then the profile text.
		assertEquals(Arrays.asList("5551234: I am busy"), receiveSms("5551234", "Are you there?"));
		// One reply leaves exactly one row in the history table.
		assertEquals(1, logRows());
	}

	@Test
	public void contactsOnlyRepliesToContactsAlone() {
		PhoneStore.addContact(app.getContentResolver(), "Ann", "5550001");
		startProfile("data12", "Contacts Only");
		// 5559999 is not a contact, so no reply is sent, and it adds no history row either, as the
		// count of 1 below shows.
		assertEquals(Arrays.asList(), receiveSms("5559999", "Hi"));
		assertEquals(Arrays.asList("5550001: I am busy"), receiveSms("5550001", "Hi"));
		assertEquals(1, logRows());
	}

	/** A call from 5554321 rings, then the line goes idle. Returns the replies sent. */
	private List<String> ringThenIdle() {
		// The number comes only with RINGING; the IDLE broadcast after it carries none, so the
		// reply goes to the number the ring gave.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5554321"));
		shadowOf(Looper.getMainLooper()).idle();
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		return runEngine();
	}

	@Test
	public void missedCallGetsTheCallMessage() {
		// data1 false switches the SMS reply off; data2, data4 and data15 are set as shown, and
		// the expected reply is the data4 text.
		startProfile("data1", "false", "data2", "true", "data4", "Call you later", "data15", "true");
		assertEquals(Arrays.asList("5554321: Call you later"), ringThenIdle());
		// data26 is not set here, so the ringing call is not ended.
		assertEquals(0, EndCallCounter.ended);
	}

	/** Robolectric's TelecomManager does not record endCall: this shadow counts the calls ended. */
	@Implements(TelecomManager.class)
	public static class EndCallCounter extends ShadowTelecomManager {
		/**
		 * Static because Robolectric makes the shadow instance itself; the tests read the count
		 * through the class.
		 */
		static int ended;

		@Implementation
		public boolean endCall() {
			ended++;
			return true;
		}
	}

	@Test
	public void hangUpEndsTheRingingCallWhichStillGetsTheReply() {
		// As the missed call test but with data26 true: the ringing call is ended once and the
		// reply still goes out.
		startProfile("data1", "false", "data2", "true", "data4", "Call you later", "data15", "true", "data26", "true");
		assertEquals(Arrays.asList("5554321: Call you later"), ringThenIdle());
		assertEquals(1, EndCallCounter.ended);
	}

	@Test
	public void replyOnceAnswersANumberOnce() {
		// With the five-minute repeat guard off, only the reply-once list keeps the second reply back.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.PKEY_INVALID_PERIOD), false).commit();
		startProfile("data17", "true");
		assertEquals(1, receiveSms("5551234", "One").size());
		// The second message from the same number gets no reply and adds no history row.
		assertEquals(0, receiveSms("5551234", "Two").size());
		assertEquals(1, logRows());
	}

	@Test
	public void ignoredNumbersGetNoReply() {
		// data20 holds the ignored numbers, separated by a comma and a space.
		startProfile("data19", "true", "data20", "5550, 777");
		// The dashed number still matches the list and gets no reply, while 5551234, matching no
		// listed entry, is answered.
		assertEquals(Arrays.asList(), receiveSms("555-0002", "Hi"));
		assertEquals(Arrays.asList("5551234: I am busy"), receiveSms("5551234", "Hi"));
	}

	@Test
	public void replyWithTheLocationWaitsForLocationService() {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(35.5);
		l.setLongitude(139.25);
		l.setTime(System.currentTimeMillis());
		// The location is stored as the last known GPS location, timestamped now, before the
		// profile starts.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		startProfile("data23", "true");
		// get(0) throws IndexOutOfBoundsException if nothing was sent.
		String reply = receiveSms("5551234", "Where are you?").get(0);
		// The time between the @ and the link is not checked; only the profile text before it and
		// the coordinates 35.5,139.25 in the link are.
		assertTrue(reply, reply.startsWith("5551234: I am busy\nMy Location @") && reply.endsWith(" : http://maps.google.com/maps?q=35.5,139.25"));
	}
}
