/*
 * Stores a language code and checks what the main screen, the setting screens and the scheduled
 * SMS log then show. It also reruns tests from other packages with German stored, so auto reply,
 * scheduled sending and forwarding must behave the same in that language. choose stores the code
 * together with version code 1, so no disclaimer is expected. text resolves a string id for a
 * given locale through a configuration context, which gives the expected translation without
 * relying on the app's own language handling.
 */
package com.valdafen.autoresponder.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.autoreply.AutoSmsPreference;
import com.valdafen.autoresponder.autoreply.AutoreplyOptions;
import com.valdafen.autoresponder.autoreply.ProfileTest;
import com.valdafen.autoresponder.autoreply.ScheduleTimePref;
import com.valdafen.autoresponder.forwarder.ForwardServiceTest;
import com.valdafen.autoresponder.forwarder.ForwarderPrefFragmentTest;
import com.valdafen.autoresponder.forwarder.fragment.ForwarderPrefFragment;
import com.valdafen.autoresponder.instant.InstantOptions;
import com.valdafen.autoresponder.reader.SmsReaderSettingPref;
import com.valdafen.autoresponder.scheduler.ScheduleOptions;
import com.valdafen.autoresponder.scheduler.ScheduleSmsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The Language menu's choice (PKEY_LOCALE): the screens show it, and the jobs run the same in it. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
	/**
	 * The test application, whose default preferences and resources every helper uses.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Uses commit so both values are stored before the next activity is built and reads them.
	 */
	private void choose(String code) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.PKEY_LOCALE), code)
				.putInt(app.getString(R.string.PKEY_VERSION_CODE), 1).commit();
	}

	private String text(String code, int id) {
		// Copies the current configuration so only the locale differs; the app's own resources are
		// not changed by the context created from it.
		Configuration conf = new Configuration(app.getResources().getConfiguration());
		conf.setLocale(new Locale(code));
		return app.createConfigurationContext(conf).getString(id);
	}

	@Test
	public void menuRowsAndScheduleScreenShowTheChosenLanguage() {
		// Fifteen codes, each opened on the "schd" screen; every assertion passes the code as its
		// message, so a failure names the language.
		for (String code : new String[] { "ja", "de", "it", "fr", "ru", "da", "zh", "pt", "no", "cs", "sv", "nl", "pl", "es", "tr" }) {
			choose(code);
			ItemListActivity a = Robolectric.buildActivity(ItemListActivity.class,
					new Intent(app, ItemListActivity.class).putExtra(ItemListActivity.FRAGMENT_NAME, "schd")).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			ListView menu = (ListView) a.findViewById(R.id.item_list).findViewById(android.R.id.list);
			String row = menu.getAdapter().getItem(1).toString(), title = ((TextView) a.findViewById(R.id.txtAppTitle)).getText().toString();
			// Checking against the literal English first catches a missing translation, where the
			// resource would fall back to English and the equality below alone would still pass.
			assertNotEquals(code, "Auto Reply", row);
			assertEquals(code, text(code, R.string.BT_AUTO_REPLY), row);
			assertNotEquals(code, "Schedule SMS", title);
			assertEquals(code, text(code, R.string.BT_SCHEDULE_SMS), title);
			assertEquals(code, text(code, R.string.TEXT_SCHEDULE_ADD_NEW_INFO), ((TextView) a.findViewById(R.id.tvInfo)).getText().toString());
		}
	}

	/** Title and summary of each row of the setting screens: profile editor (both Setup forms, Options), Forward SMS, SMS Reader, schedule and instant options. */
	private List<CharSequence> settingRows() {
		// Each entry is the root screen of one settings activity or fragment; its rows are
		// flattened at the end.
		List<PreferenceScreen> screens = new ArrayList<PreferenceScreen>();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		// AutoSmsPreference is built once with PKEY_USE_DIFF_MSG off and once on, so both forms of
		// its screen are collected.
		for (boolean twoMessages : new boolean[] { false, true }) {
			sp.edit().putBoolean(app.getString(R.string.PKEY_USE_DIFF_MSG), twoMessages).commit();
			screens.add(Robolectric.buildActivity(AutoSmsPreference.class).setup().get().getPreferenceScreen());
		}
		for (Class<? extends PreferenceActivity> c : Arrays.asList(AutoreplyOptions.class, ScheduleTimePref.class, SmsReaderSettingPref.class,
				ScheduleOptions.class, InstantOptions.class))
			screens.add(Robolectric.buildActivity(c).setup().get().getPreferenceScreen());
		// ForwarderPrefFragment is a support fragment whose preferences live in a platform
		// PreferenceFragment in fwd_pref_container, so that screen is found through
		// getFragmentManager, not the support manager.
		FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ForwarderPrefFragment()).commitNow();
		// commitNow runs the outer transaction at once; idling then runs work still posted to the
		// main looper before the inner fragment is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		screens.add(((PreferenceFragment) act.getFragmentManager().findFragmentById(R.id.fwd_pref_container)).getPreferenceScreen());
		// Rows alternate title then summary, so even indexes are titles; only the top-level
		// entries of each screen are read.
		List<CharSequence> rows = new ArrayList<CharSequence>();
		for (PreferenceScreen s : screens)
			for (int i = 0; i < s.getPreferenceCount(); i++) {
				rows.add(s.getPreference(i).getTitle());
				rows.add(s.getPreference(i).getSummary());
			}
		return rows;
	}

	@Test
	public void settingScreensShowTheChosenLanguage() throws Exception {
		// Every English title and summary resource, found by reflecting over R.string names
		// starting PTIT_ or PSUM_; getInt(null) works because the fields are static.
		Set<String> english = new HashSet<String>();
		for (Field f : R.string.class.getFields())
			if (f.getName().startsWith("PTIT_") || f.getName().startsWith("PSUM_"))
				english.add(text("en", f.getInt(null)));
		choose("en");
		List<CharSequence> en = settingRows();
		// Index 2 is the title of the second row on the first screen, AutoSmsPreference with one
		// message.
		assertEquals("Respond for", en.get(2));
		// The profile name row's title is the profile's name, none here.
		for (int i = 0; i < en.size(); i += 2)
			assertTrue(en.get(i) + " is a resource", en.get(i).length() == 0 || english.contains(en.get(i).toString()));
		// In German no title or summary may equal any English resource text; null summaries are
		// skipped.
		choose("de");
		for (CharSequence row : settingRows())
			assertFalse(row + " is English", row != null && english.contains(row.toString()));
	}

	@Test
	public void inGermanAProfileReplies() throws Exception {
		// Other test classes are instantiated and run by hand, so each setUp and tearDown has to
		// be called directly.
		choose("de");
		new ProfileTest().switchedOnProfileArmsAlarmsAndStartAlarmStartsAutoReply();
	}

	@Test
	public void inGermanAScheduledSmsIsSentAndListedInItsLog() throws Exception {
		choose("de");
		ScheduleSmsTest t = new ScheduleSmsTest();
		t.setUp();
		t.firedAlarmSendsEachNumberMarksSentAndSchedulesTheNextRecurrence();
		t.tearDown();
		// The "schdhstry" screen must then list the one message just sent, with its status text in
		// German.
		ItemListActivity a = Robolectric.buildActivity(ItemListActivity.class,
				new Intent(app, ItemListActivity.class).putExtra(ItemListActivity.FRAGMENT_NAME, "schdhstry")).setup().get();
		ListView log = (ListView) a.findViewById(R.id.lvScheduler);
		assertEquals(1, log.getAdapter().getCount());
		assertEquals("Gesendet", ((TextView) log.getAdapter().getView(0, null, log).findViewById(R.id.tvStatus)).getText().toString());
	}

	@Test
	public void inGermanTheGroupIsOfferedAndForwardingToItForwards() {
		choose("de");
		ForwarderPrefFragmentTest p = new ForwarderPrefFragmentTest();
		p.setUp();
		p.forwardListHasTheGroupsAndAddGroupOpensTheGroupScreen();
		ForwardServiceTest f = new ForwardServiceTest();
		f.setUp();
		f.senderFilterContactsOnlyAndGroup();
	}
}
