/*
 * Robolectric tests of the forwarding preference screen. setUp seeds a group named Work and hosts
 * ForwarderPrefFragment in a support FragmentActivity. It then finds the nested ForwarderPref
 * through the platform fragment manager under fwd_pref_container, and both tests drive that
 * preference screen directly.
 */
package com.valdafen.autoresponder.forwarder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.forwarder.fragment.ForwarderPrefFragment;
import com.valdafen.autoresponder.main.ItemListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phonestore.PhoneStore;

@RunWith(RobolectricTestRunner.class)
public class ForwarderPrefFragmentTest {
	private Application app;
	private ForwarderPrefFragment.ForwarderPref pref;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PhoneStore.register();
		MyDatabase db = new MyDatabase(app);
		db.insertGroup("Work");
		db.close();
		FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow attaches the outer fragment at once. The idle then lets ForwarderPref, a
		// platform fragment looked up with getFragmentManager rather than the support manager, be
		// added before the lookup.
		act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ForwarderPrefFragment()).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		pref = (ForwarderPrefFragment.ForwarderPref) act.getFragmentManager().findFragmentById(R.id.fwd_pref_container);
	}

	@Test
	public void tickingForwardStoresItSetsTheMarkersAndShowsTheNotification() {
		ListView lv = (ListView) pref.getView().findViewById(android.R.id.list);
		// Clicking position 0 of the preference list toggles the forward switch.
		lv.performItemClick(null, 0, 0);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(sp.getBoolean(app.getString(R.string.PKEY_FORWARD_SMS), false));
		// Besides the stored flag, turning forwarding on writes the pkey_fwd_lastSmsId marker and
		// starts ForwarderNotificationService.
		assertTrue(sp.contains("pkey_fwd_lastSmsId"));
		assertEquals(ForwarderNotificationService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void forwardListHasTheGroupsAndAddGroupOpensTheGroupScreen() {
		ListPreference lp = (ListPreference) pref.findPreference(app.getString(R.string.PKEY_FORWARD_LIST));
		CharSequence[] entries = lp.getEntries();
		// With one group seeded, Work is the entry before the last, so exactly one fixed entry
		// follows the groups.
		assertEquals("Work", entries[entries.length - 2].toString());
		// Choosing the add-group value returns false, so the list keeps its old value;
		// ItemListActivity is started on the group fragment instead.
		assertFalse(pref.onPreferenceChange(lp, "LIST_ENTRY_ADD_GROUP"));
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(ItemListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(ItemListActivity.FRAGMENT_GROUP, i.getStringExtra(ItemListActivity.FRAGMENT_NAME));
	}
}
