/*
 * Robolectric tests for the scheduler: SchedulerAdd saving rows into MyDatabase,
 * ScheduleSmsService sending due rows through the shadow SmsManager and setting the next alarm,
 * and the schedule and log lists hosted in ItemListActivity. Each test registers the phone store
 * providers and the isms binder first, then opens a database that tearDown closes. saveSchedule
 * fills and saves the add screen; runService then runs the service intent that saving or an alarm
 * queued. It advances the main looper in 500 ms steps and reports every SMS as sent through its
 * sent PendingIntent, because each send waits for that result before the service moves on.
 */
package com.valdafen.autoresponder.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Repeat;
import com.valdafen.autoresponder.main.ItemListActivity;
import com.valdafen.autoresponder.scheduler.fragment.ScheduleFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import phonestore.PhoneStore;

@RunWith(RobolectricTestRunner.class)
public class ScheduleSmsTest {
	private Application app;
	private MyDatabase db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Registration comes before any screen or service queries the sms or contacts authorities.
		PhoneStore.register();
		db = new MyDatabase(app);
	}

	@After
	public void tearDown() {
		db.close();
	}

	/** Fills SchedulerAdd (two numbers, a message, the date dayOffset days from today) and saves. */
	private void saveSchedule(int dayOffset) {
		SchedulerAdd add = Robolectric.buildActivity(SchedulerAdd.class).setup().get();
		((TextView) add.findViewById(R.id.multiAutoCompleteTextView1)).setText("Ann <555-1234>, 5559876, ");
		((TextView) add.findViewById(R.id.etMsg)).setText("Hello");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, dayOffset);
		// Tapping the date row opens a DatePickerDialog, which the next line picks up as the
		// latest dialog.
		add.findViewById(R.id.rlDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH is zero based, as DatePicker's month is, so it passes straight through.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs any work the OK button posted before Save reads the chosen date.
		shadowOf(Looper.getMainLooper()).idle();
		add.findViewById(R.id.btSave).performClick();
	}

	private Cursor rows(String status) {
		// Rows come ordered by the time column, earliest first.
		return db.queryScheduler("status = ?", new String[] { status }, null, "time");
	}

	/** Gives the service the intent in as many start commands as starts, answering each SMS it sends as sent; returns the numbers. */
	private List<String> runService(Intent intent, int starts) throws Exception {
		// The service is created once; each startCommand reaches the same instance with a rising
		// start id, like repeated starts.
		ServiceController<ScheduleSmsService> sc = Robolectric.buildService(ScheduleSmsService.class, intent).create();
		for (int i = 1; i <= starts; i++)
			sc.startCommand(0, i);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		List<String> sent = new ArrayList<String>();
		// The loop ends when the service stops itself or after 100 rounds, which is 50 seconds of
		// looper time.
		for (int n = 0; n < 100 && !shadowOf(sc.get()).isStoppedBySelf(); n++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// The shadow keeps only the last send, so clearing it after each read lets the next
			// round see only a new message.
			ShadowSmsManager.TextSmsParams p = sms.getLastSentTextMessageParams();
			if (p != null) {
				sms.clearLastSentTextMessageParams();
				sent.add(p.getDestinationAddress());
				// RESULT_OK is the code the radio would report for a sent message.
				p.getSentIntent().send(app, Activity.RESULT_OK, null);
			}
		}
		sc.destroy();
		return sent;
	}

	@Test
	public void savedScheduleSetsTheAlarmAndAPastTimeIsRefused() throws Exception {
		saveSchedule(-1);
		AlertDialog err = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.ERR_SCHEDULE_TIME_IS_EXPIRED), shadowOf(err).getMessage());
		// A time one day in the past shows the expired error and inserts no row.
		assertEquals(0, db.queryScheduler(null, null, null, null).getCount());

		saveSchedule(1);
		Cursor c = rows("Pending");
		assertTrue(c.moveToFirst());
		// The recipients are normalised: "Ann <555-1234>, 5559876, " keeps the number inside the
		// angle brackets without dashes, drops the name and the trailing separator, and gives
		// "5551234, 5559876".
		assertEquals("5551234, 5559876", c.getString(c.getColumnIndex("send_to")));
		long time = c.getLong(c.getColumnIndex("time"));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("save", started.getStringExtra(ScheduleSmsService.SCHEDULE_ACTION));

		// A save run sends nothing and only sets the alarm at the row's stored time.
		assertTrue(runService(started, 1).isEmpty());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(time, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void firedAlarmSendsEachNumberMarksSentAndSchedulesTheNextRecurrence() throws Exception {
		// The row falls due one minute before the alarm fires.
		long due = System.currentTimeMillis() - 60000;
		db.insertScheduler(0, due, "", "5551234, 5559876", "Ann, 5559876", "Hi", "Pending", 2, 3, 0);
		// This row is due as well, but its Pause status must keep it from being sent.
		db.insertScheduler(0, due, "", "5550000", "5550000", "Paused", "Pause", 0, 0, 0);

		// Firing the scheduler's PendingIntent and idling queues the service start that is checked
		// next.
		ScheduleSmsService.getSchedulerPendingIntent(app).send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertTrue(started.getBooleanExtra(ScheduleSmsService.SCHEDULE_ALARM_UP, false));

		List<String> sent = runService(started, 1);
		assertEquals(2, sent.size());
		assertTrue(sent.contains("5551234") && sent.contains("5559876"));
		Cursor box = app.getContentResolver().query(Uri.parse("content://sms/sent"), null, null, null, null);
		assertEquals(2, box.getCount());

		Cursor c = rows("Sent");
		assertTrue(c.moveToFirst());
		// The sent row keeps its original due time.
		assertEquals(due, c.getLong(c.getColumnIndex("time")));
		c = rows("Pending");
		assertTrue(c.moveToFirst());
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(due);
		// The next recurrence is one calendar day later, computed with Calendar so it matches the
		// service's date arithmetic.
		next.add(Calendar.DAY_OF_YEAR, 1);
		assertEquals(next.getTimeInMillis(), c.getLong(c.getColumnIndex("time")));
		assertEquals(2, c.getInt(c.getColumnIndex("re_times")));
		assertEquals(1, rows("Pause").getCount());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarm now points at the new Pending row.
		assertEquals(next.getTimeInMillis(), shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void aRunPassesOverALateEntrySendsOnceForTwoStartsAndReachesALaterGroup() throws Exception {
		long now = System.currentTimeMillis();
		long team = db.insertGroup("Team");
		db.insertGroupDetail(team, "Bob", "5557777", 2, 0, 0);
		// Fifteen minutes late, this row is expected to end as Failed instead of being sent.
		db.insertScheduler(0, now - 15 * 60000, "", "5550000", "5550000", "Missed", "Pending", 0, 0, 0);
		// "id:" followed by a group id targets that group's members alongside the plain number.
		db.insertScheduler(0, now - 60000, "", "5551234, id:" + team, "Ann, Team", "Hi", "Pending", 2, 0, 0);

		Intent alarm = new Intent(app, ScheduleSmsService.class).putExtra(ScheduleSmsService.SCHEDULE_ALARM_UP, true);
		// Two starts still send each number once, with the group member's number ahead of the
		// direct number.
		assertEquals(Arrays.asList("5557777", "5551234"), runService(alarm, 2));
		assertEquals(1, rows("Failed").getCount());
		assertEquals(1, rows("Sent").getCount());
		assertEquals(1, rows("Pending").getCount());
	}

	@Test
	public void addScreensTakeAPickedBirthdayContactAndSuggestOnlyMatches() {
		long id = PhoneStore.addContact(app.getContentResolver(), "Ann", "5551234");
		BirthdayAdd bday = Robolectric.buildActivity(BirthdayAdd.class).setup().get();
		bday.findViewById(R.id.btAddNum).performClick();
		// The picked contact comes back as a contact URI, the form the system picker returns.
		shadowOf(bday).receiveResult(shadowOf(bday).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
		assertEquals("5551234", ((Spinner) bday.findViewById(R.id.spnNumber)).getSelectedItem());

		SchedulerAdd add = Robolectric.buildActivity(SchedulerAdd.class).setup().get();
		SchedulerAdd.ContactListAdapter a = (SchedulerAdd.ContactListAdapter) ((MultiAutoCompleteTextView) add
				.findViewById(R.id.multiAutoCompleteTextView1)).getAdapter();
		// Suggestions filter on the typed text: "an" matches only Ann, and "bo" matches nothing,
		// since only Ann exists.
		assertEquals(1, a.runQueryOnBackgroundThread("an").getCount());
		assertEquals(0, a.runQueryOnBackgroundThread("bo").getCount());
	}

	@Test
	public void repeatDoneWithEndAfterEmptiedReturnsZero() {
		Repeat r = Robolectric.buildActivity(Repeat.class).setup().get();
		((TextView) r.findViewById(R.id.etEndAfter)).setText("");
		r.findViewById(R.id.btDone).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		// An emptied field returns 0; the default -1 would show that the extra was missing.
		assertEquals(0, shadowOf(r).getResultIntent().getIntExtra("Ends", -1));
	}

	private ScheduleFragment open(String screen) {
		ItemListActivity act = Robolectric.buildActivity(ItemListActivity.class,
				new Intent(app, ItemListActivity.class).putExtra(ItemListActivity.FRAGMENT_NAME, screen)).setup().get();
		// The chosen screen's fragment lives in item_detail_container.
		return (ScheduleFragment) act.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
	}

	private String status(ListView lv, int pos) {
		// A fresh row view from the adapter shows the status text as the list would show it.
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.tvStatus)).getText().toString();
	}

	@Test
	public void scheduleScreenActsOnTheSelectedRowAndTheLogListsSentRows() {
		long later = System.currentTimeMillis() + 3 * 3600000L;
		db.insertScheduler(0, later, "", "5551234", "Ann", "Hi", "Pending", 0, 0, 0);
		db.insertScheduler(0, later, "", "5559876", "Bob", "Done", "Sent", 0, 0, 0);

		ScheduleFragment f = open("schd");
		ListView lv = (ListView) f.getView().findViewById(R.id.lvScheduler);
		ViewFlipper bar = (ViewFlipper) f.getActivity().findViewById(R.id.viewflipper);
		// Only the Pending row is listed; the Sent row goes to the log screen.
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, 0);
		// Selecting a row switches the action bar to child 2, and pausing returns it to child 0.
		assertEquals(2, bar.getDisplayedChild());
		f.onActionButtonPauseClick(null);
		assertEquals("Pause", status(lv, 0));
		assertEquals(0, bar.getDisplayedChild());

		lv.performItemClick(null, 0, 0);
		f.onActionButtonCopyClick(null);
		Intent copy = shadowOf(f.getActivity()).getNextStartedActivity();
		assertEquals("Copy", copy.getStringExtra("Mode"));
		// The id is passed as a string; the first row inserted into the new database is 1.
		assertEquals("1", copy.getStringExtra("_id"));

		// Delete mode, select all, delete, then confirming the dialog removes the one listed row.
		f.onTitleButtonDeleteClick(null);
		f.onActionButtonSelectClick(null);
		f.onActionButtonDeleteClick(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, lv.getAdapter().getCount());
		// The fragment does not consume the back key once the list is empty.
		assertFalse(f.onBackKeyPressed());

		ScheduleFragment log = open("schdhstry");
		lv = (ListView) log.getView().findViewById(R.id.lvScheduler);
		assertEquals(1, lv.getAdapter().getCount());
		// The log shows the TEXT_SENT string, not the raw "Sent" status.
		assertEquals(app.getString(R.string.TEXT_SENT), status(lv, 0));
	}
}
