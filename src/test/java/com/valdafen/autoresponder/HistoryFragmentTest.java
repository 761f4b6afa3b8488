/*
 * Checks the reply log screen end to end. Two rows go into history and one into fwd_history.
 * ItemListActivity opens on FRAGMENT_REPLY_HISTORY, delete mode removes one chosen row, and select
 * all with a confirmed dialog removes the rest. The forward log is left untouched.
 */
package com.valdafen.autoresponder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.valdafen.autoresponder.main.ItemListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void replyLogListsItsRowsDeletesTheChosenOneAndClearsAll() {
		MyDatabase db = new MyDatabase(app);
		// The static table name decides where insertHistory writes; switched to fwd_history for
		// Bob, so he must not show in the reply list.
		MyDatabase.HISTORY_TABLE_NAME = "history";
		db.insertHistory(0L, "Ann", Long.toString(System.currentTimeMillis()));
		db.insertHistory(0L, "5551234", Long.toString(System.currentTimeMillis()));
		MyDatabase.HISTORY_TABLE_NAME = "fwd_history";
		db.insertHistory(0L, "Bob", "0");
		db.close();
		// Version code 1 is stored before the activity starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(R.string.PKEY_VERSION_CODE), 1).commit();
		ItemListActivity a = Robolectric.buildActivity(ItemListActivity.class,
				new Intent(app, ItemListActivity.class).putExtra(ItemListActivity.FRAGMENT_NAME, ItemListActivity.FRAGMENT_REPLY_HISTORY)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ListView lv = (ListView) a.findViewById(R.id.listView1);
		assertEquals(2, lv.getCount());

		a.findViewById(R.id.button3).performClick(); // title delete: delete mode
		// Position 1 is 5551234; Ann is what remains at position 0 after the delete.
		lv.performItemClick(null, 1, lv.getItemIdAtPosition(1));
		a.findViewById(R.id.btAction2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, lv.getCount());
		// Column 1 of the cursor row holds the name.
		assertEquals("Ann", ((android.database.Cursor) lv.getItemAtPosition(0)).getString(1));

		a.findViewById(R.id.button3).performClick();
		a.findViewById(R.id.btAction1).performClick(); // select all: delete clears the log after a confirmation
		a.findViewById(R.id.btAction2).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, lv.getCount());
		// An empty reply log gives an empty count string rather than 0, while fwd_history still
		// holds Bob's row.
		assertEquals("", a.getSentHistoryCount());
		assertEquals("1", a.getForwardHistoryCount());
	}
}
