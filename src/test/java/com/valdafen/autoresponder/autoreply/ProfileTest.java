/*
 * Exercises the profile screens and the background paths behind them. These run through
 * ProfilePrefFragment, the SetupTab editor, the start and stop alarms with BgStartService and
 * BgStopService, the widget's QuickSelectActivity and WidgetProfileUpdateService, boot, the ringer
 * notice, the reply screen, the MyAlertDlgPreference dialogs and the repeat schedule. Robolectric
 * only records the services and activities the code starts. So each step takes the next started
 * intent and builds that component by hand, which is how control passes from one step to the next.
 * The steps share state through the database, default preferences and the alarm shadow.
 */
package com.valdafen.autoresponder.autoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.valdafen.autoresponder.AfterBootAlarmSetter;
import com.valdafen.autoresponder.AfterBootService;
import com.valdafen.autoresponder.AutoReplyEngineTest;
import com.valdafen.autoresponder.MyAlertDlgPreference;
import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.RingerModeChangeReceiver;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.autoreply.fragment.ProfilePrefFragment;
import com.valdafen.autoresponder.main.ItemListActivity;

import phonestore.PhoneStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private ProfilePrefFragment showFragment() {
		// A plain FragmentActivity hosts the fragment in android.R.id.content; commitNow attaches
		// it at once, and idling lets its list load.
		FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ProfilePrefFragment f = new ProfilePrefFragment();
		act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		ShadowLooper.idleMainLooper();
		return f;
	}

	/** Clicks the on/off switch of list row i, as the user does. */
	private void clickOnOff(ProfilePrefFragment f, int i) {
		ListView lv = (ListView) f.getView().findViewById(R.id.lvProfile);
		// Measured and laid out at 480 by 800 so the list creates its row views; without a layout
		// getChildAt returns null.
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 800);
		lv.getChildAt(i).findViewById(R.id.cbProfileOnOff).performClick();
	}

	private int status(long id) {
		MyDatabase db = new MyDatabase(app);
		Cursor c = db.queryProfile("_id = " + id, null, null, null);
		c.moveToFirst();
		// Column 2 of the profile row is its status, 1 when switched on and 0 when off, as these
		// tests read it.
		int s = c.getInt(2);
		c.close();
		db.close();
		return s;
	}

	/** The profile the add button created: its editor is the next activity started. */
	private long addProfile(ProfilePrefFragment f, String msg) {
		f.onTitleButtonAddClick(null);
		Intent editor = shadowOf(app).getNextStartedActivity();
		assertEquals(SetupTab.class.getName(), editor.getComponent().getClassName());
		// The editor receives the new profile's id as profile_id; -1 means the extra was not
		// there.
		long id = editor.getLongExtra("profile_id", -1);
		// The user writes the message in the editor's setup tab and leaves it, which saves the profile.
		ActivityController<SetupTab> tab = Robolectric.buildActivity(SetupTab.class, editor).setup();
		// The setup tab's current activity is AutoSmsPreference, whose preference screen holds the
		// reply message row.
		assertTrue(tab.get().getCurrentActivity() instanceof AutoSmsPreference);
		// Respond for 60, quick messages on and one old message, Back soon, at index 0 are stored
		// before the dialog opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.PKEY_RESPOND_FOR), "60")
				.putBoolean(app.getString(R.string.PKEY_QUICK_MSG), true)
				.putString(app.getString(R.string.PKEY_OLD_MSG) + "0", "Back soon").commit();
		PreferenceScreen ps = ((AutoSmsPreference) tab.get().getCurrentActivity()).getPreferenceScreen();
		// The row's order is passed as the list position, as a tap on that row would be.
		ps.onItemClick(null, null, ps.findPreference(app.getString(R.string.PKEY_REPLY_MSG)).getOrder(), 0);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etMyCustPrefText)).setText(msg);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Paused, stopped and destroyed in order, as when the user leaves; the idle before it lets
		// the dialog's OK finish first.
		tab.pause().stop().destroy();
		return id;
	}

	@Test
	public void switchedOnProfileArmsAlarmsAndStartAlarmStartsAutoReply() throws Exception {
		ProfilePrefFragment f = showFragment();
		long id = addProfile(f, "Busy, call later");
		// Called again so the list shows the profile that was added in the editor, as row 0.
		f.onResume();
		clickOnOff(f, 0);

		assertEquals(1, status(id));
		ShadowAlarmManager sam = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> alarms = sam.getScheduledAlarms();
		// Two alarms: the start one is a broadcast and the stop one a service intent, which is how
		// this loop and the one in stopAlarmSwitchesProfileOff tell them apart.
		assertEquals(2, alarms.size());
		PendingIntent start = null;
		for (ShadowAlarmManager.ScheduledAlarm a : alarms)
			if (shadowOf(a.operation).isBroadcastIntent())
				start = a.operation;
		assertNotNull(start);

		start.send();
		// The broadcast starts BgStartService, which in turn starts AutoReplyService with
		// SERVICE_MODE_START and this profile's id.
		ShadowLooper.idleMainLooper();
		Intent bg = shadowOf(app).getNextStartedService();
		assertEquals(BgStartService.class.getName(), bg.getComponent().getClassName());
		Robolectric.buildService(BgStartService.class, bg).create().startCommand(0, 1);
		Intent svc = shadowOf(app).getNextStartedService();
		assertEquals(AutoReplyService.class.getName(), svc.getComponent().getClassName());
		assertEquals(AutoReplyService.SERVICE_MODE_START, svc.getIntExtra(AutoReplyService.SERVICE_MODE, 0));
		assertEquals(id, svc.getLongExtra("profile_id", -1));
		PhoneStore.register();
		Robolectric.buildService(AutoReplyService.class, svc).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		// The running flag and profile id in default preferences record which profile is replying.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(AutoReplyService.AUTOREPLY_SERVICE_RUNNING, false));
		assertEquals(id, PreferenceManager.getDefaultSharedPreferences(app).getLong(AutoReplyService.RUNNING_PROFILE_ID, -1));

		// An SMS now gets the message typed in the editor (the start alarm, fired above, is dropped first).
		sam.getNextScheduledAlarm();
		// A new AutoReplyEngineTest is used only for its receiveSms; its setUp does not run, so
		// only the state built here applies.
		assertEquals(Arrays.asList("5551234: Busy, call later"), new AutoReplyEngineTest().receiveSms("5551234", "Hi"));
	}

	@Test
	public void toastOfProfileStartingLaterGivesItsStartTime() {
		// One hour ahead, so the profile has not started yet.
		long start = System.currentTimeMillis() + 3600000;
		MyDatabase db = new MyDatabase(app);
		// The start time is the fifth argument and the end -1.
		db.insertProfile(0, "Choir practice", 1, "0", start, -1, 0, 0);
		db.close();
		ProfilePrefFragment.showToastAutoReplyStartTime(app, "Choir practice");
		// The toast is the name, the fixed wording, then the start formatted by
		// Util.getDateTimeString with false.
		assertEquals("Choir practice : auto reply starts at " + Util.getDateTimeString(app, start, false),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void profileWithoutMessageIsRefused() {
		ProfilePrefFragment f = showFragment();
		long id = addProfile(f, "");
		f.onResume();
		clickOnOff(f, 0);

		// Switching on a profile without a message shows this toast, keeps its status at 0 and
		// sets no alarm.
		assertEquals(app.getString(R.string.NO_REPLY_MESSAGE_ERROR_TEXT), ShadowToast.getTextOfLatestToast());
		assertEquals(0, status(id));
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}

	@Test
	public void stopAlarmSwitchesProfileOff() throws Exception {
		ProfilePrefFragment f = showFragment();
		long id = addProfile(f, "Driving");
		f.onResume();
		clickOnOff(f, 0);

		ShadowAlarmManager sam = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Only the stop alarm is a service intent; firing it starts BgStopService.
		for (ShadowAlarmManager.ScheduledAlarm a : sam.getScheduledAlarms())
			if (shadowOf(a.operation).isServiceIntent())
				a.operation.send();
		Intent stop = shadowOf(app).getNextStartedService();
		assertEquals(BgStopService.class.getName(), stop.getComponent().getClassName());
		Robolectric.buildService(BgStopService.class, stop).create().startCommand(0, 1);
		assertEquals(0, status(id));
	}

	@Test
	public void stopAlarmOfAnotherProfileLeavesRunningProfileReplying() {
		MyDatabase db = new MyDatabase(app);
		long running = db.insertProfile(0, "Night", 1, "0", 0, 0, 0, 0);
		long other = db.insertProfile(0, "Gym", 0, "0", 0, 0, 0, 0);
		db.close();
		// Night is marked as the running profile in preferences, while the stop below is for Gym.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AutoReplyService.AUTOREPLY_SERVICE_RUNNING, true)
				.putLong(AutoReplyService.RUNNING_PROFILE_ID, running).commit();

		Intent stop = new Intent(app, BgStopService.class).putExtra("profile_id", other);
		Robolectric.buildService(BgStopService.class, stop).create().startCommand(0, 1);
		// No service is stopped and the running flag stays true, so a stop meant for another
		// profile leaves the running one alone.
		assertNull(shadowOf(app).getNextStoppedService());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(AutoReplyService.AUTOREPLY_SERVICE_RUNNING, false));
	}

	@Test
	public void widgetQuickSelectSwitchesItsProfileOnAndOff() {
		ProfilePrefFragment f = showFragment();
		long id = addProfile(f, "In a meeting");
		// The widget id is stored on the profile so the widget path can find it.
		int wdg = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProfile.class, R.layout.widgetmain);
		MyDatabase db = new MyDatabase(app);
		db.updateProfileAppWdgId(id, wdg);
		db.close();

		// Tap on the widget while off: the last messages are offered, the pick becomes the reply.
		QuickSelectActivity qs = Robolectric.buildActivity(QuickSelectActivity.class, new Intent()
				.putExtra(WidgetProfileUpdateService.APP_WDG_ID, wdg).putExtra(WidgetProfile.STATUS, WidgetProfile.ICON_OFF)).setup().get();
		// Two messages are offered and the one at position 1, id 1, is picked.
		assertEquals(2, qs.getListAdapter().getCount());
		qs.onListItemClick(qs.getListView(), null, 1, 1);
		// The pick starts WidgetProfileUpdateService; run with start id 1, it switches the profile
		// on with a valid reply message.
		Intent tap = shadowOf(app).getNextStartedService();
		Robolectric.buildService(WidgetProfileUpdateService.class, tap).create().startCommand(0, 1);
		assertEquals(1, status(id));
		assertTrue(ProfilePrefFragment.isReplyMsgValid(app, id));

		// Tap while on: straight to the service, which switches it off.
		Robolectric.buildActivity(QuickSelectActivity.class, new Intent()
				.putExtra(WidgetProfileUpdateService.APP_WDG_ID, wdg).putExtra(WidgetProfile.STATUS, WidgetProfile.ICON_ON)).setup();
		// With ICON_ON the activity starts the service straight away; run with start id 2, it
		// switches the profile off.
		Robolectric.buildService(WidgetProfileUpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
		assertEquals(0, status(id));
		// Switching off also leaves no scheduled alarm.
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}

	@Test
	public void bootReArmsRunningProfile() {
		MyDatabase db = new MyDatabase(app);
		long id = db.insertProfile(0, "Night", 1, "0", 0, 0, 0, 0);
		long now = System.currentTimeMillis();
		// Start a minute and end an hour from now, both still ahead, and boot sets both alarms
		// again.
		db.updateProfileStartStopTime(id, new long[] { now + 60000, now + 3600000 });
		db.close();
		// Loads the profile's pref row into preferences before boot.
		Util.newProfile(app, id);

		// onReceive is called directly with BOOT_COMPLETED; it starts AfterBootService, which is
		// run by hand and sets the alarms.
		new AfterBootAlarmSetter().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent boot = shadowOf(app).getNextStartedService();
		assertEquals(AfterBootService.class.getName(), boot.getComponent().getClassName());
		Robolectric.buildService(AfterBootService.class, boot).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	@Test
	public void ringerLeavingSilentWhileProfileRunsIsAskedBack() {
		// Auto reply is marked running with silent mode asked for, then the ringer is set to
		// normal.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(AutoReplyService.AUTOREPLY_SERVICE_RUNNING, true).putBoolean(AutoReplyService.SILENT_MODE, true).commit();
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

		// The receiver starts RingerModeChangeNotice; the positive button of its dialog puts the
		// ringer back to silent.
		new RingerModeChangeReceiver().onReceive(app, new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		Intent notice = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(RingerModeChangeNotice.class, notice).setup();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
	}

	@Test
	public void replyScreenDeletesChosenProfilesAndOverflowOpensOptions() {
		// Version code 1 is stored before the activity starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt(app.getString(R.string.PKEY_VERSION_CODE), 1).commit();
		ItemListActivity a = Robolectric.buildActivity(ItemListActivity.class,
				new Intent(app, ItemListActivity.class).putExtra(ItemListActivity.FRAGMENT_NAME, "rply")).setup().get();
		ShadowLooper.idleMainLooper();
		ProfilePrefFragment f = (ProfilePrefFragment) a.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
		// Two clicks on button2 give two profiles, of which one remains after the delete below.
		a.findViewById(R.id.button2).performClick();
		a.findViewById(R.id.button2).performClick();
		f.onResume();

		// button3 switches the list to delete mode, where each row shows checkbox1.
		a.findViewById(R.id.button3).performClick();
		ListView lv = (ListView) f.getView().findViewById(R.id.lvProfile);
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 800);
		lv.getChildAt(0).findViewById(R.id.checkbox1).performClick();
		// The action button counts the chosen rows: TEXT_Delete followed by 1.
		assertEquals(app.getString(R.string.TEXT_Delete) + " 1", a.btActionButton2.getText().toString());
		a.findViewById(R.id.btAction2).performClick();
		assertEquals(1, lv.getAdapter().getCount());

		// Cleared so the next started activity is the one the overflow opens, not an editor
		// started earlier.
		shadowOf(app).clearNextStartedActivities();
		a.findViewById(R.id.btOverFlow).performClick();
		assertEquals(AutoreplyOptions.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** No screen declares the list (3) or text (6) dialog style, so the repeat row is switched to each. */
	@Test
	public void listDialogOpensWithNoContactsAndTextDialogOkKeepsTheShownText() throws Exception {
		PhoneStore.register();
		PreferenceScreen ps = Robolectric.buildActivity(ScheduleTimePref.class).setup().get().getPreferenceScreen();
		MyAlertDlgPreference p = (MyAlertDlgPreference) ps.findPreference(app.getString(R.string.PKEY_REPEAT));
		// The field is not public, so it is made accessible and set by reflection.
		Field style = MyAlertDlgPreference.class.getDeclaredField("myCustDlgStyle");
		style.setAccessible(true);
		style.setInt(p, 3);
		ps.onItemClick(null, null, p.getOrder(), 0);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// With no contact added, the list dialog has no rows.
		assertEquals(0, d.getListView().getCount());
		d.dismiss();
		ShadowLooper.idleMainLooper();

		style.setInt(p, 6);
		// Switched to a new key holding Spam*, so the text dialog shows that value; OK without
		// editing keeps it unchanged.
		p.setKey("pkey_text");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pkey_text", "Spam*").commit();
		ps.onItemClick(null, null, p.getOrder(), 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Spam*", PreferenceManager.getDefaultSharedPreferences(app).getString("pkey_text", ""));
	}

	@Test
	public void repeatScheduleTakesNextSelectedDay() {
		Calendar from = Calendar.getInstance();
		// 22:00 today and 06:00 on the same date, so the end lies before the start.
		from.set(Calendar.HOUR_OF_DAY, 22);
		from.set(Calendar.MINUTE, 0);
		Calendar to = (Calendar) from.clone();
		to.set(Calendar.HOUR_OF_DAY, 6);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// One bit for tomorrow's weekday with Sunday at bit 0; if tomorrow is Tuesday, DAY_OF_WEEK
		// 3 gives 1 << 2 = 4.
		int mask = 1 << (tomorrow.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);

		// Returns the start and stop times as a pair, t[0] and t[1].
		long[] t = ProfilePrefFragment.getStartStopTimeForRepeat(from.getTimeInMillis(), to.getTimeInMillis(), mask);
		Calendar s = Calendar.getInstance();
		s.setTimeInMillis(t[0]);
		// Today's weekday is not in the mask, so the start moves to tomorrow at 22:00.
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), s.get(Calendar.DAY_OF_YEAR));
		assertEquals(22, s.get(Calendar.HOUR_OF_DAY));
		// 22:00 to 06:00 ends the next morning.
		assertEquals(8 * 3600000L, t[1] - t[0]);
		// A time one millisecond in the past is not a valid schedule time.
		assertFalse(ProfilePrefFragment.isSheduleTimeValid(System.currentTimeMillis() - 1));
	}
}
