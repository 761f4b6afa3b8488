/*
 * Robolectric test of the diagnosis screen. It seeds the default preferences and one scheduler
 * row, opens ItemListActivity, and switches it to the diagnosis fragment. It then checks that the
 * tvDiagnosis text reports the running profile, the auto-reply service, the forwarding state and
 * number, and the pending schedule count.
 */
package com.valdafen.autoresponder.diagnosis.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.main.ItemListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DiagnosisFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void menuRowShowsRunningProfileForwardingAndPendingSchedules() {
		// A stored version code tells the app an earlier run already happened. The other keys are
		// what the fragment's expected lines rest on: profile Meeting, service Yes, forwarding Yes
		// to 5559876.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt(app.getString(R.string.PKEY_VERSION_CODE), 1)
				.putBoolean("Autoreply_7", true).putString("RunningProfileName", "Meeting")
				.putBoolean(app.getString(R.string.PKEY_FORWARD_SMS), true)
				.putString(app.getString(R.string.PKEY_FORWARD_NUM), "5559876").commit();
		MyDatabase db = new MyDatabase(app);
		// This row is due one minute from now and has status Pending, so the diagnosis text must
		// read "Pending schedules: 1".
		db.insertScheduler(0, System.currentTimeMillis() + 60000, "", "5551234", "Ann", "Hi", "Pending", 0, 0, 0);
		// The row is closed and written before the activity starts, so the fragment reads it from
		// the same database file.
		db.close();

		ItemListActivity a = Robolectric.buildActivity(ItemListActivity.class).setup().get();
		// Three seconds of main-looper time let delayed work posted during the activity's startup
		// run before the fragment switch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		a.onItemSelected(ItemListActivity.FRAGMENT_DIAG);
		// Idling runs the fragment transaction and any posted updates, so tvDiagnosis holds its
		// text when it is read.
		shadowOf(Looper.getMainLooper()).idle();

		String text = ((TextView) a.findViewById(R.id.tvDiagnosis)).getText().toString();
		// Every assertion passes the whole text as its message, so a failure shows what the screen
		// actually wrote.
		assertTrue(text, text.contains(app.getString(R.string.TEXT_Profile) + ": Meeting"));
		assertTrue(text, text.contains("Auto-reply service running: Yes"));
		assertTrue(text, text.contains("Forwarding on: Yes"));
		assertTrue(text, text.contains("5559876"));
		assertTrue(text, text.contains("Pending schedules: 1"));
	}
}
