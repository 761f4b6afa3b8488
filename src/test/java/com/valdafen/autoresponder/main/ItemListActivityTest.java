/*
 * Drives ItemListActivity under Robolectric and checks its side menu, the first-run disclaimer,
 * the language popup, touches at the edge of the closed menu, the log badge on a menu row, and the
 * InMobi banner size that Ads picks on a large screen. Every test shares the app's default
 * SharedPreferences through sp. Storing PKEY_VERSION_CODE before the activity starts decides
 * whether a disclaimer is expected, and PKEY_LOCALE holds the language code. The helpers open,
 * menu, shown and title start the activity and let the main looper run. They then read the menu
 * list, the fragment in the detail container and the title bar text.
 */
package com.valdafen.autoresponder.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.inmobi.monetization.IMBanner;
import com.valdafen.autoresponder.Ads;
import com.valdafen.autoresponder.FlashScreen;
import com.valdafen.autoresponder.HistoryFragment;
import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.autoreply.fragment.ProfilePrefFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemListActivityTest {

	/**
	 * The application and its default preferences, used by the helpers and the assertions of one
	 * test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * setup() takes the activity through create, start, resume and visible; idling the main looper
	 * for three seconds then runs work the activity posted with delays up to that span, before the
	 * caller asserts.
	 */
	private ItemListActivity open(Intent intent) {
		ItemListActivity a = Robolectric.buildActivity(ItemListActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return a;
	}

	/** Opens the main screen as after an earlier run: the disclaimer was agreed to. */
	private ItemListActivity openAgreed() {
		// Written with commit before the activity is built, because the activity reads the stored
		// value during setup; the first-run test shows agreeing stores this same 1.
		sp.edit().putInt(app.getString(R.string.PKEY_VERSION_CODE), 1).commit();
		return open(new Intent(app, ItemListActivity.class));
	}

	private ListAdapter menu(ItemListActivity a) {
		// The menu ListView sits under the platform id android.R.id.list inside the item_list
		// view, so the lookup goes through item_list first.
		return ((ListView) a.findViewById(R.id.item_list).findViewById(android.R.id.list)).getAdapter();
	}

	private Fragment shown(ItemListActivity a) {
		// The screen on display is the fragment the support manager holds in
		// item_detail_container; null if none was committed.
		return a.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
	}

	private String title(ItemListActivity a) {
		return ((TextView) a.findViewById(R.id.txtAppTitle)).getText().toString();
	}

	@Test
	public void firstRunFromFlashScreenListsMenuAndAgreeSelectsReplyScreen() {
		// FlashScreen starts ItemListActivity after a delay; idling 800 ms lets that start happen,
		// and the recorded intent is replayed to build the activity.
		FlashScreen flash = Robolectric.buildActivity(FlashScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		ItemListActivity a = open(shadowOf(flash).getNextStartedActivity());

		ListAdapter rows = menu(a);
		// 18 rows, of which position 0 is a header, so the Auto Reply entry sits at index 1.
		assertEquals(18, rows.getCount());
		assertEquals(app.getString(R.string.BT_AUTO_REPLY), rows.getItem(1).toString());
		assertFalse(rows.isEnabled(0)); // header row selects nothing
		// On this first run the sliding menu starts open.
		assertTrue(a.slidingMenu.isVisible());

		// No version code is stored yet, so the latest dialog is the disclaimer; agreeing must
		// store 1, create exactly one profile row and open the reply screen.
		AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
		disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, sp.getInt(app.getString(R.string.PKEY_VERSION_CODE), 0));
		MyDatabase db = new MyDatabase(app);
		// All-null arguments query every profile row.
		Cursor profiles = db.queryProfile(null, null, null, null);
		assertEquals(1, profiles.getCount());
		// Cursor and database are closed before the screen checks so no handle stays open.
		profiles.close();
		db.close();
		assertTrue(shown(a) instanceof ProfilePrefFragment);
		assertEquals(app.getString(R.string.BT_AUTO_REPLY), title(a));
	}

	@Test
	public void disclaimerDisagreeFinishes() {
		// Without a stored version code the disclaimer appears; its negative button must finish
		// the activity and leave PKEY_VERSION_CODE unwritten, so getInt falls back to 0.
		ItemListActivity a = open(new Intent(app, ItemListActivity.class));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(0, sp.getInt(app.getString(R.string.PKEY_VERSION_CODE), 0));
	}

	@Test
	public void languagePopupMarksStoredChoiceAndChoosingStoresCodeAndRestarts() {
		// "de" is stored before the activity starts, so the popup must show it checked; in the
		// popup's 16 rows German is at index 2.
		sp.edit().putString(app.getString(R.string.PKEY_LOCALE), "de").commit();
		ItemListActivity a = openAgreed();
		a.onItemSelected(ItemListActivity.FRAGMENT_LANGUAGE);
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(
				com.selraro.android.lib.newpopupmenu.R.id.items);
		assertEquals(16, items.getAdapter().getCount());
		View german = items.getAdapter().getView(2, null, items);
		assertTrue(((RadioButton) german.findViewById(com.selraro.android.lib.newpopupmenu.R.id.radioButton1)).isChecked());

		// Clicking row 1 must store "ja", finish this activity and start a new ItemListActivity.
		items.performItemClick(items.getAdapter().getView(1, null, items), 1, 21);
		assertEquals("ja", sp.getString(app.getString(R.string.PKEY_LOCALE), ""));
		assertTrue(a.isFinishing());
		assertEquals(ItemListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tapOnTheLeftEdgeOfTheClosedMenuLeavesLaterTouchesToTheScreen() {
		sp.edit().putInt(app.getString(R.string.PKEY_VERSION_CODE), 1).commit();
		// Opening straight on the "rplyhstry" screen through FRAGMENT_NAME leaves the sliding menu
		// closed.
		ItemListActivity a = open(new Intent(app, ItemListActivity.class).putExtra(ItemListActivity.FRAGMENT_NAME, "rplyhstry"));
		assertFalse(a.slidingMenu.isVisible());
		View root = a.findViewById(R.id.LinearLayoutMain);
		long t = SystemClock.uptimeMillis();
		// A tap at x=10, down then up 50 ms later, on the left edge of the closed menu; a later
		// down at x=200 must not be intercepted by the root, so it reaches the screen's own views.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 300, 0));
		assertFalse(((ViewGroup) root).onInterceptTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_DOWN, 200, 300, 0)));
	}

	@Test
	public void logBadgeTapOpensThatLog() {
		MyDatabase db = new MyDatabase(app);
		// The static table name is set before inserting, so the row lands in the table the menu
		// count reads.
		MyDatabase.HISTORY_TABLE_NAME = "history";
		// Type 0 is the same value the log fragment must receive below.
		db.insertHistory(0, "5551234", "1");
		db.close();
		ItemListActivity a = openAgreed();
		ListView list = (ListView) a.findViewById(R.id.item_list).findViewById(android.R.id.list);
		// Row 1 is Auto Reply; its txtMenuCount badge counts the log rows, here the one inserted.
		TextView badge = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txtMenuCount);
		assertEquals("1", badge.getText().toString());

		// Tapping the badge rather than the row opens that row's log: a HistoryFragment with type
		// 0 and " - Log" appended to the title.
		badge.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(a) instanceof HistoryFragment);
		assertEquals(0, shown(a).getArguments().getInt("type"));
		assertEquals(app.getString(R.string.BT_AUTO_REPLY) + " - Log", title(a));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp")
	public void inMobiBannerOnALargeScreenTakesTheLeaderboardSizeItAsksFor() {
		// A plain Activity hosts the container; the w1280dp-h800dp qualifier gives it a large
		// screen.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout container = new LinearLayout(a);
		container.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		final List<View> added = new ArrayList<View>();
		// Ads adds the banner to the container rather than returning it, so the listener records
		// each added child.
		container.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				added.add(child);
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		new Ads(a, new Handler(), container, true); // a first start asks InMobi
		assertTrue(added.get(0) instanceof IMBanner);
		float density = a.getResources().getDisplayMetrics().density;
		// 728x90 dp converted to pixels, rounded half up: at density 2.0, 728*2+0.5 truncates to
		// 1456 and 90*2+0.5 to 180.
		assertEquals((int) (728 * density + 0.5f), added.get(0).getLayoutParams().width);
		assertEquals((int) (90 * density + 0.5f), added.get(0).getLayoutParams().height);
	}
}
