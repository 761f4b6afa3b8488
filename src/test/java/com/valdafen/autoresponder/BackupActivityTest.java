/*
 * Checks backup and restore through BackupActivity and BackupService, and the full version dialog
 * from two rows of the main list. run opens the activity with ACTION_PICK and an action extra,
 * starts the BackupService it launched by hand and gives it five seconds of looper time. The
 * activity must then be finishing with RESULT_OK and the same action in its result. The backup
 * test keeps one MyDatabase open across both runs.
 */
package com.valdafen.autoresponder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valdafen.autoresponder.main.ItemListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Opens BackupActivity as the other edition does, runs the service it starts, and waits for the result. */
	private Activity run(String action) {
		// The action extra, backup or restore, picks the direction and must come back unchanged in
		// the result intent.
		Intent i = new Intent(app, BackupActivity.class).setAction(Intent.ACTION_PICK).putExtra("action", action);
		Activity a = Robolectric.buildActivity(BackupActivity.class, i).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		// The activity must start BackupService during setup; a null intent here ends in a
		// NullPointerException.
		assertEquals(BackupService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(BackupService.class, service).create().startCommand(0, 1);
		// Five seconds of looper time for the service's posted and delayed work to reach the
		// activity before its result is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(action, shadowOf(a).getResultIntent().getStringExtra("action"));
		return a;
	}

	private int count(MyDatabase db, String table, String where, String arg) {
		// where holds exactly one ? bound to arg; all columns are read, only the row count is
		// used.
		Cursor c = db.getReadableDatabase().query(table, null, where, new String[] { arg }, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void backupThenRestoreBringsBackDeletedProfileAndTemplate() {
		MyDatabase db = new MyDatabase(app);
		db.insertProfile(0, "Meeting", 0, "0", 0, 0, 0, 0);
		ContentValues v = new ContentValues();
		v.put("msg", "Call you later");
		db.getWritableDatabase().insert("msg_template", null, v);

		run("backup");
		// Both tables are emptied between the two runs, so the restore alone has to bring the rows
		// back from the backup.
		db.deleteAllProfile();
		db.deleteAllMessageTemplate();
		assertEquals(0, count(db, "profile", "name = ?", "Meeting"));

		run("restore");
		assertEquals(1, count(db, "profile", "name = ?", "Meeting"));
		assertEquals(1, count(db, "msg_template", "msg = ?", "Call you later"));
		db.close();
	}

	@Test
	public void birthdayAndBackupMenuRowsShowFullVersionDialog() {
		// Version code 1 is stored before the activity starts; with it both rows answer with
		// TEXT_Feature_Not_Available.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(R.string.PKEY_VERSION_CODE), 1).commit();
		ItemListActivity a = Robolectric.buildActivity(ItemListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		for (String row : new String[] { ItemListActivity.FRAGMENT_BIRTHDAY, ItemListActivity.FRAGMENT_BACKUP }) {
			// Reset for each row so the dialog checked is the one that row opened.
			ShadowAlertDialog.reset();
			a.onItemSelected(row);
			assertEquals(app.getString(R.string.TEXT_Feature_Not_Available),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}
}
