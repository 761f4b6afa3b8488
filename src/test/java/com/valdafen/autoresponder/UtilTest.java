/*
 * Checks Util on three paths. sendSMS is checked with single and multipart texts. A profile's
 * settings must round trip between default SharedPreferences and its pref row. Times and repeat
 * days are read from preferences. The tests share the application's default preferences, and the
 * profile test clears them midway to show that newProfile loads a stored profile back.
 */
package com.valdafen.autoresponder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import phonestore.PhoneStore;

import java.util.Calendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Preference keys are string resources, so each key is looked up by its resource id.
	 */
	private String key(int id) {
		return app.getString(id);
	}

	@Test
	public void sendSmsHandsTextToSmsManagerAndSentIntentFiresOnce() {
		PhoneStore.register();
		PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent("SENT"), 0);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

		assertTrue(Util.sendSMS(app, "Busy, call later", "5551234", pi, 0));
		// A short text goes out as one message, with the given sent intent attached as is.
		assertEquals("5551234", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Busy, call later", sms.getLastSentTextMessageParams().getText());
		assertSame(pi, sms.getLastSentTextMessageParams().getSentIntent());

		// A long text goes in parts; only the last part carries the sent intent.
		StringBuilder sb = new StringBuilder();
		// 40 times ten digits makes 400 characters, more than one SMS holds, so sendSMS must split
		// it.
		for (int i = 0; i < 40; i++)
			sb.append("0123456789");
		assertTrue(Util.sendSMS(app, sb.toString(), "5551234", pi, 1));
		List<PendingIntent> sent = sms.getLastSentMultipartTextMessageParams().getSentIntents();
		// The sent intent list has one entry per part.
		assertTrue(sent.size() > 1);
		assertNull(sent.get(0));
		assertSame(pi, sent.get(sent.size() - 1));

		// An empty destination makes sendSMS return false.
		assertFalse(Util.sendSMS(app, "Busy", "", pi, 0));
	}

	@Test
	public void profileSettingsRoundTripThroughPrefRow() {
		MyDatabase db = new MyDatabase(app);
		long id = db.insertProfile(0, "Default", 0, "0", 0, 0, 0, 0);

		// A new profile's empty row gets the defaults, in the columns AutoReplyService reads.
		Util.newProfile(app, id);
		// The pref row shares the profile's id as its _id.
		Cursor c = db.queryPref("_id = " + id, null, null, "_id");
		c.moveToFirst();
		assertEquals("true", c.getString(1));
		assertEquals("All", c.getString(12));
		assertEquals("None", c.getString(28));
		c.close();
		// newProfile also copies the profile name into preferences, but leaves the start time key
		// absent.
		assertEquals("Default", sp.getString(key(R.string.PKEY_PROFILE_NAME), ""));
		assertFalse(sp.contains(key(R.string.PKEY_START_TIME)));

		sp.edit().putString(key(R.string.PKEY_REPLY_MSG), "In a meeting")
				.putBoolean(key(R.string.PKEY_SILENT_MODE), true)
				.putString(key(R.string.PKEY_RESPOND_FOR), "999")
				.putLong(key(R.string.PKEY_START_TIME), 123456789L)
				.putInt(key(R.string.PKEY_REPEAT), 65)
				.putString(key(R.string.PKEY_PROFILE_NAME), "Work").commit();
		// saveProfile writes the preference values into the pref row as strings and the name into
		// the profile row.
		Util.saveProfile(app, id, 1);

		c = db.queryPref("_id = " + id, null, null, "_id");
		c.moveToFirst();
		// Column positions: data3 reply message, data5 respond for, data6 start time, data10
		// repeat, data18 silent mode; the long and the int are stored as decimal strings.
		assertEquals("In a meeting", c.getString(3));
		assertEquals("999", c.getString(5));
		assertEquals("123456789", c.getString(6));
		assertEquals("65", c.getString(10));
		assertEquals("true", c.getString(18));
		c.close();
		c = db.queryProfile("_id = " + id, null, null, null);
		c.moveToFirst();
		assertEquals("Work", c.getString(1));
		c.close();
		db.close();

		// Editing another profile overwrote the keys; loading this one brings its values back.
		sp.edit().clear().commit();
		Util.newProfile(app, id);
		assertEquals("In a meeting", sp.getString(key(R.string.PKEY_REPLY_MSG), ""));
		assertTrue(sp.getBoolean(key(R.string.PKEY_SILENT_MODE), false));
		assertEquals(123456789L, sp.getLong(key(R.string.PKEY_START_TIME), 0));
		assertEquals(65, sp.getInt(key(R.string.PKEY_REPEAT), 0));
		assertEquals("Work", sp.getString(key(R.string.PKEY_PROFILE_NAME), ""));
	}

	@Test
	public void storedScheduleGivesTimeOfDayAndRepeatDays() {
		Calendar stored = Calendar.getInstance();
		stored.set(2020, Calendar.MARCH, 3, 7, 30);
		String startKey = key(R.string.PKEY_START_TIME);
		sp.edit().putLong(startKey, stored.getTimeInMillis()).commit();

		Calendar cal = Calendar.getInstance();
		cal.set(2024, Calendar.JUNE, 10, 18, 5);
		// Only the time of day comes from the stored value: year 2024 and day 10 stay, the hour
		// and minute become 7:30.
		Util.getCalendarfromKey(app, cal, startKey, true);
		assertEquals(2024, cal.get(Calendar.YEAR));
		assertEquals(10, cal.get(Calendar.DAY_OF_MONTH));
		assertEquals(7, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, cal.get(Calendar.MINUTE));

		// Nothing stored: the calendar keeps its time.
		Util.getCalendarfromKey(app, cal, key(R.string.PKEY_END_TIME), true);
		// Still 7, the hour set by the first call.
		assertEquals(7, cal.get(Calendar.HOUR_OF_DAY));

		// Repeat days are a bit mask with Sunday at bit 0: 65 is 1 plus 64, giving Sunday and
		// Saturday, 127 sets all seven bits and gives TEXT_EVERYDAY, and 0 gives TEXT_NEVER.
		assertEquals("Sun, Sat", Util.getRepeatDays(app, 65));
		assertEquals(app.getString(R.string.TEXT_EVERYDAY), Util.getRepeatDays(app, 127));
		assertEquals(app.getString(R.string.TEXT_NEVER), Util.getRepeatDays(app, 0));
	}
}
