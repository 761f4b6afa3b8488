/*
 * Robolectric tests that drive the reader widget's parts one by one: the widget provider through
 * the shadow AppWidgetManager, SmsReaderUpdateWidgetService and SmsReaderUpdateWidgetActivity as
 * tap handlers, SmsReaderWidgetConfig, and the change listener of the notification option in
 * SmsReaderSettingPref. All of them share the app's default SharedPreferences, which setUp opens
 * and the tests read back to see the auto reading flag flip. Service starts and stops are read
 * from the shadow Application's queues, and the services are not run, except where
 * ReaderNotificationService is built explicitly from the intent that was queued.
 */
package com.valdafen.autoresponder.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.valdafen.autoresponder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Reader widget: its tap toggles auto reading and the reader notification; its config screen; the settings' notification option. */
@RunWith(RobolectricTestRunner.class)
public class SmsReaderWidgetTest {
	private Application app;
	private SharedPreferences sp;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		// commit writes synchronously, so the option is on before any service reads it; with it
		// on, switching reading on is expected to start ReaderNotificationService.
		sp.edit().putBoolean(app.getString(R.string.PKEY_SHOW_READER_NOTI), true).commit();
	}

	/**
	 * An absent key counts as off.
	 */
	private boolean autoReading() {
		return sp.getBoolean(app.getString(R.string.PKEY_AUTO_READING), false);
	}

	@Test
	public void widgetTapTogglesAutoReadingAndTheNotification() {
		// Creating the widget runs the provider, which is expected to remember the new id in
		// preferences under WDG_ID.
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(SmsReaderWidget.class, R.layout.widgetmain);
		assertEquals(id, sp.getInt(SmsReaderWidget.WDG_ID, -1));
		Intent tap = new Intent(app, SmsReaderUpdateWidgetService.class).putExtra(SmsReaderWidget.APP_WDG_ID, id);
		// startCommand(0, 1) passes flags 0 and start id 1.
		Robolectric.buildService(SmsReaderUpdateWidgetService.class, tap).create().startCommand(0, 1);
		assertTrue(autoReading());
		Intent noti = shadowOf(app).getNextStartedService();
		assertEquals(ReaderNotificationService.class.getName(), noti.getComponent().getClassName());
		ServiceController<ReaderNotificationService> ns = Robolectric.buildService(ReaderNotificationService.class, noti).create().startCommand(0, 1);
		// The notification service is expected to go foreground under notification id 4.
		assertEquals(4, shadowOf(ns.get()).getLastForegroundNotificationId());
		// A new service instance handles the second tap, so toggling back to off cannot rely on
		// fields of the first instance.
		Robolectric.buildService(SmsReaderUpdateWidgetService.class, tap).create().startCommand(0, 2);
		assertFalse(autoReading());
		// the invisible activity toggles too, unless called from the widget
		Robolectric.buildActivity(SmsReaderUpdateWidgetActivity.class).create();
		// With no call_from extra the activity flips reading from off to on.
		assertTrue(autoReading());
		Robolectric.buildActivity(SmsReaderUpdateWidgetActivity.class, new Intent().putExtra("call_from", 1)).create();
		// With call_from 1 the flag stays at true.
		assertTrue(autoReading());
	}

	@Test
	public void configScreenStoresTheBackgroundAndReturnsTheWidget() {
		ActivityController<SmsReaderWidgetConfig> c = Robolectric.buildActivity(SmsReaderWidgetConfig.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup();
		c.get().findViewById(R.id.btOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		assertEquals(7, shadowOf(c.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// Only the key's presence is checked, not the colour stored under it.
		assertTrue(sp.contains(SmsReaderWidget.WDG_BG_COLOR));
	}

	@Test
	public void notificationOptionShowsItOnlyWhileAutoReading() {
		SmsReaderSettingPref pref = Robolectric.buildActivity(SmsReaderSettingPref.class).setup().get();
		CheckBoxPreference noti = (CheckBoxPreference) pref.findPreference(app.getString(R.string.PKEY_SHOW_READER_NOTI));
		// Calling the listener directly skips the checkbox UI; with auto reading still off,
		// turning the option on must stop the notification service rather than start it.
		noti.getOnPreferenceChangeListener().onPreferenceChange(noti, true);
		assertEquals(ReaderNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		sp.edit().putBoolean(app.getString(R.string.PKEY_AUTO_READING), true).commit();
		// The same change with auto reading on now starts the service.
		noti.getOnPreferenceChangeListener().onPreferenceChange(noti, true);
		assertEquals(ReaderNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
