package com.valdafen.autoresponder.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.autoreply.ProfileTest;
import com.valdafen.autoresponder.forwarder.ForwardServiceTest;
import com.valdafen.autoresponder.forwarder.ForwarderPrefFragmentTest;
import com.valdafen.autoresponder.scheduler.ScheduleSmsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The Language menu's choice (PKEY_LOCALE): the screens show it, and the jobs run the same in it. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void choose(String code) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.PKEY_LOCALE), code)
				.putInt(app.getString(R.string.PKEY_VERSION_CODE), 1).commit();
	}

	private String text(String code, int id) {
		Configuration conf = new Configuration(app.getResources().getConfiguration());
		conf.setLocale(new Locale(code));
		return app.createConfigurationContext(conf).getString(id);
	}

	@Test
	public void menuRowsAndScheduleScreenShowTheChosenLanguage() {
		for (String code : new String[] { "ja", "de", "it", "fr", "ru", "da", "zh", "pt", "no", "cs", "sv", "nl", "pl", "es", "tr" }) {
			choose(code);
			ItemListActivity a = Robolectric.buildActivity(ItemListActivity.class,
					new Intent(app, ItemListActivity.class).putExtra(ItemListActivity.FRAGMENT_NAME, "schd")).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			ListView menu = (ListView) a.findViewById(R.id.item_list).findViewById(android.R.id.list);
			String row = menu.getAdapter().getItem(1).toString(), title = ((TextView) a.findViewById(R.id.txtAppTitle)).getText().toString();
			assertNotEquals(code, "Auto Reply", row);
			assertEquals(code, text(code, R.string.BT_AUTO_REPLY), row);
			assertNotEquals(code, "Schedule SMS", title);
			assertEquals(code, text(code, R.string.BT_SCHEDULE_SMS), title);
			assertEquals(code, text(code, R.string.TEXT_SCHEDULE_ADD_NEW_INFO), ((TextView) a.findViewById(R.id.tvInfo)).getText().toString());
		}
	}

	@Test
	public void inGermanAProfileReplies() throws Exception {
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
